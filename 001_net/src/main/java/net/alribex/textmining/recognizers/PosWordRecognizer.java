/*
 * Part-of-speech stage: keeps only WORD tokens, tags the longer ones with an OpenNLP tagger and
 * retypes them NOUN, ADJECTIVE, ADVERB or VERB, and gathers word statistics that the getters read
 * after recognize. All counters and sums live in fields that are never reset, so a second call on
 * the same instance adds to the first call's figures, and the ratios are recomputed from those
 * totals.
 */
package net.alribex.textmining.recognizers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.alribex.textmining.tokenizers.Token;
import net.alribex.textmining.tokenizers.TokenType;

import opennlp.tools.postag.POSTaggerME;

public class PosWordRecognizer extends IRecognizer {

	public static final List<TokenType> allowableTokenTypes = Arrays.asList(
			TokenType.NOUN,
			TokenType.VERB,
			TokenType.ADJECTIVE,
			TokenType.ADVERB);
	
	/**
	 * Words of this length or shorter skip tagging and stay WORD in the output.
	 */
	public static int MIN_WORD_LENGTH = 2;

	private int nbOfWords;

	private int nbOfPosTagged;

	private int nbOfNouns;

	private int nbOfAdverbs;

	private int nbOfAdjectives;

	private int nbOfVerbs;

	/**
	 * Distinct capitalised word values divided by distinct other word values; not updated when no
	 * lowercase word has been seen.
	 */
	private double ratioOfUpperLower;

	private double ratioOfVerbAdverb;

	private double ratioOfNounAdjective;

	private double meanWordsLength;

	private int totalLength;

    POSTaggerME taggerModel;

	public PosWordRecognizer(POSTaggerME tm) {
		
		taggerModel = tm;
		
	}
	

	@Override
	public List<Token> recognize(List<Token> tokens) {

		List<Token> outputTokens = new ArrayList<Token>();
        // Sets, so repeated words count once: "Paris Paris cat dog" gives 1 upper and 2 lower, a
        // ratio of 0.5.
        HashSet<String> lowercase = new HashSet<String>();
        HashSet<String> uppercase = new HashSet<String>();

		for (Token token : tokens) {
	    
            final String tokenValue = token.getValue();
            final TokenType tokenType = token.getType();
			
            // Tokens of any other type, including ones retyped by earlier recognizers, are not
            // copied to the output.
            if (tokenType == TokenType.WORD) {
                
		nbOfWords++;
				
		//compute the length
                final int length = tokenValue.length();
		totalLength += length;
		
                if (tokenType == TokenType.WORD) {
                    if(tokenValue.matches( "[\\p{Upper}]{1}.*")) {
                        uppercase.add(tokenValue);
                    } else {
                        lowercase.add(tokenValue);
                    }
                }
		
		//POS TAG
                if(tokenValue.length() > MIN_WORD_LENGTH) {
                    // The tagger returns the word joined to its tag, such as "dogs/NNS"; removing
                    // "dogs/" leaves "NNS", whose first letter picks NOUN.
                    final String tag = taggerModel.tag(tokenValue).replace(tokenValue + "/", "");

                    if (tag.startsWith("N")) {
                        token.setType(TokenType.NOUN);
                        nbOfNouns++;
                    } else if (tag.startsWith("J")) {
                        token.setType(TokenType.ADJECTIVE);
                        nbOfAdjectives++;
                    } else if (tag.startsWith("R")) {
                        token.setType(TokenType.ADVERB);
                        nbOfAdverbs++;
                    } else if (tag.startsWith("V")) {		    
                        token.setType(TokenType.VERB);
                        nbOfVerbs++;
                    } else {
                        // Words with any other tag are dropped from the output, though they were
                        // already counted in nbOfWords and the length total.
                        continue;
                    }
                }

		outputTokens.add(token);
				
		nbOfPosTagged = nbOfNouns+nbOfAdjectives+nbOfAdverbs+nbOfVerbs;
		
            }
	}
		
	// Each ratio is only computed when its divisor is positive, avoiding division by zero;
	// otherwise the previous value stays.
	if(nbOfWords > 0) {
		meanWordsLength = (Double.valueOf(totalLength))/(Double.valueOf(nbOfWords));
	}
	if(nbOfAdverbs > 0) {
		ratioOfVerbAdverb = (Double.valueOf(nbOfVerbs))/(Double.valueOf(nbOfAdverbs));
	}
	if(nbOfAdjectives > 0) {
		ratioOfNounAdjective = (Double.valueOf(nbOfNouns))/(Double.valueOf(nbOfAdjectives));
	}
        final int nbOfLowercaseWords = lowercase.size();
    	if(nbOfLowercaseWords > 0) {
            ratioOfUpperLower = (Double.valueOf(uppercase.size()))/(Double.valueOf(nbOfLowercaseWords));
	}
        return outputTokens;
    }

    /**
     * @return the nbOfWords
     */
    public int getNbOfWords() {
	return nbOfWords;
    }

    /**
     * @return the rationOfUpperLower
     */
    public double getRationOfUpperLower() {
	return ratioOfUpperLower;
    }

    /**
     * @return the meanWordsLength
     */
    public double getMeanWordsLength() {
	return meanWordsLength;
    }

    /**
     * @return the nbOfPosTagged
     */
    public int getNbOfPosTagged() {
	return nbOfPosTagged;
    }

    /**
     * @return the ratioOfUpperLower
     */
    public double getRatioOfUpperLower() {
	return ratioOfUpperLower;
    }

    /**
     * @return the ratioOfVerbAdverb
     */
    public double getRatioOfVerbAdverb() {
	return ratioOfVerbAdverb;
    }


    /**
     * @return the ratioOfNounAdjective
     */
    public double getRatioOfNounAdjective() {
	return ratioOfNounAdjective;
    }
}
