/*
 * Copies resource metadata columns into extraction features named by their qualifier. The meta
 * qualifiers in FEATURES_TO_EXTRACT are declared with types taken from the Resource row schema,
 * and the additionalFeatures parameter can declare further columns of any family. extract then
 * walks the whole input schema and emits each non-null value, so built-in and added columns both
 * flow into the result.
 */
package net.alribex.extraction.impl;

import net.alribex.IMClassLoaderManager;
import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public class ResourceFeaturesExtractor extends Extractor {

    public static final String PARAM_ADDITIONAL_FEATURES = "additionalFeatures";

    /**
     * Qualifiers of the meta family; each needs a class in the Resource schema, since
     * getCanonicalName is called on it.
     */
    public static final String[] FEATURES_TO_EXTRACT = new String[] {
        "statusCode", "length", "language", "mime", "detectedMime",
        "archiveName", "crawlId"
    };

    private static final Log LOG = LogFactory.getLog(ResourceFeaturesExtractor.class);

    public ResourceFeaturesExtractor(String name,
            Configuration config) {
        super(name, config);
    }

    @Override
    protected void createOutputSchema() {

        // The same schema lookup is done for input and output, so both sides get the same type for
        // each qualifier.
        RowSchema resourceSchema = new Resource().getSchema();

        for (String qName : FEATURES_TO_EXTRACT) {
            Class<?> type = resourceSchema.getQualifierClass("meta", qName);
            addFeatureToOutputSchema(qName, type.getCanonicalName());
        }

        addExpectedParameter(PARAM_ADDITIONAL_FEATURES, String.class.getName());
    }

    @Override
    protected void createInputSchema() {

        RowSchema resourceSchema = new Resource().getSchema();

        for (String qName : FEATURES_TO_EXTRACT) {
            Class<?> type = resourceSchema.getQualifierClass("meta", qName);
            addFeatureToInputSchema("meta", qName, type);
        }
    }

    @Override
    public void setParameter(String name, Object value) {
        // This extractor allows to have additional features
        if (name.equals(PARAM_ADDITIONAL_FEATURES)) {
            // The format is family:qualifier:className, with entries separated by commas and/or
            // whitespace. E.g. baseline:textTitle:java.lang.String adds input baseline:textTitle
            // and output textTitle of that class. Entries with other than three parts are ignored.
            for (String featureDef : ((String)value).trim().split("[,\\s]+")) {
                String tokens[] = featureDef.trim().split(":");
                if (tokens.length == 3) {
                    try {
                        // Load the class using the distributed classloader
                        addFeatureToInputSchema(tokens[0], tokens[1],
                                IMClassLoaderManager.getInstance().loadClass(tokens[2]));
                        // The output takes the class name as given, while the input takes the
                        // loaded class.
                        addFeatureToOutputSchema(tokens[1], tokens[2]);
                    } catch (ClassNotFoundException ex) {
                        // A class that cannot be loaded aborts configuration with an unchecked
                        // exception.
                        throw new RuntimeException(ex);
                    }
                }
            }
        } else {
            // additionalFeatures is not passed to the base class; only its effect on the schemas
            // remains.
            super.setParameter(name, value);
        }
    }

    @Override
    public boolean withTimeOut() {
        return false;
    }

    @Override
    public ExtractionResult extract(ResourceVersion resource) throws ExtractionException {
        ExtractionResult result = new ExtractionResult(this.getOutputSchema());
        // For all defined input schemas, get the defined output
        for (String cf : this.getInputSchema().getFamilyNames()) {
            for (String qn : this.getInputSchema().getQualifierNames(cf)) {
                try {
                    Object value = resource.getQualifierValue(cf, qn);
                    // Missing values are skipped, so the result holds only the columns this
                    // version has.
                    if (value != null) {
                        result.addFeature(new Feature(qn, value));
                    }
                } catch (Exception ex) {
                    // A failure on one column is logged, and the loop goes on with the next
                    // column.
                    LOG.error("Exception in resource feature extractor for: " + resource.getKey(), ex);
                }
            }
        }
        return result;
    }

}
