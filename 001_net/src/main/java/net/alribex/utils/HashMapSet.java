package net.alribex.utils;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * 
 *  Utility Class
 * A sorted map mapping keys to a set of attached objects
 *
 * @param <KEY>
 * @param <VALUE>
 */
public class HashMapSet<KEY, VALUE> extends TreeMap<KEY, Set<VALUE>>{
	/**
	 * Duplicate items under one key collapse into the set; key order follows the TreeMap.
	 */
	public void putItem(KEY key, VALUE item) {
		Set<VALUE> retrieved = get(key);
		if(retrieved == null) {
			retrieved = new HashSet<VALUE>();
		}
		retrieved.add(item);
		put(key, retrieved);
	}
	
	/**
	 * 
	 * @return A string containing Set sizes and contents
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for(KEY key : keySet()){
			Set set = get(key);
			sb.append(key + ": " +set.size() + ", ");
			sb.append(set);
			sb.append("\n");
		}
		return sb.toString();
	}
	
	/**
	 * 
	 * @return A string containing Set sizes
	 */
	public String getStatString() {
		StringBuilder sb = new StringBuilder();
		for(KEY key : keySet()){
			Set set = get(key);
			sb.append(key + ": " +set.size());
			sb.append("\n");
		}
		return sb.toString();
	}
	
	/**
	 * 
	 * @return An array containing consecutive sizes of Sets
	 * Iteration follows the key order of the map.
	 */
	public int[] getSetsSizes() {
		// The sizes follow the map's sorted key order.
		int [] sizes = new int[keySet().size()];
		float sum = 0;
		
		int i =0;
		for(KEY key : keySet()){
			Set set = get(key);
			sizes[i]=set.size();
			i++;
		}
		return sizes;
	}
	
	public float getAvgSetSize() {		
	       float sum = 0;
	       for(KEY key : keySet()){
	                Set set = get(key);
	                sum +=(float) set.size();
	        }
	        // On an empty map this is 0/0 in float, giving NaN rather than an exception.
	        return sum/keySet().size();
	}

	/**
	 * 
	 * @param key
	 */
	public void createEmptyMember(KEY key) {
		Set<VALUE> retrieved = get(key);
		// An existing set is left unchanged, so calling this twice is harmless.
		if(retrieved == null) {
			retrieved = new HashSet<VALUE>();
			put(key, retrieved);
		}
		
	}


}
