/*
 * Stand-in for the game's store server, which can't be had here. It listens on loopback and
 * serves the catalog in a folder (stubs/store): list.json lists the products, each with the
 * name of its icon and of its resource file under files/. It speaks the protocol the app's code
 * uses: a POST of {"method", "params": [{...}]} for issue, list, icon and resource, answered by
 * {"result", "error"}, then a GET of the url that resource returned.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreServer {
	private final File folder;
	private final HttpServer server;

	public StoreServer(final File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address the app's store.url setting points at. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(final HttpExchange exchange) throws IOException {
		try {
			if ("GET".equals(exchange.getRequestMethod())) {
				final File file = new File(folder, "files/" + new File(exchange.getRequestURI().getPath()).getName());
				if (file.isFile()) reply(exchange, 200, Files.readAllBytes(file.toPath()));
				else reply(exchange, 404, new byte[0]);
				return;
			}
			final JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			final Object result = answer(request.getString("method"), request.getJSONArray("params").getJSONObject(0));
			final JSONObject response = new JSONObject();
			response.put("result", result == null ? JSONObject.NULL : result);
			response.put("error", result == null ? 1 : 0);
			reply(exchange, 200, response.toString().getBytes(StandardCharsets.UTF_8));
		} catch (final Exception e) {
			reply(exchange, 500, new byte[0]);
		}
	}

	/** The result for one call, or null for an error reply. */
	private Object answer(final String method, final JSONObject params) throws Exception {
		final JSONArray catalog = new JSONArray(new String(Files.readAllBytes(new File(folder, "list.json").toPath()), StandardCharsets.UTF_8));
		if (method.equals("issue")) {
			return new JSONObject().put("uuid", UUID.randomUUID().toString());
		}
		if (method.equals("list")) {
			return catalog;
		}
		JSONObject product = null;
		for (int i = 0; i < catalog.length(); i++) {
			if (catalog.getJSONObject(i).getString("product_id").equals(params.optString("product_id"))) {
				product = catalog.getJSONObject(i);
			}
		}
		if (product == null) {
			return null;
		}
		if (method.equals("icon") && product.has("icon_file")) {
			final byte[] icon = Files.readAllBytes(new File(folder, "files/" + product.getString("icon_file")).toPath());
			return new JSONObject().put("type", "png").put("data", Base64.getEncoder().encodeToString(icon));
		}
		if (method.equals("resource") && product.has("file")) {
			return new JSONObject().put("url", url().replace("/api", "/files/") + product.getString("file"));
		}
		return null;
	}

	private static void reply(final HttpExchange exchange, final int status, final byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
