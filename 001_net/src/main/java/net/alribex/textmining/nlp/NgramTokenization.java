package net.alribex.textmining.nlp;

import java.util.HashMap;
import java.util.HashSet;

public class NgramTokenization {

    /**
     * Returns the distinct pairs of adjacent tokens. Runs of separators and punctuation become one
     * space first. For example, "Ana are mere." gives "Ana are" and "are mere".
     */
    public static HashSet<String> get2Grams(String text) {
        HashSet<String> sequences = new HashSet<String>();
        // replace separators and punctuation by spaces
        String normalized = text.replaceAll("[\\p{Z}\\p{P}]+", " ");
        // trim
        normalized = normalized.replaceAll("^ | $", "");

        // split into tokens

        String[] tokens = normalized.split(" ");
        // This is the number of adjacent pairs. A single token gives 0, so no bigrams.
        int all = tokens.length - 1;
        for (int i = 0; i < all; i++) {
            String token1 = tokens[i];
            String token2 = tokens[i + 1];
            // do not consider words with digits between letters
            if (token1.matches("[\\p{Alpha}]+.*[\\p{Digit}]+.*[\\p{Alpha}]+")
                    || token2.matches("[\\p{Alpha}]+.*[\\p{Digit}]+.*[\\p{Alpha}]+")) {
                // A pair is skipped if either token starts and ends with letters and has a digit
                // between. "ab12cd" is skipped; "12ab" is kept.
                continue;
            }

            // create bigram
            String dseq = token1.trim() + " " + token2.trim();
            // The joined pair always has a space, so it is empty after trimming only when both
            // tokens are empty.
            if (!dseq.trim().matches("")) {
                sequences.add(dseq);
            }
        }
        return sequences;
    }

    // get 2-grams and their nb of occurrence,
    // limited to the first howManySignifiers bigrams when it is positive
    public static HashMap<String, Integer> get2GramsWithFrequency(String text, int howManySignifiers) {

        // return HashMap <Grams,Frequency>
        HashMap<String, Integer> manymaps = new HashMap<String, Integer>();

        // normalize whitespace and trim
        text = text.replaceAll("[\\p{Space}]+", " ");
        // Punctuation is not removed here, so "mere." and "mere" are different tokens.
        text = text.replaceAll("^ | $", "");

        // split into tokens
        String[] tokens = text.split(" ");

        // number of bigrams
        int all = 0;
        int max = 0;

        all = tokens.length - 1;
        // The limit counts pair positions, not distinct bigrams, and skipped pairs still use up
        // positions. A value of 0, a negative value or one of at least all takes every pair. For
        // example, 5 tokens with a limit of 3 reads the first three pairs.
        if (howManySignifiers > 0 && howManySignifiers < all) {
            max = howManySignifiers;
        } else {
            max = all;
        }

        // create bigrams for each term in tokens
        for (int i = 0; i < max; i++) {
            String token1 = tokens[i];
            String token2 = tokens[i + 1];
            // do not consider words with digits between letters
            if (token1.matches("[\\p{Alpha}]+.*[\\p{Digit}]+.*[\\p{Alpha}]+")
                    || token2.matches("[\\p{Alpha}]+.*[\\p{Digit}]+.*[\\p{Alpha}]+")) {
                continue;
            }

            // create bigram
            String dseq = token1.trim() + " " + token2.trim();
            if (dseq.trim().matches("")) {
                continue;

            } else {
                // get the frequency of the bigram in the hashmap
                if (manymaps.get(dseq) == null) {
                    // first occurrence of this bigram
                    manymaps.put(dseq, new Integer(1));

                } else {
                    // Each repeat of a bigram raises its count by one.
                    manymaps.put(dseq, manymaps.get(dseq).intValue() + 1);
                }

            }
        }
        return manymaps;
    }

    public static void main(String[] args) {
        String text1 = "Ana are mere.  Mere can&8217t bla multe si are mere. marunte.";
        String reference = "Ana are mere. Mere multe si marunte. lala la si marunte";
        System.out.println(get2GramsWithFrequency(text1, 0));
        System.out.println(get2GramsWithFrequency(reference, 3));
        get2Grams(text1);
    }

}
