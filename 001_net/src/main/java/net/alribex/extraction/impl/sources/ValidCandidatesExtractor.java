/*
 * Collapses a source row's versions into one. extractSpecial reads item URLs, candidate URLs and a
 * wrapper value from every version, and keeps the candidates whose URL appears among the
 * canonicalized item URLs. It then deletes all versions but the latest and rewrites the latest
 * with the wrapper and the matching candidates. The whole resource is handled through
 * SpecialResourceExtractor; the per-version extract is not meant to run.
 */
package net.alribex.extraction.impl.sources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.SpecialResourceExtractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;
import net.alribex.hbase.Version;
import net.alribex.types.UrlVersion;
import net.alribex.types.UrlVersionList;
import net.alribex.utils.url.Canonicalizer;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidCandidatesExtractor extends Extractor implements SpecialResourceExtractor {
	/**
	 * Column families and qualifiers read from each row version; the matched candidate list is
	 * written back under candidates:candidates.
	 */
	private static final String META_CF = "meta";
	private static final String ITEM_CF = "items";
	private static final String CANDIDATES_CF = "candidates";
	private static final String URL_COL = "url";
	private static final String WRAPPER_COL = "wrapper";
	public static final String GOOD_CANDIDATES_FEATURE = "candidates";
	public static final String INTERNAL_CANDIDATES_FEATURE = "internalCandidates";
	public static final String INTERNAL_ITEMS_FEATURE = "internalItems";
	private static final Logger LOG = LoggerFactory.getLogger(ValidCandidatesExtractor.class);
	private Canonicalizer canonicalizer;


	public ValidCandidatesExtractor(String name, Configuration config) {
		super(name, config);
		canonicalizer = new Canonicalizer();
		canonicalizer.setRules(8, false);	
	}

	@Override
	protected void createInputSchema() {
		inputSchema = new RowSchema();
		addFeatureToInputSchema(ITEM_CF, URL_COL, String.class);
		addFeatureToInputSchema(CANDIDATES_CF, URL_COL, String.class);
		addFeatureToInputSchema(META_CF, WRAPPER_COL, String.class);
	}

	@Override
	protected void createOutputSchema() {
		addFeatureToOutputSchema(GOOD_CANDIDATES_FEATURE, UrlVersionList.class.getName());
	}
	
	@Override
	public void extractSpecial(Resource res) throws ExtractionException {
		// Items are a set of canonical URLs used for lookup; candidates stay a list, so duplicates
		// and their version timestamps are kept.
		Set<String> items = new HashSet<String>();
		List<UrlVersion> candidates = new ArrayList<UrlVersion>();
		String wrapper = null;

		// Fill candidates and items lists
		// TODO sort candidates and items w.r.t version
		for (ResourceVersion rv : res.getRowVersions(ResourceVersion.class)) {
			addToHadoopCounter("ProcessedResourceVersions", 1L);
			Version curVersion = rv.getVersion();
			String item = rv.getQualifierValue(ITEM_CF, URL_COL);
			if (item != null) {
				String [] parts = item.split("::", 2);
				String itemPart = parts[1];

				LOG.info("itemUrl= " +itemPart);

				String cUrl = canonicalizer.canonicalize(itemPart);
				// When the canonicalizer returns null the raw URL is kept, so the item still takes
				// part in matching.
				String canonicalizedItemUrl = (cUrl != null ? cUrl : itemPart);
				items.add(canonicalizedItemUrl);

			}
			String candidate = rv.getQualifierValue(CANDIDATES_CF, URL_COL);
			if (candidate != null) {
				// Each candidate keeps the timestamp of the version it was read from.
				UrlVersion candidateUrl = new UrlVersion(candidate, curVersion.getTimestamp()); 

				LOG.info("candidateUrl=" + candidateUrl.getUrl());
				candidates.add(candidateUrl);
			}
			String wrapperVersion = rv.getQualifierValue(META_CF, WRAPPER_COL);
			if (wrapperVersion != null) {
				// When several versions carry a wrapper, the one seen last in iteration order
				// wins.
				wrapper = wrapperVersion;
			}
		}

		LOG.info("\nListing matching candidates ...");

		// Check matching between candidates and items
		UrlVersionList itemMatchingCandidates = new UrlVersionList();
		for (UrlVersion candidate : candidates) {
			String ccurl = candidate.getUrl();
			// Candidate URLs are compared as stored, without canonicalization, so a candidate
			// matches only if it already equals an item's canonical form.
			if (items.contains(ccurl)) {
				itemMatchingCandidates.add(candidate);
				LOG.info("candidate:candidate=" + ccurl);
			}
		}

		// The latest version survives, and every other version that is not equal to it is removed
		// from the resource.
		ResourceVersion latestFeedResource = res.getLatestRowVersion(ResourceVersion.class);
		Collection<ResourceVersion> versions = res.getRowVersions(ResourceVersion.class);
		List<Version> obsoleteVersions = new ArrayList<Version>();
		Version latestVersion = latestFeedResource.getVersion();
		for (ResourceVersion resVersion : versions){
			Version currentlyTestedVersion = resVersion.getVersion();
			if ( !currentlyTestedVersion.equals(latestVersion) )
				obsoleteVersions.add(currentlyTestedVersion);
		}
		// Versions are collected first and removed in a second loop, rather than while iterating
		// the versions collection.
		for ( Version version : obsoleteVersions){
			res.removeVersion(version);
		}

		if (versions.size() > 0) {
			//clear content and feed the latest feed version with the extracted 
			// valid candidates
			latestFeedResource.clearAllValues();
			if (wrapper != null){
				latestFeedResource.setQualifierValue(META_CF, WRAPPER_COL, wrapper);
			}
			if (itemMatchingCandidates.size() > 0)
				latestFeedResource.setQualifierValue(CANDIDATES_CF, CANDIDATES_CF, itemMatchingCandidates);
			else {
				// When nothing matches, the latest version is left without candidates, and that
				// case is counted.
				LOG.info("Empty candidates list! having " + candidates.size() + " candidate:url, and " + items.size() +" items, but they do not match.");
				addToHadoopCounter("Empty candidates list", 1L);
			}
		}
	}

	@Override
	public ExtractionResult extract(ResourceVersion rv)
			throws ExtractionException {
		// Only extractSpecial is meant to run for this extractor; the per-version path fails with
		// an unchecked exception.
		throw new RuntimeException("Should never be called.");
	}
}
