/*
 * Sends resources whose detected MIME type maps to a supported type into a full-text index and
 * emits an indexed feature of 1 for each one stored. The index factory and bulk indexer are
 * created in checkExtractorAvailability, so that method must succeed before extract is called, and
 * destroy closes the indexer again. extract normalizes the detected type through
 * getDetectedMimeAlias and returns an empty result for missing or unsupported types. Indexing
 * failures become fatal extraction errors.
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

import org.apache.hadoop.conf.Configuration;

/**
 * this extractor is used to store indexable documents in the full text index
 *
 */
public class FullTextIndexExtractor extends Extractor {

    public FullTextIndexExtractor(String configurationURI, Configuration conf) {
        super(configurationURI, conf);
        initSupportedMimetypes();
    }

    public static final String INDEX_FEATURE = "indexed";

    /**
     * Both stay null until checkExtractorAvailability has run successfully, and extract uses them
     * without a null check.
     */
    private FTFactory factory = null;
    private Indexer indexer = null;
    Set<String> supportedMimeTypes = new HashSet<String>();

    // init the mime types supported at indexing level
    private void initSupportedMimetypes() {
        supportedMimeTypes.add("application/pdf");
        supportedMimeTypes.add("application/x-pdf");
        supportedMimeTypes.add("text/plain");
        // "html" is matched as a substring, so it covers any detected type that contains it, such
        // as text/html or application/xhtml+xml.
        supportedMimeTypes.add("html");
    }
    
    /**
     * Alias mime types to fit the supported list
     * to add or update mappings simply edit this method.
     */    
    String getDetectedMimeAlias(String detectedMime) {
        // Returns the first supported entry contained in the detected string: "text/html;
        // charset=utf-8" becomes "html" and "application/pdf; version=1.4" becomes
        // "application/pdf". With no match the input comes back unchanged and then fails the
        // support check in extract.
        for ( String t : supportedMimeTypes ) {
            if ( detectedMime.contains(t) ) return t;
        }
        return detectedMime;
    }

    @Override
    public ExtractionResult extract(ResourceVersion resourceVersion) throws ExtractionException {
        ExtractionResult result = new ExtractionResult(this.getOutputSchema());

        if ( resourceVersion.getDetectedMime() == null )
            return result;

        String detectedMime = resourceVersion.getDetectedMime();
        detectedMime = getDetectedMimeAlias( detectedMime );

        // check whether the full text index supports the detected mime type 
        if (!supportedMimeTypes.contains(detectedMime)) {
            return result;
        }

        // indexing
        FTDocument doc = factory.createDocument();
        try {
            doc.setValuesFrom(resourceVersion);
            indexer.indexDoc(doc);
            result.addFeature(new Feature(INDEX_FEATURE, 1L));
        } catch (IndexingException ex) {
            Logger.getLogger(FullTextIndexExtractor.class.getName()).log(Level.SEVERE, ex.getLocalizedMessage());
            // Indexing errors are logged and escalated as FatalExtractionException instead of
            // being recorded on the resource.
            throw new FatalExtractionException(ex);
        }
        return result;
    }

    @Override
    public boolean withTimeOut() {
        return false;
    }

    @Override
    protected void createOutputSchema() {
        addFeatureToOutputSchema(INDEX_FEATURE, Long.class.getName());
    }

    /**
     * @return true if the index is initialized, false otherwise
     */
    @Override
    public boolean checkExtractorAvailability() {
        if (!super.checkExtractorAvailability()) {
            return false;
        }
        
        // The factory is built from the inherited config for the resource index type, and bulk
        // indexing is switched on with batches of 100 documents.
        factory = FTFactory.newInstance(config, FTFactory.IndexType.resource);
        indexer = factory.createIndexer();
        indexer.initBulkIndexing();
        indexer.setBulkIndexBatchSize(100);

        Logger.getLogger(FullTextIndexExtractor.class.getName()).log(Level.INFO, " -- availability checked.");
        System.out.println("Availability checked.");
        return true;
    }

    @Override
    public void destroy() {
        super.destroy();
        // The indexer is null when availability was never checked or the check failed, so there is
        // nothing to close. An IOException on close is rethrown unchecked.
        if (indexer != null) {
            try {
                indexer.close();
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
    }
    
}
