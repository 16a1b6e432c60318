/*
 * Wraps a GATE corpus pipeline as an extractor. The constructor starts GATE once per JVM, loads a
 * saved application file chosen by configuration, and attaches a fresh corpus to it. extract only
 * checks that GATE is running, while destroy frees GATE documents and the corpus, and
 * documentCleanup empties the corpus between uses. Two static helpers turn an input stream into a
 * string: one keeps the bytes as read, and the other joins lines without their breaks.
 */
package net.alribex.extraction;

import gate.Corpus;
import gate.CorpusController;
import gate.Document;
import gate.Factory;
import gate.Gate;
import gate.Resource;
import gate.util.GateException;
import gate.util.persistence.PersistenceManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.conf.Configuration;
import org.xml.sax.InputSource;

public class GateExtractor extends Extractor {

    protected static final String RESOURCE_DIR_KEY = "resourceDir";
    protected static final String ANALYSER_NAME_KEY = "analyzer";
    public static final String MARKUP_AWARE = "markupAware";

    public static final String defaultResourceDir = "/tmp";
    public static final String defaultAnalyserName = "feed-analyser";
	public static final String defaultEncoding = "UTF-8";
	

    String analyserName;
    
    Map<String,Object> result;
    
 
    /**
     * Field initializers, including logger, corpus and application, run after super returns and
     * before this body, so logger is usable in the catch and the assignments below are not
     * overwritten by the null initializers.
     */
    public GateExtractor(String name, Configuration config) {
        super(name, config);

        try {
            if (!Gate.isInitialised()) {
                Gate.runInSandbox(true);
                Gate.init();

            }
            String resourceDir = config.get(RESOURCE_DIR_KEY, defaultResourceDir);
            analyserName = config.get(ANALYSER_NAME_KEY, defaultAnalyserName);
            // With default settings the path is /tmp/gate-apps/feed-analyser.xgapp.
            String gappFile = resourceDir + "/gate-apps/" + analyserName + ".xgapp";
            application = (CorpusController) PersistenceManager.loadObjectFromFile(new File(gappFile));
            corpus = Factory.newCorpus("GateExtractor Input Corpus");
            application.setCorpus(corpus);
        } catch (Exception ex) {
        	logger.log(Level.SEVERE, null, ex);
        	throw new IllegalStateException("Could not load the GATE analyser application " + analyserName, ex);
        }
    }


    @Override
    protected void createOutputSchema() {
    }

    @Override
    public void destroy() {
        try {
            // Deletes every gate.Document in the JVM's CREOLE register, not only those made by
            // this instance; the finally block still releases the corpus if the lookup fails.
            List<Resource> docs = Gate.getCreoleRegister().getAllInstances("gate.Document");
            for (Resource res : docs) {
                Factory.deleteResource(res);
            }
        } catch (GateException ex) {
            logger.log(Level.SEVERE, null, ex);
        	
        } finally {
        	corpus.clear();
        	Factory.deleteResource(corpus);
        }
    }

    public ExtractionResult extract(ResourceVersion resource) throws ExtractionException {
        Document doc = null;
        ExtractionResult result = new ExtractionResult(getOutputSchema());
        // Apart from this check, no document is built and no feature is added, so the returned
        // result is always empty.
        if (!Gate.isInitialised()) throw new ExtractionException("GATE has not been initialised");

        Factory.newFeatureMap();
        
        return result;
    }

    
    public void documentCleanup() {
    	corpus.clear();
    }
    
    Corpus corpus = null;
    CorpusController application = null;
    Logger logger = Logger.getLogger(GateExtractor.class.getName());
    
    /**
     * An empty charset means the platform default is used.
     */
    public static String inputStream2String(InputStream is) {
        return inputStream2String(is, "");
    }

    public static String inputStream2String(InputStream is, String charset) {
        int bufferSize = 4096;
        byte[] buffer = new byte[bufferSize];
        int read = -1;
        ByteArrayOutputStream baos = new ByteArrayOutputStream( );
        try {
            // Reads in 4096-byte chunks until end of stream; an IOException is logged, and the
            // bytes read so far are still decoded.
            while((read = is.read(buffer)) != -1){
                baos.write(buffer, 0, read );
            }
        } catch (IOException ex) {
            Logger.getLogger(GateExtractor.class.getName()).log(Level.SEVERE, null, ex);
        }
        // An empty charset, or one the JVM does not support, falls back to the platform default;
        // the stream is not closed here.
        if (charset.isEmpty()) {
            return new String(baos.toByteArray());
        } else {
            try {
                return new String(baos.toByteArray(), charset);
            } catch (UnsupportedEncodingException ex) {
                Logger.getLogger(GateExtractor.class.getName()).log(Level.SEVERE, null, ex);
                return new String(baos.toByteArray());
            }
        }
    }
    
    // Reads the stream line by line, dropping the line breaks and thereby the empty lines
    public static String cleanUpInputStream2String(InputStream inputStream) throws IOException {
        InputSource is = new InputSource(inputStream);
        
        // Decodes with the platform default charset; for example "a\n\nb" becomes "ab".
        BufferedReader characterStream = new BufferedReader(new InputStreamReader(is.getByteStream()));
        
        StringBuilder str = new StringBuilder();
        
        String line = null;
        while ((line = characterStream.readLine()) != null) {
            str.append(line);
        }
        
        return str.toString();
    
    }
}
