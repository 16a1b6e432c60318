package net.alribex.semantics;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Computes a score for each domain found per page.
 * A tf-idf score is computed between each found domain and each disambiguated entity derived.
 *
 */
public class ScoreDomainsBM25PerPage {
		
		/** Keep trace of the domains occurrences per entity on the page. */
		private final HashMap<String, HashMap<String, Integer>> entityDomains ; 
		/** Keep trace of the entities per domain. Single occurences per entity are kept.
		 * (termFreq=1 for the IDF score!) 
		 */
		private final HashMap<String, HashSet<String>> invertedIndex ; 
		
		/**
		 * Summed nbOcc per entity across calls; filled in but never read by the score computation.
		 */
		private final HashMap<String, Integer> entityNbOfOccurrenceInPage; 
		/**
		 * Summed disambiguation score per entity across calls; also not read when scoring.
		 */
		private final HashMap<String, Double> entityDisambiguationScoreInPage;
		
		/** Keep trace of the tf-idf score for each domain found by page 
		 * and linked to each entity found. */ 
		private final HashMap<String, HashMap<String, Double>> domainsPerEntity; 

		
		public ScoreDomainsBM25PerPage(){
			this.entityDomains = new HashMap<String, HashMap<String, Integer>>();
			this.invertedIndex = new HashMap<String, HashSet<String>>() ;
			this.entityNbOfOccurrenceInPage =  new HashMap<String, Integer>(); 
			this.entityDisambiguationScoreInPage =  new HashMap<String, Double>();
			this.domainsPerEntity = new HashMap<String, HashMap<String, Double>>() ;
		}

		/**
		 * Keeps trace of the domains found for each entity, plus some statistics about
		 * the entity itself (nb of occurrence in page etc.).
		 * These infos ca be used by the compute score functions (if called later,
		 * they must be manually"reset").  
		 * 
		 * @param domains domains found for this entity
		 * @param entityName name of the entity
		 * @param score entity disambiguation score
		 * @param nbOcc nb of occurrence in the page.
		 */
		public void setDomainsToPageContext(HashSet<String> domains, String entityName, Double score, Integer nbOcc){
			// Aggregates domains per entity:
			HashMap<String, Integer> associatedDomains = new HashMap<String, Integer>() ;
			// Reusing the stored map lets repeated calls for the same entity add to its domain
			// counts rather than replace them.
			if (entityDomains.containsKey(entityName))
					associatedDomains = entityDomains.get(entityName) ;
			
			// Within one call each domain counts once, since domains is a set; counts above 1 come
			// only from repeated calls for the same entity.
			for (String domain : domains){
					if (associatedDomains.containsKey(domain))
						associatedDomains.put(domain, associatedDomains.get(domain)+1) ; // If several different categories aggregate to the same domain.
					else
						associatedDomains.put(domain, 1);
				}
			entityDomains.put(entityName, associatedDomains);
			
			// Aggregates entities per domain:
			// We need single occurrence of domains per entity!
			// (used to compute the inverted frequency in inverted index, not the tf) 
			if (entityNbOfOccurrenceInPage.containsKey(entityName)){
				// Unboxing the stored Integer and nbOcc means a null nbOcc throws here, but only
				// on the second call for an entity.
				entityNbOfOccurrenceInPage.put(entityName, entityNbOfOccurrenceInPage.get(entityName)+nbOcc) ;
				entityDisambiguationScoreInPage.put(entityName, entityDisambiguationScoreInPage.get(entityName)+score) ;
			}
			else{
				entityNbOfOccurrenceInPage.put(entityName, nbOcc) ;
				entityDisambiguationScoreInPage.put(entityName, score) ;
			}
			
			// The inverted index keeps each entity once per domain, so its size is the document
			// frequency used for idf.
			for (String domain : domains){
					HashSet<String> associatedEntities = new HashSet<String>() ;
						if (invertedIndex.containsKey(domain))
							associatedEntities = invertedIndex.get(domain) ;
						associatedEntities.add(entityName); //sets don't allow duplicates
						invertedIndex.put(domain, associatedEntities);
					}
		}

		/**
		 * Computes for each domain (found for each entity) the tf-idf score
		 * related to entities over all categories. 
		 */
		// We keep here the same vocabulary as in tf-idf class: entities are 
		// considered as references and domains as (terms) tags!
		// Still it means: for each entity, rank all the domains linked to this entity.
		// domainsPerEntity contains as many (entity,listOfDomains) as entities in the page
		public void computeDomainsTfIdfScore() {
			this.printInvertedIndex();
			// Entities count as the documents of the idf, so every idf is relative to this page
			// only.
			int localTotalEntities = entityDomains.size();
			System.out.println("total nb of entities per page="+localTotalEntities);
			
			for (String entity : entityDomains.keySet()){
				HashMap<String, Double> tfidfDomains = new HashMap<String, Double>();
				System.out.println("\n-->ENTITY="+entity);
				HashMap<String,Integer> domainsAssociated = entityDomains.get(entity);
				int totalDomainsForEntity = domainsAssociated.size();
				System.out.println("totalDomainsForEntity="+totalDomainsForEntity+"--> "+domainsAssociated.toString());
				for (String domain : domainsAssociated.keySet()){
						int domainOccWithMultiplicity = domainsAssociated.get(domain) ;
						System.out.println("\n***"+domain+" :: domain occ for entity="+domainOccWithMultiplicity);
						// Never null here, because every domain in entityDomains was also added to
						// invertedIndex by the same call.
						int inverseLocalTagFreq = invertedIndex.get(domain).size() ;
						System.out.println("inverted: nb entities having domain="+inverseLocalTagFreq);
						// COMPUTE the tf of domain in entity:
						Double tf = new Double(new Double(1.0).doubleValue() / totalDomainsForEntity);
						System.out.println("tf="+tf);
						// COMPUTE the idf (how rare is domain?) :
						Double idf= Math.log(localTotalEntities/ new Double (inverseLocalTagFreq));
						System.out.println("idf="+idf);
						
						// COMPUTE TFIDF:
						Double tfidf = tf*idf;
						System.out.println("-->domain="+domain+" -->tfIdf="+tfidf) ;
						// Domains shared by all entities get idf 0 and are left out of the result
						// map.
						if (tfidf!=0)
							tfidfDomains.put(domain, tfidf) ;
				}
				domainsPerEntity.put(entity, tfidfDomains);
			}
		}
		
		private void printInvertedIndex(){
			
			for (String domain : invertedIndex.keySet()){
					HashSet<String> entities = invertedIndex.get(domain) ;
					System.out.println("-->"+domain+" <-- "+entities.toString());
				}
		}
		
		
		public HashMap<String, HashMap<String, Double>> getDomainsPerEntity() {
			return domainsPerEntity;
		}

		//Test:
		public static void main(String[] args) {

			// The demo runs the TfIdf subclass, not this class, and computes no scores.
			ScoreDomainsTfIdfPerPage tfidf = new ScoreDomainsTfIdfPerPage() ;		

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
				domains3.add("free time");
				domains3.add("administration");
				int nbOcc3 = 1;
				double score3 = 0.004;		
				
				// Add to page context (local structures) per entity:
				tfidf.setDomainsToPageContext(domains1, entityName1, score1, nbOcc1);
				tfidf.setDomainsToPageContext(domains2, entityName2, score2, nbOcc2);
				tfidf.setDomainsToPageContext(domains3, entityName3, score3, nbOcc3);				
				
		}

}
