/*
 * Loads the English OpenNLP sentence model through the class loader and builds a sentence
 * detector. It returns null when the resource is absent or reading it fails, and closes the stream
 * whenever one was opened.
 */
package net.alribex.textmining.nlp;

import java.io.IOException;
import java.io.InputStream;

import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.sentdetect.SentenceModel;

import org.mortbay.log.Log;

public class SentenceSplitter {

    private static final String SENTENCE_SPLITTER_MODEL = "en-sent.bin";

	/**
	 * Returns an instance of a sentence splitter or null
	 * 
	 * @return SentenceDetectorME instance
	 */
	public static SentenceDetectorME getSentenceSplitter() {
		SentenceDetectorME sentenceDetector = null;
		InputStream modelIn = null;
		try {
			// ClassLoader lookups resolve names from the classpath root, which is why this name
			// has no leading slash.
			modelIn = SentenceSplitter.class.getClassLoader().getResourceAsStream(SENTENCE_SPLITTER_MODEL);
			if (modelIn != null) {
				SentenceModel model = new SentenceModel(modelIn);
				sentenceDetector = new SentenceDetectorME(model);
				Log.info("Sentence detector initialized.");
			} else {
				Log.info("Model for sentence splitter could not be found.");
			}
		} catch (final IOException e) {
			e.printStackTrace();
		} finally {
			if (modelIn != null) {
				try {
					modelIn.close();
				} catch (final IOException e) {
				}
			}
		}
		return sentenceDetector;
	}
    
}
