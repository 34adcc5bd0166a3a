/*
 * Stand-in for the app's backend server, which can't be had. A small working replacement: it
 * answers the REST paths that common.RestHelper builds (/rest/<Service>/<Method>/<args...>?k=...)
 * from what it was sent and stored in memory, serves the stored avatar and photo files under /web/
 * and /data/ (PUT stores a file there), the short URLs under /s/, the software update's version
 * file (/web/SoftwareUpdate/<versionCode>, from the stored file SoftwareUpdate/version.json), and
 * takes the 36-byte location packets of common.DatagramHelper over TCP at the net-centre port.
 * It also stands in for the outside reverse geocoder under /geocoder (GeocoderPath).
 * Addresses come from the same system properties as rest.HostServer ("hhlt.host", "hhlt.port",
 * "hhlt.netport"); it listens on the loopback address only.
 *
 * Start: StubServer.start() (idempotent), or run its main:
 *   java -cp <classes>:<android-all jar> stubserver.StubServer
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StubServer {
	private static final Map<String, Call.Handler> ROUTES = new HashMap<String, Call.Handler>();
	private static HttpServer sHttp;

	static {
		UserPaths.register(ROUTES);
		TerminalPaths.register(ROUTES);
		MessagePaths.register(ROUTES);
		PoiPaths.register(ROUTES);
		RoutePaths.register(ROUTES);
		MiscPaths.register(ROUTES);
	}

	static String host() {
		return System.getProperty("hhlt.host", "127.0.0.1");
	}

	static int port() {
		return Integer.parseInt(System.getProperty("hhlt.port", "18080"));
	}

	static int netPort() {
		return Integer.parseInt(System.getProperty("hhlt.netport", "18081"));
	}

	static InetAddress bindAddress() {
		try {
			InetAddress a = InetAddress.getByName(host());
			if (a.isLoopbackAddress())
				return a;
		} catch (IOException e) {
			// falls back to the loopback address
		}
		return InetAddress.getLoopbackAddress();
	}

	/**
	 * Starts the HTTP and packet ports. Does nothing when this class already started them or when
	 * the HTTP port is already bound (e.g. by the copy of this class in another class loader).
	 */
	public static synchronized void start() {
		if (sHttp != null)
			return;
		final IOException[] failure = new IOException[1];
		// Created on a daemon thread so that the server's own threads are daemons too and never
		// keep a test JVM alive.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					HttpServer http = HttpServer.create(new InetSocketAddress(bindAddress(), port()), 0);
					http.createContext("/", StubServer::handle);
					http.setExecutor(Executors.newCachedThreadPool(r -> {
						Thread th = new Thread(r, "stubserver-http");
						th.setDaemon(true);
						return th;
					}));
					http.start();
					PacketPort.start(bindAddress(), netPort());
					sHttp = http;
				} catch (BindException e) {
					// already served by another copy of this server
				} catch (IOException e) {
					failure[0] = e;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (failure[0] != null)
			throw new IllegalStateException("stub server failed to start", failure[0]);
	}

	/** Clears every stored user, device, message, file etc. (also in a copy in another class loader). */
	public static void reset() {
		if (sHttp != null) {
			Store.reset();
			return;
		}
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://" + host() + ":" + port()
					+ "/stub/reset").openConnection();
			c.getResponseCode();
			c.disconnect();
		} catch (IOException e) {
			Store.reset();
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stub server: http://" + host() + ":" + port() + "/ , packets at port "
				+ netPort());
		Thread.currentThread().join();
	}

	// ---- HTTP ----

	private static void handle(HttpExchange ex) throws IOException {
		int status = 200;
		byte[] reply;
		try {
			Object r = dispatch(ex);
			if (r == NOT_FOUND) {
				status = 404;
				reply = new byte[0];
			} else if (r instanceof byte[]) {
				reply = (byte[]) r;
			} else {
				reply = (r == null ? "" : String.valueOf(r)).getBytes("UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			reply = String.valueOf(e).getBytes("UTF-8");
		}
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
		OutputStream os = ex.getResponseBody();
		os.write(reply);
		os.close();
	}

	private static final Object NOT_FOUND = new Object();

	private static Object dispatch(HttpExchange ex) throws Exception {
		String method = ex.getRequestMethod();
		List<String> seg = new ArrayList<String>();
		for (String s : ex.getRequestURI().getRawPath().split("/"))
			if (!s.isEmpty())
				seg.add(URLDecoder.decode(s, "UTF-8"));
		byte[] raw = readAll(ex.getRequestBody());
		String body = new String(raw, "UTF-8");
		if (seg.isEmpty())
			return NOT_FOUND;
		String root = seg.get(0);
		if (root.equals("rest") && seg.size() >= 3) {
			Call.Handler h = ROUTES.get(seg.get(1) + "/" + seg.get(2));
			if (h == null)
				return NOT_FOUND;
			String[] args = seg.subList(3, seg.size()).toArray(new String[0]);
			synchronized (Store.class) {
				return h.run(new Call(args, body));
			}
		}
		if (root.equals("web") || root.equals("data")) {
			String path = join(seg.subList(1, seg.size()));
			if (method.equals("PUT") || method.equals("POST")) {
				synchronized (Store.class) {
					Store.FILES.put(path, raw);
				}
				return "true";
			}
			if (path.matches("SoftwareUpdate/\\d+"))
				return MiscPaths.versionFile(Integer.parseInt(path.substring(path.indexOf('/') + 1)));
			byte[] file;
			synchronized (Store.class) {
				file = Store.FILES.get(path);
			}
			return file == null ? NOT_FOUND : file;
		}
		if (root.equals("s") && seg.size() == 2) {
			JSONObject url = MiscPaths.resolveShortUrl(seg.get(1));
			return url == null ? NOT_FOUND : url;
		}
		if (root.equals("geocoder") && seg.size() == 1)
			return GeocoderPath.answer(ex.getRequestURI().getRawQuery());
		if (root.equals("stub") && seg.size() == 2 && seg.get(1).equals("reset")) {
			Store.reset();
			return "true";
		}
		return NOT_FOUND;
	}

	private static String join(List<String> parts) {
		StringBuilder sb = new StringBuilder();
		for (String p : parts)
			sb.append(sb.length() == 0 ? "" : "/").append(p);
		return sb.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}
}
