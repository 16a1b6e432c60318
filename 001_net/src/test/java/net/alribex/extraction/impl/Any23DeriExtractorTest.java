/*
 * Checks the RDF view's extractor on a single in-memory resource with one HTML version and no
 * HBase. The helper builds the row the way a view would: the extractor's input schema, content and
 * length, plus the detected MIME type in the "meta" family. The two tests then read the result
 * kept for that version. One checks the triples and the extractor names that were found. The other
 * checks that content above the size limit yields an empty result.
 */
package net.alribex.extraction.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.Version;
import net.alribex.utils.TrackerNumber;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

/**
 * The RDF view features: the triples that Any23 finds in a page's microdata and RDFa, as a view
 * computes them.
 */
public class Any23DeriExtractorTest {

	private static final String PAGE = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head>"
			+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/><title>Jane Doe</title></head><body>"
			+ "<p>Welcome to the home page of Jane Doe, who writes about books and travels.</p>"
			+ "<div itemscope=\"itemscope\" itemtype=\"http://schema.org/Person\"><span itemprop=\"name\">Jane Doe</span>"
			+ " lives in <span itemprop=\"address\">Paris</span>.</div>"
			+ "<div about=\"http://www.example.com/jane#book\" property=\"http://purl.org/dc/terms/title\">Travels</div>"
			+ "</body></html>";

	/**
	 * Each test gets its own instance because JUnit creates a new test object per method, so
	 * trackers and state are never shared between tests.
	 */
	private final Any23DeriExtractor extractor = new Any23DeriExtractor("rdf", new Configuration());

	/**
	 * Runs one extraction over a row whose single version has timestamp 1000. It returns that
	 * version's result, and the caller assumes it is not null even when no features were produced.
	 */
	private ExtractionResult extract(byte[] content) throws Exception {
		extractor.setTracker(new TrackerNumber());
		Resource res = new Resource();
		res.setKey("http://www.example.com/jane");
		// The row must declare the columns the extractor reads before any values are set on the
		// version.
		res.addToSchema(extractor.getInputSchema(), true);
		ResourceVersion version = res.createRowVersion(1000L);
		version.setContent(content);
		version.setLength(content.length);
		version.setQualifierValue("meta", "detectedMime", "text/html");
		Map<Version, ExtractionResult> results = extractor.extract(res);
		// Results are keyed by Version, so the lookup goes through the version object created
		// above.
		return results.get(version.getVersion());
	}

	@Test
	public void findsTheTriplesOfMicrodataAndRdfa() throws Exception {
		ExtractionResult result = extract(PAGE.getBytes("UTF-8"));
		String triples = (String) result.getFeature(Any23DeriExtractor.TRIPLES_FEATURE).getValue();
		// The expected text includes the exact spacing and quoting of the serialized triples, so
		// any change to that format breaks these assertions.
		assertTrue(triples, triples.contains("\"http://schema.org/Person/name\", {\"type\" : \"literal\", \"value\" : \"Jane Doe\""));
		assertTrue(triples, triples.contains("{ \"type\" : \"uri\", \"value\" : \"http://www.example.com/jane#book\"}, "
				+ "\"http://purl.org/dc/terms/title\", {\"type\" : \"literal\", \"value\" : \"Travels\""));
		String extractors = (String) result.getFeature(Any23DeriExtractor.MF_FEATURE).getValue();
		// Each extractor name is followed by a space, which is why the match includes the trailing
		// blank.
		assertTrue(extractors, extractors.contains("html-microdata ") && extractors.contains("html-rdfa11 "));
	}

	@Test
	public void pagesOverTheSizeLimitAreNotExtracted() throws Exception {
		// One byte above the limit is enough to trigger the skip. The page sits at the start of
		// the array and the remaining bytes stay zero.
		byte[] big = new byte[Any23DeriExtractor.MAX_THRESHOLD + 1];
		// PAGE is pure ASCII, so its char length equals its UTF-8 byte length and the copy cannot
		// overrun.
		System.arraycopy(PAGE.getBytes("UTF-8"), 0, big, 0, PAGE.length());
		ExtractionResult result = extract(big);
		assertFalse(result.containsFeature(Any23DeriExtractor.TRIPLES_FEATURE));
		// A result still exists for the version, but it holds no features at all.
		assertEquals(0, result.getFeatureList().size());
	}
}
