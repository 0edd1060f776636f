/*
 * Runs an HTTP or HTTPS server on a free loopback port and hands each request to handle on a
 * cached thread pool. handle records the exchange and its body before answering, so after a call
 * returns a test can read what the client sent through last, header and bodies. The shared
 * semaphore and latches tell a test that a /hold request has arrived and let it go. stop opens
 * release first, so no handler stays blocked while the server shuts down.
 */
package jp.co.ixvano.ss.lib.adt.net;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * A server on 127.0.0.1 for the tests. A POST answers {"body":"(the request body)"}, a GET its raw
 * query, and bodies keeps each request's body. /status/N answers status N, /text a body that is no
 * JSON, /hold waits for release, and /pair waits until two requests have come.
 */
final class LocalServer {

	final HttpServer server;
	final List<HttpExchange> exchanges = Collections.synchronizedList(new ArrayList<HttpExchange>());
	final Map<HttpExchange, String> bodies = new ConcurrentHashMap<HttpExchange, String>();
	/**
	 * Gains one permit per /hold request after it is recorded, so a test that acquires a permit
	 * knows the request reached the server and is now waiting.
	 */
	final Semaphore holding = new Semaphore(0);
	/**
	 * Once opened, it lets every current and later /hold request answer at once; it can't be
	 * closed again.
	 */
	final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Each /pair request waits here until two have arrived, so both are in flight together; a
	 * third one passes straight through.
	 */
	private final CountDownLatch pair = new CountDownLatch(2);
	/**
	 * A thread per request lets other requests be answered while /hold or /pair handlers wait;
	 * HttpServer's default would run every handler on its single dispatcher thread.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();

	LocalServer(final boolean https) throws Exception {
		// Port 0 lets the system pick a free port, which url reads back from the server.
		final InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
		if (https) {
			final KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = LocalServer.class.getResourceAsStream("/localhost.p12")) {
				keyStore.load(in, "changeit".toCharArray());
			}
			final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, "changeit".toCharArray());
			final SSLContext context = SSLContext.getInstance("TLS");
			// Null trust managers and random source select the defaults; only the server's key is
			// needed here.
			context.init(kmf.getKeyManagers(), null, null);
			final HttpsServer httpsServer = HttpsServer.create(address, 0);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(context));
			server = httpsServer;
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	String url(final String path) {
		return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	HttpExchange last() {
		// Gives the most recently recorded request and throws IndexOutOfBoundsException when none
		// has come yet.
		return exchanges.get(exchanges.size() - 1);
	}

	void stop() {
		release.countDown();
		server.stop(0);
		// shutdownNow interrupts handlers still waiting, and those return without answering.
		executor.shutdownNow();
	}

	String header(final String name) {
		return last().getRequestHeaders().getFirst(name);
	}

	/** A URL on 127.0.0.1 where nothing listens. */
	static String closedUrl() throws Exception {
		// The port is free when bound and is closed again at the end of the try, so the URL
		// usually points at a port where nothing accepts.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/";
		}
	}

	private void handle(final HttpExchange exchange) throws IOException {
		final String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
		final String path = exchange.getRequestURI().getPath();
		bodies.put(exchange, body);
		// Recording comes before any wait, so a held request is already visible when holding is
		// released.
		exchanges.add(exchange);
		try {
			if (path.equals("/hold")) {
				holding.release();
				// After ten seconds without release, the request is answered normally.
				release.await(10, TimeUnit.SECONDS);
			} else if (path.equals("/pair")) {
				pair.countDown();
				pair.await(10, TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			return;
		}
		// For example, GET /get?q=a+b answers q=a+b, and a POST with body x=1 answers
		// {"body":"x=1"}.
		final String answer = path.equals("/text") ? "not json"
				: exchange.getRequestMethod().equals("GET") ? exchange.getRequestURI().getRawQuery()
				: "{\"body\":" + JSONObject.quote(body) + "}";
		final byte[] bytes = answer.getBytes(UTF_8);
		// The 8 skips "/status/", so /status/404 answers status 404; every other path answers 200.
		exchange.sendResponseHeaders(path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
