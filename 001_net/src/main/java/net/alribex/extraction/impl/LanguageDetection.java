/*
 * Counts votes for language codes and reports the code seen most often, or "undefined" when no
 * vote has been cast.
 */
package net.alribex.extraction.impl;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class LanguageDetection {
	
	
	private HashMap<String,Integer> possibilities = new HashMap<String,Integer>();
	
	public void setPossibilty(String lang){
		if(possibilities.get(lang)==null)
			possibilities.put(lang,new Integer(1));
		else
			possibilities.put(lang,possibilities.get(lang)+1);			
	}
	
	public String getMostPlausible(){
		String mostProbable="undefined";
		if(possibilities.size()>0){
			if(possibilities.size()==1){
				mostProbable=(String) possibilities.keySet().toArray()[0];
			}else{
				ValueComparator comp = new ValueComparator(possibilities);
				// The comparator orders keys by descending count, so firstKey is the most frequent
				// code; example: votes en, de, en give en=2, de=1 and return en.
				TreeMap<String,Integer> sorted_map =new TreeMap<String,Integer>(comp);
				sorted_map.putAll(possibilities);
				mostProbable = sorted_map.firstKey();
			}
		}
		
		return mostProbable;
	}


	private class ValueComparator implements Comparator<String> {
		 
	    Map<String, Integer> base;
	    public ValueComparator(Map<String, Integer> base) {
	        this.base = base;
	    }
	 
	    @Override
	    public int compare(String a, String b) {
	        // Never returns 0, so distinct keys are never merged while putAll fills the TreeMap.
	        if (base.get(a) >= base.get(b)) {
	            return -1;
	        } else {
	            return 1;
	        } 
	    }
	}
}
