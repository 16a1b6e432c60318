package restlocal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in, not platform code: the platform's meta services (/meta/clusters, /meta/collections,
 * /meta/auth) are not available here. This small server on 127.0.0.1 (free port) keeps JSON
 * documents by path: what {@link #put} stores is what a GET of that path returns; a GET of a
 * path without a document lists the names one segment below it as {"names":[...]}, and 404 when
 * there are none (a service root lists an empty set). Once a key is added with {@link #addKey},
 * every request must carry "Authorization: MFY key:signature", the HMAC-SHA1 (Base64) of
 * "METHOD\nrawPath[?rawQuery]" with the key's secret, else 401.
 */
public class MetaServices implements HttpHandler {

	private static final String[] ROOTS = { "/meta/clusters", "/meta/collections", "/meta/auth" };

	private final ConcurrentSkipListMap<String, String> docs = new ConcurrentSkipListMap<String, String>();
	private final Map<String, String> secrets = new ConcurrentHashMap<String, String>();
	private final HttpServer server;

	public MetaServices() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		for (String root : ROOTS) {
			server.createContext(root, this);
		}
		server.start();
	}

	/** @return the root URI the clients take in setRestApiRootUri */
	public String uri() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void put(String path, String json) {
		docs.put(path, json);
	}

	public void addKey(String apiKey, String secret) {
		secrets.put(apiKey, secret);
	}

	public void close() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			byte[] body = readAll(ex.getRequestBody());
			if (!signed(ex.getRequestMethod(), uri, body, ex.getRequestHeaders().getFirst("Authorization"))) {
				send(ex, 401, "unauthorized");
			} else if (!"GET".equals(ex.getRequestMethod())) {
				send(ex, 405, "method not allowed");
			} else {
				String path = uri.getPath();
				String doc = docs.get(path);
				if (doc == null) {
					Set<String> names = new TreeSet<String>();
					for (String key : docs.subMap(path + "/", path + "/\uffff").keySet()) {
						String rest = key.substring(path.length() + 1);
						int slash = rest.indexOf('/');
						names.add(slash < 0 ? rest : rest.substring(0, slash));
					}
					if (!names.isEmpty() || ex.getHttpContext().getPath().equals(path)) {
						StringBuilder sb = new StringBuilder("{\"names\":[");
						for (String name : names) {
							sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",");
							sb.append('"').append(name.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
						}
						doc = sb.append("]}").toString();
					}
				}
				if (doc == null) {
					send(ex, 404, "not found: " + path);
				} else {
					ex.getResponseHeaders().set("Content-Type", "application/json");
					send(ex, 200, doc);
				}
			}
		} finally {
			ex.close();
		}
	}

	private boolean signed(String method, URI uri, byte[] body, String auth) {
		if (secrets.isEmpty()) {
			return true;
		}
		if (auth == null || !auth.startsWith("MFY ") || auth.indexOf(':') < 0) {
			return false;
		}
		String apiKey = auth.substring(4, auth.lastIndexOf(':'));
		String secret = secrets.get(apiKey);
		if (secret == null) {
			return false;
		}
		StringBuilder repr = new StringBuilder(method).append('\n').append(uri.getRawPath());
		if (uri.getRawQuery() != null) {
			repr.append('?').append(uri.getRawQuery());
		}
		if (body.length > 0) {
			repr.append('\n').append(Base64.getEncoder().encodeToString(body));
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			String expected = Base64.getEncoder().encodeToString(mac.doFinal(repr.toString().getBytes(StandardCharsets.UTF_8)));
			return expected.equals(auth.substring(auth.lastIndexOf(':') + 1));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		return buf.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
