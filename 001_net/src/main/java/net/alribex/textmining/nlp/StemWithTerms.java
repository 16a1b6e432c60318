/*
 * Holds a stem, its weight and the list of terms it came from. Equality and hashing use all three
 * fields, while compareTo uses weight alone. Two objects with equal weights therefore compare as 0
 * even when they are not equal.
 */
package net.alribex.textmining.nlp;

import java.util.ArrayList;

public class StemWithTerms implements Comparable<StemWithTerms> {

    private String stemKey;
    private Double weight;
    private ArrayList<String> associatedTerms;

    /**
     * The list is stored by reference, so later changes to the caller's list show up here.
     */
    public StemWithTerms(String key, Double poids, ArrayList<String> terms) {
        stemKey = key;
        weight = poids;
        associatedTerms = terms;
    }

    public String getStem() {
        return stemKey;
    }

    /**
     * Counts the associated terms, with duplicates counted each time they occur.
     */
    public int getNbOccurrence() {
        return associatedTerms.size();
    }

    public Double getWeight() {
        return weight;
    }

    public ArrayList<String> getAssociatedTerms() {
        return associatedTerms;
    }

    public void setAssociatedTerms(ArrayList<String> associatedTerms) {
        this.associatedTerms = associatedTerms;
    }

    /**
     * The hash includes the list contents, so changing the list or calling setAssociatedTerms
     * changes it; a stored object should not be changed while it sits in a hash set.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((associatedTerms == null) ? 0 : associatedTerms.hashCode());
        result = prime * result
                + ((stemKey == null) ? 0 : stemKey.hashCode());
        result = prime * result + ((weight == null) ? 0 : weight.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        StemWithTerms other = (StemWithTerms) obj;
        if (associatedTerms == null) {
            if (other.associatedTerms != null) {
                return false;
            }
        } else if (!associatedTerms.equals(other.associatedTerms)) {
            return false;
        }
        if (stemKey == null) {
            if (other.stemKey != null) {
                return false;
            }
        } else if (!stemKey.equals(other.stemKey)) {
            return false;
        }
        if (weight == null) {
            if (other.weight != null) {
                return false;
            }
        } else if (!weight.equals(other.weight)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // For example, stem "run" with weight 2.0 and terms [running, runs] prints "run-->2.0, 2
        // associateTerms [running, runs]" followed by a newline.
        return stemKey + "-->" + weight + ", " + getNbOccurrence() + " associateTerms " + associatedTerms.toString() + "\n";
    }

    /**
     * Orders by weight in ascending order; both weights must be non-null for the comparison.
     */
    @Override
    public int compareTo(StemWithTerms o) {

        return weight.compareTo(o.getWeight());
    }
}
