/*
 * Scores the terms of each page held in the inherited context and stores a ranked set per page in
 * docAllWeightedTerms. prepareSinglePageSignifiers uses term frequency alone. computeTfIdfScores
 * multiplies term frequency by log(number of pages / number of pages holding the stem), so it
 * needs stemSimpleOccurencesInDocs filled for every stem before it runs. addToContext builds the
 * source-wide totals in allStemsWithAssociatedTerms and stemMultipleOccurencesInDocs, which
 * computePerSourceKeywords then hands to TermsProcessing. main runs the whole path on two fetched
 * pages.
 */
package net.alribex.ir;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.extraction.util.TextEncodingDetection;
import net.alribex.extractor.ExtractionException;
import net.alribex.forest.util.HtmlToXml;
import net.alribex.hbase.impl.KeyInfoList;
import net.alribex.textmining.nlp.StemWithTerms;
import net.alribex.textmining.nlp.TermsProcessing;

/**
 * This is an implementation of the TF-IDF scheme for assigning scores to terms on per-doc basis and
 * evaluating per-sources keywords or terms.
 */
public class TfIdf  extends RankingDocumentTerms{

	/**
	 * Scores the terms of a single page by their term frequency only and keeps the best ones.
	 * @param pageId : the id of the page in the context
	 * @param maxKeywords : the maximum number of terms kept for the page
	 */
	public void prepareSinglePageSignifiers(String pageId,int maxKeywords){
		
		// Built fresh on each call, so scores from an earlier page never leak into this one.
		HashMap<StemWithTerms, Double> tfIdfWeightedTerms = new HashMap<StemWithTerms, Double>();
		HashMap <String,ArrayList<String>> termsOfDoc = this.docKeyInfoList.get(pageId);
		// A page id that is not in the context leaves docAllWeightedTerms untouched.
		if (termsOfDoc == null){
			return;
		}
		// Denominator of tf: a stem with 3 terms in a page of 60 terms gives tf = 3 / 60 = 0.05.
		double totalTermsInDoc = computeTotalNbOfTermsInPage(termsOfDoc);
		for (String stem : termsOfDoc.keySet()){
			ArrayList<String> associatedTerms = termsOfDoc.get(stem);
			int occInDoc = associatedTerms.size();
			Double tf = new Double (new Double(occInDoc).doubleValue() / totalTermsInDoc);
			Double tfIdfOfTerm = tf;
			// With tf alone, a score is zero only when the stem has an empty term list, and such
			// stems are left out.
			if (!(tfIdfOfTerm == 0)){
				StemWithTerms sig = new StemWithTerms(stem,tfIdfOfTerm,associatedTerms);
				tfIdfWeightedTerms.put(sig,tfIdfOfTerm);
			}
		}	
		// The selected set replaces whatever was stored before under this page id.
		LinkedHashSet<StemWithTerms> forPage = select(tfIdfWeightedTerms,maxKeywords);
		docAllWeightedTerms.put(pageId,forPage);
	}
	
	public void computeTfIdfScores(int maxKeywords) throws ExtractionException{
		
		double howManyDocs = docKeyInfoList.size();
		// With a single page, idf is log(1/1) = 0 for every stem, so every score would be dropped,
		// and the method throws instead.
		if (howManyDocs > 1 ){
		
			for (String path : docKeyInfoList.keySet()) {
			   HashMap<StemWithTerms,Double> tfIdfWeightedTerms = new HashMap<StemWithTerms,Double>();
			   HashMap <String,ArrayList<String>> termsOfDoc = docKeyInfoList.get(path);
			   double totalTermsInDoc = computeTotalNbOfTermsInPage(termsOfDoc);
			   //Now loop for all the pairs of stem-associated lists of the document Hashtable
			   for (String stem : termsOfDoc.keySet()){
				   //Append the associated terms
				   ArrayList<String> associatedTerms = termsOfDoc.get(stem);
				   int occInDoc = associatedTerms.size();
				   Double tf = new Double (new Double(occInDoc).doubleValue() / totalTermsInDoc);
				   // Natural log of pages over pages holding the stem: with 10 pages and the stem
				   // in 2, idf = ln(5) ≈ 1.609. A stem present in every page gets 0. The stem must
				   // be in stemSimpleOccurencesInDocs, or the unboxing throws.
				   Double idf = java.lang.Math.log( howManyDocs/ new Double (stemSimpleOccurencesInDocs.get(stem).intValue()));
				   // For example, tf 0.05 × idf 1.609 ≈ 0.080. A stem found in all pages scores 0
				   // and is skipped below.
				   Double tfIdfOfTerm = tf * idf;
				   if (!(tfIdfOfTerm == 0)){
					   StemWithTerms sig = new StemWithTerms(stem,tfIdfOfTerm,associatedTerms);
					   tfIdfWeightedTerms.put(sig, tfIdfOfTerm);
				   }
			   }
			   LinkedHashSet<StemWithTerms> forPage = select(tfIdfWeightedTerms,maxKeywords);
			   docAllWeightedTerms.put(path,forPage);
			}
		}else throw new ExtractionException("There are not enough pages for a TF-IDF analysis.");
	}
	
