/*
 * Writes resource versions into a full-text index after entity annotation has run. extract skips a
 * version unless it has an aida:entities value and a detected MIME type that maps to PDF, plain
 * text or HTML. The factory and bulk indexer are built in checkExtractorAvailability, so that call
 * must succeed before extract, and destroy closes the indexer. Each indexed version yields the
 * feature indexed with value 1, and an indexing failure becomes a FatalExtractionException.
 */
package net.alribex.extraction.impl;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.FatalExtractionException;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.ftindex.FTDocument;
import net.alribex.ftindex.FTFactory;
import net.alribex.ftindex.indexing.Indexer;
import net.alribex.ftindex.indexing.IndexingException;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.impl.AnnotationList;
import net.alribex.hbase.impl.StringArrayWritable;

import org.apache.hadoop.conf.Configuration;

public class PostProcessFullTextIndexExtractor extends Extractor {

    public static final String BASELINE_CF ="baseline";
    private static final String ENTITIES_NAME = "entities";
    private static final String AIDA_CF = "aida";
    public static final String INDEX_FEATURE = "indexed";
    // Full Text Indexing Params
    private FTFactory factory = null;
    private Indexer indexer = null;
    /**
     * Substrings matched against detected MIME types; filled once at construction.
     */
    Set<String> supportedMimeTypes = new HashSet<String>() ;

    public PostProcessFullTextIndexExtractor(String name, Configuration config) {
        super(name, config);
        initSupportedMimetypes();
    }

    private void initSupportedMimetypes(){
        supportedMimeTypes.add("application/pdf");
        supportedMimeTypes.add("application/x-pdf");

        supportedMimeTypes.add("text/plain");
        supportedMimeTypes.add("html");

    }

    /**
     * Returns the first set entry contained in the detected type, in HashSet order, or else the
     * input. E.g. text/html; charset=UTF-8 gives html, while image/png stays image/png and then
     * fails the contains check in extract.
     */
    String getDetectedMimeAlias(String detectedMime) {
        for (String mime : supportedMimeTypes) {
            if (detectedMime.contains(mime)) {
                return mime;
            }
        }
        return detectedMime;
    }

    @Override
    public ExtractionResult extract(ResourceVersion resourceVersion) throws ExtractionException {
        ExtractionResult result = new ExtractionResult(this.getOutputSchema());
        // Checked first, so versions not yet annotated produce an empty result and are not
        // indexed.
        if(resourceVersion.getQualifierValue(AIDA_CF, "entities") == null) {
            return result;
        }
        if(null ==resourceVersion.getDetectedMime() ){
            return result;
        }
        String detectedMime = resourceVersion.getDetectedMime();
        detectedMime = getDetectedMimeAlias(detectedMime);
        if(!supportedMimeTypes.contains(detectedMime)){
            return result;

        }
        // factory is null until checkExtractorAvailability has run.
        FTDocument doc = factory.createDocument();
        try {
            doc.setValuesFrom(resourceVersion);
            // When the version supplies no url, its row key is written to the url field.
            if(doc.getFieldValue("url") == null){
                doc.setFieldValue("url", resourceVersion.getKey());
            }
            // The indexer was put in bulk mode with a batch size of 100 in
            // checkExtractorAvailability.
            indexer.indexDoc(doc);
            result.addFeature(new Feature(INDEX_FEATURE, 1L));
            return result;
        } catch (IndexingException ex) {
            Logger.getLogger(FullTextIndexExtractor.class.getName()).log(Level.SEVERE, ex.getLocalizedMessage());
            // Logged at SEVERE, then rethrown wrapped as fatal.
            throw new FatalExtractionException(ex);
        }
    }

    @Override
    public boolean withTimeOut() {
        return false;
    }

    @Override
    protected void createInputSchema() {
        // Declares the meta, baseline and aida columns for the version; aida:entities is also the
        // gate checked in extract.
        addFeatureToInputSchema("meta", "length", Long.class);
        addFeatureToInputSchema("meta", "language", String.class);
        addFeatureToInputSchema("meta", "url", String.class);

        addFeatureToInputSchema(BASELINE_CF, "textTitle", String.class);
        addFeatureToInputSchema(BASELINE_CF, "textContent", String.class);
        addFeatureToInputSchema("meta", "detectedMime", String.class);
        addFeatureToInputSchema("meta", "urlstore_id", String.class);
        addFeatureToInputSchema(BASELINE_CF, "feedLinks", StringArrayWritable.class);
        addFeatureToInputSchema(BASELINE_CF, "articles", StringArrayWritable.class);
        addFeatureToInputSchema(BASELINE_CF, "rdfTriples", String.class);
        addFeatureToInputSchema(BASELINE_CF, "mfExtractors", String.class);
        
        addFeatureToInputSchema(AIDA_CF, ENTITIES_NAME, AnnotationList.class);
    }

    @Override
    protected void createOutputSchema() {
        addFeatureToOutputSchema(INDEX_FEATURE, Long.class.getName());
    }

    @Override
    public boolean checkExtractorAvailability() {
        // Index objects are created only when the base check passes, and each such call builds a
        // new factory and indexer.
        if(!super.checkExtractorAvailability()){
            return false;
        }
        else{
            factory = FTFactory.newInstance(this.config, FTFactory.IndexType.resource);
            indexer = factory.createIndexer();
            indexer.initBulkIndexing();
            indexer.setBulkIndexBatchSize(100);
            Logger.getLogger(FullTextIndexExtractor.class.getName()).log(Level.INFO, " -- availability checked.");
            System.out.println("Availability checked.");
            return true;
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // indexer is null if availability was never confirmed, and then nothing is closed; a close
        // failure surfaces as an unchecked exception.
        if(indexer != null){
            try {
                indexer.close();
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
    }
}
