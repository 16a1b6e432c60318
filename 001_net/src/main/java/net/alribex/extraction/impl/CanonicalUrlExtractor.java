/*
 * Canonicalizes the URL held in a resource version's row key and emits the original and canonical
 * forms as String features. In normal mode extract also writes the original into meta:originalUrl
 * and replaces the key with the canonical URL. With the test flag set it delegates to
 * extractForTest, which yields the same features without touching the resource.
 */
package net.alribex.extraction.impl;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;
import net.alribex.utils.url.Canonicalizer;
import net.alribex.utils.url.Library;

import org.apache.hadoop.conf.Configuration;

public class CanonicalUrlExtractor extends Extractor {
	public static final String ORIGINAL_URL_FEATURE_NAME = "originalUrl";
	public static final String CANONICAL_URL_FEATURE_NAME = "canonicalUrl";

	/**
	 * Fixed at construction; chooses between the mutating extract path and extractForTest.
	 */
	private final boolean test;
	private final Canonicalizer canonicalizer;

	public CanonicalUrlExtractor(String configurationURI, Configuration conf) {
		super(configurationURI, conf);
		test = false;
		// Library is loaded before the Canonicalizer is created, and both constructors keep that
		// order.
		Library.load();
		canonicalizer = new Canonicalizer();
	}

	/**
	 * Constructor for testing reasons
	 * 
	 * @param configurationURI
	 * @param conf
	 * @param test
	 */
	public CanonicalUrlExtractor(String configurationURI, Configuration conf, boolean test) {
		super(configurationURI, conf);
		this.test = test;
		Library.load();
		canonicalizer = new Canonicalizer();
	}

	@Override
	protected void createInputSchema() {
		addFeatureToInputSchema("meta", "originalUrl", String.class);
	}

	@Override
	protected void createOutputSchema() {
		addFeatureToOutputSchema(ORIGINAL_URL_FEATURE_NAME, "java.lang.String");
		addFeatureToOutputSchema(CANONICAL_URL_FEATURE_NAME, "java.lang.String");
	}

	@Override
	public boolean withTimeOut() {
		return false;
	}

	/**
	 * Extracts the original and the canonical URL of the resource, stores the
	 * original URL in the metadata and replaces the key with the canonical URL.
	 */
	@Override
	public ExtractionResult extract(ResourceVersion resourceVersion) throws ExtractionException {

		if (test) {
			return extractForTest(resourceVersion);
		}

		ExtractionResult er = new ExtractionResult(this.getOutputSchema());

		String originalUrl = resourceVersion.getKey();
		er.addFeature(new Feature(ORIGINAL_URL_FEATURE_NAME, originalUrl));
		// The original is copied into the metadata before setKey below overwrites the key, so it
		// can still be recovered afterwards.
		resourceVersion.setQualifierValue("meta", "originalUrl", originalUrl);

		String canonicalUrl  = canonicalizer.canonicalize(originalUrl);
		// A null result means no canonical form was produced: the key stays unchanged and only the
		// original URL feature is emitted.
		if (canonicalUrl != null){
			er.addFeature(new Feature(CANONICAL_URL_FEATURE_NAME, canonicalUrl));
			resourceVersion.setKey(canonicalUrl);
		}

		return er;

	}

	/**
	 * Extracts ONLY canonicals URLs (without updating interpretation metadata
	 * such as URL key).
	 * 
	 * @param resourceVersion
	 * @throws ExtractionException
	 */
	public ExtractionResult extractForTest(ResourceVersion resourceVersion) throws ExtractionException {

		ExtractionResult er = new ExtractionResult(this.getOutputSchema());

		String originalUrl = resourceVersion.getKey();
		er.addFeature(new Feature(ORIGINAL_URL_FEATURE_NAME, originalUrl));
		
		// Same canonicalization as extract, but neither the key nor meta:originalUrl is modified.
		String canonicalUrl = canonicalizer.canonicalize(originalUrl);
		if (canonicalUrl != null) {
			er.addFeature(new Feature(CANONICAL_URL_FEATURE_NAME, canonicalUrl));
		}
		return er;
	}

}
