/*
 * Holds the features extracted for one item, keyed by feature name, and checks them against the
 * ExtractionSchema given at construction. addFeature rejects names the schema does not know, while
 * addFeatureUnchecked skips that check. Both replace any earlier feature that has the same key.
 */
package net.alribex.extractor.feature;

import java.util.Collection;
import java.util.HashMap;

import net.alribex.hbase.IMHBaseException;

/**
 * A result contains a set of Feature
 *
 *
 */
public class ExtractionResult {

    // the current scheme used by the results

    private ExtractionSchema schema;

    // the set of Feature extracted using the processors
    private HashMap<String, Feature> featureList;

    public ExtractionResult(ExtractionSchema schema) {
        this.featureList = new HashMap<String, Feature>();
        this.schema = schema;
    }

    /**
     * Throws IMHBaseException for a key the schema lacks, and leaves the map unchanged in that
     * case.
     */
    public void addFeature(Feature f) {
        if (schema.isKnownFeature(f.getKey())) {
            featureList.put(f.getKey(), f);
        } else {
            throw new IMHBaseException("Unknown feature in result: "
                    + f.getKey());
        }
    }

    public void addFeatureUnchecked(Feature f) {
        featureList.put(f.getKey(), f);
    }

    public boolean containsFeature(String featureName) {
        return featureList.containsKey(featureName);
    }

    public Feature getFeature(String featureName) {
        return featureList.get(featureName);
    }

    public Collection<Feature> getFeatures() {
        return featureList.values();
    }

    /**
     * Returns the live map, so changes made through it bypass the schema check in addFeature.
     */
    public HashMap<String, Feature> getFeatureList() {
        return featureList;
    }

    public int getNbFeatures() {
        return featureList.size();
    }

    @Override
    public String toString() {
        String out = "";
        for (Feature f : featureList.values()) {
            out = out + f;
        }
        return "[" + out + "]";
    }

}
