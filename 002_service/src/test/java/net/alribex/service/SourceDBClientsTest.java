package net.alribex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import net.alribex.service.sourcedb.ActiveSourceServiceClient;
import net.alribex.service.sourcedb.ActiveSourceStatisticsServiceClient;
import net.alribex.service.sourcedb.api.SourceFeature;
import net.alribex.service.sourcedb.api.SourceInformation;
import net.alribex.service.sourcedb.api.SourceRegistration;
import net.alribex.service.sourcedb.api.SourceState;
import net.alribex.service.sources.SourcesRuntimeServiceClient;
import net.alribex.service.sources.SourcesServiceClient;
import net.alribex.service.sources.SourcesStatisticsServicesClient;

import org.junit.Test;

/**
 * The source database and runtime clients against the stand-in services.
 */
public class SourceDBClientsTest extends StandInServicesTest {

	/**
	 * Each item is dated one second after the one before, starting at one second: three items get
	 * 1000, 2000 and 3000 ms.
	 */
	private static SourceRegistration registration(String url, long crawlTime, String... items) {
		SourceRegistration r = new SourceRegistration();
		r.setUrl(url);
		r.setCrawlTime(crawlTime);
		for (int i = 0; i < items.length; i++) {
			r.addItem(items[i], new Date(1000L * (i + 1)));
		}
		return r;
	}

	@Test
	public void sources() throws Exception {
		SourcesServiceClient client = new SourcesServiceClient();
		client.setRestApiRootUri(services.uri());
		String blog = "http://blog.example.org/";
		try {
			assertFalse(client.hasSourceDB("a", "web"));
			client.createSourceDB("a", "web");
			assertTrue(client.hasSourceDB("a", "web"));
			SourceRegistration first = registration(blog, 100L, "http://blog.example.org/1", "http://blog.example.org/2");
			first.addFeature("language", "\"en\"");
			client.registerSource("a", "web", first);
			// Registering the same source again merges its items: item 2 is now dated 1000 ms and
			// item 3 2000 ms, so the source holds three.
			client.registerSource("a", "web", registration(blog, 200L, "http://blog.example.org/2", "http://blog.example.org/3"));
			// The space in this URL has to survive being encoded into the request path.
			client.registerSource("a", "web", registration("http://news.example.org/a b", 150L));
			SourceInformation info = client.getSourceInformation("a", "web", blog);
			assertEquals(SourceState.DISCOVERED, info.getState());
			// The last crawl time is the second registration's 200, not the first one's 100.
			assertEquals(Long.valueOf(200L), info.getLastCrawlTime());
			assertEquals(3, info.getItems().size());
			// Items are listed newest first, so item 3, dated 2000 ms, leads.
			assertEquals("http://blog.example.org/3", info.getItems().get(0).getUrl());
			// An item keeps the crawl time of the registration that brought it.
			assertEquals(200L, info.getItems().get(0).getFeedCrawlTime());
			// the second registration dated item 2 as item 1, which sorts first by its URL
			SourceInformation page = client.getSourceInformation("a", "web", blog, 1, 2);
			// 1 and 2 bound the item positions, the upper one excluded, so only position 1 comes
			// back.
			assertEquals(1, page.getItems().size());
			assertEquals("http://blog.example.org/2", page.getItems().get(0).getUrl());
			assertNull(client.getSourceInformation("a", "web", "http://unknown.example.org/"));
			assertEquals(Arrays.asList(blog, "http://news.example.org/a b"), client.getSources("a", "web", "", 10));
			assertEquals(Arrays.asList("http://news.example.org/a b"), client.getSources("a", "web", "http://c", 10));

			client.registerContentCandidate("a", "web", "http://blog.example.org/4", 300L, blog);
			// Both URLs are percent-encoded as one path segment each, and the crawl time follows
			// them.
			String candidate = "/sourcedb/a/web/sources/http%3A%2F%2Fblog.example.org%2F/pageCandidates/http%3A%2F%2Fblog.example.org%2F4/300";
			assertNotNull(services.get(candidate));
			client.removeContentCandidate("a", "web", "http://blog.example.org/4", 300L, blog);
			assertNull(services.get(candidate));

			// A source with no wrapper set gives null.
			assertNull(client.getWrapper("a", "web", blog));
			client.setWrapper("a", "web", blog, "{\"title\":\"h1\"}");
			assertEquals("{\"title\":\"h1\"}", client.getWrapper("a", "web", blog));

			// Feature values are JSON text, so the "en" registered above comes back with its
			// quotes.
			assertEquals("\"en\"", client.getFeature("a", "web", blog, "language"));
			client.setFeature("a", "web", blog, "topic", "\"sport\"");
			List<SourceFeature> features = client.getFeatures("a", "web", blog);
			assertEquals(2, features.size());
			assertEquals("topic", features.get(1).getName());
			assertEquals("\"sport\"", features.get(1).getValue());
			// A feature that was never set gives null.
			assertNull(client.getFeature("a", "web", blog, "author"));
		} finally {
			client.close();
		}
	}

