package net.alribex.ir;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.extractor.ExtractionException;
import net.alribex.textmining.nlp.StemWithTerms;
import net.alribex.textmining.nlp.TermsProcessing;

public class OkapiBM25 extends RankingDocumentTerms
{

	private final static double K1 = 1.5;
	private final static double B = 0.75;

	/**
	 * Computes the BM25 score of every stem of every registered document and keeps,
	 * for each document, the best ranked ones.
	 * @param maxKeywords maximum number of weighted terms kept per document
	 * @throws ExtractionException if fewer than two documents are registered
	 */
	public void computeBM25Scores(int maxKeywords) throws ExtractionException {

		// Number of registered documents, kept as a double for the idf arithmetic.
		double howManyDocs = docKeyInfoList.size();

		// Averages the number of term occurrences per document, the same unit as totalTermsInDoc.
		double averageDocLength = getAverageDocLength();


		//At least two docs are needed for performing the tfidf measure
		if (howManyDocs > 1) {

			Iterator iterator = docKeyInfoList.keySet().iterator();
			while (iterator.hasNext()) {
				String path = (String)iterator.next();

				HashMap<StemWithTerms,Double> tfIdfWeightedTerms = new HashMap<StemWithTerms,Double>();

				HashMap<String,ArrayList<String>> termsOfDoc = docKeyInfoList.get(path);

				double totalTermsInDoc = (double)computeTotalNbOfTermsInPage(termsOfDoc);

				System.out.println("termsOfDoc = " + termsOfDoc);

				//each stem of the doc, with the terms it stands for
				for (String stem : termsOfDoc.keySet()) {
					ArrayList<String> terms = (ArrayList<String>)termsOfDoc.get(stem);

					//tf part of BM25, saturated and normalised by the document length
					int occInDoc = terms.size();

					// BM25 term frequency: tf*(k1+1)/(tf+k1*(1-b+b*len/avg)); with tf 2, len equal
					// to avg: 2*2.5/(2+1.5)=1.43.
					double tfdn = occInDoc * (K1+1);
					double tfn = occInDoc + K1 * (1 - B + B * (totalTermsInDoc/averageDocLength));

					Double tf = tfdn / tfn;
					int nbOfDocsContainingStem = stemSimpleOccurencesInDocs.get(stem);
					double denominator = (howManyDocs-nbOfDocsContainingStem+0.5);
					double nominator = (nbOfDocsContainingStem+0.5);

					// Probabilistic idf: log((N-n+0.5)/(n+0.5)); with N 3 and n 2 it is
					// log(1.5/2.5), which is negative.
					Double idf = Math.log(denominator / nominator);
					Double tfIdfOfTerm = tf*idf;
					// Stems found in at least half the documents get an idf of zero or below and
					// are dropped.
					if (tfIdfOfTerm > 0) {
						StemWithTerms sig = new StemWithTerms(stem, tfIdfOfTerm, terms);
						tfIdfWeightedTerms.put(sig,tfIdfOfTerm);
						System.out.println("sig=" + sig);
					}
				}
				//the best ranked StemWithTerms objects of the document, with their score
				docAllWeightedTerms.put(path,select(tfIdfWeightedTerms, maxKeywords));

			}


		}
		else {
			throw new ExtractionException("Only one document in a TF-IDF analysis.");
		}
	}


	private double getAverageDocLength() {
		double avgDocLength = 0;
		if (!docKeyInfoList.isEmpty()) {
			int nbDocs = docKeyInfoList.size();
			for (String docId : docKeyInfoList.keySet()) {
				double docSize = computeTotalNbOfTermsInPage(docKeyInfoList.get(docId));
				avgDocLength = avgDocLength + docSize;
			}
			avgDocLength = avgDocLength / nbDocs;
		}
		return avgDocLength;
	}

	public static void main(String[] args) {
		try {
			
			TermsProcessing tp = new TermsProcessing("en",false);
			
			String text1 = "Gaston works deep mallet hard and heavy Gaston in the beautiful Web. Please visit this page for full content...";
			tp.getWordContentTokens(text1);
			String text2 = "home or in the mountains work ?? Please visit this page for full content...";
			String text3 = "sweet home lzlz home. Please visit this page for full content...";

			OkapiBM25 tfidf = new OkapiBM25();
			tfidf.setDocTermsToContext("1", tp.getStemsWithAssociatedTerms(text1));
			tfidf.setDocTermsToContext("2", tp.getStemsWithAssociatedTerms(text2));
			tfidf.setDocTermsToContext("3", tp.getStemsWithAssociatedTerms(text3));
			tfidf.computeBM25Scores(6);
			System.out.println("\ndoc1 scores=" + tfidf.getAllWeightedTermsOfDoc("1"));
			System.out.println("\ndoc2 scores=" + tfidf.getAllWeightedTermsOfDoc("2"));
			System.out.println("\ndoc3 scores=" + tfidf.getAllWeightedTermsOfDoc("3"));
		} catch (ExtractionException ex) {
			Logger.getLogger(OkapiBM25.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IOException ex) {
			Logger.getLogger(OkapiBM25.class.getName()).log(Level.SEVERE, null, ex);
		} catch (Exception ex) {
			Logger.getLogger(OkapiBM25.class.getName()).log(Level.SEVERE, null, ex);
		}
	}


}
