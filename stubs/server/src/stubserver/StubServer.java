// Stand-in for the app's messaging server (not served here): a small working replacement on 127.0.0.1 that
// speaks the JSON-over-HTTP protocol of unnamed.ServerApi and its request classes, with in-memory state seeded
// from stubs/server/seed.json. Start it with Main (command line) or StubServer.start() (tests, in-process).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class StubServer {
	private final HttpServer http;
	private final ExecutorService executor;
	private final State state;
	private final Map<String, Route> routes = new LinkedHashMap<>();
	private final Set<String> unavailable = ConcurrentHashMap.newKeySet();

	interface Handler {
		Object handle(Req r) throws Exception;
	}

	private record Route(boolean auth, Handler handler) {
	}

	private StubServer(HttpServer http, State state) {
		this.http = http;
		this.state = state;
		this.executor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		});
		AuthApi.register(this, state);
		ThreadApi.register(this, state);
		DirectoryApi.register(this, state);
		UserApi.register(this, state);
		FileApi.register(this, state);
		http.createContext("/", this::serve);
		http.setExecutor(executor);
	}

	/** Starts a server on a free port of 127.0.0.1 with the default seed. */
	public static StubServer start() throws IOException {
		return start(0, null);
	}

	/** Starts a server on the given port (0 = a free one), seeded from seedPath (null = the default seed). */
	public static StubServer start(int port, String seedPath) throws IOException {
		State state = State.load(seedPath);
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		StubServer server = new StubServer(http, state);
		http.start();
		state.baseUrl = server.getUrl();
		state.log("listening on " + server.getUrl());
		return server;
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** The API root, ending in '/': the app's server url (and, as the server's root, its base url). */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	/** The server's log so far (sign-in codes, reset links, requests). */
	public List<String> getLog() {
		synchronized (state) {
			return new ArrayList<>(state.logLines);
		}
	}

	/** Answers every request whose path starts with this one 503, as an unavailable server does, until {@link #restore()}. */
	public void makeUnavailable(String pathPrefix) {
		unavailable.add(pathPrefix);
	}

	public void restore() {
		unavailable.clear();
	}

	/** Registers a path; a pattern ending in '*' matches every path that starts with it (the rest is Req.rest). */
	void on(String pattern, boolean auth, Handler handler) {
		routes.put(pattern, new Route(auth, handler));
	}

	private void serve(HttpExchange ex) throws IOException {
		Res res;
		try {
			Req r = new Req(ex);
			Route route = null;
			for (Map.Entry<String, Route> e : routes.entrySet()) {
				String p = e.getKey();
				if (p.endsWith("*") ? r.path.startsWith(p.substring(0, p.length() - 1)) : r.path.equals(p)) {
					if (route == null || p.length() > r.matched.length()) {
						route = e.getValue();
						r.matched = p;
					}
				}
			}
			if (r.matched.endsWith("*")) {
				r.rest = URLDecoder.decode(r.path.substring(r.matched.length() - 1), StandardCharsets.UTF_8);
			}
			synchronized (state) {
				state.log(r.method + " /" + r.path);
				if (unavailable.stream().anyMatch(r.path::startsWith)) {
					res = Res.json(503, J.o("status", "error", "message", "Unavailable"));
				} else if (route == null) {
					res = Res.json(404, J.o("status", "error", "message", "Unknown path /" + r.path));
				} else {
					r.user = state.authenticate(r);
					Object out;
					if (route.auth && r.user == null) {
						out = J.o("status", "error", "error", "auth", "message", "Your session has ended. Please sign in again.");
					} else {
						out = route.handler.handle(r);
					}
					res = out instanceof Res ? (Res) out : Res.json(200, (JSONObject) out);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = Res.json(200, J.o("status", "exception", "message", String.valueOf(e)));
		}
		for (Map.Entry<String, List<String>> h : res.headers.entrySet()) {
			for (String v : h.getValue()) ex.getResponseHeaders().add(h.getKey(), v);
		}
		ex.getResponseHeaders().set("Content-Type", res.type);
		ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(res.body);
		}
	}

	/** One answer: status code, content type, body and extra headers. */
	static final class Res {
		final int code;
		final String type;
		final byte[] body;
		final Map<String, List<String>> headers = new LinkedHashMap<>();

		Res(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}

		static Res json(int code, JSONObject json) {
			return new Res(code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
		}

		static Res html(String html) {
			return new Res(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		}

		static Res redirect(String location) {
			return new Res(302, "text/plain", new byte[0]).header("Location", location);
		}

		Res header(String name, String value) {
			headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
			return this;
		}
	}

	/** One request: method, path (no leading '/', "//" collapsed), parameters from query, form and multipart, JSON body, files, cookies. */
	static final class Req {
		final HttpExchange ex;
		final String method;
		final String path;
		final Map<String, List<String>> params = new LinkedHashMap<>();
		final Map<String, Part> files = new LinkedHashMap<>();
		final Map<String, String> cookies = new LinkedHashMap<>();
		JSONObject json;
		String matched = "";
		String rest = "";
		String user;

		record Part(String filename, String type, byte[] data) {
		}

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			this.method = ex.getRequestMethod();
			URI uri = ex.getRequestURI(); // a target that starts with "//" parses as an authority and a path: both are the path
			String p = ((uri.getScheme() == null && uri.getRawAuthority() != null ? "/" + uri.getRawAuthority() : "") + uri.getRawPath()).replaceAll("/{2,}", "/");
			this.path = p.startsWith("/") ? p.substring(1) : p;
			parseQuery(ex.getRequestURI().getRawQuery());
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			if (cookie != null) {
				for (String c : cookie.split(";")) {
					int i = c.indexOf('=');
					if (i > 0) cookies.putIfAbsent(c.substring(0, i).trim(), c.substring(i + 1).trim());
				}
			}
			byte[] body = readAll(ex.getRequestBody());
			String rawType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")), type = rawType.toLowerCase();
			if (body.length == 0) return;
			if (type.startsWith("application/json")) {
				try {
					json = new JSONObject(new String(body, StandardCharsets.UTF_8));
				} catch (org.json.JSONException e) {
					throw new IOException("the JSON body does not parse: " + e.getMessage(), e);
				}
			} else if (type.startsWith("multipart/")) {
				parseMultipart(body, rawType.substring(type.indexOf("boundary=") + 9).replaceFirst("^\"", "").replaceAll("[\";].*", ""));
			} else {
				parseQuery(new String(body, StandardCharsets.UTF_8));
			}
		}

		String header(String name) {
			return ex.getRequestHeaders().getFirst(name);
		}

		/** The first value of a parameter (query, form, multipart text or JSON body), or null. */
		String p(String key) {
			List<String> v = params.get(key);
			if (v != null && !v.isEmpty()) return v.get(0);
			if (json != null && json.has(key) && !json.isNull(key)) return json.opt(key).toString();
			return null;
		}

		String p(String key, String fallback) {
			String v = p(key);
			return v != null ? v : fallback;
		}

		List<String> all(String key) {
			List<String> v = params.get(key);
			return v != null ? v : Collections.emptyList();
		}

		boolean on(String key) {
			String v = p(key);
			return v != null && (v.equals("on") || v.equals("1") || v.equals("true") || v.equals("yes"));
		}

		private void add(String key, String value) {
			params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
		}

		private void parseQuery(String q) {
			if (q == null || q.isEmpty()) return;
			for (String pair : q.split("&")) {
				int i = pair.indexOf('=');
				String k = i >= 0 ? pair.substring(0, i) : pair;
				String v = i >= 0 ? pair.substring(i + 1) : "";
				add(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		}

		private void parseMultipart(byte[] body, String boundary) {
			byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int pos = indexOf(body, delim, 0);
			while (pos >= 0) {
				int start = pos + delim.length;
				if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
				start += 2;
				int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				int next = indexOf(body, delim, headerEnd);
				if (headerEnd < 0 || next < 0) break;
				String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
				byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
				String name = attr(headers, "name"), filename = attr(headers, "filename"), ctype = "application/octet-stream";
				for (String line : headers.split("\r\n")) {
					if (line.toLowerCase().startsWith("content-type:")) ctype = line.substring(13).trim();
				}
				if (filename != null) {
					files.put(name, new Part(filename, ctype, data));
				} else if (name != null) {
					add(name, new String(data, StandardCharsets.UTF_8));
				}
				pos = next;
			}
		}

		private static String attr(String headers, String key) {
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
			return m.find() ? m.group(1) : null;
		}

		private static int indexOf(byte[] data, byte[] pattern, int from) {
			outer:
			for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
				for (int j = 0; j < pattern.length; j++) {
					if (data[i + j] != pattern[j]) continue outer;
				}
				return i;
			}
			return -1;
		}

		private static byte[] readAll(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}
}
