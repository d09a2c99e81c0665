package as.asac.asset.notifications.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;

import java.net.InetSocketAddress;

import java.nio.charset.StandardCharsets;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in of the push notification service: an HTTP server on 127.0.0.1
 * that accepts a JSON message with the header "Authorization: key=<key>" of a
 * key it knows, answers {"message_id": n} and prints the message.
 */
public class PushService {

	public PushService(int port, List<String> keys) throws IOException {
		_httpServer = HttpServer.create(
			new InetSocketAddress("127.0.0.1", port), 0);

		_httpServer.createContext("/", this::_handle);

		_httpServer.start();

		_keys = keys;
	}

	public void stop() {
		_httpServer.stop(0);
	}

	public final List<JSONObject> messages = new ArrayList<>();

	private void _handle(HttpExchange httpExchange) throws IOException {
		String body = new String(
			httpExchange.getRequestBody().readAllBytes(),
			StandardCharsets.UTF_8);
		String authorization = String.valueOf(
			httpExchange.getRequestHeaders().getFirst("Authorization"));

		int status = 200;
		String response;

		if (!_keys.contains(authorization.replaceFirst("^key=", "")) ||
			!authorization.startsWith("key=")) {

			status = 401;
			response = "{\"error\": \"Unauthorized\"}";
		}
		else {
			try {
				JSONObject message = new JSONObject(body);

				synchronized (messages) {
					messages.add(message);

					response = "{\"message_id\": " + messages.size() + "}";
				}

				System.out.println(
					"push service: accepted message " + messages.size() +
						" for " + authorization + ": " + message);
			}
			catch (JSONException jsonException) {
				status = 400;
				response = "{\"error\": \"Invalid JSON\"}";
			}
		}

		byte[] bytes = response.getBytes(StandardCharsets.UTF_8);

		httpExchange.sendResponseHeaders(status, bytes.length);

		try (OutputStream outputStream = httpExchange.getResponseBody()) {
			outputStream.write(bytes);
		}
	}

	private final HttpServer _httpServer;
	private final List<String> _keys;

}
