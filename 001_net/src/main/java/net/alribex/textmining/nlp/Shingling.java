/*
 * Compares two string sets as precision, recall and F1, keeping the last results in fields that
 * the getters read. It also strips non-alphanumeric characters from text.
 */
package net.alribex.textmining.nlp;

import java.util.HashSet;
import java.util.Iterator;

public class Shingling {

    private Double precision = new Double(0);
    private Double recall = new Double(0);

    //removes every character that is not an ASCII letter, digit or whitespace
    public String epurateFromEncoding(String text) {
        text = text.replaceAll("[^\\p{Alnum}\\p{Space}]", "");
        return text;
    }

    /**
     * Counts the gold elements also found in compared, then divides by each set's size. For
     * example, compared {a,b,c} and gold {b,c,d,e} share 2, giving precision 2/3 and recall 0.5.
     * An empty set gives 0/0, which is NaN.
     */
    public void setSimilarity(HashSet<String> compared, HashSet<String> goldenstd) {
        int precisionFor = compared.size();
        int recallFor = goldenstd.size();

        int nbeq = 0;
        for (Iterator<String> it2 = goldenstd.iterator(); it2.hasNext();) {
            String next = it2.next();
            if (compared.contains(next)) {
                nbeq++;
            }
        }

        precision = (Double.valueOf(nbeq) / Double.valueOf(precisionFor));
        recall = (Double.valueOf(nbeq) / Double.valueOf(recallFor));

    }

    public Double getPrecision() {
        if (precision.equals(Double.NaN)) {
            return new Double(0);
        } else {
            return precision;
        }
    }

    public Double getRecall() {
        if (recall.equals(Double.NaN)) {
            return new Double(0);
        } else {
            return recall;
        }
    }

    /**
     * Reads the raw fields, so a NaN precision or recall yields NaN, which is then replaced by 0.
     * With 2/3 and 0.5 it gives 2·(2/3)·0.5/(7/6) ≈ 0.571.
     */
    public Double getF1() {
        Double F1 = (2 * precision * (recall)) / (precision + recall);
        if (F1.equals(Double.NaN)) {
            F1 = new Double(0);
        }
        return F1;

    }

}
