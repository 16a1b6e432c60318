package oozielocal;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in, not platform code: no Oozie server is available here. This small server on 127.0.0.1
 * (free port) answers only the REST calls the Oozie client makes for what the platform calls:
 * GET /oozie/versions, GET /oozie/v2/job/ID?show=info (workflow or coordinator) and
 * PUT /oozie/v2/job/ID?action=suspend|resume|kill. It keeps the jobs the caller adds with their
 * status: a suspended job reads back as SUSPENDED; an unknown job answers 404 with Oozie's error
 * headers. POST /oozie/v2/jobs submits a job, a coordinator when its configuration names a
 * coordinator application, else a workflow, kept with its configuration: RUNNING when
 * ?action=start runs it, else PREP.
 */
public class OozieServer implements HttpHandler {

	private static final String JOB = "/oozie/v2/job/";

	private final Map<String, String> status = new ConcurrentHashMap<String, String>();
	private final Map<String, String> parent = new ConcurrentHashMap<String, String>();
	private final Map<String, String> configurations = new ConcurrentHashMap<String, String>();
	private final HttpServer server;

	public OozieServer() throws IOException {
		this(0);
	}

	/** Serves on 127.0.0.1:port (0: a free port). */
	public OozieServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/oozie", this);
		server.start();
	}

	/** The address to give the Oozie client. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/oozie";
	}

	/** Adds a running coordinator (id ends in -C). */
	public void addCoordinator(String id) {
		status.put(id, "RUNNING");
	}

	/** Adds a running workflow (id ends in -W); parentId is null when nothing launched it. */
	public void addWorkflow(String id, String parentId) {
		status.put(id, "RUNNING");
		if (parentId != null) {
			parent.put(id, parentId);
		}
	}

	public String status(String id) {
		return status.get(id);
	}

	/** The configuration (Oozie's XML) that the job was submitted with, or null. */
	public String configuration(String id) {
		return configurations.get(id);
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Started by bin/oozie-local: OozieServer [-port N] [jobsFile], where each line of the file is
	 * a job id and, for a workflow that a coordinator launched, its parent id (coordinator ids end
	 * in -C). Serves until killed.
	 */
	public static void main(String[] args) throws Exception {
		boolean port = args.length > 1 && "-port".equals(args[0]);
		OozieServer oozie = new OozieServer(port ? Integer.parseInt(args[1]) : 0);
		if (args.length > (port ? 2 : 0)) {
			for (String line : Files.readAllLines(Paths.get(args[port ? 2 : 0]), StandardCharsets.UTF_8)) {
				String[] job = line.trim().split("\\s+");
				if (job[0].endsWith("-C")) {
					oozie.addCoordinator(job[0]);
				} else if (!job[0].isEmpty()) {
					oozie.addWorkflow(job[0], job.length > 1 ? job[1] : null);
				}
			}
		}
		System.out.println("READY Oozie stand-in at " + oozie.url());
		new CountDownLatch(1).await();
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();
		String method = ex.getRequestMethod();
		if (path.equals("/oozie/versions") && method.equals("GET")) {
			reply(ex, 200, "[0,1,2]");
			return;
		}
		if (path.equals("/oozie/v2/jobs") && method.equals("POST")) {
			String conf = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String id = String.format("%07d-000000000000000-oozie-oozi-%s", status.size() + 1,
					conf.contains("oozie.coord.application.path") ? "C" : "W");
			configurations.put(id, conf);
			status.put(id, query.contains("action=start") ? "RUNNING" : "PREP");
			reply(ex, 201, "{\"id\":\"" + id + "\"}");
			return;
		}
		if (!path.startsWith(JOB)) {
			error(ex, 400, "unsupported call " + method + " " + path);
			return;
		}
		String id = path.substring(JOB.length());
		String current = status.get(id);
		if (current == null) {
			error(ex, 404, "job " + id + " does not exist");
			return;
		}
		if (method.equals("GET") && query.contains("show=info")) {
			if (id.endsWith("-C")) {
				reply(ex, 200, "{\"coordJobId\":\"" + id + "\",\"status\":\"" + current + "\",\"actions\":[]}");
			} else {
				String p = parent.get(id);
				reply(ex, 200, "{\"id\":\"" + id + "\",\"status\":\"" + current + "\",\"parentId\":"
						+ (p == null ? "null" : "\"" + p + "\"") + ",\"actions\":[]}");
			}
		} else if (method.equals("PUT") && query.contains("action=suspend")) {
			change(ex, id, "RUNNING", "SUSPENDED");
		} else if (method.equals("PUT") && query.contains("action=resume")) {
			change(ex, id, "SUSPENDED", "RUNNING");
		} else if (method.equals("PUT") && query.contains("action=kill")) {
			change(ex, id, null, "KILLED");
		} else {
			error(ex, 400, "unsupported call " + method + " " + path + "?" + query);
		}
	}

	private void change(HttpExchange ex, String id, String from, String to) throws IOException {
		String current = status.get(id);
		if (from != null ? !from.equals(current) : current.equals("KILLED") || current.equals("SUCCEEDED")) {
			error(ex, 400, "job " + id + " is " + current);
			return;
		}
		status.put(id, to);
		reply(ex, 200, null);
	}

	private static void error(HttpExchange ex, int code, String message) throws IOException {
		ex.getResponseHeaders().set("oozie-error-code", "E0000");
		ex.getResponseHeaders().set("oozie-error-message", message);
		reply(ex, code, null);
	}

	private static void reply(HttpExchange ex, int code, String json) throws IOException {
		if (json == null) {
			ex.sendResponseHeaders(code, -1);
		} else {
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			ex.sendResponseHeaders(code, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
		ex.close();
	}
}
