/*
 * Runs the language extractor over a single-version resource and reads the "language" feature for
 * that version. When an encoding is given, it is stored in baseline:textEncoding before
 * extraction. The tests cover an English page in UTF-8, a French page in ISO-8859-1 with its
 * stored encoding, and the "un" code for content without text.
 */
package net.alribex.extraction.impl;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.Version;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

/**
 * The "language" view feature: the detected language of a page's content, as a view computes it.
 */
public class LanguageExtractorTest {

	private final LanguageExtractor extractor = new LanguageExtractor("language", new Configuration());

	/**
	 * Returns the code detected for a page. A null storedEncoding leaves the baseline column
	 * unset.
	 */
	private String languageOf(byte[] content, String storedEncoding) throws Exception {
		Resource res = new Resource();
		res.setKey("http://www.example.com/page");
		res.addToSchema(extractor.getInputSchema(), true);
		ResourceVersion version = res.createRowVersion(1000L);
		version.setContent(content);
		if (storedEncoding != null)
			version.setQualifierValue("baseline", "textEncoding", storedEncoding);
		Map<Version, ExtractionResult> results = extractor.extract(res);
		// Results are keyed by Version, so the lookup goes through the version object created
		// above.
		return (String) results.get(version.getVersion()).getFeature("language").getValue();
	}

	@Test
	public void detectsTheLanguageOfEachPage() throws Exception {
		// The script text must not sway the detection, which only sees the paragraph.
		assertEquals("en", languageOf(("<html><head><title>News</title><script>var x = 1;</script></head><body>"
				+ "<p>The city council met on Tuesday evening to discuss the new budget for schools and the"
				+ " repairs of the old bridge over the river.</p></body></html>").getBytes("UTF-8"), null));
		// with an encoding stored by the baseline view, the content is re-encoded from it to UTF-8
		assertEquals("fr", languageOf(("<html><body><p>Le conseil municipal s'est r\u00e9uni mardi soir pour"
				+ " discuter du nouveau budget des \u00e9coles et des r\u00e9parations du vieux pont sur la"
				+ " rivi\u00e8re.</p></body></html>").getBytes("ISO-8859-1"), "ISO-8859-1"));
	}

	@Test
	public void emptyTextGivesTheUnknownCode() throws Exception {
		// This holds both for zero bytes and for a page whose only element is an image.
		assertEquals("un", languageOf(new byte[0], null));
		assertEquals("un", languageOf("<html><body><img src=\"a.png\"></body></html>".getBytes("UTF-8"), null));
	}
}
