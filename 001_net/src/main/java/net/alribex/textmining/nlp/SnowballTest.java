/*
 * Stems words with a Snowball stemmer chosen by class name and, separately, tokenizes French text
 * with Lucene's French analyzer. main runs both on sample input.
 */
package net.alribex.textmining.nlp;

import java.io.IOException;
import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.fr.FrenchAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.util.Version;
import org.tartarus.snowball.SnowballProgram;

public class SnowballTest {

    private SnowballProgram stemmer;
		
		private static FrenchAnalyzer analyzer;
		
	/**
	 * Loads org.tartarus.snowball.ext plus the given name by reflection and instantiates it. On
	 * any failure a message is printed and stemmer stays null.
	 */
	@SuppressWarnings("unchecked")
	public SnowballTest(String stemmerClass) {
		try {
			Class stemClass = Class.forName("org.tartarus.snowball.ext." + stemmerClass);
			stemmer = (SnowballProgram) stemClass.newInstance();
		} catch (Exception e) {
			String msg = "Correct class was not given please use e.g. \"PorterStemmer\" "
					+ " from: http://lucene.apache.org/java/2_4_0/api/contrib-snowball/index.html"
					+ "\nReceived: "
					+ stemmerClass
					+ " transformed to org.tartarus.snowball.ext."
					+ stemmerClass;
			System.out.println(msg);
		}
	}

	/**
	 * Puts the token in the stemmer's buffer, stems it in place and reads the buffer back.
	 */
	public String stem(String token) {
		stemmer.setCurrent(token);
		stemmer.stem();
		return stemmer.getCurrent();
	}

	/**
	 * Stems whatever the last setCurrent left in the buffer and returns the stemmer's boolean
	 * result, not the text.
	 */
	public boolean stem() {
		return stemmer.stem();
	}
	
	//lucene
	private static String analyze(final String text) throws IOException {
        // term has 100 slots, so the input must yield at most 100 tokens. The result is each token
        // followed by one space.
        int i = 0;
        String result = "";
        String[] term=new String[100];
        // A new analyzer is built on every call and stored in the static field.
        analyzer = new FrenchAnalyzer(Version.LUCENE_43);
        TokenStream stream = analyzer.tokenStream("contents", new StringReader(text));
        // Lucene's TokenStream contract requires reset before the first incrementToken.
        stream.reset();
        CharTermAttribute charTermAttribute = stream.getAttribute(CharTermAttribute.class);
        while(stream.incrementToken()) {
        	term[i]=(charTermAttribute).toString();
        	result=result+term[i]+" ";
        	i++;
        }   
        
        return result;
    }
	
	
	public static void main(String[] args) {
            
             try {
                 SnowballTest lt = new SnowballTest("PorterStemmer");
                 
                 // Both forms go through the Porter stemmer and are printed together so their
                 // stems can be compared.
                 String stem1 = lt.stem("muchoir");
                 String stem2 = lt.stem("muchoirs");
                 System.out.println("stem1="+stem1+", stem2="+stem2);
                 
                 String input="mettre le tiens pralin\u00e9 et le beurre et m\u00e9langer pendant 5 minutes environ \u00e0 vitesse moyenne. Ajouter progressivement (cuill\u00e8re par cuill\u00e8re) la cr\u00e8me p\u00e2tissi\u00e8re et monter \u00e0 pleine vitesse pendant 10 minutes environ. La cr\u00e8me va s'all\u00e9ger. Dresser \u00e0 la poche";
                 System.out.println(analyze(input));
             } catch (IOException ex) {
                 Logger.getLogger(SnowballTest.class.getName()).log(Level.SEVERE, null, ex);
             }
             
	}

}
