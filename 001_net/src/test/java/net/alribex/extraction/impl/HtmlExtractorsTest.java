/*
 * Builds one-version resources holding a single given column, then runs each extractor on them and
 * reads the features from the result. There are four extractors under test. The HTML text
 * extractor takes page bytes from content:content. The text min-hash extractor takes a string from
 * baseline:textContent. The structure min-hash extractor and the feed-link finder take page bytes.
 * Equality tests run the same input twice and different input once, so they check that
 * fingerprints are deterministic and that they discriminate.
 */
package net.alribex.extraction.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;
import net.alribex.hbase.Version;
import net.alribex.hbase.impl.StringArrayWritable;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

/**
 * HTML extractors as a view runs them: built with (name, Configuration) and given a resource.
 */
public class HtmlExtractorsTest {

	/**
	 * Holds a script to be left out of the text, two alternate feed links (one relative, one
	 * absolute), a stylesheet link that is not a feed, and an escaped ampersand.
	 */
	private static final String PAGE = "<html><head><title>Archive news</title><script>var hidden = 1;</script>"
			+ "<link rel=\"alternate\" type=\"application/rss+xml\" href=\"/feed.rss\">"
			+ "<link rel=\"alternate\" type=\"application/atom+xml\" href=\"http://other.example/atom\">"
			+ "<link rel=\"stylesheet\" type=\"text/css\" href=\"/style.css\"></head>"
			+ "<body><div id=\"main\"><h1>Web archives</h1><p>keep the web &amp; its history</p></div></body></html>";

	/**
	 * A resource with one version holding value; columns outside the resource schema (the
	 * baseline text a text view wrote) are declared as the collection schema would.
	 */
	private static Resource resource(String url, String family, String qualifier, Object value) throws Exception {
		// The schema is built from the value's runtime class, so byte[] content and String text
		// each get a matching column type.
		Resource resource = new Resource();
		resource.setKey(url);
		RowSchema schema = new RowSchema();
		schema.addQualifier(qualifier, family, value.getClass());
		resource.addToSchema(schema, true);
		ResourceVersion version = resource.createRowVersion(1386000000000L);
		version.setQualifierValue(family, qualifier, value);
		return resource;
	}

	/**
	 * Every resource here has exactly one version, so exactly one result is expected.
	 */
	private static ExtractionResult extract(Extractor extractor, Resource resource) throws Exception {
		Map<Version, ExtractionResult> results = extractor.extract(resource);
		assertEquals(1, results.size());
		return results.values().iterator().next();
	}

	/**
	 * Builds a resource at a fixed URL and returns the raw value of a single feature.
	 */
	private static Object fingerprint(Extractor extractor, String feature, String family, String qualifier, Object value) throws Exception {
		return extract(extractor, resource("http://www.example.org/a.html", family, qualifier, value)).getFeature(feature).getValue();
	}

	@Test
	public void htmlTextExtractorGivesTextAndTitle() throws Exception {
		ExtractionResult result = extract(new HTMLTextExtractor("text", new Configuration()),
				resource("http://www.example.org/news.html", "content", "content", PAGE.getBytes("UTF-8")));
		assertEquals("Archive news", result.getFeature("textTitle").getValue());
		// The script body and the markup are dropped and &amp; is decoded. Trailing or leading
		// whitespace is ignored.
		assertEquals("Web archives keep the web & its history", ((String) result.getFeature("textContent").getValue()).trim());
	}

	@Test
	public void minHashShinglesAreEqualForEqualTextOnly() throws Exception {
		String text = "the web archive keeps every version of every page it crawls for later study";
		String other = "a completely different sentence about cooking pasta with tomatoes and fresh basil";
		Extractor textShingles = new TextMinHashShingleExtractor("textShingles", new Configuration());
		byte[] a = (byte[]) fingerprint(textShingles, "textFingerprint", "baseline", "textContent", text);
		// The text fingerprint is a byte array, so equality is checked element by element rather
		// than by reference.
		assertArrayEquals(a, (byte[]) fingerprint(textShingles, "textFingerprint", "baseline", "textContent", text));
		assertFalse(Arrays.equals(a, (byte[]) fingerprint(textShingles, "textFingerprint", "baseline", "textContent", other)));

		Extractor structure = new StructureMinHashShingleExtractor("structure", new Configuration());
		String otherPage = "<html><body><table class=\"grid\"><tr><td><p class=\"cell\">x</p></td></tr></table>"
				+ "<div class=\"footer\"><p>y</p></div></body></html>";
		// The structure fingerprint is compared with equals, which supports any value type.
		Object s = fingerprint(structure, "structFingerprint", "content", "content", PAGE.getBytes("UTF-8"));
		assertEquals(s, fingerprint(structure, "structFingerprint", "content", "content", PAGE.getBytes("UTF-8")));
		assertFalse(s.equals(fingerprint(structure, "structFingerprint", "content", "content", otherPage.getBytes("UTF-8"))));
	}

	@Test
	public void pageFeedLinksExtractorFindsFeedLinks() throws Exception {
		ExtractionResult result = extract(new PageFeedLinksExtractor("feeds", new Configuration()),
				resource("http://www.example.org/news/index.html", "content", "content", PAGE.getBytes("UTF-8")));
		StringArrayWritable links = (StringArrayWritable) result.getFeature(PageFeedLinksExtractor.FEED_LINKS_FEATURE).getValue();
		assertEquals(new HashSet<String>(Arrays.asList("http://www.example.org/feed.rss", "http://other.example/atom")),
				new HashSet<String>(Arrays.asList(links.toStrings())));
		// A page without feed links produces no feature at all, rather than an empty array.
		assertTrue(extract(new PageFeedLinksExtractor("feeds", new Configuration()),
				resource("http://www.example.org/plain.html", "content", "content", "<html><body>no feeds</body></html>".getBytes("UTF-8")))
				.getFeatureList().isEmpty());
	}
}
