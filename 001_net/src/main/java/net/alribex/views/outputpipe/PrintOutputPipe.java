/*
 * Prints each feature to standard output as soon as it is added and keeps nothing, so the pipe has
 * no results to flush and an empty row schema.
 */
package net.alribex.views.outputpipe;

import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.RowSchema;
import net.alribex.hbase.Version;

import org.apache.hadoop.conf.Configuration;

/**
 * Output action printing every feature to the standard output
 */
public class PrintOutputPipe extends OutputPipe {

    public PrintOutputPipe(String name, Configuration config) {
        super(name, config);
    }

    @Override
    public void addToResult(Feature feature, Version version) {
        // Unlike the base class, nothing is stored per version, so getExtractionResult stays
        // empty.
        System.out.println(feature);
    }

    @Override
    public String getPipeName() {
        return "PrintOutputPipe";
    }

    @Override
    public void flushResult() {
        //nothing
    }

    @Override
    public RowSchema getSchema() {
        return new RowSchema();
    }
    
}
