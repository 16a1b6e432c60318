/*
 * Measures the writing style of English text by running each sentence through a chain of boundary,
 * stopword and part-of-speech recognizers and summing their counts. The avg fields serve as
 * running sums while computeStylometricFeatures runs, and statsPerSentence or statsPerArticle then
 * divides them in place, so the getters return averages only after one of those two calls. The
 * sums are never reset, so each instance serves one text; main follows this by building a new
 * instance per file while reusing a single POS tagger. Recognized token values also build up in a
 * multiset of words. The main method walks a data directory, splits each file into sentences and
 * logs the averages.
 */
package net.alribex.textmining.classification;

import com.google.common.collect.ConcurrentHashMultiset;
import com.google.common.collect.Multiset;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.textmining.nlp.PosTagging;
import net.alribex.textmining.nlp.SentenceSplitter;
import net.alribex.textmining.recognizers.BoundaryRecognizer;
import net.alribex.textmining.recognizers.IRecognizer;
import net.alribex.textmining.recognizers.PosWordRecognizer;
import net.alribex.textmining.recognizers.RecognizerChain;
import net.alribex.textmining.recognizers.StopwordRecognizer;
import net.alribex.textmining.tokenizers.Token;

import opennlp.tools.postag.POSTaggerME;
import opennlp.tools.sentdetect.SentenceDetectorME;

import org.apache.lucene.util.Version;
import org.mortbay.log.Log;

/**
 * Computes stylometric features (word, punctuation, emoticon and part-of-speech statistics) of texts.
 *
 */
public class StylometricFeatures {
  
   public static final Version LUCENE_VERSION = Version.LUCENE_46;  
   /**
    * Counts every recognized token value over all processed sentences; a repeated value raises its
    * count instead of adding a new entry.
    */
   private final Multiset<String> words;
   
   /**
    * Each avg field starts at zero and holds a running sum until statsPerSentence or
    * statsPerArticle divides it by the sentence count.
    */
   private double avgPunctuation=0;
   private double avgEmoticons=0;
   private double avgSentenceLength=0;
   private double avgNbWords=0;
   private double avgWordsLength=0;
   private double avgRationOfUpperLower=0;
   private double avgNbPOSTagged=0;
   private double avgVerbAdverbRate=0;
   private double avgNounAdjectiveRate=0;
   private int sentencesCount=0;
   /**
    * Passed to every PosWordRecognizer built per sentence; package-private so main can hand it to
    * the next instance without loading the model again.
    */
   POSTaggerME tagger=null;

