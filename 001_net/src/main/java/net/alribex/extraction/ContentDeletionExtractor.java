/*
 * Strips the content:content cell from each resource version it is given and returns a result with
 * no features, since createOutputSchema declares none; its effect is this change to the input, not
 * the result.
 */
package net.alribex.extraction;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.conf.Configuration;

public class ContentDeletionExtractor extends Extractor{

    public ContentDeletionExtractor(String name, Configuration config) {
        super(name, config);
    }

    @Override
    protected void createOutputSchema() {
    }

    @Override
    public ExtractionResult extract(ResourceVersion resourceVersion) throws ExtractionException {
        resourceVersion.removeQualifierValue("content", "content");
        return new ExtractionResult(outputSchema);
    }

    @Override
    public boolean withTimeOut() {
        return false;
    }
}
