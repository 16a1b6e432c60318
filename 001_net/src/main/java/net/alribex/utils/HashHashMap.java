/*
 * A two-level map in which each primary key maps to an inner HashMap from secondary key to value.
 * putItem creates the inner map on first use. The two-key get returns null when the primary key is
 * absent or the inner map has no value for the secondary key.
 */
package net.alribex.utils;

import java.util.HashMap;

/**
 * A hash of hashes
 *
 * @param <PRIMARY_KEY_TYPE>
 * @param <SECONDARY_KEY_TYPE>
 * @param <VALUE_TYPE>
 */
public class HashHashMap <PRIMARY_KEY_TYPE, SECONDARY_KEY_TYPE, VALUE_TYPE> extends HashMap<PRIMARY_KEY_TYPE, HashMap<SECONDARY_KEY_TYPE, VALUE_TYPE>>{
	
	
	public void putItem(PRIMARY_KEY_TYPE cf, SECONDARY_KEY_TYPE key, VALUE_TYPE value) {
		HashMap<SECONDARY_KEY_TYPE, VALUE_TYPE> h = get(cf);
		if (h == null) {
			h = new HashMap<SECONDARY_KEY_TYPE, VALUE_TYPE>();
		}
		h.put(key, value);
		// Putting the map back is needed to store a freshly created inner map; for an existing one
		// it changes nothing.
		put(cf, h);
		
	}
	
	public VALUE_TYPE get(PRIMARY_KEY_TYPE key1, SECONDARY_KEY_TYPE key2) {
		HashMap<SECONDARY_KEY_TYPE, VALUE_TYPE> get = get(key1);
		if(get != null) {
			return get.get(key2);
		} else {
			return null;
		}
	}
	
	public static void main(String [] args) {
		HashHashMap<String, String, Class<?>> schema = new HashHashMap<String, String, Class<?>>();
		
		schema.putItem("aaa", "bvv", String.class);
		System.out.println(schema.get("aaa","bvv"));
	}
	
}