   /**
    * The tagger is stored as given, and each later analysis passes it on to PosWordRecognizer
    * unchanged.
    */
   public StylometricFeatures(POSTaggerME tm){ 
        words = ConcurrentHashMultiset.create();
        tagger=tm;
    }
    
    
    /**
     * Analyzes content as one unit, then divides each sum by nbSentences to get a per-sentence
     * average for the whole text. For example, 120 characters of content with nbSentences 4 gives
     * avgSentenceLength 30. An nbSentences of 0 turns each sum into NaN or infinity. Unlike
     * statsPerSentence, it logs nothing.
     */
    public void statsPerArticle(String content,int nbSentences){
       
        try {
            computeStylometricFeatures(content, "en");
        } catch (Exception ex) {
            Logger.getLogger(StylometricFeatures.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        avgSentenceLength=(avgSentenceLength/nbSentences);
        avgEmoticons=(avgEmoticons/nbSentences);
        avgNbPOSTagged=(avgNbPOSTagged/nbSentences);
        avgNbWords=(avgNbWords/nbSentences);
        avgPunctuation=(avgPunctuation/nbSentences);
        avgRationOfUpperLower=(avgRationOfUpperLower/nbSentences);
        avgWordsLength=(avgWordsLength/nbSentences);
        avgNounAdjectiveRate=(avgNounAdjectiveRate/nbSentences);
        avgVerbAdverbRate=(avgVerbAdverbRate/nbSentences);
        sentencesCount=nbSentences;
    }
    
    
    
    /**
     * Analyzes each sentence on its own, so recognizer counts stay per sentence, then averages
     * over the array length. For example, sentences of 10 and 20 characters sum to 30, and
     * dividing by 2 gives avgSentenceLength 15. An empty array divides by zero and gives NaN
     * averages.
     */
    public void statsPerSentence(String[] sentences) {
        sentencesCount=sentences.length;
        for(String sentence:sentences){
                // A sentence that throws is logged and skipped but still counts in sentencesCount,
                // which lowers every average.
                try {
                        computeStylometricFeatures(sentence, "en");
                } catch (Exception ex) {
                        Logger.getLogger(StylometricFeatures.class.getName()).log(Level.SEVERE, null, ex);
                }
        }
        
        // The division overwrites the sums in place, so a second call on the same instance would
        // divide values that are already averages.
        avgSentenceLength=(avgSentenceLength/sentencesCount);
        avgEmoticons=(avgEmoticons/sentencesCount);
        avgNbPOSTagged=(avgNbPOSTagged/sentencesCount);
        avgNbWords=(avgNbWords/sentencesCount);
        avgPunctuation=(avgPunctuation/sentencesCount);
        avgRationOfUpperLower=(avgRationOfUpperLower/sentencesCount);
        avgWordsLength=(avgWordsLength/sentencesCount);
        avgNounAdjectiveRate=(avgNounAdjectiveRate/sentencesCount);
        avgVerbAdverbRate=(avgVerbAdverbRate/sentencesCount);
        
        showPageStats();
    }
    
    /**
     * Logs seven of the averages; the verb/adverb and noun/adjective rates are kept in their
     * fields but not logged.
     */
    private void showPageStats(){
        Log.info("-->STATS:\n*avgNbWords="+avgNbWords +"\n*avgPunctuation="+avgPunctuation+
                            "\n*avgEmoticons="+avgEmoticons+"\n*avgSentenceLength="+avgSentenceLength+
                            "\n*avgRationOfUpperLower="+avgRationOfUpperLower+"\n*avgNbPOSTagged="+avgNbPOSTagged+
                            "\n*avgWordsLength=" + avgWordsLength);
    }
    
    /**
     * Joins the non-empty lines, each ending in "\n"; for example, lines "a", "", "b" give
     * "a\nb\n". A line of only spaces is kept, because isEmpty checks length alone. On IOException
     * the text read so far is returned. The reader is not closed here.
     */
    public static String getReadersContent(BufferedReader reader){
        String strLine;
        String text="";
        try {
            //Read line by line, skipping empty lines
            
            while ((strLine = reader.readLine()) != null)   {
                if(!strLine.isEmpty()){
                    text=text+strLine+"\n";
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(StylometricFeatures.class.getName()).log(Level.SEVERE, null, ex);
        } 
        return text;
    }
    


    /**
     * Builds new recognizers on every call, so their counters reflect only this sentence before
     * being added to the sums. Any exception propagates to the caller, which logs it.
     */
    private void computeStylometricFeatures(String sentence,String language) throws Exception {

        BoundaryRecognizer br = new BoundaryRecognizer();
        PosWordRecognizer postag = new PosWordRecognizer(tagger);

        // The chain applies boundary recognition first, then stopword removal for the given
        // language, then POS tagging.
        RecognizerChain recognizerChain =
                new RecognizerChain(Arrays.asList(
                        new IRecognizer[]{
                    br, 
                    new StopwordRecognizer(language),
                    postag
                }));       
        
        List<Token> alltokens = recognizerChain.getBasicTokens(sentence);
        // The POS and boundary counters below are read only after recognize has run the chain over
        // the basic tokens.
        List<Token> recognizedTokens = recognizerChain.recognize(alltokens);
        int nbOfWords = postag.getNbOfWords();
        
        //nr. of words
        avgNbWords+=nbOfWords;
        // Only tokens returned by the chain enter the words multiset, and they keep adding up
        // across sentences.
        for (Token token : recognizedTokens) {
            String term = token.getValue();
            words.add(term);    
        }
        
        
        //mean word length
        avgWordsLength+=postag.getMeanWordsLength();
        //nb of punctuation
        avgPunctuation+=br.getCountNbPunctuationTokens();
        //nb of emoticons
        avgEmoticons+=br.getCountNbEmoticonTokens();
        //ratio of Upper to Lower
        avgRationOfUpperLower+=postag.getRationOfUpperLower();
        
        
        
        //ratio of verbs/adverbs
        avgVerbAdverbRate+=postag.getRatioOfVerbAdverb();
        //ratio of nouns/adjectives
        avgNounAdjectiveRate+=postag.getRatioOfNounAdjective();
        // Adds this sentence's count of POS-tagged tokens, which is averaged later like the other
        // sums.
        avgNbPOSTagged+=postag.getNbOfPosTagged();
        //Sentence length
        avgSentenceLength+=sentence.length();
                
        
    }
    
    /**
     * Returns the field itself, so changes the caller makes show up in later calls and in the
     * counts.
     */
    public Multiset<String> getWords(){
        return words;
    }

    public double getAvgPunctuation() {
        return avgPunctuation;
    }

    public double getAvgSentenceLength() {
        return avgSentenceLength;
    }

    public double getAvgNbPOSTagged() {
        return avgNbPOSTagged;
    }

    public double getAvgNbEmoticons() {
        return avgEmoticons;
    }

    public double getAvgWords() {
        return avgNbWords;
    }

    public double getAvgWordsLength() {
        return avgWordsLength;
    }

    public double getAvgRationOfUpperLower() {
        return avgRationOfUpperLower;
    }
    //collect the files of all subdirectories of path

    private static List<File> prepareTrainingPages(String path) {
        // Goes one level deep only: every entry directly under path must be a directory, because
        // File.listFiles returns null for a non-directory.
        File base = new File(path);
        List<File> files = new ArrayList<File>();
        
        // iterate over the subdirs to create training files
        for (File newsgroup : base.listFiles()) {
            // add training file
            files.addAll(Arrays.asList(newsgroup.listFiles()));
        }
        // shuffle files
        Collections.shuffle(files);
        
        // The list is shuffled, so file order can differ from run to run.
        return files;
    }
    
    public int getSentencesCount(){
        return sentencesCount;
    }
    
    
    
    
    public double getAvgVerbAdverbRate() {
        return avgVerbAdverbRate;
    }
    
    
    
    public double getAvgNounAdjectiveRate() {
        return avgNounAdjectiveRate;
    }
    
    /**
     * Returns the same value as getSentencesCount, widened to double.
     */
    public double getNbSentences() {
        return sentencesCount;
    }

    public static void main(String[] args) {
        // TEST_PATH holds the same path as the literal passed on the next line.
        final String TEST_PATH="/home/user/WORKSPACE/CLASSIFICATION/DATA/smallerTest";
        final List<File> files = prepareTrainingPages("/home/user/WORKSPACE/CLASSIFICATION/DATA/smallerTest");
        
        BufferedReader breader=null;
        // getSentenceSplitter returns null when its model is absent; sentDetect then throws for
        // each file, and the generic catch logs it.
        SentenceDetectorME sentenceSplitter=SentenceSplitter.getSentenceSplitter();
        // The first instance exists to load the POS tagger once; its tagger is handed to each
        // per-file instance.
        StylometricFeatures fc= new StylometricFeatures(PosTagging.getPosTagger());
        for(File file:files){
            try {
                System.out.println("\n\nfile="+file);
                breader =new BufferedReader(new FileReader(file));
                // Reads the whole file into one string before splitting it into sentences.
                String text=StylometricFeatures.getReadersContent(breader);
                
                String[] sentences  = sentenceSplitter.sentDetect(text);
                // A fresh instance serves each file, so each file's statistics start from zero.
                fc = new StylometricFeatures(fc.tagger);
                fc.statsPerSentence(sentences);
                
            } catch (FileNotFoundException ex) {
                Logger.getLogger(StylometricFeatures.class.getName()).log(Level.SEVERE, null, ex);
            } catch (Exception ex) {
                Logger.getLogger(StylometricFeatures.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        try {
            breader.close();
        } catch (IOException ex) {
            Logger.getLogger(StylometricFeatures.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
