package net.alribex.semantics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Subclasses fill referenceIdDomains and invertedIndex; nothing here clears them, so the
 * structures must be fresh or reset between runs.
 */
public abstract class ScoreDomainsTfIdf {
	
	/** Keep trace of the domains (range of terms treated like a document) 
	 * with frequency per reference id (range of documents). */
	LinkedHashMap<String, HashMap<String, Double>> referenceIdDomains; 
	
	/** Keep trace of the nb of occurrence of reference id in all 
	 * references per domain occurrence. 
	 * used to compute the inverted frequency in inverted index.  */
	HashMap<String, Integer> domainNbOfOccurrenceInReferences; 
	
	// Summed disambiguation score per reference id.
	// Not used currently in the score computation.
	HashMap<String, Double> domainDisambiguationScoreInReferences; 
	
	/** Keep trace of the reference id linked to each domain. 
	 * Single occurences per reference id are kept.
	 * (termFreq=1 for the IDF score!) 
	 */
	// Contains as many (domain,listOfReferenceIds) as domains in corpus.	
	HashMap<String, HashSet<String>> invertedIndex; 
		
	/** Keep trace of the tf-idf score for each domain found by reference id. */ 
	// Contains as many (reference id,listOfDomains) as reference ids in the page.
	HashMap<String, HashMap<String, Double>> domainScoresPerReferenceId; 
	
	
	public ScoreDomainsTfIdf() {
		this.referenceIdDomains = new LinkedHashMap<String, HashMap<String, Double>>();
		this.domainNbOfOccurrenceInReferences =  new HashMap<String, Integer>(); 
		this.domainDisambiguationScoreInReferences =  new HashMap<String, Double>();
		this.invertedIndex = new HashMap<String, HashSet<String>>() ;
		this.domainScoresPerReferenceId = new HashMap<String, HashMap<String, Double>>() ;
	}	
	
	
	
	
	/**
	 * Computes for each domain (found for each reference_id) the idf score
	 * related to entities over all categories. 
	 */
	// Still it means: for each reference_id, rank all the domains linked to this entity.
	// domainScoresPerReferenceId contains as many (reference_id,listOfDomains) as documents (reference ids)
	public void computeDomainsTfIdfScore() {
		this.printInvertedIndex(); 	
		int totalNbDomains = 0 ;

		// Stored as a double so the idf ratio below is a floating-point division.
		double howManyEntities = referenceIdDomains.size();
		
		for (String entity : referenceIdDomains.keySet()){
				HashMap<String, Double> tfidfDomains = new HashMap<String, Double>();
				HashMap<String,Double> domainsAssociated = referenceIdDomains.get(entity);
				for (String domain : domainsAssociated.keySet()){
						// Throws a NullPointerException if a domain in referenceIdDomains was
						// never put into invertedIndex.
						int inverseEntityFreq = invertedIndex.get(domain).size() ; // how many nb entities have the domain
						
						// The score kept is idf alone, with no tf factor; 3 reference ids with the
						// domain in 1 gives ln(3), about 1.099.
						Double idf = Math.log(howManyEntities/new Double(inverseEntityFreq));

						tfidfDomains.put(domain, idf) ;
						// Running total across all reference ids, so the printed nbDomains grows
						// from one entity to the next.
						totalNbDomains ++ ;
						
				}
				domainScoresPerReferenceId.put(entity, tfidfDomains);
				System.out.println("-->ENTITY="+entity
						+", domains: "+tfidfDomains+", nbDomains="+totalNbDomains);
		}
	}
	
	
	
	protected void printInvertedIndex(){
		System.out.println("\n");
		for (String domain : invertedIndex.keySet()){
				HashSet<String> entities = invertedIndex.get(domain) ;
				System.out.println("-->"+domain+" <-- "+entities.toString());
			}
	}
	
	
	/**
	 * Returns the live map, so later computations change what callers see.
	 */
	public HashMap<String, HashMap<String, Double>> getDomainsForReferences() {
		return domainScoresPerReferenceId;
	}	

}
