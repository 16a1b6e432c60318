/*
 * Picks, from comma-separated fingerprint strings, the one whose summed position-wise difference
 * to all the others is smallest. Identical strings are scored once and weighted by how often they
 * occur. Source.getMinGenericFingerprint passes it the fingerprints of its sample pages.
 */
package net.alribex.wrappers.structure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Goal
 * We want to find out a common structure for a website. The listing page, details page as well as the other components should contain at least one element with the common structure.
 */

public class CommonStructureFingerprint {
    
    public static String findMinGenericFingerprint(Collection<String> fingerprints){
        // Each distinct fingerprint becomes one key with an occurrence count, so it is scored once
        // but still weighs as many times as it occurred.
        Map<String,Integer> frequencies = new HashMap<String, Integer>();
        for(String s:fingerprints){
            int t = 1;
            if(frequencies.containsKey(s))
                t += frequencies.get(s);
            frequencies.put(s, t);
        }
        
        //find the element with minimum distance from all elements 
        
        Set<Map.Entry<String,Integer>> entries = frequencies.entrySet();
        Map<String,Integer> distances = new HashMap<String, Integer>();
        
        for(String key:frequencies.keySet()){
            int distance = 0;
            
            for(Map.Entry<String,Integer> entry:entries){
                distance += calculateDiff(key, entry.getKey())*entry.getValue();
            }
            
            distances.put(key, distance);
        }
            
        String commonFingerprint = null;
        
        int min = Integer.MAX_VALUE;
        for(String key:distances.keySet()){
            int d = distances.get(key);
            // Strict < keeps the first minimum met in HashMap order when scores tie; an empty
            // input leaves the result null.
            if(d < min){
                commonFingerprint = key;
                min = d;
            }
        }
        
        return commonFingerprint;
    }
    
    /**
     * Counts positions whose tokens differ, over the shorter length only, so extra tokens cost
     * nothing; the brackets stay attached to the first and last tokens.
     */
    private static int calculateDiff(String f1, String f2){
        String[] f1Elems = f1.split(",");
        String[] f2Elems = f2.split(",");
        
        int maxElems = f1Elems.length;
        
        if(f1Elems.length > f2Elems.length)
            maxElems = f2Elems.length;
        
        int d = 0;
        
        for(int i=0;i<maxElems;i++)
            if(!f1Elems[i].equals(f2Elems[i]))
                d++;
        return d;
    }
    
    /**
     * Pairwise differences here run from 3 to 5. The summed distances come to 11, 13, 12 and 12,
     * so the first fingerprint is printed.
     */
    public static void main(String[] args){
        List<String> fprints = new ArrayList<String>();
        fprints.add("[78,93,74,-29,-41,-100,11,111]");
        fprints.add("[75,26,74,-29,-41,-100,11,-61]");
        fprints.add("[78,62,74,-7,-7,-100,11,-66]");
        fprints.add("[78,119,74,-71,7,-100,11,-66]");
        
        System.out.println("common fingerprint = "+findMinGenericFingerprint(fprints));

    }
    
}
