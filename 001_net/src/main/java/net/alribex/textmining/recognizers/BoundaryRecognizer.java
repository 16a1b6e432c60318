/*
 * Classifies tokens whose text is made mostly of punctuation, marking them EMOTICON or PUNCTUATION
 * and counting each kind, while dropping blank tokens and passing every other token through
 * unchanged and in order. recognize works on the Token objects it is given, so their types change
 * in place, and the counters keep growing across calls on one instance.
 */
package net.alribex.textmining.recognizers;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.alribex.textmining.tokenizers.Token;
import net.alribex.textmining.tokenizers.TokenType;

public class BoundaryRecognizer extends IRecognizer {
    
    /**
     * Whole-token pattern: at most one character, then one or more punctuation marks, then at most
     * one character, so ":)" and "!?" fit but "vendredi..." does not.
     */
    private Pattern punctuationPattern = Pattern.compile(".?[\\p{Punct}]{1,}.?");
    /**
     * Checked before PUNCTUATION: one of > : ; { [ followed by one or more of - = / { } ) ( * <,
     * so ":)" and ";))" become emoticons while "??" falls to punctuation.
     */
    private static final String EMOTICON = "[\\>\\:\\;\\{\\[][-=\\/\\{\\}\\)\\(\\*\\<]+";
    private static final String PUNCTUATION = ".?[\\p{Punct}]{1,}.?";
    
    private static Logger logger = Logger.getLogger(BoundaryRecognizer.class.getName());
    
    protected int countNbPunctuationTokens;
    protected int countNbEmoticonTokens;

    @Override
    public List<Token> recognize(List<Token> tokens) {

	List<Token> extractedTokens = new LinkedList<Token>();
	Pattern pPunct = punctuationPattern;

	for (Token token : tokens) {
            
	    String tokenValue = token.getValue();
	    
	    if (!tokenValue.trim().isEmpty()) {

		if (!tokenValue.matches("[\\p{Alpha}]{1,}")) {

		    Matcher m = pPunct.matcher(tokenValue);

		    if (m.matches()) {

		    	String mtok = m.group();

		    	if (mtok.matches(EMOTICON)) {

		    		token.setType(TokenType.EMOTICON);
		    		countNbEmoticonTokens++;
		    	}

		    	else if (mtok.matches(PUNCTUATION)) {
		    		token.setType(TokenType.PUNCTUATION);
		    		countNbPunctuationTokens++;
		    	}
		    }
		}
		
		extractedTokens.add(token);
	    }
		
	}
		
	return extractedTokens;
    }

	public int getCountNbPunctuationTokens() {
		return countNbPunctuationTokens;
	}

	public int getCountNbEmoticonTokens() {
		return countNbEmoticonTokens;
	}
    
    
    
    //TESTS
    public static void main(String[] args) {	
		
		//params
		String text = ":)" +
				" ??" +
				" :*" +
				" ;*ALGUNA vez" +
				" >:D<" +
				" vendredi..." +
				" You're :h going to have a kid?!! ;))" +
				" ";
		
		try {
			
			//create result object
			BoundaryRecognizer recognizer = new BoundaryRecognizer();
						
			//get tokens
			List<Token> recognizedTokens = recognizer.recognize(recognizer.getBasicTokens(text));
			
			System.out.println("\n\nRESULTS = ");
			for(Token tok : recognizedTokens) {
				System.out.println(tok.toString());
			}

		} catch (Exception e1) {
			logger.log(Level.SEVERE, null, e1);
		}
	}


	
}
