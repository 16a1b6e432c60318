/*
 * Summarises the versions of a resource. extract records an empty result for each version so that
 * the version is counted. aggregateResultVersions turns the map of versions into the version count
 * plus the timestamps of the earliest and latest versions, as ordered by Version.compareTo.
 */
package net.alribex.extraction.impl;

import java.util.Map;

import net.alribex.extractor.AggregatesResultsOfVersions;
import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.Version;

import org.apache.hadoop.conf.Configuration;

public class ResourceVersionStatExtractor extends Extractor implements
		AggregatesResultsOfVersions {

	// -------------------------------------------------------------------------
	// ---------------------------------------------------------------- Constant
	// -------------------------------------------------------------------------

	public static final String NUM_VERSIONS_FEATURE_NAME = "numVersions";
	public static final String FIRST_VERSION_FEATURE_NAME = "firstVersion";
	public static final String LATEST_VERSION_FEATURE_NAME = "latestVersion";

	public ResourceVersionStatExtractor(String name, Configuration config) {
		super(name, config);
	}

	@Override
	protected void createInputSchema() {
		// meta:statusCode is the only declared input; its value is not read.
		addFeatureToInputSchema("meta", "statusCode", String.class);
	}

	@Override
	protected void createOutputSchema() {
		// Declared as class-name strings; the count is the Integer from resultVersions.size().
		addFeatureToOutputSchema(NUM_VERSIONS_FEATURE_NAME, "java.lang.Integer");
		addFeatureToOutputSchema(FIRST_VERSION_FEATURE_NAME, "java.lang.Long");
		addFeatureToOutputSchema(LATEST_VERSION_FEATURE_NAME, "java.lang.Long");
	}

	@Override
	public boolean withTimeOut() {
		return false;
	}

	@Override
	public ExtractionResult extract(ResourceVersion resourceVersion)
			throws ExtractionException {
		// allow the empty result, simply the object is present
		return new ExtractionResult(getOutputSchema());
	}

	@Override
	public ExtractionResult aggregateResultVersions(
			Map<Version, ExtractionResult> resultVersions) {
		// The map must hold at least one entry, since first and latest are dereferenced after the
		// loop.
		Version first = null;
		Version latest = null;

		for (Version version : resultVersions.keySet()) {
			// The first key seeds both ends, so comparing it with itself below changes nothing.
			// With keys visited as v2, v1, v3 where v1 < v2 < v3: first = latest = v2, then first
			// becomes v1, then latest becomes v3, and numVersions is 3.
			if (first == null) {
				latest = first = version;
			}
			if (first.compareTo(version) > 0) {
				first = version;
			}
			if (latest.compareTo(version) < 0) {
				latest = version;
			}
		}

		ExtractionResult aggregated = new ExtractionResult(getOutputSchema());
		aggregated.addFeature(new Feature(NUM_VERSIONS_FEATURE_NAME,
				resultVersions.size()));
		aggregated.addFeature(new Feature(FIRST_VERSION_FEATURE_NAME, first
				.getTimestamp()));
		aggregated.addFeature(new Feature(LATEST_VERSION_FEATURE_NAME, latest
				.getTimestamp()));

		return aggregated;
	}
}
