/*
 * Runs feed discovery and the source-database follow-up views end to end. A local HTTP server
 * serves a home page, three posts and an RSS feed, all built from TOPICS, and WARC records of
 * these pages are computed through view definitions built with ExtractorCatalogueTest helpers.
 * Class setup starts the server, two MetaServices instances and the local Elasticsearch node once,
 * and all tests share them. Each test works under its own collection name (news, blog, topics), so
 * its source database, tables and indexes stay apart. The index helpers turn a kind, a document
 * class and a collection into -P options or an FTFactory, so a job writes the same index that an
 * assertion searches.
 */
import static net.alribex.mapred.reader.ArchiveFiles.warc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import net.alribex.LocalHBase;
import net.alribex.commons.searching.QueryStringQuery;
import net.alribex.extraction.impl.SemanticPageFeaturesExtractor;
import net.alribex.ftindex.FTFactory;
import net.alribex.ftindex.indexing.Indexer;
import net.alribex.ftindex.searching.Response;
import net.alribex.ftindex.searching.Searcher;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.RowSchema;
import net.alribex.hbase.impl.KeyInfoList;
import net.alribex.mapred.reader.ArchiveFiles;
import net.alribex.service.APICredentials;
import net.alribex.service.sourcedb.api.SourceInformation;
import net.alribex.service.sourcedb.api.SourceRegistration;
import net.alribex.service.sources.SourcesServiceClient;
import net.alribex.types.UrlVersion;
import net.alribex.types.UrlVersionList;

import org.apache.hadoop.conf.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import restlocal.MetaServices;

import com.sun.net.httpserver.HttpServer;

import eslocal.LocalES;

/**
 * Feed and source discovery and the SourceDB follow-up views, against the services
 * stand-in (source database), the Elasticsearch node (item and resource indexes) and a site served
 * on 127.0.0.1 whose pages name their feed.
 */
public class SourceDiscoveryTest {

	/**
	 * Each test hands this folder to its ExtractorCatalogueTest instance by hand, because the rule
	 * is applied only to this class's fields.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Package prefix, joined with the simple class name of each source extractor.
	 */
	private static final String SOURCES = "net.alribex.extraction.impl.sources.";
	/**
	 * Projected field written as name/value class; the print pipe later shows it as (feedLinks:
	 * [...]).
	 */
	private static final String ARRAY = "feedLinks/net.alribex.hbase.impl.StringArrayWritable";

	/**
	 * Milliseconds in a day: 24 * 60 * 60 * 1000 = 86400000.
	 */
	private static final long DAY = 86400000L;
	/**
	 * Base time for row versions: the items, candidates and crawls of post n sit at MARCH + DAY *
	 * n, so post 2 is one DAY later than post 1, and MARCH itself is earlier than each of them.
	 */
	private static final long MARCH = 1393677000000L - DAY;

	/**
	 * Set once in serve() and read by every test; site ends with a slash, so site + "post1" is a
	 * path on the server.
	 */
	private static HttpServer server;
	private static MetaServices services;
	private static MetaServices dashboard;
	private static String site;
	private static String feed;

	/**
	 * Word sets indexed by page number: row 0 is the home page and rows 1 to 3 are the posts, so
	 * page(n) accepts only n from 0 to 3.
	 */
	private static final String[][] TOPICS = { { "town", "square", "bakers", "bread" }, { "harbour", "market", "fishermen", "islands" },
			{ "mountain", "village", "shepherds", "valleys" }, { "river", "mill", "boatmen", "bridges" } };

	/** Page n of the site (0: the home page), which names the feed; post n tells of its own topic. */
	static String page(int n) {
		String[] t = TOPICS[n];
		// Every page links the same relative /feed.xml and has the same menu and footer; only the
		// post div changes, and the wrappers test expects //div[@class="post"] as the wrapper it
		// induces.
		return "<html><head><title>Post " + n + "</title><link rel=\"alternate\" type=\"application/rss+xml\" title=\"RSS\" "
				+ "href=\"/feed.xml\"/></head><body><div id=\"menu\"><a href=\"/\">Home</a></div><div class=\"post\"><h1>The " + t[0]
				+ " " + t[1] + "</h1><div class=\"article\"><p>Blue widgets are sold in the " + t[1] + " of the " + t[0] + " every morning.</p>"
				+ "<p>The " + t[2] + " of the " + t[0] + " bring widgets from the " + t[3] + ", and the " + t[1] + " opens at dawn.</p>"
				+ "</div></div><div id=\"footer\">Copyright Blue news</div></body></html>";
	}

