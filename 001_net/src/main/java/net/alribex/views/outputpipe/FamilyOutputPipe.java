/*
 * Copies every collected feature into a single HBase column family on flushResult, writing each
 * version's features as qualifiers of that family on the row's matching version. initFromData
 * picks the family name, and getSchema declares one qualifier per schema feature in that family.
 */
package net.alribex.views.outputpipe;

import java.util.HashMap;
import java.util.Map;

import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.RowSchema;
import net.alribex.hbase.RowVersion;
import net.alribex.hbase.Version;

import org.apache.hadoop.conf.Configuration;

/**
 * Ouput action to put every features into a dedicated family. At the end of the
 * extraction, call the flushResult() function to actually put the data in
 * Hbase.
 */
public class FamilyOutputPipe extends OutputPipe {

    /**
     * Used when the data map has no "familyName" entry.
     */
    private String familyName = "baseline";

    public FamilyOutputPipe(String name, Configuration config) {
        super(name, config);
    }

    public String getFamilyName() {
        return familyName;
    }

    /**
     * Retrieving the name of the family output
     */
    @Override
    public void initFromData(HashMap<String, String> data) {
        if (data.containsKey("familyName")) {
            familyName = data.get("familyName");
        }
    }

    @Override
    public void flushResult() {
        // Each version present in the result gets a RowVersion from the row, and each of its
        // features becomes one qualifier named by the feature key.
        Map<Version, ExtractionResult> er = getExtractionResult();
        for (Version version : er.keySet()) {
            RowVersion rowVersion = row.getRowVersion(version,
                    RowVersion.class);
            for (Feature feature : getExtractionResult(version).getFeatures()) {
                rowVersion.setQualifierValue(familyName, feature.getKey(),
                        feature.getValue());
            }
        }
    }

    @Override
    public String getPipeName() {
        return familyName;
    }

    @Override
    public RowSchema getSchema() {
        RowSchema rowSchema = new RowSchema();
        // Each feature type name must be a loadable class name, because it becomes the qualifier's
        // Java type.
        for (String feature : schema.getFeatureNames()) {
            try {
                String typeName = schema.getFeatureType(feature);
                Class<?> type = Class.forName(typeName);
                rowSchema.addQualifier(feature, familyName, type);
            } catch (ClassNotFoundException e) {
                // A type that cannot be loaded stops the whole schema build, and the feature's
                // type name is kept in the message.
                throw new IllegalArgumentException("Could not load class "
                        + schema.getFeatureType(feature), e);
            }
        }
        return rowSchema;
    }

}
