/*
 * Extracts structured data embedded in a page's raw content with Apache Any23 and stores the
 * resulting triples as one JSON string feature. The writer output is buffered in memory and
 * decoded as UTF-8 after the handler is closed.
 */
package net.alribex.extraction.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;

import org.apache.any23.Any23;
import org.apache.any23.writer.JSONWriter;
import org.apache.any23.writer.TripleHandler;
import org.apache.any23.writer.TripleHandlerException;
import org.apache.hadoop.conf.Configuration;

public class Any23ApacheExtractor extends Extractor {

    public static final String TRIPLES_FEATURE = "rdfTriples";

    public Any23ApacheExtractor(String name, Configuration config) {
        super(name, config);
    }

    @Override
    public ExtractionResult extract(ResourceVersion resource)
            throws ExtractionException {

        // Returned even when extraction fails, in which case it holds no triples feature.
        ExtractionResult results = new ExtractionResult(getOutputSchema());
        //getting the content of the resource
        byte[] content = resource.getQualifierValue("content", "content");

        //creating Any23 object
        Any23 runner = new Any23();
        
        //exporting into JSON
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes into the in-memory buffer, whose bytes are decoded below.
        TripleHandler handler = new JSONWriter(out);

        //run any23 on the content
        try {

            // The bytes become a String with the platform default charset, and the page key serves
            // as the document URI.
            runner.extract(new String(content), resource.getKey(), handler);
            // Closed before reading the buffer so that the JSON output is complete.
            handler.close();

            //decoding the output as UTF-8
            String resultFormatted = out.toString("UTF-8");
            
            // add the feature 
            results.addFeature(new Feature(TRIPLES_FEATURE, resultFormatted));
        } catch (IOException e) {
            // IO and Any23 errors are printed rather than thrown, so the caller gets a result
            // without the feature.
            e.printStackTrace();
        } catch (org.apache.any23.extractor.ExtractionException | TripleHandlerException e) {
            e.printStackTrace();
        }

        return results;
    }

    @Override
    protected void createInputSchema() {
        addFeatureToInputSchema("meta", "detectedMime", String.class);
        addFeatureToInputSchema("content", "content", byte[].class);
        // Declared parameters only; extract does not read them.
        addExpectedParameter("sourcedbUrl", String.class.getName());
        addExpectedParameter("sourcedbCluster", String.class.getName());
        addExpectedParameter("sourcedbCredentials", String.class.getName());
    }

    @Override
    protected void createOutputSchema() {
        // The feature holds JSON text.
        addFeatureToOutputSchema(TRIPLES_FEATURE, "java.lang.String");
    }

    
}
