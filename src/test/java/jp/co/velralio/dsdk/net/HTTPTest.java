/*
 * Drives the HTTP client against a JDK HttpServer on a free loopback port, whose contexts echo
 * what they receive, redirect, or report the method that reached them. The /echo handler appends
 * one entry per request to mSeen: the method, the X-Test header, the Authorization header and the
 * body, separated by spaces, with null for an absent header. Tests then assert on exactly what the
 * client sent. send connects, opens the request, sets an optional body and sends, in that order;
 * body drains the reply in small reads and disconnects. resetPeer supplies a raw socket peer for
 * broken connections.
 */
package jp.co.velralio.dsdk.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class HTTPTest
{
	private HttpServer mServer;
	/**
	 * A copy-on-write list, because the server's handler threads add entries while the test thread
	 * reads them.
	 */
	private final List<String> mSeen = new CopyOnWriteArrayList<>();

	private HttpServer start(int port) throws Exception
	{
		// A backlog of 0 leaves the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/echo", ex -> {
			mSeen.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-Test") + " "
					+ ex.getRequestHeaders().getFirst("Authorization") + " "
					+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
			ex.getResponseHeaders().add("X-Reply", "yes");
			reply(ex, 200, "hello body");
		});
		server.createContext("/old", ex -> redirect(ex, 302, "/done"));
		server.createContext("/form", ex -> redirect(ex, 303, "/done"));
		// This Location names no port, so the client must fall back to the default HTTP port.
		server.createContext("/far", ex -> redirect(ex, 301, "http://127.0.0.1/done"));
		server.createContext("/home", ex -> redirect(ex, 302, "/echo"));
		server.createContext("/away", ex -> redirect(ex, 302, "http://127.0.0.1:" + server.getAddress().getPort() + "/echo"));
		server.createContext("/done", ex -> reply(ex, 200, "done by " + ex.getRequestMethod()));
		server.start();
		return server;
	}

	private static void redirect(HttpExchange ex, int code, String location) throws java.io.IOException
	{
		ex.getResponseHeaders().add("Location", location);
		reply(ex, code, "");
	}

	private static void reply(HttpExchange ex, int code, String body) throws java.io.IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
		// For this API, -1 means no body and 0 would mean a chunked body of unknown length, so an
		// empty reply is sent as -1.
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	/** A peer that sends a reply, waits for the go, then resets the connection. */
	private static int resetPeer(String reply, CountDownLatch go) throws Exception
	{
		// Each peer accepts a single connection, so a backlog of 1 on loopback is enough.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (server; Socket peer = server.accept()) {
				peer.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
				go.await();
				// With linger on and a zero timeout, the close at the end of the try sends a TCP
				// reset instead of a normal end of stream.
				peer.setSoLinger(true, 0);
			} catch (Exception e) {
				// the client's side is what the tests check
			}
		}).start();
		return server.getLocalPort();
	}

	@BeforeEach
	void startServer() throws Exception
	{
		mServer = start(0);
	}

	@AfterEach
	void stopServer()
	{
		mServer.stop(0);
	}

	private HTTP send(String verb, String path, String body) throws Exception
	{
		HTTP http = new HTTP();
		http.connect("localhost", mServer.getAddress().getPort(), "alice", "secret");
		http.openRequest(verb, path);
		if (body != null) {
			http.setBodyForRequest(body);
		}
		http.sendRequest();
		return http;
	}

	private static String body(HTTP http) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A four-byte buffer forces several reads per reply, for example 4, 4 and 2 for the
		// ten-byte hello body, so partial reads are exercised.
		byte[] buffer = new byte[4];
		int read;
		while ((read = http.readResponseBody(buffer, buffer.length)) > 0) {
			out.write(buffer, 0, read);
		}
		http.disconnect();
		return out.toString(StandardCharsets.ISO_8859_1);
	}

	@Test
	void getsWithHeadersAndCredentials() throws Exception
	{
		HTTP http = new HTTP();
		http.connect("localhost", mServer.getAddress().getPort(), "alice", "secret");
		// The verb is lower-case here, yet the server is expected to see GET.
		http.openRequest("get", "/echo");
		http.addHeaderToRequest("X-Test", "one");
		http.sendRequest();
		assertEquals("yes", http.getResponseHeaderValue("X-Reply"));
		assertEquals("hello body", body(http));
		String credentials = Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8));
		// The trailing space is the empty body; after Basic come the credentials alice:secret in
		// base64.
		assertEquals(List.of("GET one Basic " + credentials + " "), mSeen);
	}

	@Test
	void postsABody() throws Exception
	{
		assertEquals("hello body", body(send("POST", "/echo", "name=value")));
		assertTrue(mSeen.get(0).startsWith("POST null Basic "), mSeen.get(0));
		assertTrue(mSeen.get(0).endsWith(" name=value"), mSeen.get(0));
	}

	@Test
	void followsRedirects() throws Exception
	{
		assertEquals("done by GET", body(send("GET", "/old", null)));
		// A 303 answer to a POST must be followed with a GET, which /done reports back.
		assertEquals("done by GET", body(send("POST", "/form", "name=value")));
	}

	@Test
	void followsARedirectThatNamesNoPortToPort80() throws Exception
	{
		// Binding the default HTTP port needs the privileges to open it.
		HttpServer port80 = start(HTTP.DEFAULT_HTTP_PORT);
		try {
			assertEquals("done by GET", body(send("GET", "/far", null)));
		} finally {
			port80.stop(0);
		}
	}

	@Test
	void sendsCredentialsOnlyToTheServerTheyWereGivenFor() throws Exception
	{
		body(send("GET", "/home", null));
		body(send("GET", "/away", null));
		assertTrue(mSeen.get(0).startsWith("GET null Basic "), mSeen.get(0));
		assertEquals("GET null null ", mSeen.get(1));
	}

	@Test
	void reportsAResetConnectionAsAnError() throws Exception
	{
		HTTP http = new HTTP();
		// A latch already at zero lets the peer reset right after accepting, with nothing written,
		// so sending the request must fail.
		http.connect("127.0.0.1", resetPeer("", new CountDownLatch(0)), "", "");
		http.openRequest("GET", "/");
		assertThrows(HttpException.class, http::sendRequest);

		CountDownLatch go = new CountDownLatch(1);
		HTTP partial = new HTTP();
		// The header promises 100 body bytes, but only the 7 of partial arrive before the reset,
		// so reading the body must throw rather than end quietly.
		partial.connect("127.0.0.1", resetPeer("HTTP/1.0 200 OK\r\nContent-Length: 100\r\n\r\npartial", go), "", "");
		partial.openRequest("GET", "/");
		// sendRequest succeeds here because the status line and headers arrive; the reset is held
		// back until go is counted down.
		partial.sendRequest();
		go.countDown();
		assertThrows(HttpException.class, () -> body(partial));
	}

	@Test
	void reportsErrorRepliesAndMisuse() throws Exception
	{
		// No context matches /missing, so the server answers 404 and sendRequest throws with that
		// code.
		HttpException e = assertThrows(HttpException.class, () -> send("GET", "/missing", null));
		assertEquals(404, e.getReplyCode());
		assertThrows(HttpNotConnectedException.class, () -> new HTTP().openRequest("GET", "/"));
		HTTP http = new HTTP();
		http.connect("localhost", mServer.getAddress().getPort(), "", "");
		// Headers can be added only between openRequest and sendRequest.
		assertThrows(HttpNoRequestOpenException.class, () -> http.addHeaderToRequest("X-Test", "one"));
		http.disconnect();
	}
}
