package net.alribex.views.outputpipe;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.ExtractionSchema;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.NotFoundException;
import net.alribex.hbase.Resource;
import net.alribex.hbase.RowSchema;
import net.alribex.hbase.Version;

import org.apache.hadoop.conf.Configuration;

/**
 * Implements a single action to apply during the extraction result proccessing.
 * The input is a list of extracted feature, the output is done in a dedicated
 * Output class.
 */
public abstract class OutputPipe {

    // Name of the output Pipe.
    private String name;

    // The hadoop configuration
    protected Configuration configuration;

    // The features the extractor gives by default.
    protected ExtractionSchema schema;

    // The result of the extraction. For each version,
    // gives the list computed features.
    protected Map<Version, ExtractionResult> extractionResult;

    // The row the results are written to.
    protected Resource row;

    protected OutputPipe(String theName, Configuration config) {
        this.name = theName;
        this.configuration = config;
        this.extractionResult = new HashMap<>();
        row = new Resource();
        this.schema = new ExtractionSchema();
    }

    public String getName() {
        return name;
    }

    public void setSchema(ExtractionSchema schema) {
        this.schema = schema;
    }

    public void initFromData(HashMap<String, String> data) {
    }

    /**
     * Add a result for the given version.
     * 
     * @param feature
     *            The feature to add
     * @param version
     *            The version in the hbase history
     */
    public void addToResult(Feature feature, Version version) {
        // The first feature for a version creates its result using the current schema, so
        // setSchema must be called before features arrive.
        ExtractionResult er = this.extractionResult.get(version);

        if (er == null) {
            er = new ExtractionResult(this.schema);
            this.extractionResult.put(version, er);
        }

        er.addFeature(feature);

    }

    /**
     * Getter of the extraction result for a given version.
     * 
     * @param version
     *            : the version associated with the wanted result.
     * @return the extraction result of that version
     */
    public ExtractionResult getExtractionResult(Version version) {
        // Throws NotFoundException instead of returning null when the version has no result.
        if (this.extractionResult.containsKey(version)) {
            return this.extractionResult.get(version);
        } else {
            throw new NotFoundException( "Unable to get an extraction list for timestamp  " + version
                            + ". Maybe the extractor was not applicable?");
        }
    }

    /**
     * Getter of the extraction result.
     * 
     * @return the extraction results by version
     */
    public Map<Version, ExtractionResult> getExtractionResult() {
        // Returns the live map, so callers see and can alter the pipe's state.
        return this.extractionResult;
    }

    /**
     * Sets the row the results are written to.
     */
    public void setRow(Resource row) {
        this.row = row;
    }

    /**
     * Print result data.
     */
    public void showExtractionResult() {
        for (Version version : this.extractionResult.keySet()) {
            System.out.println("Extraction result at timestamp :"
                    + version.getTimestamp());

            for (Feature feature : this.extractionResult.get(version)
                    .getFeatures()) {
                System.out.println(feature);
            }
        }
    }

    public Set<Version> getVersions() {
        // Live key view of the results; clearing them empties this set too.
        return this.extractionResult.keySet();
    }

    /**
     * Writes out the collected result.
     */
    public abstract void flushResult();

    public abstract String getPipeName();

    public void destroyExtractionResult() {
        // Drops all collected versions; subclasses add their own state on top.
        extractionResult.clear();
    }

    public abstract RowSchema getSchema();

}
