/*
 * Parses a resource's content into a DOM and walks it with StructureShingleVisitor(10, 8). It then
 * stores the resulting shingle vector as a text feature such as "[3,-12,0]". Read and parse
 * failures are counted under their message and rethrown as ExtractionException.
 */
package net.alribex.extraction.impl;

import java.io.IOException;

import net.alribex.extraction.util.DocumentUtil;
import net.alribex.extraction.util.document.StructureShingleVisitor;
import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.conf.Configuration;
import org.w3c.dom.Document;

public class StructureMinHashShingleExtractor extends Extractor
{
    public static final String STRUCTURE_FINGERPRINT_FEATURE = "structFingerprint";
    public StructureMinHashShingleExtractor(String name, Configuration config) {
        super(name, config);
    }

    @Override
    public ExtractionResult extract(ResourceVersion resource) throws ExtractionException {
        ExtractionResult result = new ExtractionResult(getOutputSchema());

        Document doc;
        try
        {
            // Reads the raw content directly from the resource, not from an input-schema feature.
            doc = DocumentUtil.getInstance().getDocument(resource.getContentAsInputStream());
            StructureShingleVisitor visitor = new StructureShingleVisitor(10, 8);
            DocumentUtil.walkHTML(doc, visitor);
            int[] shingle = visitor.getShingleVector();
            StringBuffer textVector = new StringBuffer();
            textVector.append("[");
            for (int i = 0; i < shingle.length; i++)
            {
                // Each int is cast to byte before printing, so values outside -128..127 wrap. For
                // example, 200 is written as -56.
                textVector.append((byte)shingle[i]);
                // Commas go only between elements, so an empty vector is written as "[]".
                if (i != shingle.length - 1)
                    textVector.append(",");
            }
            textVector.append("]");
            result.addFeature(new Feature(STRUCTURE_FINGERPRINT_FEATURE, textVector.toString()));
        }
        catch (IOException e)
        {
            // The Hadoop counter is named after the exception message, so different messages land
            // in separate counters.
            addToHadoopCounter(e.getMessage(), 1);
            throw new ExtractionException(e);
        }
        catch (ExtractionException e)
        {
            addToHadoopCounter(e.getMessage(), 1);
            throw new ExtractionException(e);
        }
        return result;
    }

    /**
     * Only parameters are declared here, and no input features.
     */
    @Override
    protected void createInputSchema() {
        addExpectedParameter("sourcedbUrl", String.class.getName());
        addExpectedParameter("sourcedbCluster", String.class.getName());
        addExpectedParameter("sourcedbCredentials", String.class.getName());
    }

    @Override
    protected void createOutputSchema() {
        // The fingerprint is stored as its bracketed text form, not as a numeric array.
        addFeatureToOutputSchema(STRUCTURE_FINGERPRINT_FEATURE, String.class.getName());
    }
}
