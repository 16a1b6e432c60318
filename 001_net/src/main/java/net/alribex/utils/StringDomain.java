/*
 * Experiments with mapping strings to numbers. getDifference treats characters in the printable
 * range 32 to 126 as digits with base MAX_DIFF (94), read from the end of the compared prefix. It
 * returns the signed difference between two strings. testLimits reads a list of strings, computes
 * that difference for each adjacent pair, and takes the base-94 logarithm of its magnitude as a
 * distance. Each distance is passed to nm and printed.
 */
package net.alribex.utils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StringDomain {

    public static final int LOWER_BOUND = 32;
    public static final int UPPER_BOUND = 126;
    
    public static int MAX_DIFF_SIMPLE = 26;
    public static int MAX_DIFF = UPPER_BOUND - LOWER_BOUND;
    
    public static TrackerNumber tracker = new TrackerNumber();
    
    public static NormMapFastUtils nm = new NormMapFastUtils();
    
    public static boolean isWithinBounds(int num) {
        if (LOWER_BOUND <= num && num <= UPPER_BOUND) {
            return true;            
        }
        return false;
    }
    
    /**
     * Compares over the shorter of the two lengths.
     */
    public static double getDifference(String str1, String str2) {
        return getDifference(str1, str2, -1);
    }
    
    // Sums character differences, weighting each position from the end by a power of MAX_DIFF.
    public static double getDifference(String str1, String str2, int testLength) {
        
        double diff = 0;
        // A non-negative testLength is used as is, so it must not exceed either string's length,
        // or charAt throws. Position i counts back from the last compared character, which has
        // weight 94^0. Character.hashCode equals the char code. For "aaa" against "baa", only i=2
        // differs: (97-98)*94^2 = -8836. A character outside the bounds prints a message and adds
        // nothing.
        int shorterLength = testLength;
        
        if (testLength < 0) {
            shorterLength = Math.min(str1.length(), str2.length());
        }
        for (int i = 0; i < shorterLength; i++) {
            
            int numericValue1 = new Character(str1.charAt((shorterLength-1)-(i))).hashCode();
            int numericValue2 = new Character(str2.charAt((shorterLength-1)-(i))).hashCode();
            if (isWithinBounds(numericValue1) && isWithinBounds(numericValue2)) {
                
                int numValDiff = numericValue1-numericValue2;
                if (numValDiff != 0) {
                    diff += numValDiff*Math.pow(MAX_DIFF, i);
                }
            } else {
                System.out.println("Character out of bounds");
            }
            
        }

        return diff;
    }
    
    public static void testDifference() {
        String str1 = "aaa";
        String str2 = "baa";
        
        System.out.println(str1);
        System.out.println(str2);
        
        System.out.println("diff: "+getDifference(str1, str2));        
    }

    /**
     * Prints, for char codes 0 to 219, the numeric value, the character and its hash code, which
     * equals the code.
     */
    public static void listNumVals() {
        for (char i = 0; i < 220; i++) {
            Character character = new Character(i);
            int hashCode = character.hashCode();
            System.out.println(Character.getNumericValue(i)+": '" + i+"' "+character.hashCode());
        }        
        
    }
    
    public static List<String> readList(String filePath) throws FileNotFoundException, IOException {
    
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        
        String line = null;

        List<String> list = new ArrayList<String>();
        
        while ((line = reader.readLine()) != null) {
            list.add(line);
        }
        return list;
    }
    
    /**
     * Returns Integer.MAX_VALUE for an empty list.
     */
    public int getShortestLengthFromList(List<String> list) {
    
        int shortest = Integer.MAX_VALUE;
        for (String str : list) {
            if (str.length() < shortest) {
                shortest = str.length();
            }
        }
        return shortest;
    }
    
    
    public static double logMaxDiffBase(double x) {
        return logBase(MAX_DIFF, x);        
    }
    
    /**
     * Returns 0 for x = 0 instead of negative infinity, so identical strings and a difference of 1
     * (log of 1 = 0) both give distance 0.
     */
    public static double logBase(int base, double x) {
        if (x == 0) {
            return 0;
        }

        return Math.log(x) / Math.log(base);
    }
    
    
    public void testLimits() throws FileNotFoundException, IOException {
    
        List<String> limits = StringDomain.readList("/Users/jdoe/z-space/IMF/various/arc_contents_swr2-limits.txt");        

        // All pairs are compared over this same prefix length, so every comparison is limited to
        // the shortest string in the file.
        int shortest = getShortestLengthFromList(limits);
        
        List<Double> listDiff = new ArrayList<Double>();
        
        System.out.println("shortest: "+shortest);
        
        // A list of n strings yields n-1 distances.
        for (int i = 0; i < limits.size()-1; i++) {
            
            double difference = StringDomain.getDifference(limits.get(i), limits.get(i+1), shortest);
            System.out.println(difference);
            
            // For example, |-8836| = 94^2 gives a distance of 2.
            double distance = StringDomain.logMaxDiffBase(Math.abs(difference));
            
            nm.putItemLast((float)distance);
            
            System.out.println(distance);
            listDiff.add(distance);
            System.out.println(limits.get(i).substring(0, shortest));
            System.out.println(limits.get(i+1).substring(0, shortest));
        }                
        
        System.out.println(nm.toString());
        for (int i = 0; i < listDiff.size(); i++) {
            System.out.println(i+"\t"+listDiff.get(i));
        }
        
    }
    
    
    public static void main(String args[]) throws FileNotFoundException, IOException{
    
        StringDomain s = new StringDomain();
        s.testLimits();
        
    }
    
}
