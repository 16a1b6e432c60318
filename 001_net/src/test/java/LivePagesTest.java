/*
 * Serves generated HTML pages from an in-process HTTP server on 127.0.0.1. Sample item pages are
 * annotated with XPaths, and AnnotationsToView turns the annotations into a view definition. The
 * test stores the site's pages in a table and runs that view and several printing views through
 * the Views tool. It then checks the cells the view wrote and the printed extractions. A second
 * test fetches a live page with TestExtractor and TestWrapper. The server is started once per
 * class and stopped after all tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.alribex.LocalHBase;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * AnnotationsToView (annotated sample pages become an XPath view) and TestExtractor (
 * TestWrapper), on pages served on 127.0.0.1.
 */
public class LivePagesTest {

	/**
	 * These are the projected fields of the image extractor views. "price" is not among them,
	 * which is why the price XPath is left out of their parameters.
	 */
	private static final String[] IMAGE_FEATURES = { "title", "imgUrl", "photographer", "description" };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static HttpServer server;
	private static String site;

	/** An item page: every item page has the same structure. */
	private static String item(int n) {
		// Every value carries n, so the tests can tell the pages apart. For n = 3 the price is "1"
		// + 3 + ".50 EUR", which gives "13.50 EUR".
		return "<html><head><title>Item " + n + "</title></head><body><div id=\"item\"><h1>Widget " + n + "</h1>"
				+ "<img src=\"/img/w" + n + ".png\"/><p class=\"by\">Ann " + n + "</p><p class=\"text\">A blue widget</p>"
				+ "<span class=\"price\">1" + n + ".50 EUR</span></div></body></html>";
	}

