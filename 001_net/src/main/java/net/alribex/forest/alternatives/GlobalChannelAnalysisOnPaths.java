/*
 * Combines per-page path signature counts into a site-wide tally and picks the most frequent
 * signature, both for each page and overall. wrapperInduction must run first: it feeds each page's
 * SignificantAbsolutePaths counts into aggregateAbsoluteSignatures and records each page's own top
 * signature. getBestAggregatedAbsoluePath then ranks the summed counts. Both rankings use
 * sortByValue, whose direction is set by the shared static SORT_DESC flag.
 */
package net.alribex.forest.alternatives;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.alribex.forest.technique.SignificantNodeElements;

/**
 * Algorithms adapted from the ChannelAnalysis paper
 * 
 *
 */
public class GlobalChannelAnalysisOnPaths {

	private HashMap<String,Integer> aggregateAbsoluteSignatures;
	private HashMap<String,String> pageBestAbsoluteSignatures;
	/**
	 * When false, sortByValue orders entries from highest count to lowest; when true, lowest
	 * first. The flag is static, so it affects every instance.
	 */
	public static boolean SORT_DESC = false;


	public GlobalChannelAnalysisOnPaths(){

		this.aggregateAbsoluteSignatures = new HashMap<String,Integer>();		
		this.pageBestAbsoluteSignatures = new HashMap<String,String>();

	}

	/**
	 * Each value must be a SignificantAbsolutePaths, or the cast throws ClassCastException.
	 */
	public void wrapperInduction(HashMap<String,SignificantNodeElements> samplePages){

		for (String ofPage : samplePages.keySet()){

			SignificantAbsolutePaths spesOfPage = (SignificantAbsolutePaths) samplePages.get(ofPage);
			HashMap<String,Integer> absoluteSignatures = spesOfPage.getAbsoluteSignatures();			
			this.aggregateAbsoluteSignatures(ofPage , absoluteSignatures);

		}

	}

	/**
	 * Adds a page's counts to the running totals; for example, totals {a:2} plus page {a:1, b:3}
	 * give {a:3, b:3}. It then stores the page's first-ranked signature, and a page with no
	 * signatures gets no entry.
	 */
	private void aggregateAbsoluteSignatures(String ofPage, HashMap<String,Integer> pageSignatures){

		for (String absoluteSignature : pageSignatures.keySet()){

			if(this.aggregateAbsoluteSignatures.containsKey(absoluteSignature)){

				this.aggregateAbsoluteSignatures.put(absoluteSignature, this.aggregateAbsoluteSignatures.get(absoluteSignature) + pageSignatures.get(absoluteSignature));

			}else{

				this.aggregateAbsoluteSignatures.put(absoluteSignature, pageSignatures.get(absoluteSignature));

			}

		}

		LinkedHashMap<String,Integer> sortedSignatures = this.sortByValue(pageSignatures);		
		if(sortedSignatures.isEmpty()== false){

			Iterator<Entry<String, Integer>> it = sortedSignatures.entrySet().iterator();
			String abspath = it.next().getKey();		
			this.pageBestAbsoluteSignatures.put(ofPage, abspath);

		}else{

			System.out.println("There are no sortedSignatures.");

		}
	}

	public HashMap<String,String> getPageBestAbsoluteSignatures(){

		return this.pageBestAbsoluteSignatures; 

	}

	/**
	 * Takes the first entry of the ranked totals, where the stable sort leaves ties in HashMap
	 * order. With nothing aggregated, it.next() throws NoSuchElementException.
	 */
	public String getBestAggregatedAbsoluePath(){

		LinkedHashMap<String,Integer> bestSignatures = this.sortByValue(this.aggregateAbsoluteSignatures);
		Iterator<Entry<String, Integer>> it = bestSignatures.entrySet().iterator();
		return it.next().getKey();

	}


	private LinkedHashMap<String,Integer> sortByValue(HashMap<String,Integer> semanticFeaturesScored){


		List<Map.Entry<String, Integer>> list = new LinkedList<Map.Entry<String, Integer>>( semanticFeaturesScored.entrySet() );
		Collections.sort(list, new Comparator<Map.Entry<String, Integer>>(){

			public int compare( Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2 ) {

				if(SORT_DESC){				
					return (o1.getValue() ).compareTo( o2.getValue() );
				}else{				
					return (o2.getValue() ).compareTo( o1.getValue() );
				}       
			}

		});

		LinkedHashMap<String, Integer> sortedMap = new LinkedHashMap<String, Integer>();

		for (Map.Entry<String, Integer> entry : list){
			sortedMap.put(entry.getKey(), entry.getValue());
		}		

		return sortedMap;

	}

}
