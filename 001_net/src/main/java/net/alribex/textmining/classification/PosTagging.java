/*
 * Builds an OpenNLP part-of-speech tagger from the maximum-entropy English model on the classpath.
 * Each getPosTagger call reads the model resource again, wraps it in a new POSTaggerME and closes
 * the stream; a read failure prints the stack trace and returns null.
 */
package net.alribex.textmining.classification;

import java.io.IOException;
import java.io.InputStream;

import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSTaggerME;

import org.mortbay.log.Log;

public class PosTagging {

    /**
     * The leading slash makes Class.getResourceAsStream resolve the name from the classpath root.
     */
    private static final String ENGLISH_POS_TAGGING_MODEL = "/en-pos-maxent.bin";

    public static POSTaggerME getPosTagger(){
        Log.info("\n\nInitiating model ...\n\n");

        POSModel model;

        POSTaggerME posTaggerModel = null;


        InputStream modelIn = null;

        try {
            modelIn = PosTagging.class.getResourceAsStream(ENGLISH_POS_TAGGING_MODEL);

            model = new POSModel(modelIn);

            posTaggerModel = new POSTaggerME(model);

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

        return posTaggerModel;

    }

}
