/*
 * Fills the shared services object with JSON under content and lookup paths. It then checks the
 * content client's version, nearest-resource and feature calls, and the lookup client's term
 * search, against those entries. Each client is closed in finally.
 */
package net.alribex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import net.alribex.commons.searching.AdaptedResponse;
import net.alribex.commons.searching.TermQuery;
import net.alribex.service.content.ContentServiceClient;
import net.alribex.service.content.api.Feature;
import net.alribex.service.lookup.LookupServiceClient;

import org.junit.Test;

/**
 * The content and lookup clients against the stand-in services.
 */
public class ContentLookupClientsTest extends StandInServicesTest {

	@Test
	public void contentVersionsAndFeatures() throws Exception {
		String url = "http://example.org/a b?x=1";
		// The URL has a space and a query string, so the path uses its URL-encoded form; the
		// client must encode the same way to find these entries.
		String versions = "/contentdb/a/web/versions/" + URLEncoder.encode(url, "UTF-8");
		services.put(versions + "/1000", "{\"timestamp\":1000}");
		services.put(versions + "/2000", "{\"timestamp\":2000}");
		String features = "/contentdb/a/web/features/" + URLEncoder.encode(url, "UTF-8") + "/2000";
		services.put(features + "/title", "{\"name\":\"title\",\"value\":\"A page\"}");
		services.put(features + "/language", "{\"name\":\"language\",\"value\":\"en\"}");
		ContentServiceClient client = new ContentServiceClient();
		client.setRestApiRootUri(services.uri());
		try {
			assertEquals(2, client.getVersions("a", "web", url).size());
			assertNull(client.getVersions("a", "web", "http://example.org/other"));
			// 1400 falls between the versions 1000 and 2000, so some version must be found; which
			// one is not asserted.
			assertNotNull(client.getNearestResource("a", "web", url, 1400));
			assertNull(client.getNearestResource("a", "web", "http://example.org/other", 1400));
			// An empty feature-name set returns both features; a set with one name filters down to
			// that feature.
			assertEquals(2, client.getFeatures("a", "web", url, 2000, Collections.<String> emptySet()).size());
			List<Feature> title = client.getFeatures("a", "web", url, 2000, new HashSet<String>(Arrays.asList("title")));
			assertEquals(1, title.size());
			assertEquals("A page", title.get(0).getValue());
		} finally {
			client.close();
		}
	}

	@Test
	public void lookupTermQuery() throws Exception {
		services.put("/meta/lookup/content/a/web/doc1", "{\"host\":\"example.org\",\"title\":\"One\"}");
		services.put("/meta/lookup/content/a/web/doc2", "{\"host\":\"example.com\",\"title\":\"Two\"}");
		services.put("/meta/lookup/content/a/news/doc3", "{\"host\":\"example.org\",\"title\":\"Three\"}");
		LookupServiceClient client = new LookupServiceClient();
		client.setRestApiRootUri(services.uri());
		try {
			// doc3 also has host example.org but lies in collection news, so only doc1 matches;
			// the query boost 2.0 comes back as its score.
			AdaptedResponse found = client.searchContent("a", "web", new TermQuery("host", "example.org", 2.0));
			assertEquals(1, found.getRespNum());
			assertEquals("doc1", found.getItems().get(0).getKey());
			assertEquals(2.0, found.getItems().get(0).getScore(), 0);
			assertEquals("One", found.getItems().get(0).getValues().get("title"));
			// Only content entries were stored, so a sources search finds nothing.
			assertEquals(0, client.searchSources("a", "web", new TermQuery("host", "example.org")).getRespNum());
		} finally {
			client.close();
		}
	}
}
