/*
 * Loads the English maximum-entropy POS model from the classpath and wraps it in an OpenNLP
 * tagger. On IOException the stack trace is printed and null is returned. Whenever the stream was
 * opened, it is closed.
 */
package net.alribex.textmining.nlp;

import java.io.IOException;
import java.io.InputStream;

import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSTaggerME;

import org.mortbay.log.Log;

public class PosTagging {
	
    private static final String ENGLISH_POS_TAGGING_MODEL = "/en-pos-maxent.bin";


	/**
	 * Initiate the english pos model
	 * 
	 * @return an instance of the POSTagger
	 */
	public static POSTaggerME getPosTagger() {
		Log.info("\n\nInitiating model ...\n\n");
		POSTaggerME posTaggerModel = null;
		InputStream modelIn = null;

		try {
			// The leading slash makes Class.getResourceAsStream resolve the name from the
			// classpath root instead of this class's package.
			modelIn = PosTagging.class.getResourceAsStream(ENGLISH_POS_TAGGING_MODEL);
			POSModel model = new POSModel(modelIn);
			posTaggerModel = new POSTaggerME(model);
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

		return posTaggerModel;
	}
}
