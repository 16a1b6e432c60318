/*
 * Holds a normalized entity name with a running score per mention, plus domain and category sets
 * supplied from outside. Repeated scores for one mention add up, and the total score sums over all
 * mentions.
 */
package net.alribex.semantics;

import java.util.HashMap;
import java.util.HashSet;

public class Entity {

    HashMap<String, Double> mentionsDisambiguated;
    String normalizedForm;
    HashSet<String> associatedDomains;
    /**
     * The domain and category sets stay null until their setters run, and toString prints them as
     * null until then.
     */
    HashSet<String> associatedCategories;

    public Entity(String name) {
        this.mentionsDisambiguated = new HashMap<String, Double>();
        this.normalizedForm = name;
    }

    public void setDomains(HashSet<String> domains) {
        this.associatedDomains = domains;
    }

    public void setCategories(HashSet<String> categs) {
        this.associatedCategories = categs;
    }

    public String getName() {
        return this.normalizedForm;
    }

    @Override
    public String toString() {
        String aux = "";
        for (String mention : this.mentionsDisambiguated.keySet()) {
            Double score = this.mentionsDisambiguated.get(mention);
            aux += "-->" + mention + " --> " + score + "\n";
        }
        return "::"
                + "\nmentionsDisambiguated=" + aux
                + "\n domains=" + this.associatedDomains
                + "\n categories=" + associatedCategories;
    }

    //GETTERS
    public Double getTotalDisambiguationScore() {
        // Returns 0.0 when no mention has been added.
        Double total = new Double(0);
        for (String mention : this.mentionsDisambiguated.keySet()) {
            total += this.mentionsDisambiguated.get(mention);
        }
        return total;
    }

    /**
     * Adds to an existing mention's score instead of replacing it: scores 0.4 and then 0.3 for
     * "Paris" leave 0.7.
     */
    public void addToDisambiguation(String mentionName, double score) {
        if (this.mentionsDisambiguated.containsKey(mentionName)) {
            this.mentionsDisambiguated.put(mentionName, this.mentionsDisambiguated.get(mentionName) + score);
        } else {
            this.mentionsDisambiguated.put(mentionName, score);
        }
    }

    /**
     * Returns the same set object that was passed to the setter.
     */
    public HashSet<String> getWordnetDomains() {
        return this.associatedDomains;
    }

    public HashSet<String> getWikiCategories() {
        return this.associatedCategories;
    }

    /**
     * Returns only the mention names, formatted by the key set's toString, e.g. "[Paris, France]",
     * in HashMap order.
     */
    public String getMentions() {
        return this.mentionsDisambiguated.keySet().toString();
    }
}
