/*
 * Sorted map from each string key to a set of objects. putItem adds an item to the key's set,
 * creating the set on first use, and ignores duplicates. computePoweredSums adds (set size /
 * dataSize)^q over all keys. For example, sets of sizes 2 and 2 with dataSize 4 and q 2 give 0.25
 * + 0.25 = 0.5.
 */
package net.alribex.utils;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

public class StringMapSet extends TreeMap<String, Set<Object>> {



    public void putItem(String str, Object item) {
    
        Set<Object> retrieved = get(str);
        if (retrieved == null) {
            retrieved = new HashSet<Object>();
        }
        
        retrieved.add(item);
        
        put(str, retrieved);
        
    }

    
    public float computePoweredSums(float q, int dataSize) {

        float sum = 0;

        for (Set<Object> s : values()) {
            sum += Math.pow(((double) s.size() / dataSize), q);
        }

        return sum;
    }
    
    
}
