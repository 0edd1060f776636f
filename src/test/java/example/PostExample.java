/*
 * Calls the library as an application would and prints each answer: a form post and a JSON post
 * through the factory from getInstance, then a GET with one query parameter through a client of
 * its own.
 */
package example;

import java.util.HashMap;

import jp.co.ixvano.ss.lib.adt.net.SSHttpClient;
import jp.co.ixvano.ss.lib.adt.net.SSHttpClientFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A caller's use of the library, run under Robolectric as its Android host:
 * mvn -q test -Dtest=PostExample -Durl=http://localhost:8080/api [-Djson='{"name":"value"}']
 */
@RunWith(RobolectricTestRunner.class)
public class PostExample {

	@Test
	public void run() throws Exception {
		final String url = System.getProperty("url", "http://localhost:8080/api");
		final JSONObject json = new JSONObject(System.getProperty("json", "{\"greeting\":\"hello\"}"));

		final SSHttpClientFactory factory = SSHttpClientFactory.getInstance();
		System.out.println("form post: " + factory.post(url, json));
		factory.setContentType("application/json");
		System.out.println("JSON post: " + factory.post(url, json));
		// Clearing the content type returns later posts through this factory to the form encoding,
		// as SSHttpClientFactoryTest also expects.
		factory.setContentType(null);

		final SSHttpClient client = new SSHttpClient();
		// Initialize is called before get, as SSHttpClientTest's setUp also does.
		client.Initialize();
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("q", "hello world");
		System.out.println("get: " + client.get(url, params, "UTF-8"));
	}
}
