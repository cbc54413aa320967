/*
 * Serves the tests over the JDK's com.sun.net.httpserver: the constructor registers three handlers
 * and starts the server, url builds addresses on the port it was given, and stop ends it. Handlers
 * run on the server's threads, so files and listQueries are concurrent collections that tests can
 * fill or read while requests are running. finish lets a test wait for an AsyncTask by pumping
 * Robolectric's main looper, so the task's main-thread steps run.
 */
package mobi.telvania.android;

import android.os.AsyncTask;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests' own server on an ephemeral 127.0.0.1 port: /echo answers the request as JSON,
 * /files/... serves the bytes put into files, /list pages 25 rows by offset and limit; any other
 * path is answered 404.
 */
public final class TestServer {

	/**
	 * Keyed by the full request path, such as "/files/plain.txt"; a missing key is answered 404
	 * with an empty body.
	 */
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	/**
	 * Each /list query string, in arrival order, for tests to compare.
	 */
	public final List<String> listQueries = new CopyOnWriteArrayList<String>();
	private final HttpServer server;
	private static final String JSON = "application/json; charset=utf-8";

	public TestServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", handler(ex -> {
			// The body is URL-decoded before it is echoed, so a form comes back as plain
			// name=value text; the query comes from getQuery, which is already decoded, and is
			// "null" when the URL has none.
			String body = URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8");
			answer(ex, 200, JSON, new JSONObject().put("success", true).put("method", ex.getRequestMethod())
					.put("query", String.valueOf(ex.getRequestURI().getQuery())).put("body", body).toString().getBytes("UTF-8"));
		}));
		server.createContext("/files/", handler(ex -> {
			byte[] data = files.get(ex.getRequestURI().getPath());
			answer(ex, data == null ? 404 : 200, "application/octet-stream", data == null ? new byte[0] : data);
		}));
		server.createContext("/list", handler(ex -> {
			String query = ex.getRequestURI().getQuery();
			listQueries.add(query);
			// offset and limit are cut out of the query with regexes; a query without them fails
			// in parseInt and the exchange ends in an IOException. For example, offset=20&limit=10
			// gives rows 20 to 24, because the loop stops at 25.
			int offset = Integer.parseInt(query.replaceAll(".*offset=(\\d+).*", "$1"));
			int limit = Integer.parseInt(query.replaceAll(".*limit=(\\d+).*", "$1"));
			JSONArray data = new JSONArray();
			for (int i = offset; i < Math.min(offset + limit, 25); i++) {
				data.put(new JSONObject().put("name", "item " + i));
			}
			answer(ex, 200, JSON, new JSONObject().put("success", true).put("total", 25).put("data", data).toString().getBytes("UTF-8"));
		}));
		server.start();
	}

	private interface Exchange {
		void handle(HttpExchange ex) throws Exception;
	}

	/**
	 * Adapts a handler that may throw any exception to HttpHandler, whose handle allows only
	 * IOException, by wrapping the cause.
	 */
	private static HttpHandler handler(Exchange exchange) {
		return ex -> {
			try {
				exchange.handle(ex);
			} catch (Exception e) {
				throw new IOException(e);
			}
		};
	}

	private static void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// A length of -1 tells the server there is no body, which is how an empty array such as
		// the 404 answer is sent; otherwise the exact length is declared.
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		// A delay of 0 stops at once without waiting for exchanges in progress.
		server.stop(0);
	}

	/** Runs the main looper until the task has finished, and returns its result. */
	public static <R> R finish(AsyncTask<?, ?, R> task) throws Exception {
		// Waits at most 20 seconds, idling the main looper every 10 ms so results posted to the
		// main thread are delivered; task.get then returns the result, or throws an
		// ExecutionException wrapping what the task threw.
		long end = System.currentTimeMillis() + 20000;
		while (task.getStatus() != AsyncTask.Status.FINISHED) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("task did not finish");
			}
			shadowOf(getMainLooper()).idle();
			Thread.sleep(10);
		}
		return task.get();
	}
}