	@BeforeClass
	public static void serve() throws Exception {
		server = serve(new Pages() {
			public String[] at(String path) {
				// In "/item3.html" the character at index 5 is '3', so only item numbers 0 to 9
				// are possible. Any other path gets a page built from a table, a list and a form,
				// with no item div.
				return new String[] { "text/html; charset=UTF-8", path.startsWith("/item") ? item(path.charAt(5) - '0')
						: "<html><head><title>Local page</title></head><body><table><tr><td>About us</td></tr></table>"
								+ "<ul><li>one</li><li>two</li></ul><form><input name=\"q\"/></form></body></html>" };
			}
		});
		// The base URL ends in "/", so page names such as "item1.html" are appended directly.
		site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** The pages of a site: the content type and the text that answer a path. */
	interface Pages {
		String[] at(String path);
	}

	/** A server on 127.0.0.1 (a free port) that answers the pages. */
	static HttpServer serve(final Pages pages) throws IOException {
		// Port 0 lets the system pick a free port; it is read back through getAddress() in
		// serve().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String[] page = pages.at(exchange.getRequestURI().getPath());
				byte[] body = page[1].getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", page[0]);
				// The exact body length is sent as the Content-Length, and the exchange is closed
				// after the body is written.
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static String cell(String table, String page, String qualifier) throws Exception {
		HTable hTable = new HTable(LocalHBase.conf(), table);
		// Rows are keyed by the reversed form of the full page URL, the same key the collection
		// uses when a row is built from the URL.
		Result result = hTable.get(new Get(Bytes.toBytes(Resource.reverseKey(site + page))));
		hTable.close();
		return Bytes.toString(result.getValue(Bytes.toBytes("wrappers"), Bytes.toBytes(qualifier)));
	}

	/**
	 * Imports the JSON as a named view of the table, then computes it. The caller gets the compute
	 * run's output, where print views and row counts appear.
	 */
	private String compute(String table, String view, String json) throws Exception {
		File def = tmp.newFile(view + ".json");
		FileUtils.writeStringToFile(def, json, "UTF-8");
		LocalHBase.run("Views", "-op", "import", "-table", table, "-view", view, "-json", def.getPath());
		return LocalHBase.run("Views", "-op", "compute", "-table", table, "-view", view).out;
	}

	/** A view of one extractor that prints what it extracts. */
	private static String printView(String className, JsonNode filter, String params, String... fields) {
		// Builds a single-extractor view definition, with every projected field typed as String.
		// The filter factory is passed in as a JSON node, so the same filter as the generated view
		// can be reused.
		StringBuilder json = new StringBuilder("{\"name\":\"v\",\"extractorFactories\":[{\"name\":\"x\",\"className\":\""
				+ className + "\",\"rank\":1,\"filterFactory\":" + filter + ",\"extractorParams\":[" + params
				+ "],\"projectedFields\":[");
		for (int i = 0; i < fields.length; i++) {
			json.append(i > 0 ? "," : "").append("{\"fieldName\":\"" + fields[i] + "\",\"fieldClass\":\"java.lang.String\"}");
		}
		// PrintOutputPipe writes the extracted values to the run's output instead of the table, so
		// the tests match strings such as "(title: Widget 3)".
		return json + "]}],\"outputPipeFactory\":{\"name\":\"print\",\"className\":\"net.alribex.views.outputpipe.PrintOutputPipe\"}}";
	}

	private static String param(String key, String value) {
		return "{\"key\":\"" + key + "\",\"value\":\"" + value + "\"}";
	}

	@Test
	public void annotatedSamplesBecomeAViewThatWrapsThePagesOfTheirStructure() throws Exception {
		// Both samples annotate the same five XPaths. Only items 1 and 2 are annotated, which
		// leaves item 3 as an unseen page of the same structure.
		StringBuilder annotations = new StringBuilder("Source : shop\n");
		for (int n = 1; n <= 2; n++) {
			annotations.append("    Page : " + site + "item" + n + ".html\n")
					.append("        Feature : title, xpath : /html/body/div/h1/text()\n")
					.append("        Feature : imgUrl, xpath : /html/body/div/img/@src\n")
					.append("        Feature : photographer, xpath : /html/body/div/p[1]/text()\n")
					.append("        Feature : description, xpath : /html/body/div/p[2]/text()\n")
					.append("        Feature : price, xpath : /html/body/div/span/text()\n");
		}
		File input = tmp.newFile("annotations.txt");
		FileUtils.writeStringToFile(input, annotations + "\n", "UTF-8");
		File viewDir = tmp.newFolder("views");
		LocalHBase.run("net.alribex.wrappers.AnnotationsToView", "-input", input.getPath(), "-output", viewDir.getPath());
		File commonView = new File(viewDir, "commonView.json");
		assertTrue(commonView.exists());

		// the pages of the site: the annotated samples, an unseen item and a page of another structure
		ResourceColl coll = new ResourceColl(LocalHBase.conf());
		coll.createTable("shop");
		for (String page : new String[] { "item1.html", "item2.html", "item3.html", "about.html" }) {
			Resource res = new Resource();
			res.setFromUrl(new URL(site + page)).setMime("text/html");
			coll.putRow(res);
		}
		// This view stores a structure fingerprint for each row through FamilyOutputPipe and is
		// computed before the generated view. The generated view then expects exactly 3 of the 4
		// rows to pass its filter: the three item pages, not about.html.
		compute("shop", "fingerprint", "{\"name\":\"fingerprint\",\"extractorFactories\":[{\"name\":\"fp\",\"className\":"
				+ "\"net.alribex.extraction.impl.StructureMinHashShingleExtractor\",\"rank\":1,\"filterFactory\":{\"name\":\"all\","
				+ "\"className\":\"none\",\"components\":[]},\"projectedFields\":[{\"fieldName\":\"structFingerprint\",\"fieldClass\":"
				+ "\"java.lang.String\"}]}],\"outputPipeFactory\":{\"name\":\"baseline\",\"className\":"
				+ "\"net.alribex.views.outputpipe.FamilyOutputPipe\"}}");

		String view = FileUtils.readFileToString(commonView, "UTF-8");
		String out = compute("shop", "wrappers", view);
		assertTrue(out, out.contains("Number of rows which pass the filter:3"));
		// item3 was never annotated, yet its values are extracted; 13.50 EUR follows from item(3).
		assertEquals("Widget 3", cell("shop", "item3.html", "title"));
		assertEquals("13.50 EUR", cell("shop", "item3.html", "price"));
		assertEquals("/img/w1.png", cell("shop", "item1.html", "imgUrl"));
		assertEquals("Ann 2", cell("shop", "item2.html", "photographer"));
		// The about page has another structure, so the view writes no title cell for it.
		assertNull(cell("shop", "about.html", "title"));

		// the annotated XPaths, as the view holds them, drive the other two XPath extractors
		JsonNode factory = new ObjectMapper().readTree(view).get("extractorFactories").get(0);
		Map<String, String> viewParams = new HashMap<String, String>();
		for (JsonNode param : factory.get("extractorParams")) {
			viewParams.put(param.path("key").getTextValue(), param.path("value").getTextValue());
		}
		String targets = viewParams.get("targets");
		String xpaths = viewParams.get("xpaths");
		// The view's "targets" and "xpaths" lists are passed on as the extractor's "features" and
		// "xpaths" parameters. The expected price "12.50 EUR" is item 2's.
		out = compute("shop", "best", printView("net.alribex.wrappers.BestXPathForFeatureExtractor", factory.get("filterFactory"),
				param("features", targets) + "," + param("xpaths", xpaths), "title", "price"));
		assertTrue(out, out.contains("(title: Widget 3)") && out.contains("(price: 12.50 EUR)"));

		// The two lists are separated by "$$" and are parallel: the i-th name goes with the i-th
		// XPath.
		String[] names = targets.split("\\$\\$");
		String[] paths = xpaths.split("\\$\\$");
		StringBuilder params = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			// Each remaining feature becomes a parameter named feature + "XPath", for example
			// "titleXPath".
			if (!names[i].equals("price")) {
				params.append(params.length() > 0 ? "," : "").append(param(names[i] + "XPath", paths[i]));
			}
		}
		out = compute("shop", "image", printView("net.alribex.wrappers.ImageXPathExtractor", factory.get("filterFactory"),
				params.toString(), IMAGE_FEATURES));
		// The image src attribute is "/img/w3.png", but the expected imgUrl is absolute, resolved
		// against the site's base URL.
		assertTrue(out, out.contains("(imgUrl: " + site + "img/w3.png)") && out.contains("(photographer: Ann 1)")
				&& out.contains("(description: A blue widget)") && out.contains("(title: Widget 2)"));
		// an XPath that selects an element gives the element's text
		out = compute("shop", "element", printView("net.alribex.wrappers.ImageXPathExtractor", factory.get("filterFactory"),
				param("titleXPath", "/html/body/div/h1"), IMAGE_FEATURES));
		assertTrue(out, out.contains("(title: Widget 2)"));
	}

	@Test
	public void testExtractorAndTestWrapperFetchALivePage() throws Exception {
		// Run with the "plaintext" extractor, TestExtractor reports the MIME type, the title and
		// the body text. Run with "parsedurl", it splits the URL into its path and base name.
		String out = LocalHBase.run("TestExtractor", "-u", site + "about.html", "-e", "plaintext").out;
		assertTrue(out, out.contains("MIME type: text/html") && out.contains("Value for feature textTitle = Local page")
				&& out.contains("About us"));
		out = LocalHBase.run("TestExtractor", "-u", site + "about.html", "-e", "parsedurl").out;
		assertTrue(out, out.contains("Value for feature path = /about.html") && out.contains("Value for feature baseName = about"));
		out = LocalHBase.run("TestWrapper", "-u", site + "about.html").out;
		assertTrue(out, out.contains("<title>Local page</title>") && out.contains("<td>About us</td>"));
	}
}
