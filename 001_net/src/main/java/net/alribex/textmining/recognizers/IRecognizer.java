/*
 * Base type for the recognizers: subclasses implement recognize to retype or filter a token list,
 * and getBasicTokens turns raw text into the starting list by pulling from a WordTokenizer until
 * it returns null.
 */
package net.alribex.textmining.recognizers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.textmining.tokenizers.Token;
import net.alribex.textmining.tokenizers.WordTokenizer;

public abstract class IRecognizer {
    
    abstract public List<Token> recognize(List<Token> tokens);
    
    public List<Token> getBasicTokens(String text) {
	List<Token> alltokens = new ArrayList<Token>();
	try {
	    WordTokenizer wordTokenizer = new WordTokenizer();
	    wordTokenizer.setText(text);
	    Token token;
	    while ((token = wordTokenizer.nextToken()) != null) {
		alltokens.add(token);
	    }
	} catch (IOException ex) {
	    // On an IOException the tokens read so far are still returned.
	    Logger.getLogger(PosWordRecognizer.class.getName()).log(Level.SEVERE, null, ex);
	}
	
	return alltokens;
    }
    

}
