/*
 * Marks WORD tokens whose lowercased text is in a per-language stop-word set as STOP_WORD, leaving
 * all tokens in the list and in order. The set is built in the constructor by initStopWords, which
 * starts from the default stop set of a Lucene language analyzer, for English and French merges in
 * words from a bundled resource file, and then adds a fixed list of web-related words. recognize
 * only reads the set, so it relies on initStopWords having succeeded first.
 */
package net.alribex.textmining.recognizers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.textmining.nlp.CompleteStopWordLists;
import net.alribex.textmining.nlp.TermsProcessing;
import net.alribex.textmining.tokenizers.Token;
import net.alribex.textmining.tokenizers.TokenType;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.cz.CzechAnalyzer;
import org.apache.lucene.analysis.de.GermanAnalyzer;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.analysis.es.SpanishAnalyzer;
import org.apache.lucene.analysis.fi.FinnishAnalyzer;
import org.apache.lucene.analysis.fr.FrenchAnalyzer;
import org.apache.lucene.analysis.it.ItalianAnalyzer;
import org.apache.lucene.analysis.nl.DutchAnalyzer;
import org.apache.lucene.analysis.no.NorwegianAnalyzer;
import org.apache.lucene.analysis.pt.PortugueseAnalyzer;
import org.apache.lucene.analysis.ro.RomanianAnalyzer;
import org.apache.lucene.analysis.ru.RussianAnalyzer;
import org.apache.lucene.analysis.sv.SwedishAnalyzer;
import org.apache.lucene.analysis.tr.TurkishAnalyzer;

public class StopwordRecognizer extends IRecognizer {
    
    /**
     * Matches are exact against lowercased token text, so an entry containing an uppercase letter
     * will not match.
     */
    private HashSet<String> stopWords;
    
    //This includes stop-words often found in footers, navigation, advertising, etc
    private List<String> webrelated = Arrays.asList(
    	"http",
    	"hours",
    	"year",
    	"today",
    	"post",
    	"blog",
    	"share",
    	"twitter",
    	"facebook",
    	"linkedin",
    	"login",
    	"comment",
    	"address",
    	"adobe",
    	"spam",
    	"background",
    	"height",
    	"width",
    	"advertisement",
    	"nbsp"
    		);        
    
    private static final String PATH_TO_ENGLISH_STOP_WORDS_LIST = "stopWordsEnglish.txt";
    private static final String PATH_TO_FRENCH_STOP_WORDS_LIST = "stopWordsFrench.txt";


    public StopwordRecognizer(String language) {

	this.initStopWords(language);
	
    }
    
