/*
 * Checks HttpAPI's four request methods against a local JDK HttpServer started once for the class.
 * Its single handler records each request's method, path, Content-Type and body in static fields,
 * which the tests then compare. GET is expected to return the response body, and PUT, POST and
 * DELETE the status line. Two tests use raw ServerSocket ports instead: one closed before use,
 * where every call must return null, and one accepted by hand, where every call must close its
 * connection.
 */
package imperial.modaclouds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class HttpAPITest {

	private static HttpServer server;
	private static String base;
	// What the last request brought: method, path, Content-Type and body.
	private static String method, path, contentType, body;

	private final HttpAPI api = new HttpAPI();

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below into base, so no test
		// depends on a fixed port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			method = exchange.getRequestMethod();
			path = exchange.getRequestURI().getPath();
			contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			ByteArrayOutputStream received = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			for (int b; (b = in.read()) != -1;)
				received.write(b);
			body = received.toString("UTF-8");
			// Answering /lines with two lines lets the GET test check that the line break is
			// dropped, giving "ab".
			String answer = path.equals("/lines") ? "a\nb" : "reply to " + path;
			byte[] bytes = answer.getBytes("UTF-8");
			// Only /missing answers 404, so GET can be seen to still return the body and POST to
			// report the 404 status line.
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void getReturnsTheBodyWhateverTheStatus() throws Exception {
		assertEquals("reply to /items", api.sendGet(base + "/items"));
		assertEquals("GET", method);
		assertEquals("reply to /missing", api.sendGet(base + "/missing"));
		assertEquals("ab", api.sendGet(base + "/lines"));
	}

	@Test
	public void putSendsJsonAndReturnsTheStatusLine() throws Exception {
		assertEquals("HTTP/1.1 200 OK", api.sendPut(base + "/items/1", "{\"a\":1}"));
		assertEquals("PUT /items/1 application/json {\"a\":1}",
				method + " " + path + " " + contentType + " " + body);
	}

	@Test
	public void postSendsJsonOrNoBodyAndReturnsTheStatusLine() throws Exception {
		assertEquals("HTTP/1.1 200 OK", api.sendPost(base + "/items", "{\"b\":2}"));
		assertEquals("POST /items application/json {\"b\":2}",
				method + " " + path + " " + contentType + " " + body);
		assertEquals("HTTP/1.1 404 Not Found", api.sendPost(base + "/missing", null));
		// A null payload still carries the JSON Content-Type and arrives as an empty body.
		assertEquals("POST application/json ", method + " " + contentType + " " + body);
	}

	@Test
	public void deleteReturnsTheStatusLine() throws Exception {
		assertEquals("HTTP/1.1 200 OK", api.sendDelete(base + "/items/2"));
		assertEquals("DELETE /items/2", method + " " + path);
	}

	@Test
	public void everyCallYieldsNullWhenNothingListens() throws Exception {
		String url;
		// Binding port 0 and closing the socket at once leaves a port where nothing listens, so
		// each call fails to connect.
		try (ServerSocket socket = new ServerSocket(0, 0, server.getAddress().getAddress())) {
			url = "http://127.0.0.1:" + socket.getLocalPort() + "/items";
		}
		assertNull(api.sendGet(url));
		assertNull(api.sendPut(url, "{}"));
		assertNull(api.sendPost(url, "{}"));
		assertNull(api.sendDelete(url));
	}

	@Test
	public void everyCallClosesItsConnection() throws Exception {
		try (ServerSocket listener = new ServerSocket(0, 0, server.getAddress().getAddress())) {
			String url = "http://127.0.0.1:" + listener.getLocalPort() + "/items";
			for (Callable<String> call : Arrays.<Callable<String>>asList(() -> api.sendGet(url),
					() -> api.sendPut(url, "{}"), () -> api.sendPost(url, "{}"), () -> api.sendDelete(url))) {
				FutureTask<String> reply = new FutureTask<>(call);
				new Thread(reply).start();
				// The read below times out while the client keeps the connection open.
				try (Socket connection = listener.accept()) {
					connection.setSoTimeout(5000);
					// Content-Length lets the client finish reading "ok" without waiting for the
					// server side to close.
					connection.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes("UTF-8"));
					while (connection.getInputStream().read() != -1);
				}
				// get() waits for the call and rethrows any exception it raised; a non-null reply
				// shows the response was read.
				assertNotNull(reply.get());
			}
		}
	}
}