	/**
	 * Reads the static site field, so it gives real links only after serve() has set it.
	 */
	static String feed() {
		StringBuilder items = new StringBuilder();
		// Items for posts 1 to 3; "0" + n builds the pubDate day, which holds for one-digit n
		// only.
		for (int n = 1; n <= 3; n++) {
			items.append("<item><title>Post ").append(n).append("</title><link>").append(site).append("post").append(n)
					.append("</link><description>Blue widgets ").append(n).append("</description><pubDate>Sat, 0").append(n)
					.append(" Mar 2014 10:00:00 GMT</pubDate></item>");
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>Blue news</title><link>" + site
				+ "</link><description>News of blue widgets</description>" + items + "</channel></rss>";
	}

	@BeforeClass
	public static void serve() throws Exception {
		// The callback maps a request path to { content type, body }.
		server = LivePagesTest.serve(new LivePagesTest.Pages() {
			public String[] at(String path) {
				// "/feed.xml" gets the feed, "/postN" gets page(N) from the digit at index 5
				// ("/post2".charAt(5) - '0' = 2), and any other path, "/" included, gets the home
				// page.
				return path.equals("/feed.xml") ? new String[] { "application/rss+xml", feed() }
						: new String[] { "text/html; charset=UTF-8", page(path.startsWith("/post") ? path.charAt(5) - '0' : 0) };
			}
		});
		// The port is read from the bound address, since the site URL must name it.
		site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		feed = site + "feed.xml";
		// Holds the source databases; key "k" with secret "s" must match client() and the "k:s"
		// options that the views take.
		services = new MetaServices();
		services.addKey("k", "s");
		// A second instance kept apart, which holds only collection metadata (see the blog
		// collection entry put in the follow-up test).
		dashboard = new MetaServices();
		LocalES.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
		services.close();
		dashboard.close();
	}

	/**
	 * Each caller closes the client it gets.
	 */
	static SourcesServiceClient client() throws Exception {
		SourcesServiceClient client = new SourcesServiceClient();
		client.setRestApiRootUri(services.uri());
		client.useCredentials(new APICredentials("k", "s"));
		return client;
	}

	/** The -P options that name an index of the Elasticsearch node. */
	static String[] index(String kind, String docClass, String collection) {
		// Options come in pairs "-P", "key=value" under im.platform.<kind>.ft.; for example,
		// index("item", "SourceItemDocument", "news") reads and writes the index news_item.
		String root = "im.platform." + kind + ".ft.";
		return new String[] { "-P", root + "hosts=127.0.0.1", "-P", root + "clustername=" + LocalES.CLUSTER, "-P",
				root + "engine=ElasticSearch", "-P", root + "indexname.write=" + collection + "_" + kind, "-P",
				root + "indexname.read=" + collection + "_" + kind, "-P", root + "indextype=" + kind, "-P",
				root + "docclass=net.alribex.ftindex.impl." + docClass };
	}

	static String[] concat(String[] a, String[] b) {
		// copyOf pads the copy with nulls up to the joint length, and arraycopy then fills that
		// tail with b.
		String[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	/** The factory of the index that the -P options name. */
	static FTFactory factory(String kind, String docClass, String collection) {
		Configuration conf = new Configuration();
		String[] options = index(kind, docClass, collection);
		// Starting at 1 and stepping by 2 skips each "-P" and visits only the key=value half,
		// which is split at its first '='.
		for (int i = 1; i < options.length; i += 2) {
			conf.set(options[i].substring(0, options[i].indexOf('=')), options[i].substring(options[i].indexOf('=') + 1));
		}
		// kind must be exactly the name of an IndexType constant, as "item" and "resource" are
		// here.
		return FTFactory.newInstance(conf, FTFactory.IndexType.valueOf(kind));
	}

	/** A searcher of the index, its pending documents made visible. */
	static Searcher searcher(String kind, String docClass, String collection) throws Exception {
		// The refresh makes documents that the jobs indexed visible before the searcher is made.
		Indexer admin = factory(kind, docClass, collection).createIndexer();
		admin.refreshIndex();
		admin.close();
		return factory(kind, docClass, collection).createSearcher();
	}

	static String record(String url, String type, String body) {
		// Content-Length counts chars, which equals bytes for ASCII bodies such as these pages.
		return warc("response", url, "HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length()
				+ "\r\n\r\n" + body);
	}

	/** A home page names the feed; the crawled feed registers its source and its items reach the item index. */
	@Test
	public void aPageNamesItsFeedWhoseSourceAndItemsAreRegistered() throws Exception {
		ExtractorCatalogueTest views = new ExtractorCatalogueTest();
		views.tmp = tmp;
		// The html filter keeps rows whose content type starts with text/html; the rss one keeps
		// any type ending in xml, application/rss+xml included.
		String html = "filter=^text/html", rss = "filter=.*xml";
		// Two feed-link views (DOM and SAX) over pages, a feed view, and a sources view that
		// registers the feed's source and indexes its items.
		File[] defs = { views.view("links", "print", ExtractorCatalogueTest.extractor("net.alribex.extraction.impl.PageFeedLinksExtractor", ARRAY, html)),
				views.view("saxlinks", "print", ExtractorCatalogueTest.extractor("net.alribex.extraction.impl.PageFeedLinksSAXExtractor", ARRAY, html)),
				views.view("feed", "print", ExtractorCatalogueTest.extractor("net.alribex.extraction.impl.FeedExtractor", "title", "description", rss)),
				views.view("sources", "print", ExtractorCatalogueTest.extractor(SOURCES + "ActiveSourceFeedDetector", "title", rss),
						ExtractorCatalogueTest.extractor(SOURCES + "SourceItemsExtractor", "itemsIndexed/Integer", rss)) };
		SourcesServiceClient client = client();
		client.createSourceDB("test", "news");
		// These options point the source extractors at the services object, cluster test and key
		// k:s.
		String[] options = { "-sourceDetect", services.uri(), "-clusterId", "test", "-credentials", "k:s" };
		// the collection's item index, made with its documents' mapping (an item is routed to its source) as the collection service makes it
		Indexer itemIndex = factory("item", "SourceItemDocument", "news").createIndexer();
		itemIndex.createIndex();
		itemIndex.close();
		String out = ExtractorCatalogueTest.computeView("news", defs, concat(options, index("item", "SourceItemDocument", "news")),
				record(site, "text/html", page(0)), record(feed, "application/rss+xml", feed()));
		// the DOM and the SAX extractor find the feed that the home page names
		assertEquals(out, 3, out.split(Pattern.quote("(feedLinks: [" + feed + "])")).length);

		SourceInformation source = client.getSourceInformation("test", "news", feed);
		assertEquals(3, source.getItems().size());
		// post3 carries the latest pubDate of the three items, and the test expects it first.
		assertEquals(site + "post3", source.getItems().get(0).getUrl());
		assertEquals("Blue news", client.getFeature("test", "news", feed, "title"));
		client.close();

		// The quoted phrase matches the whole feed URL in source_url, and three hits means each
		// item reached the index.
		Searcher searcher = searcher("item", "SourceItemDocument", "news");
		Response items = searcher.search(new QueryStringQuery("source_url", "\"" + feed + "\""));
		assertEquals(3, items.getHitNum());
		searcher.close();
	}

	/** A crawled page of the site: post n crawled on day n of March 2014. */
	static String post(int n) {
		String body = page(n);
		// The explicit crawl time goes into the record, and "0" + n again holds only for one-digit
		// n.
		return warc("response", site + "post" + n, "2014-03-0" + n + "T12:30:00Z", "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\n"
				+ "Content-Length: " + body.length() + "\r\n\r\n" + body);
	}

	/**
	 * The follow-up views: over the crawled feed and posts, the wrapper of the source is induced from
	 * its posts and applied to them; over the source database table, the refresh signals notify
	 * crawls, the candidates that are items of the source are kept, and their pages re-indexed.
	 */
	@Test
	public void followUpViewsInduceWrappersSignalRefreshesAndPostProcessValidCandidates() throws Exception {
		// comments is registered and given rows in the source table, but no record of it is ever
		// crawled.
		String c = "test", blog = "blog", comments = site + "comments.xml";
		// The pages view reads this collection entry, with its REMOVE_WWW rule, through
		// dashboardUrl.
		dashboard.put("/meta/collections/test/blog", "{\"name\":\"blog\",\"clusterName\":\"test\",\"urlCanonicalizationRules\":[\"REMOVE_WWW\"]}");
		SourcesServiceClient client = client();
		client.createSourceDB(c, blog);
		// One registration serves both sources: setUrl changes the URL, and crawl time DAY is kept
		// for each.
		SourceRegistration registration = new SourceRegistration();
		registration.setUrl(feed);
		registration.setCrawlTime(DAY);
		client.registerSource(c, blog, registration);
		registration.setUrl(comments);
		client.registerSource(c, blog, registration);
		// Only posts 1 and 2 become page candidates, at the times their rows get later.
		for (int n = 1; n <= 2; n++) {
			client.registerContentCandidate(c, blog, site + "post" + n, MARCH + DAY * n, feed);
		}

		ExtractorCatalogueTest views = new ExtractorCatalogueTest();
		views.tmp = tmp;
		String params = "sourcedbUrl=" + services.uri(), cluster = "sourcedbCluster=" + c, credentials = "sourcedbCredentials=k:s";
		// The baseline view finds feed links, the wrappers view over the feed induces and stores
		// the source's wrapper, and the pages view applies it to each post.
		File[] defs = { views.view("baseline", "baseline", ExtractorCatalogueTest.extractor("net.alribex.extraction.impl.PageFeedLinksExtractor", ARRAY, "filter=^text/html")),
				views.view("wrappers", "print", ExtractorCatalogueTest.extractor(SOURCES + "WrappersExtractor", "fingerprint", "wrapper",
						"sourceKeywords/net.alribex.hbase.impl.KeyInfoList", "filter=.*xml", params, cluster, credentials)),
				views.view("pages", "print", ExtractorCatalogueTest.extractor("net.alribex.extraction.impl.PageFeaturesExtractor", "fingerprint",
						"wrappers/net.alribex.hbase.impl.StringArrayWritable", "articles/net.alribex.hbase.impl.StringArrayWritable",
						"filter=^text/html", params, cluster, credentials, "dashboardUrl=" + dashboard.uri())) };
		String[] records = { record(feed, "application/rss+xml", feed()), post(1), post(2), post(3) };
		String out = ExtractorCatalogueTest.computeView(blog, defs, new String[0], records);
		// Post 1 has TOPICS[1], so its heading "The harbour market" runs straight into its first
		// paragraph in the articles field.
		assertTrue(out, out.contains("(articles: [The harbour marketBlue widgets are sold"));
		assertEquals("//div[@class=\"post\"]", client.getWrapper(c, blog, feed));
		assertTrue(client.getFeature(c, blog, feed, "fingerprint").startsWith("["));

		// the crawl in the resource table, the source database as the SourceDB server keeps it
		ArchiveFiles.write(new File(LocalHBase.root(), "exchange/import/blogcrawl/blog.warc.gz"), new ArrayList<Long>(), records);
		// Both views must be in the table schema before the load that names them with -views.
		File mime = views.view("mime", "meta", ExtractorCatalogueTest.extractor("net.alribex.extraction.impl.MimeTypeExtractor", "detectedMime"));
		LocalHBase.run("Views", "-op", "import", "-table", blog, "-view", "mime", "-json", mime.getPath());
		LocalHBase.run("Views", "-op", "import", "-table", blog, "-view", "baseline", "-json", defs[0].getPath());
		LocalHBase.Run run = LocalHBase.run("HBaseLoad", "-table", blog, "-input", "blogcrawl", "-output", "blogcrawl_hfiles",
				"-storage", "datamining", "-source", "warc", "-views", "mime", "-views", "baseline");
		assertEquals(run.out, 0, run.status);
		// Rows keyed by source URL, with versions at the times given to cell().
		ResourceColl sourcedb = new ResourceColl(LocalHBase.conf());
		sourcedb.createTable("blog_sourcedb");
		for (int n = 1; n <= 3; n++) {
			// Items are stored as "n::url"; the third candidate points to "elsewhere", which is
			// not an item of the feed, so only two candidates should survive.
			cell(sourcedb, feed, MARCH + DAY * n, "items", "url", n + "::" + site + "post" + n);
			cell(sourcedb, feed, MARCH + DAY * n, "candidates", "url", site + (n < 3 ? "post" + n : "elsewhere"));
		}
		// The forceCrawl cell sits at version MARCH + DAY * 3 and holds the value MARCH.
		cell(sourcedb, feed, MARCH + DAY * 3, "meta", "forceCrawl", MARCH);
		cell(sourcedb, comments, MARCH, "items", "url", "1::" + site + "post1#comments");
		// The comments source has a refresh rate of one DAY and a crawl submit time of MARCH.
		cell(sourcedb, comments, MARCH, "meta", "refreshRate", DAY);
		cell(sourcedb, comments, MARCH, "meta", "crawlSubmit", MARCH);

		ExtractorCatalogueTest.compute("blog_sourcedb", views.view("refresh", "refresh", ExtractorCatalogueTest.extractor(
				SOURCES + "RefreshSourcesExtractor", "refreshSource", params, cluster, credentials)));
		String source = "/sourcedb/test/blog/sources/" + URLEncoder.encode(feed, "UTF-8");
		// The forced crawl the test expects is the cell's version time, MARCH + DAY * 3, not the
		// MARCH value it holds.
		assertEquals(String.valueOf(MARCH + DAY * 3), services.get(source + "/forcedCrawls"));
		// comments was registered with crawl time DAY, so a larger value shows the refresh reached
		// it.
		assertTrue(client.getSourceInformation(c, blog, comments).getLastCrawlTime() > DAY);

		ExtractorCatalogueTest.compute("blog_sourcedb", views.view("candidates", "candidates", ExtractorCatalogueTest.extractor(
				SOURCES + "ValidCandidatesExtractor", "candidates/net.alribex.types.UrlVersionList")));
		// The postprocess view must be in the schema of blog_sourcedb before HBasePostProcess runs
		// it.
		File postprocess = views.view("postprocess", "postprocess", ExtractorCatalogueTest.extractor(SOURCES + "PostprocessItemAnalysis",
				params, cluster, credentials));
		LocalHBase.run("Views", "-op", "import", "-table", "blog_sourcedb", "-view", "postprocess", "-json", postprocess.getPath());
		// The resource index exists before the job that writes into it.
		Indexer admin = factory("resource", "StandardResourceDocument", blog).createIndexer();
		admin.createIndex();
		admin.close();
		String[] args = { "-table", "blog_sourcedb", "-view", "postprocess", "-output", "/mapred/blogpost" };
		run = LocalHBase.run("HBasePostProcess", concat(args, index("resource", "StandardResourceDocument", blog)));
		assertEquals(run.out, 0, run.status);
		for (int n = 1; n <= 2; n++) {
			// Post-processing removes each kept page candidate from the source database, and the
			// service then returns null for its path.
			assertEquals(null, services.get(source + "/pageCandidates/" + URLEncoder.encode(site + "post" + n, "UTF-8") + "/" + (MARCH + DAY * n)));
		}
		Searcher searcher = searcher("resource", "StandardResourceDocument", blog);
		// the pages of the two valid candidates
		assertEquals(2, searcher.search(new QueryStringQuery("detectedMime", "text*")).getHitNum());
		searcher.close();
		client.close();
	}

	/** The entities and topics of a source: those of its candidate pages, as the semantic page view left them. */
	@Test
	public void sourceEntitiesAndTopicsAggregateThoseOfTheCandidatePages() throws Exception {
		// The source is registered with no crawl time set.
		SourcesServiceClient client = client();
		client.createSourceDB("test", "topics");
		SourceRegistration registration = new SourceRegistration();
		registration.setUrl(feed);
		client.registerSource("test", "topics", registration);
		ExtractorCatalogueTest views = new ExtractorCatalogueTest();
		views.tmp = tmp;
		ResourceColl pages = new ResourceColl(LocalHBase.conf());
		pages.createTable("topics");
		String list = "/net.alribex.hbase.impl.KeyInfoList";
		LocalHBase.run("Views", "-op", "import", "-table", "topics", "-view", "semantic", "-json", views.view("semantic", "baseline",
				ExtractorCatalogueTest.extractor("net.alribex.extraction.impl.SemanticPageFeaturesExtractor", "entities" + list,
						"domains" + list)).getPath());
		UrlVersionList candidates = new UrlVersionList();
		// Ten pages, each with Blue_Harbour (2 occurrences, score 0.5); even pages add Widget_Fair
		// and odd pages add Old_Mill (score 0.8); pages 1 to 3 are sport and the rest commerce.
		for (int n = 1; n <= 10; n++) {
			KeyInfoList entities = SemanticPageFeaturesExtractor.ENTITY_LIST_FACTORY.create();
			entities.put("Blue_Harbour", "Blue Harbour", 2, 0.5);
			entities.put(n % 2 == 0 ? "Widget_Fair" : "Old_Mill", n % 2 == 0 ? "the fair" : "the mill", 1, 0.8);
			KeyInfoList domains = SemanticPageFeaturesExtractor.DOMAIN_LIST_FACTORY.create();
			domains.put(n <= 3 ? "sport" : "commerce", 1, 0.5, 0.3);
			cell(pages, site + "page" + n, MARCH + n, "baseline", "entities", entities);
			cell(pages, site + "page" + n, MARCH + n, "baseline", "domains", domains);
			// Each candidate names the same URL and version time as the cells just written, so the
			// view can find those cells.
			candidates.add(new UrlVersion(site + "page" + n, MARCH + n));
		}
		ResourceColl sourcedb = new ResourceColl(LocalHBase.conf());
		sourcedb.createTable("topics_sourcedb");
		cell(sourcedb, feed, MARCH + 20, "candidates", "candidates", candidates);
		ExtractorCatalogueTest.compute("topics_sourcedb", views.view("topics", "topics", ExtractorCatalogueTest.extractor(
				SOURCES + "SemanticSourceFeaturesExtractor", "sourceEntities" + list, "sourceTopics" + list, "sourcedbUrl=" + services.uri(),
				"sourcedbCluster=test", "sourcedbCredentials=k:s")));
		String entities = client.getFeature("test", "topics", feed, "sourceEntities");
		// ranked by the sum of their scores over the ten pages
		assertTrue(entities, entities.startsWith("[Blue_Harbour (mentionName: Blue Harbour, nbOccurrences: 20, disambiguationScore: 5.0"));
		String topics = client.getFeature("test", "topics", feed, "sourceTopics");
		// Both domains appear, sport from pages 1 to 3 and commerce from pages 4 to 10.
		assertTrue(topics, topics.contains("sport") && topics.contains("commerce"));
		client.close();
	}

	/** A cell of a row of the table, at the given time. */
	static void cell(ResourceColl coll, String key, long time, String family, String qualifier, Object value) throws Exception {
		Resource res = new Resource();
		res.setKey(key);
		RowSchema schema = new RowSchema();
		// The qualifier's class comes from the runtime value, so a long passed in becomes Long,
		// next to String and KeyInfoList values.
		schema.addQualifier(qualifier, family, value.getClass());
		coll.addToSchema(schema);
		// Table and row both get the schema before the row version is written and put.
		res.addToSchema(schema, true);
		res.createRowVersion(time).setQualifierValue(family, qualifier, value);
		coll.putRow(res);
	}
}
