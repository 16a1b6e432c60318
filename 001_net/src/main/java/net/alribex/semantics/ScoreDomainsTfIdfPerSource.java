package net.alribex.semantics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import net.alribex.extraction.impl.SemanticPageFeaturesExtractor;
import net.alribex.hbase.impl.KeyInfoList;

/**
 * Computes a score for each domain found per source.
 * A tf-idf score is computed between each found domain and 
 * each disambiguated entity found at the level of the web source (content of a candidate page).
 */

public class ScoreDomainsTfIdfPerSource extends ScoreDomainsTfIdf {

	/** Keep trace of the reference id linked to each domain. */
	// Again, it is also to keep the same vocabulary as in ScoreDomainsTfIdf.
	private final HashMap<String, HashSet<String>> domainPages;
	/**
	 * Page ids are 1, 2, 3... in call order; they restart only with a new instance.
	 */
	private int candidatePageIdx = 0;

	public ScoreDomainsTfIdfPerSource() {
		super();
		this.domainPages = new HashMap<String, HashSet<String>>();
	}

	/**
	 * Aggregates domains found for the currently parsed candidate page, if any,
	 * to the domains found just before; stores also statistics about the global
	 * domains found (nb of occurrence in web source etc.). These infos ca be
	 * used later by the compute score functions (if called later, they must be
	 * manually"reset").
	 * 
	 * @param domains
	 *            domains found for this candidate page
	 */
	public void aggregateToExistingDomains(KeyInfoList domains) {
		// Incremented before use, so even an empty domain list takes a page id and counts in
		// howManyPages.
		candidatePageIdx++;
		String pageId = String.valueOf(candidatePageIdx);
		Iterator<KeyInfoList.KeyInfo> domainsIterator = domains.iterator();
		HashMap<String, Double> associatedDomains = new HashMap<String, Double>();
		while (domainsIterator.hasNext()) {
			KeyInfoList.KeyInfo domainsinfo = domainsIterator.next();
			String domainName = domainsinfo.getKey();
			// The incoming tfidfScore becomes this page's raw weight for the domain.
			Double scoreCurrent = (Double) domainsinfo.getValue("tfidfScore");

			associatedDomains.put(domainName, scoreCurrent);

			// Counts pages containing the domain; computeDomainsTfIdfScore reads domainPages for
			// the idf instead.
			if (domainNbOfOccurrenceInReferences.containsKey(domainName))
				domainNbOfOccurrenceInReferences.put(domainName,
						domainNbOfOccurrenceInReferences.get(domainName) + 1);
			else
				domainNbOfOccurrenceInReferences.put(domainName, new Integer(1));

			// domainPages replaces the inherited invertedIndex here, so the printed inverted index
			// stays empty.
			HashSet<String> pagesAlready = new HashSet<String>();
			if (domainPages.containsKey(domainName))
				pagesAlready = domainPages.get(domainName);
			pagesAlready.add(pageId); // sets don't allow duplicates
			domainPages.put(domainName, pagesAlready);

		}
		referenceIdDomains.put(pageId, associatedDomains);

		System.out.println(">>page=" + pageId + "--> "
				+ associatedDomains.toString());

	}

	/**
	 * Computes for each domain (found for each page) the tf-idf score related
	 * to document. (page) over the web source.
	 */
	@Override
	public void computeDomainsTfIdfScore() {
		// Prints the inherited invertedIndex, which this class never fills.
		this.printInvertedIndex();

		int howManyPages = referenceIdDomains.size();

		for (String page : referenceIdDomains.keySet()) {
			HashMap<String, Double> tfidfDomains = new HashMap<String, Double>();
			HashMap<String, Double> associatedDomains = referenceIdDomains
					.get(page);
			// tf divides the page score by the page's distinct domain count, e.g. 0.8047 over 4
			// domains gives about 0.201.
			int totalDomainsForPage = associatedDomains.size();
			for (String domain : associatedDomains.keySet()) {
				Double score = associatedDomains.get(domain);
				// Never null, since every domain of a stored page was added to domainPages in the
				// same call.
				int nbOfPagesInWhichDomainOccurs = domainPages.get(domain)
						.size();

				// Computation of the tf within page, from the page score:
				Double tf = new Double(score / totalDomainsForPage);

				// COMPUTE the idf (how rare is domain?):
				Double idf = Math.log(howManyPages
						/ new Double(nbOfPagesInWhichDomainOccurs));

				// COMPUTE TFIDF:
				Double tfidf = tf * idf;
				// Unlike the per-page class, zero scores are kept; a domain present on every page
				// gets tf-idf 0.
				tfidfDomains.put(domain, tfidf);
			}
			domainScoresPerReferenceId.put(page, tfidfDomains);
		}
	}

	// Test:
	public static void main(String[] args) {

		ScoreDomainsTfIdfPerSource tfidf = new ScoreDomainsTfIdfPerSource();

		KeyInfoList domainInfo1 = SemanticPageFeaturesExtractor.DOMAIN_LIST_FACTORY
				.create();
		// Only the third array slot is set; it is assumed to be the slot read back as
		// "tfidfScore".
		domainInfo1.put("psychology", new Object[] { null, null,
				new Double(0.46209812037329684) });
		domainInfo1.put("linguistics", new Object[] { null, null,
				new Double(0.46209812037329684) });
		domainInfo1.put("free time", new Object[] { null, null,
				new Double(0.46209812037329684) });
		domainInfo1.put("geography", new Object[] { null, null,
				new Double(0.35960259056472604) });
		domainInfo1.put("economy", new Object[] { null, null,
				new Double(0.35960259056472604) });

		KeyInfoList domainInfo2 = SemanticPageFeaturesExtractor.DOMAIN_LIST_FACTORY
				.create();
		domainInfo2.put("telecommunication", new Object[] { null, null,
				new Double(0.8047189562170501) });
		domainInfo2.put("music", new Object[] { null, null,
				new Double(0.8047189562170501) });
		// "geography" appears on pages 1 and 2 of 3, so its idf is ln(3/2), about 0.405.
		domainInfo2.put("geography", new Object[] { null, null,
				new Double(0.6872180489056163) });
		domainInfo2.put("buildings", new Object[] { null, null,
				new Double(0.35960259056472604) });

		KeyInfoList domainInfo3 = SemanticPageFeaturesExtractor.DOMAIN_LIST_FACTORY
				.create();
		domainInfo3.put("metrology", new Object[] { null, null,
				new Double(0.46209812037329684) });

		// Add to source context (local structures) per page:
		tfidf.aggregateToExistingDomains(domainInfo1);
		tfidf.aggregateToExistingDomains(domainInfo2);
		tfidf.aggregateToExistingDomains(domainInfo3);

		// Compute tf-idf scores on local structures:
		tfidf.computeDomainsTfIdfScore();
		System.out.println("\nResults:"
				+ tfidf.getDomainsForReferences().toString());

	}

}
