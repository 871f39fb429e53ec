/*
 * Helpers for the tests: launching Primary and the store screen, scripted HTTP servers that answer
 * by the method name in a JSON request body, readers for dialog text, and a wait loop that keeps
 * the main looper running.
 */
package effects;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.veldetro.apk.Primary;
import com.vellafen.dragonballtap.apk.smap;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.StoreServer;

/** Starts screens as the game does and waits on them. */
final class Screens {
	/**
	 * Loopback port 9, used where a test expects the connection to fail.
	 */
	static final String DOWN = "http://127.0.0.1:9/api";

	static Primary primary;

	/** Starts Primary, then the store against the server at url, and waits until it has loaded. */
	static smap openStore(final String url) throws Exception {
		System.setProperty("store.url", url);
		AppConfig.uuid = null;
		primary = Robolectric.buildActivity(Primary.class).setup().get();
		final smap store = Robolectric.buildActivity(smap.class).setup().get();
		// The store counts as loaded once its progress dialog is gone.
		waitFor(() -> smap.getProgressDialog(store) == null);
		return store;
	}

	static StoreServer storeServer() throws Exception {
		return new StoreServer(new File("stubs/store"));
	}

	/** A server that answers each method with the given reply, and anything else with status 500. */
	static HttpServer scripted(final Map<String, String> replies) throws Exception {
		// Port 0 lets the system pick a free port, which url reads back.
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// If the body has no "method" field, replaceAll leaves the whole body, which matches
			// no key and gets a 500.
			final String reply = replies.get(body.replaceAll(".*\"method\":\"(\\w+)\".*", "$1"));
			final byte[] bytes = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer to send no body.
			exchange.sendResponseHeaders(reply == null ? 500 : 200, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return server;
	}

	static Map<String, String> replies(final String... methodAndReply) {
		final Map<String, String> map = new HashMap<>();
		// Needs an even count of arguments: each method followed by its reply.
		for (int i = 0; i < methodAndReply.length; i += 2) map.put(methodAndReply[i], methodAndReply[i + 1]);
		return map;
	}

	static String url(final HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
	}

	static String title(final Dialog dialog) {
		return String.valueOf(shadowOf(dialog).getTitle());
	}

	static String message(final Dialog dialog) {
		final TextView view = dialog.findViewById(android.R.id.message);
		return view == null ? "" : String.valueOf(view.getText());
	}

	static Dialog latestDialog() {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		// A dismissed dialog gives null.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds or 20 seconds pass. */
	static void waitFor(final BooleanSupplier condition) throws InterruptedException {
		final long end = System.currentTimeMillis() + 20000;
		// Polls every 20 ms, running the main looper's queued tasks so work posted to the main
		// thread can finish; on timeout it returns quietly and the caller's assertions report the
		// failure.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			idle();
		}
	}

	private Screens() {
	}
}
