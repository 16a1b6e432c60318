/*
 * Flags repeat captures of a URL by remembering, per resource key, the last status code, every
 * digest seen and a reference timestamp. Each extract call compares the new version with the
 * cached entry and then updates that entry. Results therefore depend on the order of calls on one
 * instance, and entries are never removed. withTimeOut returns false.
 */
package net.alribex.extraction.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.conf.Configuration;

public class ArchiveDeduplicationExtractor extends Extractor {

	public static final String DEDUP_FEATURE = "deleted";

	public ArchiveDeduplicationExtractor(String name, Configuration config) {
		super(name, config);
	}

	/**
	 * The window is 1000 * 60 * 1440 = 86,400,000 in the units of the version timestamp, and a
	 * difference must be strictly below it.
	 */
	private static final long TOLERABLE_DIFFERENCE_MINUTES = 1440L;

	private static class CachedEntry {
		private String statusCode;
		private final Set<String> digest = new HashSet<String>();
		private long timestamp;
	}

	private final Map<String, CachedEntry> seenUrls = new HashMap<String, CachedEntry>();


	@Override
	public ExtractionResult extract(ResourceVersion resourceVersion)
			throws ExtractionException {
		ExtractionResult er = new ExtractionResult(getOutputSchema());

		String newUrl = resourceVersion.getKey();

		String originalUrl = resourceVersion.getQualifierValue("meta", "originalUrl");

		if (originalUrl == null) {
			originalUrl = "";
			addToHadoopCounter("nullurl", 1);
		}

		CachedEntry newEntry = new CachedEntry();
		newEntry.statusCode = resourceVersion.getStatusCode();
		String newDigest = resourceVersion.getQualifierValue("meta",
				"digest");
		newEntry.digest.add(newDigest);
		newEntry.timestamp = resourceVersion.getVersion().getTimestamp();

		CachedEntry cachedEntry = seenUrls.get(newUrl);
		boolean deleted = false;
		// A version is flagged when its status code matches the cached one and either its digest
		// was seen before within the window or originalUrl contains jsessionid. For jsessionid the
		// digest and time are not checked, and the counters record whether the digest matched.
		if (cachedEntry != null) {
			if (equalValues(cachedEntry.statusCode, newEntry.statusCode)) {
				if ((cachedEntry.digest.contains(newDigest) && (Math
						.abs(cachedEntry.timestamp - newEntry.timestamp) < (1000 * 60 * TOLERABLE_DIFFERENCE_MINUTES)))
						|| originalUrl.contains("jsessionid")) {
					deleted = true;
					er.addFeature(new Feature(DEDUP_FEATURE, 1));
					if (originalUrl.contains("jsessionid")) {
						if (cachedEntry.digest.contains(newDigest)) {
							addToHadoopCounter("jsessionid.dedup", 1);
						} else {
							addToHadoopCounter("jsessionid.dedup.diff", 1);
						}
					}
				}
			}
		}

		// The timestamp moves only for versions that are not flagged. Example: a version kept at
		// 0, then the same digest at 3,600,000 is flagged and the timestamp stays 0; at 90,000,000
		// the version is kept and the timestamp becomes 90,000,000.
		if (cachedEntry != null) {
			if (!deleted) {
				cachedEntry.timestamp = newEntry.timestamp;
			}
			cachedEntry.statusCode = newEntry.statusCode;
			cachedEntry.digest.add(newDigest);

		} else {
			seenUrls.put(newUrl, newEntry);
		}

		return er;
	}

	private boolean equalValues(String one, String other) {
		if (one == null) {
			return other == null;
		}
		return one.equals(other);
	}

	@Override
	protected void createInputSchema() {
		addFeatureToInputSchema("meta", "originalUrl", String.class);
		addFeatureToInputSchema("meta", "statusCode", String.class);
		addFeatureToInputSchema("meta", "digest", String.class);
	}

	@Override
	protected void createOutputSchema() {
		addFeatureToOutputSchema(DEDUP_FEATURE, Integer.class.getName());
	}

	@Override
	public boolean withTimeOut() {
		return false;
	}

}
