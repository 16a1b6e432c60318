/*
 * Accumulates shallow stylometric measures for a text: word, punctuation and emoticon counts,
 * character length, upper/lower and POS-based ratios, and a multiset of recognized token values.
 * computeStylometricFeatures runs one piece of text through a boundary, stopword and POS
 * recognizer chain and adds each measure into the avg* fields. Those fields hold running sums
 * until statsPerSentence or statsPerArticle divides them by a sentence count. Each instance serves
 * one text, since a second stats call adds new sums onto values already divided. main applies this
 * per file, sharing one POS tagger across instances.
 */
package net.alribex.textmining;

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
 * Parses a piece of text and stores token-based, shallow text analysis features
 * like sentence length, number of punctuation marks, list of words and POS tags.
 */
public class StylometricFeatures {

    public static final Version LUCENE_VERSION = Version.LUCENE_46;
    
    /**
     * Counts each recognized token value across all calls, in a thread-safe multiset.
     */
    private final Multiset<String> words = ConcurrentHashMultiset.create();
    /**
     * Every avg* field is a sum while computeStylometricFeatures runs and becomes an average only
     * after a stats method divides it.
     */
    private double avgPunctuation =0.0;
    private double avgEmoticons =0.0;
    private double avgSentenceLength =0.0;
    private double avgNbWords =0.0;
    private double avgWordsLength =0.0;
    private double avgRationOfUpperLower =0.0;
    private double avgNbPOSTagged=0.0;
    private double avgVerbAdverbRate=0.0;
    private double avgNounAdjectiveRate=0.0;
    private int sentencesCount = 0;
    
    /**
     * Tagger handed to every PosWordRecognizer this instance builds.
     */
    POSTaggerME tagger;
    
    public StylometricFeatures(POSTaggerME tm){
        this.tagger = tm;
    }


