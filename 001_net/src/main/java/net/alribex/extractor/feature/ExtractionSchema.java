/*
 * Records the expected type name of each feature and of each parameter in two name-to-type maps. A
 * name that is already registered may be added again only with the same type; a different type
 * throws IllegalArgumentException, so a name's type never changes once set. Equality and hashing
 * cover both maps, so two schemas match when they hold the same features and parameters with the
 * same types.
 */
package net.alribex.extractor.feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scheme of an extraction, for each feature, contains informations about the
 * type that is expected
 *
 *
 */
public class ExtractionSchema {

    /**
     * Maps feature name to type name; its key set is what getFeatureNames and isKnownFeature
     * consult.
     */
    Map<String, String> extractionSchema;
    Map<String, String> paramSchema;

    public ExtractionSchema() {
        extractionSchema = new HashMap<String, String>();
        paramSchema = new HashMap<String, String>();
    }

    public int numFeatures() {
        return extractionSchema.size();
    }

    public boolean isKnownFeature(String featureName) {
        return extractionSchema.containsKey(featureName);
    }

    /**
     * Returns a read-only view: later additions show through it, but callers cannot modify it.
     */
    public Map<String, String> getExtractionSchema() {
        return Collections.unmodifiableMap(extractionSchema);
    }

    /**
     * Returns a fresh copy of the names in the map's iteration order, so callers may change it
     * freely.
     */
    public List<String> getFeatureNames() {
        return new ArrayList<String>(extractionSchema.keySet());
    }

    public String getFeatureType(String featureName) {
        return extractionSchema.get(featureName);
    }

    public void addFeature(String featureName, String featureType) {
        assertCompatible(extractionSchema, featureName, featureType);
        extractionSchema.put(featureName, featureType);
    }

    public boolean isKnownParameter(String paramName) {
        return paramSchema.containsKey(paramName);
    }

    /**
     * Unlike getFeatureType, which yields null for an unknown name, this throws
     * IllegalArgumentException.
     */
    public String getParamType(String paramName) {
        if (!isKnownParameter(paramName)) {
            throw new IllegalArgumentException("Parameter " + paramName
                    + " is not defined for" + "this processor");
        } else {
            return paramSchema.get(paramName);
        }
    }

    public void addParameter(String paramName, String paramType) {
        assertCompatible(paramSchema, paramName, paramType);
        paramSchema.put(paramName, paramType);

    }

    /**
     * Returns the modifiable map itself, unlike getExtractionSchema.
     */
    public Map<String, String> getParamSchema() {
        return paramSchema;
    }

    public String toString() {
        StringBuilder out = new StringBuilder();
        out.append("{schema: [");
        out.append(extractionSchema.toString());
        out.append("], paramSchema: ");
        out.append(paramSchema.toString());
        out.append("}");
        return out.toString();

    }

    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((extractionSchema == null) ? 0 : extractionSchema.hashCode());
        result = prime * result
                + ((paramSchema == null) ? 0 : paramSchema.hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ExtractionSchema other = (ExtractionSchema) obj;
        if (extractionSchema == null) {
            if (other.extractionSchema != null)
                return false;
        } else if (!extractionSchema.equals(other.extractionSchema))
            return false;
        if (paramSchema == null) {
            if (other.paramSchema != null)
                return false;
        } else if (!paramSchema.equals(other.paramSchema))
            return false;
        return true;
    }

    /**
     * Re-adding a name with an equal type passes, so duplicate registrations are harmless. For
     * example, adding ("size", "int") twice succeeds, and a later ("size", "long") throws.
     */
    private void assertCompatible(Map<String, String> typeMap, String feature,
            String type) {
        if (typeMap.containsKey(feature) && !typeMap.get(feature).equals(type)) {
            throw new IllegalArgumentException(
                    "Feature type does not match with already registered type: "
                            + typeMap.get(feature) + " vs " + type);
        }
    }

    /**
     * Gives package-private access to the modifiable feature map.
     */
    Map<String, String> getSchema() {
        return extractionSchema;
    }

}
