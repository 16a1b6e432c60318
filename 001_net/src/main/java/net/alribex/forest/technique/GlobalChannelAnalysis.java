/*
 * Sums per-page structural pattern statistics from sample pages into channel-wide totals, then
 * turns the totals into candidate SimpleWrapperElements and returns the first one after sorting.
 * wrapperInduction must run first; the cluster and get methods only read the totals, and later
 * wrapperInduction calls keep adding to the same maps. Candidates for the wrapper come from summed
 * interest and counts, comment candidates from summed comment counts alone.
 */
package net.alribex.forest.technique;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

public class GlobalChannelAnalysis {

    private HashMap<StructuralPattern, Integer> totalPatternNbOfTimes;
    /**
     * Set at its declaration, unlike the two count maps set in the constructor; wrapperInduction
     * always gives it and totalPatternNbOfTimes the same keys.
     */
    private HashMap<StructuralPattern, Double> totalPatternInterest = new HashMap<StructuralPattern, Double>();

    private HashMap<StructuralPattern, Integer> totalCommentPatternNbOfTimes;
    
    public GlobalChannelAnalysis() {
        this.totalPatternNbOfTimes = new HashMap<StructuralPattern, Integer>();
        totalCommentPatternNbOfTimes = new HashMap<StructuralPattern, Integer>();
    }

    public void wrapperInduction(HashMap<String, SignificantNodeElements> samplePages) {

         for (String ofPage : samplePages.keySet()) {

            SignificantNodeElements spesOfPage = samplePages.get(ofPage);
            HashMap<StructuralPattern, Double> informativePatternsOfPage = spesOfPage.getStrPatternInterest();
            HashMap<StructuralPattern, Integer> nbOccOfPatternsInPage = spesOfPage.getStrPatternNbOcc();
            HashSet<String> pageBlacklist = spesOfPage.getBlackListed();
            HashMap<StructuralPattern, Integer> commentElementOccInPage = spesOfPage.getCommentPatternNbOcc();

            for (StructuralPattern sp : informativePatternsOfPage.keySet()) {
                // Patterns whose clue the page blacklisted add nothing; the count lookup relies on
                // the page's count map holding every pattern its interest map holds.
                if(!pageBlacklist.contains(sp.getElemClue())) {
                    int nbOccStructuralPattern = nbOccOfPatternsInPage.get(sp).intValue();
                    double info = informativePatternsOfPage.get(sp).doubleValue();
                    // A missing entry starts at this page's value, otherwise the value is added,
                    // e.g. info 0.4 then 0.6 on two pages gives 1.0, and counts 2 and 3 give 5.
                    if(totalPatternInterest.get(sp) == null) totalPatternInterest.put(sp, info);
                    else totalPatternInterest.put(sp, totalPatternInterest.get(sp).doubleValue() + info);
                    if(totalPatternNbOfTimes.get(sp) == null) totalPatternNbOfTimes.put(sp, nbOccStructuralPattern);
                    else totalPatternNbOfTimes.put(sp, totalPatternNbOfTimes.get(sp).intValue() + nbOccStructuralPattern);
                    
                }
            }

            // Comment counts are summed over every page with no blacklist check and no score.
            for(StructuralPattern sp :commentElementOccInPage.keySet()) {
                int nbOccCommentPattern = commentElementOccInPage.get(sp).intValue();
                if (this.totalCommentPatternNbOfTimes.get(sp) == null) this.totalCommentPatternNbOfTimes.put(sp, nbOccCommentPattern);
                else this.totalCommentPatternNbOfTimes.put(sp, totalCommentPatternNbOfTimes.get(sp).intValue() + nbOccCommentPattern);
            }

        }
    }


    public ArrayList<SimpleWrapperElement> clusterPossibleWrappers() {
        ArrayList<SimpleWrapperElement> finalists = new ArrayList<SimpleWrapperElement>();
        for(StructuralPattern sp : totalPatternInterest.keySet()) {
            // The count lookup never misses, since wrapperInduction fills both totals with the
            // same patterns.
            SimpleWrapperElement ge = new SimpleWrapperElement(sp, totalPatternInterest.get(sp).doubleValue(), totalPatternNbOfTimes.get(sp).intValue());
            finalists.add(ge);
        }
        return finalists;
    }



    public SimpleWrapperElement getIdentifiedWrapper() {
        ArrayList<SimpleWrapperElement> finalists = clusterPossibleWrappers();
        SimpleWrapperElement mostInformative = null;
        if(finalists.size()>0) {
            try {
                // Uses SimpleWrapperElement's natural order. If the sort throws
                // IllegalArgumentException, the list is printed and index 0 is still taken from
                // the list as it then stands; with no finalists the result is null.
                Collections.sort(finalists);
            } catch (IllegalArgumentException iaex) {
                System.out.println("java.lang.IllegalArgumentException::"+finalists.toString());
            }
            mostInformative = finalists.get(0);
        }
        else System.out.println("There are no finalists.");
        return mostInformative;
    }


    private void print(ArrayList<SimpleWrapperElement> finalists) {

        System.out.println("\narticle FINALISTS:");
        int counter = 0;
        for(SimpleWrapperElement finalist : finalists) {
            if(counter < 15) {
                System.out.print("***--> "+finalist);
                counter++;
            }
        }
    }

    public SimpleWrapperElement getCommentWrapper() {
    
        ArrayList<SimpleWrapperElement> cwfinalists = clusterPossibleCommentWrappers();
        SimpleWrapperElement bestCommentWrapper = null;
        if(cwfinalists.size() > 0) {
            try {
                // Sorted by CommentComparator; a failed sort still yields index 0, and an empty
                // list yields null.
                Collections.sort(cwfinalists, new CommentComparator());
              } catch(IllegalArgumentException ex) {
                  System.out.println("There is a problem with the sorting of comment finalists .\n\n"+ex.getMessage());
              }
              bestCommentWrapper = cwfinalists.get(0);
        }
        else System.out.println("There are no comment wrappers.");
        return bestCommentWrapper;
    }
    
    private class CommentComparator implements Comparator<SimpleWrapperElement> {

        public int compare(SimpleWrapperElement gea, SimpleWrapperElement geb) {
            Double thisScore = gea.getCommentRelevance();
            Double otherScore = geb.getCommentRelevance();
            // Operands are swapped to sort descending, e.g. scores 1.0 and 3.0 give a positive
            // result, putting the 3.0 element first.
            return otherScore.compareTo(thisScore);
        }

    }

    public ArrayList<SimpleWrapperElement> clusterPossibleCommentWrappers() {
        ArrayList<SimpleWrapperElement> cfinalists = new ArrayList<SimpleWrapperElement>();
        for(StructuralPattern sp : totalCommentPatternNbOfTimes.keySet()) {
            // Skips clues containing "@dfs", clues starting with "/a[", and clues without
            // "comment"; the rest become candidates from their summed counts alone.
            if(sp.getElemClue().contains("@dfs") || sp.getElemClue().startsWith("/a[") || !sp.getElemClue().contains("comment")) continue;
            SimpleWrapperElement ge = new SimpleWrapperElement(sp,totalCommentPatternNbOfTimes.get(sp).intValue());
            cfinalists.add(ge);
        }
        return cfinalists;
    }
 
     /**
      * Returns the map itself, so changes by the caller alter later results.
      */
     public HashMap<StructuralPattern, Integer> getCommentStructuralPatternNbOccs() { return totalCommentPatternNbOfTimes; }
}
