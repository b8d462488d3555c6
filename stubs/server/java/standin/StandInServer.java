// Stand-in for the app's server, used on this machine only, since the real one cannot be had.
// Written from the app's callers: HTTP on 127.0.0.1:18080 (JSON actions at /api/, uploads at
// /act/file_*.asp, the stored files, the WebView pages) and the socket.io chat relay on
// 127.0.0.1:18081, or where the system property ezchat.server (host:port) says, chat on the next port.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {
	/** Replies that the client reads raw; every other reply is URL-encoded, as the client decodes it. */
	private static final Set<String> RAW_REPLIES = Set.of("getPaymentKey", "getCusList");
	private static StandInServer running;

	public final Store store;
	public final int httpPort, socketPort;
	private final HttpServer http;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final SocketRelay relay;

	private StandInServer(Store store, String host, int httpPort, int socketPort) throws IOException {
		this.store = store;
		this.httpPort = httpPort;
		this.socketPort = socketPort;
		http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
		http.createContext("/", this::handle);
		http.setExecutor(executor);
		relay = new SocketRelay(store, host, socketPort);
		store.onMessage = relay::flush;
	}

	/** Starts both servers with the data file loaded, or returns the instance already running. */
	public static synchronized StandInServer start() {
		if (running != null) return running;
		try {
			// The app's one setting, host:port, names the HTTP port; chat listens on the next one.
			String[] address = System.getProperty("ezchat.server", "127.0.0.1:18080").split(":");
			int port = Integer.parseInt(address[1]);
			StandInServer server = new StandInServer(Store.load(), address[0], port, port + 1);
			server.http.start();
			try {
				server.relay.start();
			} catch (RuntimeException e) {
				server.http.stop(0);
				server.executor.shutdownNow();
				throw e;
			}
			running = server;
			return server;
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server did not start", e);
		}
	}

	/** The running instance, or null. */
	public static synchronized StandInServer running() {
		return running;
	}

	public static synchronized void stopRunning() {
		if (running != null) running.stop();
	}

	/** Stops both servers; the state goes with this instance, so the next start() begins afresh. */
	public void stop() {
		synchronized (StandInServer.class) {
			if (running == this) running = null;
		}
		http.stop(0);
		relay.stop();
		executor.shutdownNow();
	}

	public static void main(String[] args) throws InterruptedException {
		StandInServer server = start();
		System.out.println("stand-in server: http://127.0.0.1:" + server.httpPort + "/ and socket.io on port " + server.socketPort);
		Runtime.getRuntime().addShutdownHook(new Thread(StandInServer::stopRunning));
		Thread.currentThread().join();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host == null ? "127.0.0.1:" + httpPort : host) + "/";
			String first = path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
			boolean post = ex.getRequestMethod().equals("POST");
			if (post && (path.equals("api") || path.equals("api/"))) {
				JSONObject request;
				try {
					request = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				} catch (org.json.JSONException e) {
					request = new JSONObject().put("action", "");
				}
				String reply = new Actions(store, base).handle(request);
				if (Boolean.getBoolean("ezchat.server.verbose")) System.out.println("stand-in: " + request + " -> " + reply);
				boolean raw = RAW_REPLIES.contains(request.optString("action"));
				send(ex, 200, raw ? "application/json; charset=utf-8" : "text/plain; charset=utf-8",
						(raw ? reply : URLEncoder.encode(reply, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
			} else if (post && first.equals("act") && Uploads.isUpload(path.substring(4))) {
				String reply = Uploads.upload(store, base, path.substring(4), ex.getRequestBody().readAllBytes(),
						ex.getRequestHeaders().getFirst("Content-Type"));
				send(ex, 200, "text/plain; charset=utf-8", URLEncoder.encode(reply, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
			} else if (Pages.NAMES.contains(first)) {
				String page = Pages.render(store, first, ex.getRequestURI().getRawQuery());
				send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
			} else {
				Store.Upload file = ex.getRequestMethod().equals("GET") ? Uploads.find(store, path) : null;
				if (file == null) {
					send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, file.type, file.bytes);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Cache-Control", "no-store");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
