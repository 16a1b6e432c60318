package net.alribex.ir;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.alribex.forest.util.ValueThenKeyComparator;
import net.alribex.textmining.nlp.StemWithTerms;

public class RankingDocumentTerms
{

	//this map register for each docId (a page path), a map of all its stems with their corresponding terms
	protected Map<String,HashMap<String,ArrayList<String>>> docKeyInfoList;

	//hash of a document's stem map to its docId, used for avoiding the storage of pages with the same content
	protected HashMap<Integer,String> keywordsFingerprints;

	//a map of all used stems (for all registered docs) and the number of docs which contain it
	protected HashMap<String,Integer> stemSimpleOccurencesInDocs;

	protected HashMap<String,Integer> stemMultipleOccurencesInDocs;

	//this map register the terms for each stem for the whole corpus
	protected HashMap<String,ArrayList<String>> allStemsWithAssociatedTerms;

	protected HashMap<String,LinkedHashSet<StemWithTerms>> docAllWeightedTerms; 

	public RankingDocumentTerms() {

		//a map of all docs and their stems
		docKeyInfoList = new HashMap<String,HashMap<String,ArrayList<String>>>();

		keywordsFingerprints = new HashMap<Integer,String>();

		//allStemsWithAssociatedTerms : a map of all the terms associated to the stems of each doc.
		allStemsWithAssociatedTerms = new HashMap<String,ArrayList<String>>();

		//each stem is registered with the number of docs in which it appears
		stemSimpleOccurencesInDocs = new HashMap<String,Integer>();

		//each stem is registered with the number of times that it occurs in all the docs
		stemMultipleOccurencesInDocs = new HashMap<String,Integer>();

		docAllWeightedTerms = new HashMap<String,LinkedHashSet<StemWithTerms>>();

	}


	/**
	 * Registers the stems of a document and updates the corpus-wide statistics
	 * used by the ranking. A document whose stem map has the same hash as an
	 * already registered one is ignored.
	 * @param docId is the identifier of the document
	 * @param stemTermsInDoc maps each stem of the document to its terms
	 */
	public void setDocTermsToContext(String docId, HashMap<String,ArrayList<String>> stemTermsInDoc) {
		// An empty stem map is ignored and changes no statistic.
		if (stemTermsInDoc.size() > 0) {
			// Deduplication goes by hash alone, so two different stem maps whose hashes collide
			// keep only the first document.
			int key = stemTermsInDoc.hashCode();

			//the current document should not have same stems as an already registered doc
			if (!keywordsFingerprints.containsKey(key)) {
				keywordsFingerprints.put(key, docId);

				//store the stems of the document, in case that it will be retrieved later
				docKeyInfoList.put(docId, stemTermsInDoc);

				//allStemsWithAssociatedTerms : is the map of all the terms associated with each stem
				//stemSimpleOccurencesInDocs : is each stem is registered with the number of docs in which it appears
				//stemMultipleOccurencesInDocs : is each stem is registered with the number of times that it occurs in all the docs
				Iterator stemIterator = stemTermsInDoc.keySet().iterator();
				while (stemIterator.hasNext()) {
					String stem = (String)stemIterator.next();
					ArrayList<String> existingTerms = allStemsWithAssociatedTerms.get(stem);
					if (existingTerms == null) {
						existingTerms = new ArrayList<String>();
					}
					ArrayList<String> associated = (ArrayList<String>)stemTermsInDoc.get(stem);
					// Terms from all documents are appended, so duplicates accumulate per stem.
					existingTerms.addAll(associated);
					allStemsWithAssociatedTerms.put(stem, existingTerms);

					//stemSimpleOccurencesInDocs
					if (stemSimpleOccurencesInDocs.containsKey(stem)) {
						// Counts documents, not occurrences, because each stem appears once per
						// document key set.
						stemSimpleOccurencesInDocs.put(stem, (stemSimpleOccurencesInDocs.get(stem).intValue()+1));
					}
					else {
						//else create an entry for this term in this doc
						stemSimpleOccurencesInDocs.put(stem, 1);
					}

					//stemMultipleOccurencesInDocs
					int nbOccOfStem = associated.size();
					if (stemMultipleOccurencesInDocs.containsKey(stem)) {
						stemMultipleOccurencesInDocs.put(stem, (stemMultipleOccurencesInDocs.get(stem).intValue() + nbOccOfStem));
					}
					else {
						//else create an entry for this term in this doc
						stemMultipleOccurencesInDocs.put(stem, nbOccOfStem);
					}
				}

			}
		}
	}



	/**
	 * Sum of the term lists of all stems, which is the document length in term occurrences.
	 */
	protected int computeTotalNbOfTermsInPage(HashMap<String,ArrayList<String>> termsOfDoc) {
		int count = 0;
		Iterator termsIterator = termsOfDoc.keySet().iterator();
		while (termsIterator.hasNext()) {
			String stem = (String)termsIterator.next();
			ArrayList<String> termsOfAStem = (ArrayList<String>)termsOfDoc.get(stem);
			count = count + termsOfAStem.size();
		}
		return count;
	}


	/**
	 * Returns the best ranked weighted terms computed for a document.
	 * @return the weighted terms of the document, or null if none were computed
	 */
	public LinkedHashSet<StemWithTerms> getAllWeightedTermsOfDoc(String path) {
		return docAllWeightedTerms.get(path);
	}

	public HashMap<String,ArrayList<String>> getAllTermsOfDoc(String path) {
		return docKeyInfoList.get(path);
	}

	public LinkedHashSet<String> getKeywordsSet(LinkedHashSet<StemWithTerms> keywordsWithScore) {
		LinkedHashSet<String> keywordsWithoutScore = new LinkedHashSet<String>();
		for (StemWithTerms swt: keywordsWithScore) {
			keywordsWithoutScore.add(swt.getStem());
		}
		return keywordsWithoutScore;
	}


	protected LinkedHashSet<StemWithTerms> select(HashMap<StemWithTerms,Double> tfIdfWeightedTerms, int maxKeywords) {

		int counter = 0;

		LinkedHashSet<StemWithTerms> bestRanked = new LinkedHashSet<StemWithTerms>();

		List<Map.Entry<StemWithTerms,Double>> sortedList = new ArrayList<Map.Entry<StemWithTerms,Double>>(tfIdfWeightedTerms.entrySet());
		// Reversed order puts the highest score first; ties are ordered by key through the
		// comparator.
		Collections.sort(sortedList, Collections.reverseOrder(new ValueThenKeyComparator()));

		// highest scores first
		Iterator<Map.Entry<StemWithTerms,Double>> sortedIterator = sortedList.iterator();
		// A maxKeywords of zero or less returns an empty set.
		while (sortedIterator.hasNext() && counter < maxKeywords) {
			Map.Entry<StemWithTerms,Double> entry = sortedIterator.next();
			StemWithTerms stemWithTerms = entry.getKey();
			bestRanked.add(stemWithTerms);
			counter++;
		}

		return bestRanked;
	}


	public int getValidPagesWithTerms() {
		return docKeyInfoList.size();
	}

	/**
	 * Equals the number of accepted documents, since each accepted one adds exactly one
	 * fingerprint.
	 */
	public int nbPagesWithDifferentContents() {
		return keywordsFingerprints.size();
	}

}