	/**
	 * Appends the result of termsProcessing to the TfIdf context of the caller
	 * @param titleDescripStemKeys
	 */
	private void addToContext(HashMap<String,ArrayList<String>> titleDescripStemKeys){
		// Totals grow across calls: a stem with 2 terms in one call and 3 in the next ends with a
		// count of 5 and all 5 terms in its list.
		for (String stem : titleDescripStemKeys.keySet()) {
			   //Append the associated terms
			   ArrayList<String> associatedTerms = titleDescripStemKeys.get(stem);
			   ArrayList<String> existingTerms = allStemsWithAssociatedTerms.get(stem);
			   if (existingTerms == null){
				   existingTerms = new ArrayList<String>();
			   }
			   existingTerms.addAll(associatedTerms);
			   allStemsWithAssociatedTerms.put(stem,existingTerms);
			   int nbAssociatedTermsInDoc = associatedTerms.size();
			   if (stemMultipleOccurencesInDocs.containsKey(stem)){
				   stemMultipleOccurencesInDocs.put(stem,stemMultipleOccurencesInDocs.get(stem).intValue() + nbAssociatedTermsInDoc);
			   }else{
				   stemMultipleOccurencesInDocs.put(stem,nbAssociatedTermsInDoc);
			   }
		   }
	}
	
	
	
	/**
	 * Uses the source-wide totals built by addToContext rather than the per-page tf-idf scores.
	 */
	public KeyInfoList computePerSourceKeywords(int maxKeywords,TermsProcessing tp){
		return tp.getKeywordsInfoList(allStemsWithAssociatedTerms,stemMultipleOccurencesInDocs,maxKeywords);
	}
	
	
	
	/**
	 * for debugging purposes only
	 * @param args
	 */
	public static void main(String[] args) {
		
		// Fetches two pages, registers them as pages "1" and "2", scores them with at most 10
		// terms each, and prints both sets. Every failure is only logged.
		try {
			TermsProcessing tp = new TermsProcessing("en",false);
		    String firstUrl = "http://blog.example/archives/2013/03/raspberry_pi.html";
		    String secondUrl = "http://blog.example/archives/2013/07/xperia_a_so-04e.html";
		    
		    /*Debugging stuff*/
		    HtmlToXml parser  = new HtmlToXml();
		    URL debugUrl = new URL(firstUrl);
		    // Each URL is opened twice, once to detect the encoding and once to parse, because
		    // detection reads from its own stream.
		    parser.setXmlDocument(debugUrl.openStream(), TextEncodingDetection.getEncoding(debugUrl.openStream()));
		    String bodyString1 = parser.getCleanedBody().getText().toString();
			debugUrl = new URL(secondUrl);
			parser.setXmlDocument(debugUrl.openStream(), TextEncodingDetection.getEncoding(debugUrl.openStream()));
			String bodyString2 = parser.getCleanedBody().getText().toString();
		    TfIdf tfidf = new TfIdf();
		    tfidf.setDocTermsToContext("1", tp.getStemsWithAssociatedTerms(bodyString1));
		    tfidf.setDocTermsToContext("2", tp.getStemsWithAssociatedTerms(bodyString2));
		    tfidf.computeTfIdfScores(10);
		    System.out.println("\ndoc1 scores=" + tfidf.getAllWeightedTermsOfDoc("1").toString());
		    System.out.println("\ndoc2 scores=" + tfidf.getAllWeightedTermsOfDoc("2").toString());
			
			} catch (ExtractionException ex) {
				Logger.getLogger(TfIdf.class.getName()).log(Level.SEVERE, null, ex);
			} catch (InstantiationException e) {
			Logger.getLogger(TfIdf.class.getName()).log(Level.SEVERE, null, e);
		} catch (IllegalAccessException e) {
		Logger.getLogger(TfIdf.class.getName()).log(Level.SEVERE, null, e);
	} catch (ClassNotFoundException e) {
		Logger.getLogger(TfIdf.class.getName()).log(Level.SEVERE, null, e);
	} catch (MalformedURLException e) {
		Logger.getLogger(TfIdf.class.getName()).log(Level.SEVERE, null, e);
	} catch (IOException e) {
		Logger.getLogger(TfIdf.class.getName()).log(Level.SEVERE, null, e);
	}		
	}
}
