package restlocal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import eslocal.LocalES;

import mpi.aida.Disambiguator;
import mpi.aida.Preparator;
import mpi.aida.config.settings.disambiguation.CocktailPartyDisambiguationSettings;
import mpi.aida.config.settings.preparation.StanfordHybridPreparationSettings;
import mpi.aida.data.DisambiguationResults;
import mpi.aida.data.PreparedInput;
import mpi.aida.data.ResultEntity;
import mpi.aida.data.ResultMention;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in, not platform code: the platform's REST services (the meta services, /contentdb, /aida,
 * /campaign) are not available here. This small server on 127.0.0.1 (free port) keeps JSON
 * documents by path: what {@link #put} stores is what a GET of that path returns; a GET of a
 * path without a document lists the names one segment below it as {"names":[...]}, and 404 when
 * there are none (a service root lists an empty set). Once a key is added with {@link #addKey},
 * every request must carry "Authorization: MFY key:signature", the HMAC-SHA1 (Base64) of
 * "METHOD\nrawPath[?rawQuery]" with the key's secret, else 401.
 * Besides, as the services do: GET of root/_status answers {"status":"OK"}; GET of /meta/jobs/{job}
 * or /meta/jobs/{job}/{node} with ?status= records that status (a node's first report sets its
 * startTime, a later one its endTime), /meta/jobs/{job}/_setJobTrackerId/{id} records the id under
 * /meta/jobs/{job}/_jobTrackerId; POST of a file name (text/plain) to /meta/stores/{cluster}/{crawl}/{store}
 * records the file under that path; POST of a text to /aida/extract answers the mentions that
 * mpi.aida.Preparator finds and the entities of mpi.aida.Disambiguator scoring at least ?minScore=
 * (504 if that took longer than ?timeout= ms).
 * GET of /meta/pipes or /meta/agents lists the documents one segment below as {"pipes":[...]} or
 * {"agents":[...]}; POST of a pipe to /meta/pipes stores it under a new uuid, to /meta/pipes/{uuid}
 * replaces that pipe, DELETE removes it. Under /contentdb paths are taken undecoded (the URL is one
 * encoded segment): a GET answers the documents one segment below as a JSON array (only the names
 * given as ;feature= when there are any), .../versions/{url}/nearest/{timestamp} the version whose
 * name is the timestamp nearest to it. POST of {"query":{field, term}} to
 * /meta/lookup/{content|sources}/{cluster}/{collection}/search answers as hits the documents below
 * that collection whose field holds the term. POST of {"keywords":[...],"texts":[...]} to
 * /meta/gatekeeper/ontopic answers {"scores":[...]}, for each text the share of the keywords it
 * contains (ignoring case); the gate keeper's own measure is not available here.
 * Under /sourcedb/{cluster}/{collection} (paths undecoded, a source URL is one encoded segment): PUT
 * creates the source database, GET answers whether it exists; below it every request 404s until
 * it exists. POST of a registration to .../sources/{url} makes the source (DISCOVERED) or adds to it:
 * its crawl time becomes lastCrawlTime, its items join the source's items (newest first, one per
 * URL, with the registration's crawl time as feedCrawlTime), its features are stored; a GET answers
 * the source with ?itemsNumber= items from ?offset=. GET of .../sources lists the source URLs from
 * ?startUrl= on, at most ?limit=. Below a source: POST to pageCandidates stores the candidate under
 * pageCandidates/{url}/{crawlTime}, POST to that path removes it; POST to crawls sets lastCrawlTime
 * to now; a POST elsewhere stores its body as the document there; GET of features lists
 * {"name","value"} of the stored features.
 * GET of .../statistics/{kind} answers what the sources of a source database hold: numSources,
 * numSourcesWithWrapper, updateDate (now: they are computed at each request), and as {key: number
 * of sources} cycleCounts (by state), discoveryCounts (by the day, in ms, of the crawl time of the
 * first registration), forcedCrawlCounts (by the day of the last forced crawl), windowSizeHistogram
 * (by the number of items kept) and refreshCounts (by the mean time between the dated items, 0
 * with fewer than two).
 * The pipe and agent service hands GET of /meta/pipes/{uuid}/test and .../data and of
 * /meta/agents/{name}/test and .../testWithSource to its engine, net.alribex.pipe.PipeEvaluator,
 * found by name when it is on the class path (001_net, bin/im), with the cluster, collection and
 * agent services of this stand-in. POST to /meta/pipes/{uuid}/jobs runs the pipe with it as a job
 * ({"jobUuid"}, SUCCEEDED or FAILED) whose results, a JSON line each, are its file results.json;
 * GET of .../jobs lists the jobs, DELETE of a job cancels it while it runs; POST to
 * .../jobs/{job}/subscriptions keeps a subscription under a new uuid, DELETE removes it.
 * The crawl service: PUT of a spec to /meta/crawls/{cluster}/{crawl}/specs stores it by its
 * spec_id; POST to a spec replaces it, to its _submit stamps its submission_date, to its files/{code}
 * stores the file; POST to stores/{store} makes the store, to its seeds?batchId= stores the seeds.
 * The memory bot (/meta/memorybot/{cluster}/{crawl}): PUT makes a crawl (state created) or a url
 * store (running), 400 if it is there; POST of an action to status moves the state (start, pause,
 * resume, stop; clear drops a store's seeds), 400 when it cannot; seeds, white and black lists come
 * as a form with the file or its path (fileURL); a list's action adds, removes or replaces lines;
 * other settings are stored where they are posted. PUT of a batch to
 * /meta/ingestions/{ingestion}/crawls/{crawl}/stores/{store}/batchInfo stores it by its batchId.
 * Writes below a crawl, spec or store that is not there 404; DELETE removes a document.
 * The percolable service (/percolable/{cluster}/{collection}/{campaign}) scores onTopicTweeples as
 * the gate keeper does; GET of pages answers the campaign's pages (stored under pages/, every
 * campaign's for _all) holding any ?keyword=, by the share of the keywords they hold, ?rowsToFetch=
 * a page from ?pageToFetch=, only the values named ?field=; GET of expandedKeywords weighs each word
 * of those pages by the share of them it stands in; POST of URLs (a line each) to pages or
 * /percolable/{cluster}/{collection}/feeds records crawl requests under crawls/; POST to
 * _all/links hands a terminus page, or a redirect pair, and _all/links/_refresh?sync= to the
 * collection's link database, net.alribex.ftindex.impl.elastic.ElasticSearchBasedLinkDBImpl on the
 * links index settings that the collection service gives (im.platform.link.ft.*).
 * A multipart form's body is not signed, as the clients sign it.
 */
public class MetaServices implements HttpHandler {

	private static final String[] ROOTS = { "/meta/clusters", "/meta/collections", "/meta/auth", "/meta/jobs", "/meta/stores", "/aida", "/meta/pipes", "/meta/agents",
			"/contentdb", "/meta/lookup", "/campaign", "/meta/gatekeeper", "/sourcedb", "/runtime",
			"/meta/crawls", "/meta/memorybot", "/meta/ingestions", "/percolable" };
	private static final Map<String, String> LISTS = new HashMap<String, String>();
	static {
		LISTS.put("/meta/pipes", "pipes");
		LISTS.put("/meta/agents", "agents");
	}
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final ConcurrentSkipListMap<String, String> docs = new ConcurrentSkipListMap<String, String>();
	private final Map<String, String> secrets = new ConcurrentHashMap<String, String>();
	private final Map<String, Long> started = new ConcurrentHashMap<String, Long>();
	private final HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Map<String, Object> engines = new ConcurrentHashMap<String, Object>();
	private Object evaluator;

	public MetaServices() throws IOException {
		this(0);
	}

	/** Serves on 127.0.0.1:port (0: a free port). */
	public MetaServices(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		for (String root : ROOTS) {
			server.createContext(root, this);
		}
		server.setExecutor(pool);
		server.start();
	}

	/** @return the root URI the clients take in setRestApiRootUri */
	public String uri() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void put(String path, String json) {
		docs.put(path, json);
	}

	/** @return the document stored at path, or null */
	public String get(String path) {
		return docs.get(path);
	}

	public void addKey(String apiKey, String secret) {
		secrets.put(apiKey, secret);
	}

	public void close() {
		server.stop(0);
		pool.shutdown();
		for (Object engine : engines.values()) {
			call(engine, "close");
		}
	}

	/**
	 * Started by bin/services-local: MetaServices [-port N] [-key apiKey:secret] [-cluster name]
	 * [-collection name]... [path=file.json]... serves until killed. The cluster (default "local")
	 * is this machine's: its Hadoop configuration is the one of the class path (conf/), its content
	 * access server this stand-in, its full-text search the Elasticsearch node of bin/es-local. Each
	 * collection gets the resources, sources, items and links index settings of that node (index
	 * {collection}_resource, _source, _item, _link), and those indexes are created there when
	 * missing (start bin/es-local first); each path=file stores the file's JSON at that path.
	 * Without -key no signature is checked.
	 */
	public static void main(String[] args) throws Exception {
		int port = 0;
		String cluster = "local";
		List<String> collections = new ArrayList<String>();
		Map<String, String> files = new HashMap<String, String>();
		String key = null;
		for (int i = 0; i < args.length; i++) {
			if ("-port".equals(args[i])) {
				port = Integer.parseInt(args[++i]);
			} else if ("-key".equals(args[i])) {
				key = args[++i];
			} else if ("-cluster".equals(args[i])) {
				cluster = args[++i];
			} else if ("-collection".equals(args[i])) {
				collections.add(args[++i]);
			} else {
				files.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
			}
		}
		MetaServices services = new MetaServices(port);
		if (key != null) {
			services.addKey(key.substring(0, key.indexOf(':')), key.substring(key.indexOf(':') + 1));
		}
		Configuration conf = HBaseConfiguration.create();
		ObjectNode info = MAPPER.createObjectNode();
		info.put("name", cluster);
		info.put("zooKeeperQuorum", conf.get("hbase.zookeeper.quorum"));
		info.put("zooKeeperPort", conf.getInt("hbase.zookeeper.property.clientPort", 2181));
		info.put("hdfsDefaultName", conf.get("fs.defaultFS"));
		info.put("contentAccessServer", services.uri());
		info.put("fullTextSearchServers", "127.0.0.1");
		info.put("fullTextSearchClusterName", LocalES.CLUSTER);
		services.put("/meta/clusters/" + cluster, MAPPER.writeValueAsString(info));
		Map<String, String> all = new TreeMap<String, String>();
		for (Map.Entry<String, String> e : conf) {
			all.put(e.getKey(), e.getValue());
		}
		services.put("/meta/clusters/" + cluster + "/conf", hadoopConf(all));
		String[][] kinds = { { "resources", "resource", "StandardResourceDocument" }, { "sources", "source", "SourceDocument" },
				{ "items", "item", "SourceItemDocument" }, { "links", "link", "LinkDocument" } };
		for (String collection : collections) {
			services.put("/meta/collections/" + cluster + "/" + collection, "{\"name\":" + quote(collection) + ",\"clusterName\":"
					+ quote(cluster) + ",\"urlCanonicalizationRules\":[\"REMOVE_USERNAME_PASSWORD\"]}");
			Map<String, String> index = new TreeMap<String, String>();
			for (String[] kind : kinds) {
				Map<String, String> settings = new TreeMap<String, String>();
				String root = "im.platform." + kind[1] + ".ft.";
				settings.put(root + "hosts", "127.0.0.1");
				settings.put(root + "clustername", LocalES.CLUSTER);
				settings.put(root + "engine", "ElasticSearch");
				settings.put(root + "indexname.write", collection + "_" + kind[1]);
				settings.put(root + "indexname.read", collection + "_" + kind[1]);
				settings.put(root + "indextype", kind[1]);
				settings.put(root + "docclass", "net.alribex.ftindex.impl." + kind[2]);
				services.put("/meta/collections/" + cluster + "/" + collection + "/index/" + kind[0], hadoopConf(settings));
				index.putAll(settings);
				createIndex(settings, kind[1]);
			}
			services.put("/meta/collections/" + cluster + "/" + collection + "/index", hadoopConf(index));
		}
		for (Map.Entry<String, String> e : files.entrySet()) {
			services.put(e.getKey(), new String(Files.readAllBytes(Paths.get(e.getValue())), StandardCharsets.UTF_8));
		}
		System.out.println("READY services stand-in at " + services.uri() + " (cluster " + cluster + ")");
		new CountDownLatch(1).await();
	}

	/**
	 * Creates the index of these settings on the Elasticsearch node, with the mapping of their
	 * document class, as the collection service does for a new collection: through the platform's
	 * own FTFactory, found by name on the class path (bin/im has it; this module is built before
	 * the platform).
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void createIndex(Map<String, String> settings, String kind) {
		Configuration conf = new Configuration(false);
		for (Map.Entry<String, String> e : settings.entrySet()) {
			conf.set(e.getKey(), e.getValue());
		}
		Object factory = call(type("net.alribex.ftindex.FTFactory"), "newInstance", conf,
				Enum.valueOf((Class) type("net.alribex.ftindex.FTFactory$IndexType"), kind));
		Object indexer = call(factory, "createIndexer");
		if (!(Boolean) call(indexer, "indexExists")) {
			call(indexer, "createIndex");
		}
		call(indexer, "close");
	}

	/** A Hadoop configuration as the cluster and collection services answer it. */
	private static String hadoopConf(Map<String, String> properties) throws IOException {
		ObjectNode conf = MAPPER.createObjectNode();
		ArrayNode list = conf.putArray("property");
		for (Map.Entry<String, String> e : properties.entrySet()) {
			ObjectNode property = list.addObject();
			property.put("name", e.getKey());
			property.put("value", e.getValue());
		}
		return MAPPER.writeValueAsString(conf);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			byte[] body = readAll(ex.getRequestBody());
			boolean form = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("multipart/form-data");
			if (!signed(ex.getRequestMethod(), uri, form ? new byte[0] : body, ex.getRequestHeaders().getFirst("Authorization"))) {
				send(ex, 401, "unauthorized");
			} else if ("POST".equals(ex.getRequestMethod()) && "/aida/extract".equals(uri.getPath())) {
				extract(ex, new String(body, StandardCharsets.UTF_8), param(uri, "timeout"), param(uri, "minScore"), param(uri, "docId"));
			} else if ("POST".equals(ex.getRequestMethod()) && uri.getPath().matches("/meta/stores/[^/]+/[^/]+/[^/]+")) {
				String[] s = uri.getPath().substring("/meta/stores/".length()).split("/");
				String file = new String(body, StandardCharsets.UTF_8);
				if (file.isEmpty() || file.contains("/")) {
					send(ex, 400, "bad file name: " + file);
				} else {
					String doc = "{\"clusterName\":" + quote(s[0]) + ",\"crawlName\":" + quote(s[1]) + ",\"storeName\":" + quote(s[2])
							+ ",\"fileName\":" + quote(file) + "}";
					docs.put(uri.getPath() + "/" + file, doc);
					ex.getResponseHeaders().set("Content-Type", "application/json");
					send(ex, 200, doc);
				}
			} else if ("POST".equals(ex.getRequestMethod()) && uri.getPath().matches("/meta/pipes(/[^/]+)?")) {
				pipe(ex, uri.getPath(), body);
			} else if ("DELETE".equals(ex.getRequestMethod()) && uri.getPath().matches("/meta/pipes/[^/]+")) {
				send(ex, docs.remove(uri.getPath()) == null ? 404 : 200, "deleted");
			} else if ("POST".equals(ex.getRequestMethod()) && uri.getPath().matches("/meta/lookup/(content|sources)/[^/]+/[^/]+/search")) {
				search(ex, uri.getPath().substring(0, uri.getPath().length() - "/search".length()), body);
			} else if ("POST".equals(ex.getRequestMethod()) && ("/meta/gatekeeper/ontopic".equals(uri.getPath())
					|| uri.getPath().matches("/percolable/[^/]+/[^/]+/[^/]+/onTopicTweeples"))) {
				JsonNode input = MAPPER.readTree(new String(body, StandardCharsets.UTF_8));
				ObjectNode output = MAPPER.createObjectNode();
				ArrayNode scores = output.putArray("scores");
				for (JsonNode text : input.path("texts")) {
					int found = 0;
					for (JsonNode keyword : input.path("keywords")) {
						found += text.getTextValue().toLowerCase().contains(keyword.getTextValue().toLowerCase()) ? 1 : 0;
					}
					scores.add(input.path("keywords").size() == 0 ? 0.0 : (double) found / input.path("keywords").size());
				}
				ex.getResponseHeaders().set("Content-Type", "application/json");
				send(ex, 200, MAPPER.writeValueAsString(output));
			} else if ("GET".equals(ex.getRequestMethod()) && uri.getPath().matches("/sourcedb/[^/]+/[^/]+/statistics/[^/]+")) {
				statistics(ex, uri.getRawPath());
			} else if (uri.getPath().matches("/meta/pipes/[^/]+/(test|data|jobs)|/meta/agents/[^/]+/(test|testWithSource)")
					|| uri.getPath().matches("/meta/pipes/[^/]+/jobs/.+") && !"GET".equals(ex.getRequestMethod())) {
				pipeEngine(ex, uri, body);
			} else if (uri.getPath().matches("/meta/(crawls|memorybot|ingestions)/.+") && !"GET".equals(ex.getRequestMethod())) {
				crawl(ex, uri, form ? form(ex, body) : null, new String(body, StandardCharsets.UTF_8));
			} else if (uri.getPath().matches("/percolable/[^/]+/[^/]+/.+")) {
				percolable(ex, uri, new String(body, StandardCharsets.UTF_8));
			} else if (uri.getPath().matches("/sourcedb/[^/]+/[^/]+(/.*)?")) {
				sourcedb(ex, uri, body);
			} else if (!"GET".equals(ex.getRequestMethod())) {
				send(ex, 405, "method not allowed");
			} else {
				String path = uri.getPath();
				String doc = path.equals(ex.getHttpContext().getPath() + "/_status") ? "{\"status\":\"OK\"}" : null;
				if (doc == null && path.startsWith("/meta/jobs/")) {
					doc = job(path, path.substring("/meta/jobs/".length()).split("/"), param(uri, "status"));
				}
				if (doc == null && path.startsWith("/contentdb/")) {
					doc = content(uri.getRawPath());
					if (doc == null) {
						send(ex, 404, "not found: " + path);
						return;
					}
				} else if (doc == null && LISTS.containsKey(path)) {
					StringBuilder sb = new StringBuilder();
					for (Map.Entry<String, String> e : docs.subMap(path + "/", path + "/\uffff").entrySet()) {
						if (e.getKey().indexOf('/', path.length() + 1) < 0) {
							sb.append(sb.length() == 0 ? "" : ",").append(e.getValue());
						}
					}
					doc = "{" + quote(LISTS.get(path)) + ":[" + sb + "]}";
				}
				if (doc == null) {
					doc = docs.get(path);
				}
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
							sb.append(quote(name));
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
		} catch (RuntimeException e) {
			send(ex, 500, e.toString());
		} finally {
			ex.close();
		}
	}

	/** Records what a GET of the job monitoring service reports; null when it reports nothing. */
	private String job(String path, String[] s, String status) {
		if (s.length == 3 && "_setJobTrackerId".equals(s[1])) {
			String doc = "{\"jobId\":" + quote(s[0]) + ",\"jobTrackerId\":" + quote(s[2]) + "}";
			docs.put("/meta/jobs/" + s[0] + "/_jobTrackerId", doc);
			return doc;
		}
		if (status == null || s.length > 2) {
			return null;
		}
		String doc = "{\"jobId\":" + quote(s[0]) + (s.length == 2 ? ",\"nodeId\":" + quote(s[1]) : "") + ",\"status\":" + quote(status);
		if (s.length == 2) {
			long now = System.currentTimeMillis();
			Long start = started.get(path);
			if (start == null) {
				started.put(path, now);
				doc += ",\"startTime\":" + now;
			} else {
				doc += ",\"startTime\":" + start + ",\"endTime\":" + now;
			}
		}
		docs.put(path, doc += "}");
		return doc;
	}

	/** Stores a pipe under a new uuid (POST to the root) or replaces the pipe at path. */
	private void pipe(HttpExchange ex, String path, byte[] body) throws IOException {
		boolean create = "/meta/pipes".equals(path);
		if (!create && !docs.containsKey(path)) {
			send(ex, 404, "not found: " + path);
			return;
		}
		ObjectNode pipe = (ObjectNode) MAPPER.readTree(new String(body, StandardCharsets.UTF_8));
		pipe.put("uuid", create ? UUID.randomUUID().toString() : path.substring("/meta/pipes/".length()));
		String doc = MAPPER.writeValueAsString(pipe);
		docs.put("/meta/pipes/" + pipe.get("uuid").getTextValue(), doc);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		send(ex, 200, doc);
	}

	/** The documents below a /contentdb path, or the nearest version; null when there is none. */
	private String content(String rawPath) throws IOException {
		String[] m = rawPath.split(";");
		Set<String> only = new HashSet<String>();
		for (int i = 1; i < m.length; i++) {
			if (m[i].startsWith("feature=")) {
				only.add(URLDecoder.decode(m[i].substring("feature=".length()), "UTF-8"));
			}
		}
		int nearest = m[0].lastIndexOf("/nearest/");
		String dir = nearest < 0 ? m[0] : m[0].substring(0, nearest);
		long reference = nearest < 0 ? 0 : Long.parseLong(m[0].substring(nearest + "/nearest/".length()));
		StringBuilder list = new StringBuilder();
		String best = null;
		long distance = Long.MAX_VALUE;
		for (Map.Entry<String, String> e : docs.subMap(dir + "/", dir + "/\uffff").entrySet()) {
			String name = e.getKey().substring(dir.length() + 1);
			if (name.contains("/") || !only.isEmpty() && !only.contains(name)) {
				continue;
			}
			if (nearest < 0) {
				list.append(list.length() == 0 ? "" : ",").append(e.getValue());
			} else if (Math.abs(Long.parseLong(name) - reference) < distance) {
				distance = Math.abs(Long.parseLong(name) - reference);
				best = e.getValue();
			}
		}
		return nearest >= 0 ? best : list.length() == 0 ? null : "[" + list + "]";
	}

	/** The source database (see the class comment). */
	private void sourcedb(HttpExchange ex, URI uri, byte[] body) throws IOException {
		String method = ex.getRequestMethod();
		String path = uri.getRawPath();
		String[] s = path.substring(1).split("/");
		String db = "/sourcedb/" + s[1] + "/" + s[2];
		String source = s.length > 4 ? db + "/sources/" + s[4] : null;
		String text = new String(body, StandardCharsets.UTF_8);
		String doc = null;
		if (s.length == 3) {
			if ("PUT".equals(method)) {
				docs.put(db, "true");
			}
			doc = String.valueOf(docs.containsKey(db));
		} else if (!docs.containsKey(db) || s.length > 5 && !docs.containsKey(source)) {
			send(ex, 404, "not found: " + path);
			return;
		} else if (s.length == 4 && "GET".equals(method)) {
			Set<String> urls = new TreeSet<String>();
			for (String key : docs.subMap(path + "/", path + "/\uffff").keySet()) {
				if (key.indexOf('/', path.length() + 1) < 0) {
					urls.add(URLDecoder.decode(key.substring(path.length() + 1), "UTF-8"));
				}
			}
			String start = param(uri, "startUrl");
			int limit = Integer.parseInt(param(uri, "limit"));
			ArrayNode list = MAPPER.createArrayNode();
			for (String url : urls) {
				if ((start == null || url.compareTo(start) >= 0) && list.size() < limit) {
					list.add(url);
				}
			}
			doc = MAPPER.writeValueAsString(list);
		} else if (s.length == 5 && "POST".equals(method)) {
			JsonNode registration = MAPPER.readTree(text);
			ObjectNode info = docs.containsKey(source) ? (ObjectNode) MAPPER.readTree(docs.get(source)) : MAPPER.createObjectNode();
			info.put("url", URLDecoder.decode(s[4], "UTF-8"));
			if (!info.has("state")) {
				info.put("state", "DISCOVERED");
			}
			long crawlTime = registration.path("crawlTime").getLongValue();
			docs.putIfAbsent(source + "/discovered", String.valueOf(crawlTime));
			info.put("lastCrawlTime", crawlTime);
			Map<String, JsonNode> items = new HashMap<String, JsonNode>();
			for (JsonNode item : info.path("items")) {
				items.put(item.path("url").getTextValue(), item);
			}
			for (JsonNode item : registration.path("items")) {
				((ObjectNode) item).put("feedCrawlTime", crawlTime);
				items.put(item.path("url").getTextValue(), item);
			}
			List<JsonNode> sorted = new ArrayList<JsonNode>(items.values());
			Collections.sort(sorted, new Comparator<JsonNode>() {
				public int compare(JsonNode a, JsonNode b) {
					long x = a.path("date").isNumber() ? a.path("date").getLongValue() : Long.MIN_VALUE;
					long y = b.path("date").isNumber() ? b.path("date").getLongValue() : Long.MIN_VALUE;
					return x != y ? (x < y ? 1 : -1) : a.path("url").getTextValue().compareTo(b.path("url").getTextValue());
				}
			});
			info.putArray("items").addAll(sorted);
			Iterator<Map.Entry<String, JsonNode>> features = registration.path("features").getFields();
			while (features.hasNext()) {
				Map.Entry<String, JsonNode> f = features.next();
				docs.put(source + "/features/" + f.getKey(), f.getValue().getTextValue());
			}
			docs.put(source, doc = MAPPER.writeValueAsString(info));
		} else if (s.length == 5 && "GET".equals(method)) {
			if (!docs.containsKey(source)) {
				send(ex, 404, "not found: " + path);
				return;
			}
			ObjectNode info = (ObjectNode) MAPPER.readTree(docs.get(source));
			String offset = param(uri, "offset");
			String number = param(uri, "itemsNumber");
			ArrayNode page = MAPPER.createArrayNode();
			for (int i = offset == null ? 0 : Integer.parseInt(offset); i < info.path("items").size()
					&& (number == null || page.size() < Integer.parseInt(number)); i++) {
				page.add(info.path("items").get(i));
			}
			info.put("items", page);
			doc = MAPPER.writeValueAsString(info);
		} else if (s.length == 6 && "GET".equals(method) && "features".equals(s[5])) {
			ArrayNode list = MAPPER.createArrayNode();
			for (Map.Entry<String, String> e : docs.subMap(path + "/", path + "/\uffff").entrySet()) {
				ObjectNode feature = list.addObject();
				feature.put("name", e.getKey().substring(path.length() + 1));
				feature.put("value", e.getValue());
			}
			doc = MAPPER.writeValueAsString(list);
		} else if (s.length == 6 && "POST".equals(method) && "pageCandidates".equals(s[5])) {
			JsonNode candidate = MAPPER.readTree(text);
			String url = URLEncoder.encode(candidate.path("url").getTextValue(), "UTF-8");
			docs.put(path + "/" + url + "/" + candidate.path("crawlTime").getLongValue(), doc = text);
		} else if (s.length == 8 && "POST".equals(method) && "pageCandidates".equals(s[5])) {
			doc = docs.remove(path);
		} else if (s.length == 6 && "POST".equals(method) && "crawls".equals(s[5])) {
			ObjectNode info = (ObjectNode) MAPPER.readTree(docs.get(source));
			info.put("lastCrawlTime", System.currentTimeMillis());
			docs.put(source, doc = MAPPER.writeValueAsString(info));
		} else if (s.length <= 7 && "POST".equals(method)) {
			docs.put(path, doc = text);
		} else if ("GET".equals(method)) {
			doc = docs.get(path);
		}
		if (doc == null) {
			send(ex, 404, "not found: " + path);
		} else {
			ex.getResponseHeaders().set("Content-Type", "application/json");
			send(ex, 200, doc);
		}
	}

	/** The statistics of a source database, computed from the sources it holds (see the class comment). */
	private void statistics(HttpExchange ex, String path) throws IOException {
		String db = path.substring(0, path.indexOf("/statistics/"));
		String kind = path.substring(path.lastIndexOf('/') + 1);
		if (!docs.containsKey(db) || !kind.matches("numSources|numSourcesWithWrapper|cycleCounts|discoveryCounts|forcedCrawlCounts"
				+ "|refreshCounts|windowSizeHistogram|updateDate")) {
			send(ex, 404, "not found: " + path);
			return;
		}
		String prefix = db + "/sources/";
		long sources = 0;
		long wrapped = 0;
		Map<String, Long> counts = new TreeMap<String, Long>();
		for (Map.Entry<String, String> e : docs.subMap(prefix, prefix + "\uffff").entrySet()) {
			if (e.getKey().indexOf('/', prefix.length()) >= 0) {
				continue;
			}
			JsonNode info = MAPPER.readTree(e.getValue());
			sources++;
			wrapped += docs.containsKey(e.getKey() + "/wrapper") ? 1 : 0;
			String key = null;
			if ("cycleCounts".equals(kind)) {
				key = info.path("state").getTextValue();
			} else if ("discoveryCounts".equals(kind) || "forcedCrawlCounts".equals(kind)) {
				String time = docs.get(e.getKey() + ("discoveryCounts".equals(kind) ? "/discovered" : "/forcedCrawls"));
				key = time == null ? null : String.valueOf(Long.parseLong(time.trim()) / 86400000L * 86400000L);
			} else if ("windowSizeHistogram".equals(kind)) {
				key = String.valueOf(info.path("items").size());
			} else if ("refreshCounts".equals(kind)) {
				List<Long> dates = new ArrayList<Long>();
				for (JsonNode item : info.path("items")) {
					if (item.path("date").isNumber()) {
						dates.add(item.path("date").getLongValue());
					}
				}
				key = String.valueOf(dates.size() < 2 ? 0 : (dates.get(0) - dates.get(dates.size() - 1)) / (dates.size() - 1));
			}
			if (key != null) {
				counts.put(key, counts.containsKey(key) ? counts.get(key) + 1 : 1);
			}
		}
		String doc = "numSources".equals(kind) ? String.valueOf(sources) : "numSourcesWithWrapper".equals(kind) ? String.valueOf(wrapped)
				: "updateDate".equals(kind) ? String.valueOf(System.currentTimeMillis()) : MAPPER.writeValueAsString(counts);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		send(ex, 200, doc);
	}

	/** Answers the documents below dir whose field holds the term of the request's query. */
	private void search(HttpExchange ex, String dir, byte[] body) throws IOException {
		JsonNode query = MAPPER.readTree(new String(body, StandardCharsets.UTF_8)).path("query");
		if (!query.has("field") || !query.has("term")) {
			send(ex, 400, "only term queries: " + query);
			return;
		}
		ArrayNode items = MAPPER.createArrayNode();
		for (Map.Entry<String, String> e : docs.subMap(dir + "/", dir + "/\uffff").entrySet()) {
			JsonNode values = MAPPER.readTree(e.getValue());
			if (query.get("term").getValueAsText().equals(values.path(query.get("field").getValueAsText()).getValueAsText())) {
				ObjectNode item = items.addObject();
				item.put("key", e.getKey().substring(dir.length() + 1));
				item.put("score", query.has("boost") ? query.get("boost").getValueAsDouble() : 1.0);
				item.put("values", values);
			}
		}
		ObjectNode found = MAPPER.createObjectNode();
		found.put("respNum", items.size());
		found.put("items", items);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		send(ex, 200, MAPPER.writeValueAsString(found));
	}

	private void extract(HttpExchange ex, String text, String timeout, String minScore, String docId) throws IOException {
		long begin = System.currentTimeMillis();
		PreparedInput input = new Preparator().prepare(docId, text, new StanfordHybridPreparationSettings());
		DisambiguationResults results = new Disambiguator(input, new CocktailPartyDisambiguationSettings()).disambiguate();
		StringBuilder mentions = new StringBuilder();
		StringBuilder entities = new StringBuilder();
		for (ResultMention m : results.getResultMentions()) {
			String span = ",\"begin\":" + m.getCharacterOffset() + ",\"length\":" + m.getCharacterLength();
			mentions.append(mentions.length() == 0 ? "" : ",").append("{\"id\":").append(quote(m.getMention())).append(span).append('}');
			ResultEntity e = results.getBestEntity(m);
			if (e != null && !"--NME--".equals(e.getEntity())
					&& (minScore == null || e.getDisambiguationScore() >= Double.parseDouble(minScore))) {
				entities.append(entities.length() == 0 ? "" : ",").append("{\"id\":").append(quote(e.getEntity())).append(span)
						.append(",\"score\":").append(e.getDisambiguationScore()).append('}');
			}
		}
		if (timeout != null && System.currentTimeMillis() - begin > Long.parseLong(timeout)) {
			send(ex, 504, "timed out");
		} else {
			ex.getResponseHeaders().set("Content-Type", "application/json");
			// an empty list is left out, as a JAXB writer leaves it (Jersey's JSON reader fails on [])
			String lists = (mentions.length() == 0 ? "" : ",\"mentions\":[" + mentions + "]")
					+ (entities.length() == 0 ? "" : ",\"entities\":[" + entities + "]");
			send(ex, 200, "{" + lists.replaceFirst("^,", "") + "}");
		}
	}

	private static String param(URI uri, String name) throws IOException {
		if (uri.getRawQuery() != null) {
			for (String p : uri.getRawQuery().split("&")) {
				if (p.startsWith(name + "=")) {
					return URLDecoder.decode(p.substring(name.length() + 1), "UTF-8");
				}
			}
		}
		return null;
	}

	private static String quote(String s) {
		return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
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

	/** Calls the public method of target (a Class for a static one) whose parameters take args; what it throws is rethrown unchecked. */
	private static Object call(Object target, String name, Object... args) {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Method m : type.getMethods()) {
			boolean fits = m.getName().equals(name) && m.getParameterTypes().length == args.length;
			for (int i = 0; fits && i < args.length; i++) {
				fits = args[i] == null || m.getParameterTypes()[i].isPrimitive() || m.getParameterTypes()[i].isInstance(args[i]);
			}
			if (fits) {
				try {
					return m.invoke(target instanceof Class ? null : target, args);
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		throw new IllegalStateException("no method " + type.getName() + "." + name);
	}

	private static Class<?> type(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(className + " is not on the class path", e);
		}
	}

	private static Object create(String className) {
		try {
			return type(className).newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A client of the platform (net.alribex.service.{name}) to this stand-in, signed with its first key. */
	private synchronized Object client(String name) {
		Object client = engines.get(name);
		if (client == null) {
			client = create("net.alribex.service." + name);
			call(client, "setRestApiRootUri", uri());
			for (Map.Entry<String, String> key : secrets.entrySet()) {
				Object credentials = call(type("net.alribex.service.APICredentials"), "fromString", key.getKey() + ":" + key.getValue());
				call(client, "useCredentials", credentials);
				break;
			}
			engines.put(name, client);
		}
		return client;
	}

	/** The pipe and agent service's engine, with the cluster, collection and agent services of this stand-in. */
	private synchronized Object evaluator() {
		if (evaluator == null) {
			evaluator = create("net.alribex.pipe.PipeEvaluator");
			call(evaluator, "setClusterService", client("cluster.ClusterServiceClient"));
			call(evaluator, "setCollectionService", client("collection.CollectionServiceClient"));
			call(evaluator, "setAgentService", client("pipe.AgentServiceClient"));
			call(evaluator, "setMapper", create("net.alribex.pipe.DefaultPipeOutputDataMapper"));
		}
		return evaluator;
	}

	private static Long number(URI uri, String name) throws IOException {
		return param(uri, name) == null ? null : Long.valueOf(param(uri, name));
	}

	private static Integer count(URI uri, String name) throws IOException {
		return param(uri, name) == null ? null : Integer.valueOf(param(uri, name));
	}

	/** Every value of a repeated query parameter, or null when there is none. */
	private static List<String> params(URI uri, String name) throws IOException {
		List<String> values = new ArrayList<String>();
		for (String p : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
			if (p.startsWith(name + "=")) {
				values.add(URLDecoder.decode(p.substring(name.length() + 1), "UTF-8"));
			}
		}
		return values.isEmpty() ? null : values;
	}

	/** The pipe and agent calls that the engine answers, and the pipes' jobs (see the class comment). */
	private void pipeEngine(HttpExchange ex, URI uri, byte[] body) throws IOException {
		String method = ex.getRequestMethod();
		String path = uri.getPath();
		String[] s = path.substring(1).split("/");
		String pipe = "/meta/pipes/" + s[2];
		Object result;
		if ("agents".equals(s[1])) {
			Object agent = call(client("pipe.AgentServiceClient"), "getAgentInfo", s[2]);
			if (agent == null) {
				send(ex, 404, "not found: " + path);
				return;
			}
			result = "test".equals(s[3]) ? call(evaluator(), "testAgent", agent, param(uri, "clusterName"), param(uri, "collectionName"),
					param(uri, "url"), number(uri, "timestamp"), params(uri, "projectedFeature")) : call(evaluator(), "testAgentWithSource",
					agent, param(uri, "clusterName"), param(uri, "collectionName"), param(uri, "url"), number(uri, "timestamp"),
					count(uri, "itemsToFetch"), params(uri, "projectedFeature"));
		} else if (!docs.containsKey(pipe)) {
			send(ex, 404, "not found: " + path);
			return;
		} else if ("test".equals(s[3])) {
			result = call(evaluator(), "testPipe", call(client("pipe.PipeServiceClient"), "getPipeInfo", s[2]), param(uri, "url"),
					number(uri, "timestamp"));
		} else if ("data".equals(s[3])) {
			result = call(evaluator(), "run", call(client("pipe.PipeServiceClient"), "getPipeInfo", s[2]), count(uri, "rowsToFetch"),
					number(uri, "startTime"), number(uri, "endTime"), count(uri, "itemsOfEachSource"));
		} else if (s.length == 4 && "GET".equals(method)) {
			ArrayNode jobs = MAPPER.createArrayNode();
			for (Map.Entry<String, String> e : docs.subMap(path + "/", path + "/\uffff").entrySet()) {
				if (e.getKey().indexOf('/', path.length() + 1) < 0) {
					jobs.add(MAPPER.readTree(e.getValue()));
				}
			}
			result = Collections.singletonMap("jobs", jobs);
		} else if (s.length == 4) {
			// the job runs the pipe with the engine at once; its results are its output file
			String job = UUID.randomUUID().toString();
			StringBuilder lines = new StringBuilder();
			String status = "SUCCEEDED";
			try {
				Object output = call(evaluator(), "run", call(client("pipe.PipeServiceClient"), "getPipeInfo", s[2]), null, null, null, null);
				for (Object row : (List<?>) call(output, "getResults")) {
					lines.append(MAPPER.writeValueAsString(row)).append('\n');
				}
				docs.put(path + "/" + job + "/files/results.json", lines.toString());
			} catch (RuntimeException e) {
				status = "FAILED";
			}
			docs.put(path + "/" + job, "{\"jobUuid\":" + quote(job) + ",\"status\":" + quote(status) + "}");
			result = Collections.singletonMap("jobUuid", job);
		} else if (!docs.containsKey(pipe + "/jobs/" + s[4])) {
			send(ex, 404, "not found: " + path);
			return;
		} else if (s.length == 5) {
			// a job that still runs is cancelled; one that has ended keeps its status
			ObjectNode job = (ObjectNode) MAPPER.readTree(docs.get(path));
			if (job.path("status").getTextValue().matches("SUBMITTING|PREP|RUNNING|CANCELING")) {
				job.put("status", "KILLED");
				docs.put(path, MAPPER.writeValueAsString(job));
			}
			result = Collections.singletonMap("status", "OK");
		} else if (s.length == 6 && "POST".equals(method)) {
			ObjectNode subscription = (ObjectNode) MAPPER.readTree(new String(body, StandardCharsets.UTF_8));
			subscription.put("subscriptionUuid", UUID.randomUUID().toString());
			subscription.put("receiveProgressReport", "true".equals(param(uri, "receiveProgressReport")));
			docs.put(path + "/" + subscription.get("subscriptionUuid").getTextValue(), MAPPER.writeValueAsString(subscription));
			result = subscription;
		} else if (docs.remove(path) != null) {
			result = Collections.singletonMap("status", "OK");
		} else {
			send(ex, 404, "not found: " + path);
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "application/json");
		send(ex, 200, MAPPER.writeValueAsString(result));
	}

	/** The fields of a multipart/form-data body by name (a file field gives the file's text). */
	private static Map<String, String> form(HttpExchange ex, byte[] body) {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Map<String, String> fields = new HashMap<String, String>();
		for (String part : new String(body, StandardCharsets.UTF_8).split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (head > 0 && name.find() && name.start() < head) {
				fields.put(name.group(1), part.substring(head + 4, part.length() - 2));
			}
		}
		return fields;
	}

	/** Writes to the crawl, memory bot and ingestion services (see the class comment); form holds a multipart body's fields. */
	private void crawl(HttpExchange ex, URI uri, Map<String, String> form, String text) throws IOException {
		String method = ex.getRequestMethod();
		String path = uri.getPath();
		String[] s = path.substring(1).split("/");
		String last = s[s.length - 1];
		// the crawl, or the spec or store of a crawl, that the request is about
		String crawl = "/" + String.join("/", Arrays.copyOf(s, 4));
		String owner = s.length > 5 && !"plds".equals(s[4]) ? "/" + String.join("/", Arrays.copyOf(s, 6)) : crawl;
		String ok = "memorybot".equals(s[1]) ? "{\"status\":\"ok\"}" : "{\"status\":\"OK\"}";
		String doc = null;
		if ("DELETE".equals(method)) {
			doc = docs.remove(path) == null ? null : ok;
			docs.subMap(path + "/", path + "/\uffff").clear();
		} else if ("ingestions".equals(s[1])) {
			docs.put(path + "/" + MAPPER.readTree(text).path("batchId").getTextValue(), text);
			doc = ok;
		} else if ("crawls".equals(s[1]) && "PUT".equals(method) && "specs".equals(last)) {
			docs.put(path + "/" + MAPPER.readTree(text).path("spec_id").getTextValue(), doc = text);
		} else if ("crawls".equals(s[1]) && s.length == 6 && "stores".equals(s[4])) {
			docs.put(path, "{\"crawl_id\":" + quote(s[3]) + ",\"urlstore\":" + quote(s[5]) + "}");
			doc = ok;
		} else if ("PUT".equals(method)) {
			// a memory bot crawl, or a url store of one (which starts at once)
			if (docs.containsKey(path) || s.length > 4 && !docs.containsKey(crawl)) {
				send(ex, 400, "cannot create " + path);
				return;
			}
			ObjectNode created = (ObjectNode) MAPPER.readTree(text);
			created.put("name", last);
			created.put("state", s.length > 4 ? "running" : "created");
			docs.put(path, MAPPER.writeValueAsString(created));
			doc = ok;
		} else if (!docs.containsKey(owner)) {
			doc = null;
		} else if ("crawls".equals(s[1]) && s.length == 6) {
			docs.put(path, doc = text);
		} else if ("_submit".equals(last)) {
			ObjectNode spec = (ObjectNode) MAPPER.readTree(docs.get(owner));
			spec.put("submission_date", String.valueOf(System.currentTimeMillis()));
			docs.put(owner, MAPPER.writeValueAsString(spec));
			doc = ok;
		} else if ("crawls".equals(s[1]) && s.length == 7 && "seeds".equals(last)) {
			docs.put(path + "/" + param(uri, "batchId"), text);
			doc = ok;
		} else if ("status".equals(last) || "priority".equals(last)) {
			ObjectNode target = (ObjectNode) MAPPER.readTree(docs.get(owner));
			String state = target.path("state").getTextValue();
			String action = MAPPER.readTree(text).path("action").getTextValue();
			String next = "priority".equals(last) ? state : "start".equals(action) && !state.matches("running|paused") ? "running"
					: "pause".equals(action) && "running".equals(state) ? "paused" : "resume".equals(action) && "paused".equals(state)
							? "running" : "stop".equals(action) && !"stopped".equals(state) ? "stopped" : "clear".equals(action) ? state : null;
			if (next == null) {
				send(ex, 400, "cannot " + action + " when " + state);
				return;
			}
			target.put("state", next);
			if ("priority".equals(last)) {
				target.put("priority", MAPPER.readTree(text).path("priority"));
			} else if ("clear".equals(action)) {
				docs.subMap(owner + "/seeds/", owner + "/seeds/\uffff").clear();
			}
			docs.put(owner, MAPPER.writeValueAsString(target));
			doc = ok;
		} else if (form != null) {
			// seeds, or a change of the white or black list, given as the file or its path
			String file = form.containsKey("file") ? form.get("file") : new String(Files.readAllBytes(Paths.get(URI.create(form.get("fileURL"))
					.getPath())), StandardCharsets.UTF_8);
			List<String> lines = Arrays.asList(file.trim().split("\n"));
			Set<String> list = new TreeSet<String>();
			if ("seeds".equals(last)) {
				path += "/" + form.get("batchId");
			} else if (!"replace".equals(form.get("action")) && docs.containsKey(path)) {
				list.addAll(Arrays.asList(docs.get(path).split("\n")));
			}
			if ("remove".equals(form.get("action"))) {
				list.removeAll(lines);
			} else {
				list.addAll(lines);
			}
			docs.put(path, String.join("\n", list));
			doc = ok;
		} else {
			docs.put(path, text);
			doc = ok;
		}
		if (doc == null) {
			send(ex, 404, "not found: " + path);
		} else {
			ex.getResponseHeaders().set("Content-Type", "application/json");
			send(ex, 200, doc);
		}
	}

	/** The link database of a collection: the engine of the real service, with the links index settings of the collection. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private synchronized Object linkDB(String cluster, String collection) {
		Object db = engines.get("links " + cluster + "/" + collection);
		if (db == null) {
			Object settings = call(client("collection.CollectionServiceClient"), "getIndexSettings", cluster, collection);
			Object factory = call(type("net.alribex.ftindex.FTFactory"), "newInstance", settings,
					Enum.valueOf((Class) type("net.alribex.ftindex.FTFactory$IndexType"), "link"));
			db = create("net.alribex.ftindex.impl.elastic.ElasticSearchBasedLinkDBImpl");
			call(db, "setIndexer", call(factory, "createIndexer"));
			call(db, "setSearcher", call(factory, "createSearcher"));
			engines.put("links " + cluster + "/" + collection, db);
		}
		return db;
	}

	/** The percolable service (see the class comment). */
	private void percolable(HttpExchange ex, URI uri, String text) throws IOException {
		String[] s = uri.getPath().substring(1).split("/");
		String collection = "/percolable/" + s[1] + "/" + s[2];
		String what = s.length > 4 ? s[4] : s[s.length - 1];
		Object result = Collections.singletonMap("status", "OK");
		if ("POST".equals(ex.getRequestMethod()) && ("feeds".equals(what) || "pages".equals(what))) {
			// crawl requests, one URL a line
			for (String url : text.trim().split("\n")) {
				ObjectNode request = MAPPER.createObjectNode();
				request.put("url", url);
				request.put("forceCrawl", "true".equals(param(uri, "forceCrawl")));
				request.put("requested", System.currentTimeMillis());
				docs.put(collection + ("feeds".equals(what) ? "" : "/" + s[3]) + "/crawls/" + URLEncoder.encode(url, "UTF-8"),
						MAPPER.writeValueAsString(request));
			}
		} else if ("POST".equals(ex.getRequestMethod()) && "links".equals(what)) {
			Object db = linkDB(s[1], s[2]);
			// a terminus page, or a redirect from the first URL to the second
			String[] link = text.trim().split(" ");
			if (s.length > 5) {
				result = Collections.singletonMap("status", (Boolean) call(db, "refresh", "true".equals(param(uri, "sync"))) ? "OK" : "FAILED");
			} else if (link.length == 1) {
				call(db, "addTerminusNode", link[0], true);
			} else {
				call(db, "addEdge", link[0], link[1], true);
			}
		} else if ("GET".equals(ex.getRequestMethod()) && ("pages".equals(what) || "expandedKeywords".equals(what))) {
			// the campaign's pages (all campaigns' for _all) holding any of the keywords, with the share of the keywords they hold
			List<String> keywords = params(uri, "keyword") == null ? new ArrayList<String>() : params(uri, "keyword");
			final Map<String, Double> scores = new HashMap<String, Double>();
			Map<String, JsonNode> pages = new TreeMap<String, JsonNode>();
			for (Map.Entry<String, String> e : docs.subMap(collection + "/", collection + "/\uffff").entrySet()) {
				String[] key = e.getKey().substring(collection.length() + 1).split("/", 3);
				if (key.length == 3 && "pages".equals(key[1]) && (key[0].equals(s[3]) || "_all".equals(s[3]))) {
					JsonNode page = MAPPER.readTree(e.getValue());
					StringBuilder words = new StringBuilder();
					for (JsonNode value : page) {
						words.append(' ').append(value.getValueAsText().toLowerCase());
					}
					int found = 0;
					for (String keyword : keywords) {
						found += words.indexOf(keyword.toLowerCase()) >= 0 ? 1 : 0;
					}
					if (found > 0) {
						scores.put(key[2], (double) found / keywords.size());
						pages.put(key[2], "pages".equals(what) ? page : MAPPER.valueToTree(words.toString()));
					}
				}
			}
			if ("pages".equals(what)) {
				List<String> hits = new ArrayList<String>(pages.keySet());
				Collections.sort(hits, new Comparator<String>() {
					public int compare(String a, String b) {
						return scores.get(b).compareTo(scores.get(a));
					}
				});
				int rows = param(uri, "rowsToFetch") == null ? 10 : count(uri, "rowsToFetch");
				int from = Math.min(hits.size(), (param(uri, "pageToFetch") == null ? 0 : count(uri, "pageToFetch")) * rows);
				ObjectNode found = MAPPER.createObjectNode();
				found.put("respNum", hits.size());
				ArrayNode items = found.putArray("items");
				for (String hit : hits.subList(from, Math.min(hits.size(), from + rows))) {
					ObjectNode item = items.addObject();
					item.put("key", hit);
					item.put("score", scores.get(hit));
					ObjectNode values = item.putObject("values");
					Iterator<Map.Entry<String, JsonNode>> fields = pages.get(hit).getFields();
					while (fields.hasNext()) {
						Map.Entry<String, JsonNode> field = fields.next();
						if (params(uri, "field") == null || params(uri, "field").contains(field.getKey())) {
							values.put(field.getKey(), field.getValue());
						}
					}
				}
				result = found;
			} else {
				// each word of those pages, weighed by the share of them that hold it
				final Map<String, Integer> counts = new TreeMap<String, Integer>();
				for (JsonNode words : pages.values()) {
					for (String word : new TreeSet<String>(Arrays.asList(words.getTextValue().split("[^\\p{L}]+")))) {
						if (word.length() > 2) {
							counts.put(word, counts.containsKey(word) ? counts.get(word) + 1 : 1);
						}
					}
				}
				List<String> terms = new ArrayList<String>(counts.keySet());
				Collections.sort(terms, new Comparator<String>() {
					public int compare(String a, String b) {
						return counts.get(b).compareTo(counts.get(a));
					}
				});
				ArrayNode expanded = MAPPER.createObjectNode().putArray("expandedKeywords");
				for (String term : terms) {
					ObjectNode weight = expanded.addObject();
					weight.put("term", term);
					weight.put("weight", (double) counts.get(term) / pages.size());
				}
				result = Collections.singletonMap("expandedKeywords", expanded);
			}
		} else {
			send(ex, 404, "not found: " + uri.getPath());
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "application/json");
		send(ex, 200, MAPPER.writeValueAsString(result));
	}
}