    /**
     * Runs the chain once over the whole content but divides by the caller's sentence count, so
     * 120 words with nbSentences 4 give avgNbWords 30. A failure is logged, and any sums added
     * before it are still divided. An nbSentences of 0 leaves NaN or infinite values.
     */
    public void statsPerArticle(String content, int nbSentences){
        try {
            computeStylometricFeatures(content, "en");
        } catch (Exception ex) {
            Logger.getLogger(StylometricFeatures.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        avgSentenceLength/=nbSentences;
        avgEmoticons/=nbSentences;
        avgNbPOSTagged/=nbSentences;
        avgNbWords/=nbSentences;
        avgPunctuation/=nbSentences;
        avgRationOfUpperLower/=nbSentences;
        avgWordsLength/=nbSentences;
        avgNounAdjectiveRate /=nbSentences;
        avgVerbAdverbRate/=nbSentences;
        
        sentencesCount = nbSentences;
    }
    
    
    /**
     * Averages the per-sentence sums over sentences.length. An empty array divides by zero and
     * gives NaN.
     */
    public void statsPerSentence(String[] sentences){
        sentencesCount = sentences.length;
        // Each sentence is processed on its own; one that throws is logged and skipped but still
        // counts in the divisor. For word counts 10, 20 and 30 over three sentences, avgNbWords
        // ends as 20.
        for(String sentence: sentences){
            try {
                computeStylometricFeatures(sentence, "en");
            } catch (Exception ex) {
                Logger.getLogger(StylometricFeatures.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        avgSentenceLength/=sentencesCount;
        avgEmoticons/=sentencesCount;
        avgNbPOSTagged/=sentencesCount;
        avgNbWords/=sentencesCount;
        avgPunctuation/=sentencesCount;
        avgRationOfUpperLower/=sentencesCount;
        avgWordsLength/=sentencesCount;
        avgNounAdjectiveRate/=sentencesCount;
        avgVerbAdverbRate/=sentencesCount;
        
        showPageStats();
    }
    
    /**
     * Logs seven of the values; the verb/adverb and noun/adjective rates are left out.
     */
    private void showPageStats(){
       Log.info( "-->STATS:\n*avgNbWords=" + avgNbWords + 
                "\n*avgPunctuation=" + avgPunctuation +                 
                "\n*avgEmoticons=" + avgEmoticons +
                "\n*avgSentenceLength=" + avgSentenceLength+
                "\n*avgRationOfUpperLower=" +avgRationOfUpperLower+
                "\n*avgNbPOSTagged="+avgNbPOSTagged+
                "\n*avgWordsLength="+avgWordsLength);
    }
    
    /**
     * Joins the non-empty lines, each followed by a newline, so lines "a", "" and "b" give
     * "a\nb\n"; lines holding only spaces are kept. On a read error the text read so far is
     * returned, and the reader is not closed here.
     */
    public static String getReadersContent(BufferedReader reader){
        String text = "";
        
        String strLine;
        try {
            while ((strLine = reader.readLine()) != null)   {
               if(!(strLine.isEmpty())){
                    text+= strLine +"\n";
               }
            }
        } catch (IOException ex) {
            Logger.getLogger(StylometricFeatures.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return text;
    }

    /**
     * Recognizers are built on each call and chained boundary, stopword, then POS, with language
     * passed only to StopwordRecognizer. The count and ratio getters on br and postag are read
     * only after recognize has run, and each value is added to its matching sum.
     */
    private void computeStylometricFeatures(String sentence, String language) throws Exception {      
        
        BoundaryRecognizer br = new BoundaryRecognizer();          
        PosWordRecognizer postag = new PosWordRecognizer(tagger);        
        RecognizerChain recognizerChain = new RecognizerChain(
                                Arrays.<IRecognizer>asList(br,
                                                new StopwordRecognizer(language),                                                
                                                postag));
        
        List<Token> alltokens = recognizerChain.getBasicTokens(sentence);

        // Values of the tokens left after the chain feed the words multiset, so the same value
        // appearing in several sentences is counted each time.
        List<Token> recognizedTokens = recognizerChain.recognize(alltokens);
        
        int nbOfWords = postag.getNbOfWords();        
        avgNbWords += nbOfWords;
        
        for (Token token : recognizedTokens) {
            String term = token.getValue();
            words.add(term);
        }
        
        avgWordsLength+= postag.getMeanWordsLength();        
        avgPunctuation+=br.getCountNbPunctuationTokens();
        avgEmoticons+=br.getCountNbEmoticonTokens();        
        avgRationOfUpperLower += postag.getRationOfUpperLower();
        avgVerbAdverbRate += postag.getRatioOfVerbAdverb();
        avgNounAdjectiveRate += postag.getRatioOfNounAdjective();
        avgNbPOSTagged+=postag.getNbOfPosTagged();
        
        // Sentence length is counted in characters, spaces and punctuation included.
        avgSentenceLength+=sentence.length(); 
       
    }
    public Multiset<String> getWords() {
        return words;
    }

    public double getAvgPunctuation() {
        return avgPunctuation;
    }

    public double getAvgSentenceLength() {
        return avgSentenceLength;
    }  

    public double getAvgNbPOSTagged(){
        return avgNbPOSTagged;
    } 
    
    public double getAvgNbEmoticons(){
        return avgEmoticons;
    }
    
    public double getAvgWords(){
        return avgNbWords;
    }
    
    public double getAvgWordsLength(){
        return avgWordsLength;
    }    
    
    public double getAvgRationOfUpperLower(){
        return avgRationOfUpperLower;
    }
    
    
    /**
     * Gathers every file one level below each entry of path and shuffles them into random order.
     * Each entry directly under path must be a directory, since listFiles on a plain file returns
     * null.
     */
    private static List<File> prepareTrainingPages(String path) {
        File base = new File(path);
        List<File> files = new ArrayList<>();

        for (File newsgroup : base.listFiles()) {
            files.addAll(Arrays.asList(newsgroup.listFiles()));
        }

        Collections.shuffle(files);
        return files;
    }

    public int getSentencesCount() {
        return sentencesCount;
    }    

    public double getAvgVerbAdverbRate() {
        return avgVerbAdverbRate;
    }

    public double getAvgNounAdjectiveRate() {
        return avgNounAdjectiveRate;
    }    

    /**
     * Same count as getSentencesCount, returned as a double.
     */
    public double getNbSentences() {
        return sentencesCount;
    }
    
    public static void main(String[] args) {
        final String TEST_PATH = "/home/user/WORKSPACE/CLASSIFICATION/DATA/smallerTest";         
        List<File> files = prepareTrainingPages("/home/user/WORKSPACE/CLASSIFICATION/DATA/smallerTest");
        BufferedReader breader = null;
        SentenceDetectorME sentenceSplitter = SentenceSplitter.getSentenceSplitter();
        // A fresh instance is made for each file, so its sums and averages do not carry over.
        POSTaggerME posTagger = PosTagging.getPosTagger();
                
        // Each file is read whole, split into sentences by the OpenNLP detector and measured with
        // a new instance; errors are logged and the loop moves on.
        for (File file : files) {                        
            try {
                System.out.println("\n\nfile="+file);                
                breader = new BufferedReader(new FileReader(file));
                String text = getReadersContent(breader);
        
                String[] sentences = sentenceSplitter.sentDetect(text);  
                StylometricFeatures fc = new StylometricFeatures(posTagger);
                fc.statsPerSentence(sentences);
                
            }catch (FileNotFoundException e2) {
                Logger.getLogger(StylometricFeatures.class.getName()).log(Level.SEVERE, null, e2);
            } catch (Exception e) {
                Logger.getLogger(StylometricFeatures.class.getName()).log(Level.SEVERE, null, e);          
            } 
            
        }        
        
        try {
            if (breader != null) {
                breader.close();
            }
        } catch (IOException ex) {
            Logger.getLogger(StylometricFeatures.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
