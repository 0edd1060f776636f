/*
 * Stand-in for an app's own server, which is not part of this project: a JDK single-file program
 * for trying the library. Start it with `java stubs/JsonEchoServer.java PORT`.
 * On any path, a POST is answered with the JSON object it carried (the form field json, decoded
 * with the request's charset, or the body itself for Content-Type application/json) as
 * application/json in UTF-8, and a GET with its decoded query string as text/plain in UTF-8.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class JsonEchoServer {

	public static void main(final String[] args) throws IOException {
		final HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/", JsonEchoServer::handle);
		server.start();
		System.out.println("JsonEchoServer listening on port " + server.getAddress().getPort());
	}

	private static void handle(final HttpExchange exchange) throws IOException {
		final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		final String answer;
		final String answerType;
		if (exchange.getRequestMethod().equals("POST")) {
			final Charset charset = charsetOf(contentType);
			final String body = new String(exchange.getRequestBody().readAllBytes(), charset);
			answer = contentType != null && contentType.startsWith("application/json") ? body : formField(body, "json", charset);
			answerType = "application/json; charset=UTF-8";
		} else {
			final String query = exchange.getRequestURI().getRawQuery();
			answer = query == null ? "" : URLDecoder.decode(query, StandardCharsets.UTF_8);
			answerType = "text/plain; charset=UTF-8";
		}
		final byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", answerType);
		exchange.sendResponseHeaders(answer == null ? 400 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Charset charsetOf(final String contentType) {
		final int at = contentType == null ? -1 : contentType.indexOf("charset=");
		return at < 0 ? StandardCharsets.UTF_8 : Charset.forName(contentType.substring(at + 8).trim());
	}

	private static String formField(final String body, final String name, final Charset charset) {
		for (final String pair : body.split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), charset);
			}
		}
		return null;
	}
}
