/*
 * Tests the factory's post against a fresh LocalServer for each test, checking what reached the
 * server as well as the JSON answered. The factory comes from getInstance and tests change its
 * settings, so each test puts them back in finally to the values the other tests depend on: UTF-8,
 * no content type, the itokailib agent, a 30000 receive timeout, a 5000 connection timeout and
 * three retries with 3000. A failure is expected to answer JSON whose command_id.val holds the
 * code, prefixed by project_name.val when the request has one.
 */
package jp.co.ixvano.ss.lib.adt.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SSHttpClientFactoryTest {

	private final SSHttpClientFactory factory = SSHttpClientFactory.getInstance();
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = new LocalServer(false);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static JSONObject json(final String value) throws Exception {
		return new JSONObject().put("text", value);
	}

	private static String body(final JSONObject answer) throws Exception {
		return answer.getString("body");
	}

	private static String error(final JSONObject answer) throws Exception {
		// Reads the code from an error answer, for example 9000000.
		return answer.getJSONObject("command_id").getString("val");
	}

	@Test
	public void formPostSendsTheJsonFieldAndAnswersTheServersJson() throws Exception {
		final JSONObject request = json("日本語 & =");
		final String sent = body(factory.post(server.url("/json"), request));
		// The form body is the field json= followed by the encoded JSON; 5 is the length of
		// "json=". Decoding must give back request.toString() exactly, so &, = and the Japanese
		// text have to survive encoding.
		assertTrue(sent.startsWith("json="));
		assertEquals(request.toString(), URLDecoder.decode(sent.substring(5), "UTF-8"));
		assertEquals("application/x-www-form-urlencoded; charset=UTF-8", server.header("Content-Type"));
	}

	@Test
	public void contentTypeChoosesRawJsonOrNothingAndDoesNotStickToThePooledRequest() throws Exception {
		final JSONObject request = json("日本語");
		try {
			factory.setContentType("application/json");
			assertEquals(request.toString(), body(factory.post(server.url("/json"), request)));
			assertEquals("application/json", server.header("Content-Type"));

			factory.setContentType("text/plain");
			// With text/plain the test expects the error answer, and a single exchange at the
			// server shows the request was never sent.
			assertEquals("9000000", error(factory.post(server.url("/json"), request)));
			assertEquals(1, server.exchanges.size());

			factory.setContentType(null);
			factory.setEncoding("Shift_JIS");
			final String sent = body(factory.post(server.url("/json"), request));
			assertEquals("application/x-www-form-urlencoded; charset=Shift_JIS", server.header("Content-Type"));
			// The body has to decode with the same charset the Content-Type names.
			assertEquals(request.toString(), URLDecoder.decode(sent.substring(5), "Shift_JIS"));
		} finally {
			factory.setContentType(null);
			factory.setEncoding("UTF-8");
		}
	}

	@Test
	public void postWithoutUrlUsesThePresetUrl() throws Exception {
		try {
			factory.setPostURL(server.url("/json"));
			assertTrue(body(factory.post(json("a"))).startsWith("json="));
		} finally {
			factory.setPostURL("");
		}
		// With the preset URL cleared to "", a post without a URL is expected to answer null.
		assertNull(factory.post(json("a")));
	}

	@Test
	public void failuresAnswerTheErrorJsonAndLeaveThePooledClientWorking() throws Exception {
		final JSONObject named = new JSONObject("{\"project_name\":{\"val\":\"abc\"}}");
		// An unreachable port with project_name.val "abc" gives the code prefixed by that value:
		// abc9000000.
		assertEquals("abc9000000", error(factory.post(LocalServer.closedUrl(), named)));
		assertEquals("9000000", error(factory.post("abc", json("a"))));
		assertEquals("9000000", error(factory.post(server.url("/status/500"), json("a"))));
		// A normal answer between failures shows that failed posts leave the pooled client usable.
		assertTrue(body(factory.post(server.url("/json"), json("a"))).startsWith("json="));
		assertEquals("9000000", error(factory.post(server.url("/text"), json("a"))));
		assertEquals("9000000", error(factory.post("http://bad host/", json("a"))));
		// Gives the whole error JSON, including its type field.
		assertEquals("{\"command_id\":{\"val\":\"9000000\",\"type\":\"string\"}}",
				factory.post(server.url("/status/404"), json("a")).toString());

		// A null or empty URL or a null JSON is expected to answer null rather than the error
		// JSON.
		assertNull(factory.post(null, json("a")));
		assertNull(factory.post("", json("a")));
		assertNull(factory.post(server.url("/json"), null));
	}

	@Test
	public void userAgentIsFixedWhenThePoolCreatesAClient() throws Exception {
		final List<Thread> holders = new ArrayList<Thread>();
		// This post puts a client in the pool before the agent changes; the reused client then
		// still sends itokailib.
		factory.post(server.url("/json"), json("a"));
		try {
			factory.setUserAgent("agent-x");
			factory.post(server.url("/json"), json("a"));
			assertEquals("itokailib", server.header("User-Agent"));
			// Keeps every pooled client busy, one at a time, until the pool has to create one.
			while (!"agent-x".equals(server.header("User-Agent")) && holders.size() < 5) {
				// Each round keeps one more pooled client busy on a /hold request, and acquire
				// waits until that request is at the server. The next /json post then needs
				// another client, and the first one the pool creates carries agent-x. Five holders
				// bound the loop.
				final Thread holder = new Thread(() -> factory.post(server.url("/hold"), new JSONObject()));
				holder.start();
				holders.add(holder);
				server.holding.acquire();
				factory.post(server.url("/json"), json("a"));
			}
			assertEquals("agent-x", server.header("User-Agent"));
		} finally {
			factory.setUserAgent("itokailib");
			// Releasing and joining the holders keeps them from outliving the test.
			server.release.countDown();
			for (Thread holder : holders) {
				holder.join();
			}
		}
	}

	@Test
	public void readTimeoutAnswersTheErrorJsonWithoutRetry() throws Exception {
		try {
			factory.setReceiveTimeout(300);
			assertEquals("9000000", error(factory.post(server.url("/hold"), json("a"))));
			// /hold gives no answer within 300 ms; one exchange shows the read timeout is not
			// retried.
			assertEquals(1, server.exchanges.size());
		} finally {
			factory.setReceiveTimeout(30000);
		}
	}

	@Test
	public void connectTimeoutsAreRetriedTheSetNumberOfTimes() throws Exception {
		// With a backlog of 1 and two sockets already connected, a further connect is not expected
		// to finish, so each attempt runs until the connection timeout.
		try (ServerSocket backlog = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
				Socket first = new Socket("127.0.0.1", backlog.getLocalPort());
				Socket second = new Socket("127.0.0.1", backlog.getLocalPort())) {
			final String url = "http://127.0.0.1:" + backlog.getLocalPort() + "/";
			factory.setConnectionTimeout(200);
			factory.setRetryCount(3, 300);
			long start = System.nanoTime();
			assertEquals("9000000", error(factory.post(url, json("a"))));
			final long threeAttempts = (System.nanoTime() - start) / 1000000;
			// Three attempts with two waits between them need at least 3 × 200 + 2 × 300 = 1200
			// ms.
			assertTrue(threeAttempts >= 3 * 200 + 2 * 300);

			factory.setRetryCount(0, 300);
			start = System.nanoTime();
			assertEquals("9000000", error(factory.post(url, json("a"))));
			final long oneAttempt = (System.nanoTime() - start) / 1000000;
			// With no retries, one attempt takes at least 200 ms and under half of the three
			// attempts' time.
			assertTrue(oneAttempt >= 200 && oneAttempt * 2 < threeAttempts);
		} finally {
			factory.setConnectionTimeout(5000);
			factory.setRetryCount(3, 3000);
		}
	}

	@Test
	public void poolReusesClientsAndServesTwoThreadsAtOnce() throws Exception {
		factory.post(server.url("/json"), json("a"));
		factory.post(server.url("/json"), json("b"));
		// The same client port for both posts shows the second post reused the first one's
		// connection.
		assertEquals(server.exchanges.get(0).getRemoteAddress().getPort(), server.last().getRemoteAddress().getPort());

		final JSONObject[] answers = new JSONObject[2];
		// Both /pair requests wait at the server until the other arrives, so the factory must
		// serve the two threads at once.
		final Thread other = new Thread(() -> answers[1] = factory.post(server.url("/pair"), new JSONObject()));
		other.start();
		answers[0] = factory.post(server.url("/pair"), json("mine"));
		other.join();
		assertTrue(body(answers[0]).contains("mine"));
		// The other thread's empty JSON arrives form-encoded as json=%7B%7D.
		assertEquals("json=%7B%7D", body(answers[1]));
		// Exchanges 2 and 3 are the /pair requests; different ports show two separate connections.
		assertNotEquals(server.exchanges.get(2).getRemoteAddress().getPort(), server.exchanges.get(3).getRemoteAddress().getPort());
	}

	@Test
	public void twoThreadsPostingToDifferentUrlsEachReachTheirOwn() throws Exception {
		final JSONObject a = json("a");
		final JSONObject b = json("b");
		final Thread other = new Thread(() -> {
			// Two threads post 200 times each to their own paths, and every body must match its
			// path, so a URL and body mixed up between threads would fail.
			for (int i = 0; i < 200; i++) {
				factory.post(server.url("/b"), b);
			}
		});
		other.start();
		for (int i = 0; i < 200; i++) {
			factory.post(server.url("/a"), a);
		}
		other.join();
		assertEquals(400, server.exchanges.size());
		for (HttpExchange exchange : server.exchanges) {
			final String path = exchange.getRequestURI().getPath();
			// For example, /a must carry json= followed by {"text":"a"}.
			assertEquals(path, "json=" + json(path.substring(1)), URLDecoder.decode(server.bodies.get(exchange), "UTF-8"));
		}
	}

	@Test
	public void httpsPostGoesThroughTheRegisteredScheme() throws Exception {
		final LocalServer https = new LocalServer(true);
		try {
			// The post over HTTPS is expected to reach the server that uses localhost.p12 and
			// answer its JSON.
			assertTrue(body(factory.post(https.url("/json"), json("a"))).startsWith("json="));
		} finally {
			https.stop();
		}
	}
}
