package net.alribex.gatekeeper;

import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.textmining.nlp.TermsProcessing;

import org.apache.commons.collections15.Bag;

/**
 * Accumulates the distinct tokens of one or more descriptions into a single sorted word set;
 * repeated calls only grow it.
 */
public class CampaignVectorGeneration {
    
    private SortedSet<String> wordSet; 
    
    public CampaignVectorGeneration(){
        // wordSet contains the sorted words of the given campaign descriptions
        wordSet = new TreeSet<String>();
    }
    
    // create the campaign vector from the distinct words of the description
    /**
     * Takes each word description of the campaign and tokenises it by TermsProcessing and add them to the established term vector
     */
    public void generateVector(String wordDescription, TermsProcessing tp){
        try {
            Bag<String> wordFrequencies =  tp.getWordContentTokens(wordDescription);
            // Only the distinct tokens are kept, so counts from the bag are dropped and a word
            // seen twice adds nothing.
            wordSet.addAll(wordFrequencies.uniqueSet());
        } catch (Exception ex) {
            // Any tokenising failure is logged and swallowed, leaving the set as it was before
            // this call.
            Logger.getLogger(CampaignVectorGeneration.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * return generated vector 
     */
    
    public SortedSet<String> getGeneratedVector(){
            // Returns the live set, not a copy, so later generateVector calls change what a caller
            // already holds.
            return wordSet;
    }
    
}