	@Test
	public void activeSources() throws Exception {
		services.addKey("k1", "s3cret");
		// The root without its last character is the form these constructors take.
		String base = services.uri().substring(0, services.uri().length() - 1);
		ActiveSourceServiceClient client = new ActiveSourceServiceClient(new APICredentials("k1", "s3cret"), base, "a", "web", false);
		// Same key with a wrong secret; its reads give null below.
		ActiveSourceServiceClient forged = new ActiveSourceServiceClient(new APICredentials("k1", "guess"), base, "a", "web", false);
		String blog = "http://blog.example.org/";
		try {
			assertFalse(client.hasSourceDB());
			client.createSourceDB();
			assertTrue(client.hasSourceDB());
			// a source's features need the source
			client.setFeature(blog, "topic", "sport");
			// The failed call is counted rather than thrown.
			assertEquals(1, client.getServiceFailures());
			assertNull(client.getFeature(blog, "topic"));
			client.registerSource(registration(blog, 100L, "http://blog.example.org/1"));
			SourceInformation info = null;
			// Registration may not show at once. Try up to 100 times at 20 ms, about two seconds,
			// before asserting.
			for (int i = 0; i < 100 && info == null; i++) {
				Thread.sleep(20);
				info = client.getSourceInformation(blog);
			}
			assertEquals("http://blog.example.org/1", info.getItems().get(0).getUrl());
			client.setFeature(blog, "topic", "sport");
			// This client takes a plain value and stores it as a JSON string, so "sport" reads
			// back quoted.
			assertEquals("\"sport\"", client.getFeature(blog, "topic"));
			assertEquals(Arrays.asList(blog), client.getSources("", 10));
			assertNull(forged.getSources("", 10));
		} finally {
			client.close();
			forged.close();
		}
	}

	@Test
	public void runtime() throws Exception {
		services.put("/runtime/a/serverJar", "/jars/server-2.1.jar");
		SourcesRuntimeServiceClient client = new SourcesRuntimeServiceClient();
		client.setRestApiRootUri(services.uri());
		try {
			assertEquals("/jars/server-2.1.jar", client.getServerJarPath("a"));
			// Nothing was put for the platform jar, so this gives null.
			assertNull(client.getPlatformJarPath("a"));
		} finally {
			client.close();
		}
	}

	@Test
	public void statistics() throws Exception {
		// A day in ms: 24 × 60 × 60 × 1000.
		long day = 86400000L;
		SourcesServiceClient client = new SourcesServiceClient();
		client.setRestApiRootUri(services.uri());
		SourcesStatisticsServicesClient statistics = new SourcesStatisticsServicesClient();
		statistics.setRestApiRootUri(services.uri());
		String base = services.uri().substring(0, services.uri().length() - 1);
		ActiveSourceStatisticsServiceClient active = new ActiveSourceStatisticsServiceClient(base, "a", "web");
		ActiveSourceStatisticsServiceClient none = new ActiveSourceStatisticsServiceClient(base, "a", "none");
		String blog = "http://blog.example.org/";
		try {
			client.createSourceDB("a", "web");
			client.registerSource("a", "web", registration(blog, 100L, "http://blog.example.org/1", "http://blog.example.org/2"));
			client.registerSource("a", "web", registration(blog, 2 * day, "http://blog.example.org/3"));
			// The blog first registered at 100 ms, which is day 0. The news source registered at 2
			// days plus 5 ms, which counts in the bucket of day 2.
			client.registerSource("a", "web", registration("http://news.example.org/", 2 * day + 5));
			client.setWrapper("a", "web", blog, "//article");
			client.notifyForcedCrawl("a", "web", "http://news.example.org/", 3 * day + 7);

			// There are two sources, though the blog is registered twice, and only the blog has a
			// wrapper.
			assertEquals(2, statistics.getTotalCount("a", "web"));
			assertEquals(1, statistics.getTotalCountWithWrapper("a", "web"));
			assertEquals("{DISCOVERED=2}", statistics.getNumberByCycle("a", "web").toString());
			// discovered on the day of their first registration
			assertEquals("{0=1, " + 2 * day + "=1}", statistics.getDiscoveryTimeHistogram("a", "web").toString());
			// The forced crawl at 3 days plus 7 ms counts at the start of its day.
			assertEquals("{" + 3 * day + "=1}", statistics.getForcedCrawlDates("a", "web").toString());
			// three items dated 2, 1 and 1 seconds: half a second between them on average
			assertEquals("{0=1, 500=1}", statistics.getRefreshRateHistogram("a", "web").toString());
			// The news source, with no items, counts at 0 here as in the rate, and the blog's
			// three items give window 3. The TreeMap lists the keys in ascending order.
			assertEquals("{0=1, 3=1}", new TreeMap<Integer, Long>(statistics.getWindowSizeHistogram("a", "web")).toString());
			// The statistics must have been computed within the last minute.
			assertTrue(System.currentTimeMillis() - statistics.getStatisticsUpdateDate("a", "web").getTime() < 60000);

			assertEquals(2, active.getTotalCount());
			assertEquals(1, active.getTotalCountWithWrapper());
			// Both sources are still DISCOVERED and none is DEAD.
			assertEquals(2, active.getCountWithStatus(SourceState.DISCOVERED));
			assertEquals(0, active.getCountWithStatus(SourceState.DEAD));
			assertEquals("{0=1, 500=1}", active.getRefreshRateHistogram().toString());
			assertEquals("{0=1, 3=1}", active.getWindowSizeHistogram().toString());
			assertNotNull(active.getUpdateDate());
			// no such source database: -1
			assertEquals(-1, none.getTotalCount());
		} finally {
			client.close();
			statistics.close();
			active.close();
			none.close();
		}
	}
}
