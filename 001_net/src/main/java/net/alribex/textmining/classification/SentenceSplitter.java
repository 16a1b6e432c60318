/*
 * Loads an OpenNLP sentence detector from a model found on the classpath. getSentenceSplitter
 * reads the model again on each call and closes the stream afterwards. When the resource is absent
 * it logs that and returns null, and an IOException while reading prints the stack trace and also
 * yields null.
 */
package net.alribex.textmining.classification;

import java.io.IOException;
import java.io.InputStream;

import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.sentdetect.SentenceModel;

import org.mortbay.log.Log;

/**
 * Text is segmented into sentences based on the Natural language processing
 * resources of the <a href="http://opennlp.apache.org/">Apache OpenNLP
 * </a> tool, using OpenNLP's Maximum Entropy sentence detector.
 */
public class SentenceSplitter {

    /**
     * No leading slash, because ClassLoader.getResourceAsStream already resolves names from the
     * classpath root.
     */
    private static final String SENTENCE_SPLITTER_MODEL = "en-sent.bin";

    public static SentenceDetectorME getSentenceSplitter(){

         SentenceDetectorME sentenceSplitter = null;
         InputStream modelIn = null;
         SentenceModel model;


       try {

                modelIn = SentenceSplitter.class.getClassLoader().getResourceAsStream(SENTENCE_SPLITTER_MODEL);

                // A missing resource gives a null stream, so nothing is built and the method
                // returns null.
                if (modelIn != null) {
                    model = new SentenceModel(modelIn);
                    sentenceSplitter = new SentenceDetectorME(model);
                    Log.info("Sentence detector initialized.");
                }else{
                    Log.info("Model for sentence splitter could not be found.");
                }
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            if (modelIn != null) {
                try {
                    modelIn.close();
                } catch (final IOException e) { // NOPMD
                }
            }
        }
        return sentenceSplitter;

    }




}
