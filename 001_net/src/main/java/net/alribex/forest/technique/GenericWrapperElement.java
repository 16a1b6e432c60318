/*
 * Holds one candidate wrapper element built from a structural pattern: its clue, a level one
 * deeper than the pattern's, an occurrence count, a summed information measure and a set of dfs
 * positions. It can turn these into XPath text. Candidates sort by descending product of measure,
 * count and level. Equality and hashing use only count, level and clue.
 */
package net.alribex.forest.technique;

import java.util.HashSet;
import java.util.Iterator;

public class GenericWrapperElement implements Comparable<GenericWrapperElement> {

    private int nbOcc;
    private int level;
    
    private String elemClue;
    private double infoMeasure;
    private HashSet<Short> dfsPositionsInSamplePages;


    public GenericWrapperElement(StructuralPattern sp, HashSet<Short> dfsrange, double info, int times) {
        this.infoMeasure = info;
        elemClue = sp.getElemClue();
        this.dfsPositionsInSamplePages = dfsrange;
        this.nbOcc = times;
        // The stored level is the pattern's level plus one, and it multiplies into
        // getTotalRelevance, so for equal counts and measures a deeper pattern scores higher.
        this.level = sp.getLevel()+1;
    }

    public String getXPathQueryWithDfs() {
        String posQuery = "";
        // Position 0 is skipped by the loop below, so it is left out of the count that decides
        // which position closes the list.
        int all = dfsPositionsInSamplePages.size() - (dfsPositionsInSamplePages.contains((short) 0) ? 1 : 0);
        Iterator<Short> posit = dfsPositionsInSamplePages.iterator();
        while(posit.hasNext()) {
            int dfs = posit.next();
            if(dfs!=0) {
                // The separator is chosen by counting down from the number of non-zero positions,
                // so the last one written gets no trailing "'
                // or ".
                all = all - 1;
                posQuery += "@dfs='"+dfs+((all==0)?"'":"' or ");
            }
        }
        String xpath;
        if(posQuery.isEmpty()) {
            xpath = "/"+elemClue+"]";
        } else {
            // For a clue holding '@' the dfs alternatives are joined after " and (", e.g. clue
            // "div[@id='x'" with positions 3 and 5 gives "/div[@id='x' and (@dfs='3' or
            // @dfs='5')]"; the position order follows the HashSet's iteration.
            xpath = "/"+elemClue + ((!elemClue.contains("@"))? " ":" and (")+ posQuery+")]";
        }
        return xpath;
    }

    /**
     * Static form of getXPathQueryWithDfs for any clue and position set, building the string the
     * same way.
     */
    public static String getXPathQueryWithDfsPositions(String clue, HashSet<Short> positions) {
        String posQuery = "";
        int all = positions.size() - (positions.contains((short) 0) ? 1 : 0);
        Iterator<Short> posit = positions.iterator();
        while(posit.hasNext()) {
            int dfs = posit.next();
            if(dfs!=0) {
                all = all - 1;
                posQuery += "@dfs='"+dfs+((all==0)?"'":"' or ");
            }
        }
        String xpath;
        if(posQuery.isEmpty()) {
            xpath = "/"+clue+"]";
        } else {
            xpath = "/"+clue + ((!clue.contains("@"))? " ":" and (")+ posQuery +")]";
        }
        return xpath;
    }

    public String getSimpleXPathQuery() {
        return "/"+elemClue+"]";
    }
    

    public double getInfoMeasure() {
        return infoMeasure;
    }

    public HashSet<Short> getDfsPositions() {
        return dfsPositionsInSamplePages;
    }

    public double getTotalRelevance() {
        // E.g. info 0.5, 4 occurrences and level 3 give 6.0; this value alone decides compareTo.
        return infoMeasure*nbOcc*level;
    }

    public String getElemClue() {
        return elemClue;
    }

    public int getLevel() {
        return level;
    }

    public int getnbOcc() {
        return nbOcc;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GenericWrapperElement other = (GenericWrapperElement) obj;
        if (this.nbOcc != other.getnbOcc()) {
            return false;
        }
        if (this.level != other.getLevel()) {
            return false;
        }
        if ((this.elemClue == null) ? (other.getElemClue() != null) : !this.elemClue.equals(other.getElemClue())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 67 * hash + this.nbOcc;
        hash = 67 * hash + this.level;
        hash = 67 * hash + (this.elemClue != null ? this.elemClue.hashCode() : 0);
        return hash;
    }

    public String toString() {
        return elemClue+", level="+level+", nrOcc="+nbOcc+", info="+infoMeasure;
    }

    /**
     * Compares this element with another based on its total relevance.
     * 
     * @param other another wrapper element
     * @return 1 if <code>this</code> is less informative, 0 if equally informative. Else, returns -1
     */
    public int compareTo(GenericWrapperElement other) {
        double thisScore = this.getTotalRelevance();
        double otherScore = other.getTotalRelevance();
       // The operands are swapped so sorting puts the highest total relevance first, e.g. this 2.0
       // against other 5.0 returns 1.
       return Double.compare(otherScore, thisScore);
    }

}
