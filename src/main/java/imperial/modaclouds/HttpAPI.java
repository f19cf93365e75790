/*
 * Sends one HTTP request per call with the Apache HttpClient, building a fresh default client each
 * time and closing both the response and the client in a finally block, so no state is shared
 * between calls. GET returns the response body as text, while PUT, POST and DELETE return only the
 * status line and discard the body. Exceptions thrown while executing or reading are caught inside
 * each method, so the caller gets null instead.
 */
package imperial.modaclouds;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpAPI {
	
	/**
	 * Lines are appended back to back after readLine strips their terminators, so a body "a\nb"
	 * comes back as "ab".
	 */
	public String sendGet(String url) throws Exception {
		CloseableHttpClient httpclient = HttpClients.createDefault();
		HttpGet httpGet = new HttpGet(url);
		CloseableHttpResponse httpResponse = null;
		String content = null;
		try {
			httpResponse = httpclient.execute(httpGet);
			// The status line is only printed, so a non-2xx response still has its body read and
			// returned.
			System.out.println(httpResponse.getStatusLine());
			HttpEntity entity = httpResponse.getEntity();

			BufferedReader in = new BufferedReader(new InputStreamReader(entity.getContent()));
			StringBuffer response = new StringBuffer();
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
			content = response.toString();
			EntityUtils.consume(entity);

		} catch (Exception e) { 
		} finally {
			if (httpResponse != null)
				httpResponse.close();
			httpclient.close();
		} 

		return content;
	}

	/**
	 * Returns the status line text, such as "HTTP/1.1 200 OK", or null if execution fails.
	 */
	public String sendPut(String url, String jsonMessage) throws Exception {
		CloseableHttpClient httpclient = HttpClients.createDefault();

		HttpPut httpPut = new HttpPut(url);
		System.out.println("Json Message: " + jsonMessage);
		httpPut.addHeader("Content-Type", "application/json");

		// The entity is built outside the try, so a failure while creating it propagates to the
		// caller instead of yielding null.
		StringEntity entity = new StringEntity(jsonMessage);
		httpPut.setEntity(entity);

		CloseableHttpResponse httpResponse = null;
		String response = null;

		try {
			httpResponse = httpclient.execute(httpPut);
			response = httpResponse.getStatusLine().toString();
			HttpEntity responseEntity = httpResponse.getEntity();
			EntityUtils.consume(responseEntity);

		} catch (Exception e) { 
		} finally {
			if (httpResponse != null)
				httpResponse.close();
			httpclient.close();
		} 

		return response;
	}

	public String sendPost(String url, String jsonMessage)
			throws Exception {
		CloseableHttpClient httpclient = HttpClients.createDefault();
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("content-type", "application/json");

		// A null message sends a POST with no body, but the JSON content-type header is still set.
		if (jsonMessage != null) {
			StringEntity entity = new StringEntity(jsonMessage);
			httpPost.setEntity(entity);
		}

		CloseableHttpResponse httpResponse = null;
		String response = null;

		try {
			httpResponse = httpclient.execute(httpPost);
			response = httpResponse.getStatusLine().toString();

			HttpEntity responseEntity = httpResponse.getEntity();
			EntityUtils.consume(responseEntity);

		} catch (Exception e) {
		} finally {
			if (httpResponse != null)
				httpResponse.close();
			httpclient.close();
		}

		return response;
	}

	public String sendDelete(String url) throws Exception {
		CloseableHttpClient httpclient = HttpClients.createDefault();
		HttpDelete httpDelete = new HttpDelete(url);
		CloseableHttpResponse httpResponse = null;
		String response = null;

		try {
			httpResponse = httpclient.execute(httpDelete);
			response = httpResponse.getStatusLine().toString();
			HttpEntity responseEntity = httpResponse.getEntity();
			// Consuming the entity drains the unread body before the response and client are
			// closed below.
			EntityUtils.consume(responseEntity);

		} catch (Exception e) {
		} finally {
			if (httpResponse != null)
				httpResponse.close();
			httpclient.close();
		} 

		return response;
	}
}
