/*
 * Runs recognizers in list order, each taking the previous one's output, so a stage that drops or
 * retypes tokens changes what later stages see.
 */
package net.alribex.textmining.recognizers;

import java.util.LinkedList;
import java.util.List;

import net.alribex.textmining.tokenizers.Token;

public class RecognizerChain extends IRecognizer {
    
    private List<IRecognizer> recognizers;
    
    public RecognizerChain(List<IRecognizer> recognizers) {
	this.setRecognizers(recognizers);
    }

    /**
     * @param recognizers the recognizers to set
     */
    private void setRecognizers(List<IRecognizer> recognizers) {
	this.recognizers = recognizers;
    }
    
    @Override
    public List<Token> recognize(List<Token> tokens) {
	
	List<Token> recognizedTokens = new LinkedList<Token>();
	
	// Copied so the caller's list is not passed on; the Token objects inside are shared and may
	// still be retyped.
	recognizedTokens.addAll(tokens);
	
	for(IRecognizer recognizer : recognizers) {
	    recognizedTokens = recognizer.recognize(recognizedTokens);
	}
	
	return recognizedTokens;
	
    }
    
}
