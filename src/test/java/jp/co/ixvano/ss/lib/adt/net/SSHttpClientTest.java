/*
 * Tests SSHttpClient directly against LocalServer. get is expected to answer the body, or null for
 * a 404, an unreachable port or a null or empty URL. post is expected to answer the status code
 * and keep a 200 answer's body in getStringBuilder. Initialize must succeed before each test.
 */
package jp.co.ixvano.ss.lib.adt.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SSHttpClientTest {

	private final SSHttpClient client = new SSHttpClient();
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		assertTrue(client.Initialize());
		server = new LocalServer(false);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void getSendsEncodedParamsAndAnswersTheBodyBelow400() throws Exception {
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("q", "日本 & =");
		// LocalServer answers a GET with its raw query, so this is the client's encoding: a space
		// becomes +, & becomes %26 and = becomes %3D.
		assertEquals("q=%E6%97%A5%E6%9C%AC+%26+%3D", client.get(server.url("/get"), params, "UTF-8"));
		assertNull(client.get(server.url("/status/404"), params, "UTF-8"));
		// The same request succeeding after a 404 shows the client stays usable.
		assertEquals("q=%E6%97%A5%E6%9C%AC+%26+%3D", client.get(server.url("/get"), params, "UTF-8"));
		assertNull(client.get(LocalServer.closedUrl(), params, "UTF-8"));
		assertNull(client.get(null, params, "UTF-8"));
		assertNull(client.get("", params, "UTF-8"));
	}

	@Test
	public void postAnswersTheStatusAndKeepsA200sBody() throws Exception {
		final URI uri = new URI(server.url("/json"));
		final JSONObject request = new JSONObject().put("a", 1);
		assertEquals(500, client.post(new URI(server.url("/status/500")), request, "UTF-8", null, 1, 0));
		assertEquals(200, client.post(uri, request, "UTF-8", "application/json", 1, 0));
		assertEquals("{\"body\":\"{\\\"a\\\":1}\"}", client.getStringBuilder().toString());
		assertEquals(-1, client.post(uri, null, "UTF-8", null, 1, 0));
		assertEquals(-1, client.post(uri, request, "UTF-8", null, 0, 0));
		// Only the 500 and 200 posts reached the server, so neither post that answered -1 sent
		// anything.
		assertEquals(2, server.exchanges.size());
	}

	@Test
	public void getRequestWithUrlEncodeJoinsKeyAndFormattedPairs() {
		// The key is joined to the pairs by =, and the pairs to each other by &.
		assertEquals("q=a=1&b=2", client.makeGetRequestWithURLEncode("q",
				Arrays.asList(new BasicNameValuePair("a", "1"), new BasicNameValuePair("b", "2")), "UTF-8"));
	}
}