    public boolean initStopWords(String language) {
	
	// Becomes false when the language matches none of the else-if branches and is not in
	// TermsProcessing.SUPPORTED_LANGUAGES; the web words are then not added.
	boolean linguisticResourcesExist = true;
	
	// "ca" is given the English list as well, and both are completed from the English resource
	// file.
	if (language.equals("en") || language.equals("ca")) {
	    stopWords = getStopWordsFor(EnglishAnalyzer.getDefaultStopSet());
	    completeStopWordsForLuceneList("en");
	} 
	
	if (language.equals("fr")) {
	    stopWords = getStopWordsFor(FrenchAnalyzer.getDefaultStopSet());
	    completeStopWordsForLuceneList("fr");
	} else if (language.equals("it")) {
	    stopWords = getStopWordsFor(ItalianAnalyzer.getDefaultStopSet());
	} else if (language.equals("de")) {
	    stopWords = getStopWordsFor(GermanAnalyzer.getDefaultStopSet());
	} else if (language.equals("es")) {
	    stopWords = getStopWordsFor(SpanishAnalyzer.getDefaultStopSet());
	} else if (language.equals("pt")) {
	    stopWords = getStopWordsFor(PortugueseAnalyzer.getDefaultStopSet());
	} else if (language.equals("sv")) {
	    stopWords = getStopWordsFor(SwedishAnalyzer.getDefaultStopSet());
	} else if (language.equals("no")) {
	    stopWords = getStopWordsFor(NorwegianAnalyzer.getDefaultStopSet());
	} else if (language.equals("fi")) {
	    stopWords = getStopWordsFor(FinnishAnalyzer.getDefaultStopSet());
	} else if (language.equals("nl")) {
	    stopWords = getStopWordsFor(DutchAnalyzer.getDefaultStopSet());
	} else if (language.equals("cz")) {
	    stopWords = getStopWordsFor(CzechAnalyzer.getDefaultStopSet());
	} else if (language.equals("ru")) {
	    stopWords = getStopWordsFor(RussianAnalyzer.getDefaultStopSet());
	} else if (language.equals("tr")) {
	    stopWords = getStopWordsFor(TurkishAnalyzer.getDefaultStopSet());
	} else if (language.equals("ro")) {
	    stopWords = getStopWordsFor(RomanianAnalyzer.getDefaultStopSet());
	} else if(!TermsProcessing.SUPPORTED_LANGUAGES.contains(language)) {
	    System.out.println("Language *".concat(language).concat("* is not supported. Processing will end. "));
	    linguisticResourcesExist = false;
	}
	
	if(linguisticResourcesExist) {
	    //add common words related to web artifacts (navigation, footer, advertisement, etc)
	    stopWords.addAll(webrelated);
	}
		
	return linguisticResourcesExist;
		
    }

    
    
    
    /**
     * Lucene default stop sets are walked as raw elements and each is cast to char[], so a set
     * holding any other element type throws ClassCastException.
     */
    private HashSet<String> getStopWordsFor(Set<?> list) {
		
		//Conversion
		HashSet<String> swds = new HashSet<String>();
		
		Iterator<?> iter = list.iterator();
		
		while(iter.hasNext()) {
			char[] stopWord = (char[]) iter.next();
			swds.add(new String(stopWord));
		}
		
		return swds;
    }
    
    /**
     * Must run after stopWords is assigned, because it starts from a copy of the current set and
     * then replaces the field with the enlarged copy.
     */
    public void completeStopWordsForLuceneList(String lang) {

		HashSet<String> completed = new HashSet<String>();
		
		completed.addAll(stopWords);
		try {
			InputStream in = null;
			
			// The resource is looked up through the class loader of TermsProcessing, by file name
			// at the classpath root.
			if(lang.equals("en")) {
		    	in = TermsProcessing.class.getClassLoader().getResourceAsStream(PATH_TO_ENGLISH_STOP_WORDS_LIST);
			}
			
			if(lang.equals("fr")) {
				in = TermsProcessing.class.getClassLoader().getResourceAsStream(PATH_TO_FRENCH_STOP_WORDS_LIST);
			}
			
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			while ((strLine = br.readLine()) != null) {
				// A line like "le | article" yields "le": text before the first bar, trimmed;
				// lines without a bar are trimmed whole, and blank results are skipped.
				if(!strLine.isEmpty()) {
					String stopWord;
					if(strLine.contains("|")) {
					    stopWord = strLine.split("[|]")[0].trim();
					} else {
					    stopWord = strLine.trim();
					}
					
					if(!stopWord.isEmpty() && !stopWords.contains(stopWord)) {
					    completed.add(stopWord);
					}
					
				}
			}
		} catch (IOException ex) {
			// On a read error the words gathered so far are still kept, since the field is
			// replaced after the catch.
			Logger.getLogger(CompleteStopWordLists.class.getName()).log(Level.SEVERE, null, ex);
		}
		
		stopWords = completed;
		
    }

    @Override
    public List<Token> recognize(List<Token> tokens) {

	List<Token> recognizedTokens = new ArrayList<Token>();

	for(Token token : tokens) {
				
	    if(token.getType() == TokenType.WORD) {
	
		// Lowercasing first lets "The" match the entry "the"; tokens of other types, including
		// ones already retyped, are left as they are.
		if(stopWords.contains(StringUtils.lowerCase(token.getValue()))){
		    token.setType(TokenType.STOP_WORD);
		}
		
	    }
	    
	    recognizedTokens.add(token);
	    
	}

		return recognizedTokens;
    }

    public HashSet<String> getStopWords() {
        return stopWords;
    }
}
