package net.alribex.semantics;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Computes a score for each domain found per page.
 * A tf-idf score is computed between each found domain and each disambiguated entity derived.
 *
 */
public class ScoreDomainsTfIdfPerPage extends ScoreDomainsTfIdf {
	
	/**
	 * Keeps trace of the domains found for each entity, plus some statistics about
	 * the entity (nb of occurrence in page etc.).
	 * These infos ca be used by the compute score functions (if called later,
	 * they must be manually"reset").  
	 * 
	 * @param domains domains found for this entity
	 * @param entityName name of the entity
	 * @param entityScore entity disambiguation score
	 * @param entityNbOcc nb of occurrence in the page.
	 */
	public void setDomainsToPageContext(HashSet<String> domains, String entityName, Double entityScore, Integer entityNbOcc) {
		// Aggregates domains per entity:
		if(!domains.isEmpty()){
		// Entities with an empty domain set are skipped entirely, so they never count as documents
		// in the idf.
		HashMap<String, Double> associatedDomains = new HashMap<String, Double>();
		if (referenceIdDomains.containsKey(entityName))
			associatedDomains = referenceIdDomains.get(entityName) ;

		for (String domain : domains) {
			// domains is a set, so within one call no domain is counted twice; counts above 1 come
			// only from repeated calls.
			if (associatedDomains.containsKey(domain)) // If several different categories aggregate to the same domain.
				associatedDomains.put(domain,
						associatedDomains.get(domain) + 1);
			else
				associatedDomains.put(domain, new Double(1));
		}
		referenceIdDomains.put(entityName, associatedDomains);

		// Aggregates entities per domain:
		// We need single occurrence of domains per entity!
		// (used to compute the inverted frequency in inverted index, not the
		// tf)
		if (domainNbOfOccurrenceInReferences.containsKey(entityName)) {
			// Keyed by entity name despite the field name; counts calls per entity, ignoring
			// entityNbOcc.
			domainNbOfOccurrenceInReferences.put(entityName,
					domainNbOfOccurrenceInReferences.get(entityName) + 1);
			domainDisambiguationScoreInReferences.put(entityName,
					domainDisambiguationScoreInReferences.get(entityName)
							+ entityScore);
		} else {
			domainNbOfOccurrenceInReferences.put(entityName, 1);
			domainDisambiguationScoreInReferences.put(entityName, entityScore);
		}

		// Each entity appears once per domain here, which gives the document frequency for idf.
		for (String domain : domains) {
			HashSet<String> associatedEntities = new HashSet<String>();
			if (invertedIndex.containsKey(domain))
				associatedEntities = invertedIndex.get(domain);
			associatedEntities.add(entityName); // sets don't allow duplicates
			invertedIndex.put(domain, associatedEntities);
		}
		}
	}

	
	// Test:
	public static void main(String[] args) {

		ScoreDomainsTfIdfPerPage tfidf = new ScoreDomainsTfIdfPerPage();

		String entityName1 = "France";
		HashSet<String> domains1 = new HashSet<String>();
		domains1.add("geography");
		domains1.add("town planning");
		domains1.add("economy");
		domains1.add("administration");
		int nbOcc1 = 10;
		double score1 = 1.501;

		String entityName2 = "Paris";
		HashSet<String> domains2 = new HashSet<String>();
		domains2.add("geography");
		domains2.add("town planning");
		domains2.add("administration");
		int nbOcc2 = 2;
		double score2 = 0.412;

		String entityName3 = "Real Madrid C.F.";
		HashSet<String> domains3 = new HashSet<String>();
		domains3.add("metrology");
		int nbOcc3 = 1;
		double score3 = 0.004d;

		// Add to page context (local structures) per entity:
		tfidf.setDomainsToPageContext(domains1, entityName1, score1, nbOcc1);
		tfidf.setDomainsToPageContext(domains2, entityName2, score2, nbOcc2);
		// With three entities, "metrology" held by one scores ln(3), and "administration" held by
		// two scores ln(3/2).
		tfidf.setDomainsToPageContext(domains3, entityName3, score3, nbOcc3);

		// Compute scores on local inverted index:
		tfidf.computeDomainsTfIdfScore();
		System.out.println("\nResults:"+tfidf.getDomainsForReferences().toString());

	}

}
