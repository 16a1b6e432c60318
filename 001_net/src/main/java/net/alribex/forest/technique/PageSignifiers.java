package net.alribex.forest.technique;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import net.alribex.textmining.nlp.StemWithTerms;

/**
 * Caută în mulțimea tuturor termenilor unui document semnificatorii.
 * Se va ocupa cu reținerea potențialilor k cei mai importanți
 * semnificatori pentru un document.
 */
public class PageSignifiers {

    private HashSet<StemWithTerms> selectedWeightedKeywords;
    private HashSet<String> selectedKeywords;

    /**
     * Keeps the first maxKeywds terms in the order given by StemWithTerms.compareTo. The TreeSet
     * drops terms that compare as equal, so fewer than maxKeywds may be kept.
     */
    public PageSignifiers(HashSet<StemWithTerms> terms, int maxKeywds) {

            selectedWeightedKeywords = new HashSet<StemWithTerms>();
            selectedKeywords = new HashSet<String>();
            Set<StemWithTerms> sortedSet = new TreeSet<StemWithTerms>();
            sortedSet.addAll(terms); //sorting based on the STEM with terms compareTo method
            int counter=0;
            int max = (terms.size()>maxKeywds)?maxKeywds:terms.size();
            Iterator<StemWithTerms> skit = sortedSet.iterator();
            while (skit.hasNext() && counter<max) {
                counter++;
                StemWithTerms sk = skit.next();
                selectedKeywords.add(sk.getStem());
                selectedWeightedKeywords.add(sk);
            }

    }

    public HashSet<StemWithTerms> getWeightedSignifiers() {
        return selectedWeightedKeywords;
    }

    public HashSet<String> getSignifiers() {
        return selectedKeywords;
    }

}
