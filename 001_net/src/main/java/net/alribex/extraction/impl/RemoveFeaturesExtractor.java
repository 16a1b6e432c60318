/*
 * Deletes configured family:qualifier values from each resource version in place and returns an
 * empty result. The removeFeatures parameter is parsed into pairs on the first extract call and
 * reused on later calls.
 */
package net.alribex.extraction.impl;

import java.util.ArrayList;
import java.util.List;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.util.Pair;

public class RemoveFeaturesExtractor extends Extractor {

    public static final String FEATURES_PARAM = "removeFeatures";

    /**
     * Pairs of column family and qualifier, filled by init.
     */
    private final List<Pair<String, String>> features;

    private boolean initialized = false;

    public RemoveFeaturesExtractor(String name, Configuration config) {
        super(name, config);
        features = new ArrayList<Pair<String, String>>();
    }

    @Override
    public ExtractionResult extract(ResourceVersion resourceVersion)
            throws ExtractionException {

        init();
        // Just remove the features specified
        for (Pair<String, String> feature : features) {
            // Only present values are removed, so absent columns are skipped quietly.
            if (resourceVersion.hasQualifierValue(feature.getFirst(), feature.getSecond())) {
                resourceVersion.removeQualifierValue(feature.getFirst(), feature.getSecond());
            }
        }

        return new ExtractionResult(this.getOutputSchema());
    }

    private void init() throws ExtractionException {
        if (initialized) {
            return;
        }

        // Without the parameter the list stays empty and extract removes nothing.
        String featureList = (String)getParameter(FEATURES_PARAM);
        if (featureList != null) {
            // E.g. "meta:foo, baseline:textContent" yields (meta, foo) and (baseline,
            // textContent); spaces around each pair are trimmed, but not those around the colon.
            String[] splitFeatures = featureList.split(",");
            for (String split : splitFeatures) {
                String[] strPair = split.trim().split(":");
                // An entry without exactly two parts, such as a:b:c or a bare name, aborts with
                // ExtractionException. An empty parameter string fails too, since it splits into
                // one empty entry.
                if (strPair.length != 2) {
                    throw new ExtractionException("Invalid feature pair string "
                            + split);
                }
                features.add(new Pair<String, String>(strPair[0], strPair[1]));
            }
        }
        initialized = true;
    }

    @Override
    protected void createInputSchema() {
        addExpectedParameter(FEATURES_PARAM, String.class.getName());
    }

    /**
     * No output features; the removal itself is the effect.
     */
    @Override
    protected void createOutputSchema() {
    }

}
