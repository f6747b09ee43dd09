package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's own backend (the server behind GetcaiSettings.GET_CAI_URL.GET_CAI_URI and
 * PiUrl), which is not to be had: accounts and Django-style sessions (csrftoken + sessionid), finance
 * records with sync timestamps, comments, emotions, follows and friend requests, feeds, shops and
 * reviews, todos, tags, feedback, logs, a version answer and uploaded pictures, voices and avatars.
 * State is kept in memory; shops start from the venue table venues.tsv. Contract: ../shared/server-api.md.
 * It listens on 127.0.0.1 only.
 */
public class GetcaiServer {
	private final HttpServer http;
	private final ExecutorService pool;
	private final Store store = new Store();

	private GetcaiServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		pool = Executors.newFixedThreadPool(8, r -> {
			Thread t = new Thread(r, "getcai-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		store.baseUrl = baseUrl();
		http.createContext("/", ex -> {
			Req req;
			try {
				req = new Req(ex);
			} catch (IOException e) {
				ex.close();
				return;
			}
			try {
				Api.Res res;
				try {
					synchronized (store) {
						res = new Api(store).handle(req);
					}
				} catch (Req.Answer a) {
					res = new Api.Res(a.status, Api.JSON, a.body.getBytes(StandardCharsets.UTF_8));
				} catch (Exception e) {
					e.printStackTrace();
					res = new Api.Res(500, Api.JSON, "{\"error\":\"server\"}".getBytes(StandardCharsets.UTF_8));
				}
				req.send(res.status, res.type, res.body);
			} catch (IOException e) {
				ex.close();
			}
		});
		http.start();
	}

	/** Starts a server on 127.0.0.1; port 0 picks a free port. */
	public static GetcaiServer start(int port) {
		try {
			return new GetcaiServer(port);
		} catch (IOException e) {
			throw new IllegalStateException("cannot listen on 127.0.0.1:" + port, e);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The value for GET_CAI_URI, ending with "/". */
	public String baseUrl() {
		return "http://127.0.0.1:" + port() + "/";
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** Runs until killed: {@code java server.GetcaiServer [port]} (default 8000). */
	public static void main(String[] args) throws InterruptedException {
		GetcaiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
		System.out.println("server stand-in listening on " + server.baseUrl());
		Thread.currentThread().join();
	}
}
