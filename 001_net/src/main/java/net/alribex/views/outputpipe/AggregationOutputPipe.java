/*
 * Gathers features by aggregator id for one aggregation key and renders them as a single JSON
 * document. Callers set the key with setAggregationKey, feed features through the two-argument
 * addToResult, then call getText. The version-based addToResult inherited from OutputPipe is
 * refused, so the base per-version results stay empty here. destroyExtractionResult empties the
 * collected features, so one instance can be reused for another key.
 */
package net.alribex.views.outputpipe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.alribex.extractor.AggregationKey;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.RowSchema;
import net.alribex.hbase.Version;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.WritableComparable;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Output pipe collecting the features of each aggregator for one aggregation
 * key and rendering them as JSON.
 */
public class AggregationOutputPipe extends OutputPipe {

    /**
     * Aggregator id to its features in arrival order; a list is created on the first feature for
     * each id.
     */
    private Map<String, List<Feature>> features;

    /**
     * Supplies the "groupingKey" entries in getText, which therefore needs it set first.
     */
    private AggregationKey aggregationKey;

    public AggregationOutputPipe(String name, Configuration config) {
        super(name, config);
        features = new HashMap<String, List<Feature>>();

    }

    public void setAggregationKey(AggregationKey aggregationKey) {
        this.aggregationKey = aggregationKey;
    }

    @Override
    public String getPipeName() {
        return "PrintOutputPipe";
    }

    @Override
    public void addToResult(Feature feature, Version version) {
        // Features here must carry an aggregator id, so the version-keyed path is rejected
        // outright.
        throw new RuntimeException("Should not be used");
    }

    public void addToResult(String aggregatorId, Feature feature) {

        // Duplicate features are kept: adding the same feature twice puts it twice in the list.
        if (features.containsKey(aggregatorId)) {
            features.get(aggregatorId).add(feature);
        } else {
            List<Feature> featureList = new ArrayList<Feature>();
            featureList.add(feature);
            features.put(aggregatorId, featureList);
        }
    }

    @Override
    public void flushResult() {
    }

    public String getText() {
        ObjectMapper m = new ObjectMapper();
        ObjectNode jsonData = m.createObjectNode();

        ObjectNode keyNode = m.createObjectNode();

        // Each key position i becomes one field, named by getAggregationKeyName(i) and holding the
        // text of its value.
        for (int i = 0; i < aggregationKey.getKeyValues().size(); i++) {
            String name = aggregationKey.getAggregationKeyName(i);
            WritableComparable<?> value = aggregationKey
                    .getAggregationOnValue(i);

            keyNode.put(name, value.toString());
        }
        jsonData.put("groupingKey", keyNode);
        ArrayNode aggregatorArray = m.createArrayNode();
        // Results follow HashMap iteration order, so the array order is not fixed. For example,
        // aggregator "sum" holding a=1 and aggKey=x gives {"name":"sum","value":{"a":"1"}}.
        for (Map.Entry<String, List<Feature>> aggregatorFeature : features
                .entrySet()) {
            ObjectNode aggResult = m.createObjectNode();
            aggResult.put("name", aggregatorFeature.getKey());
            ObjectNode values = m.createObjectNode();
            for (Feature feature : aggregatorFeature.getValue()) {
                // The "aggKey" feature is left out because the grouping key is already written
                // under "groupingKey".
                if (!feature.getKey().equals("aggKey")) {
                    // Two features with the same key in one aggregator leave only the last value,
                    // since put replaces the field.
                    values.put(feature.getKey(), feature.getValue().toString());
                }
            }
            aggResult.put("value", values);
            aggregatorArray.add(aggResult);
        }

        jsonData.put("results", aggregatorArray);
        try {
            return m.writeValueAsString(jsonData);
        } catch (Exception e) {
            // Jackson's checked exceptions are wrapped so getText declares none.
            throw new RuntimeException("Internal error ", e);
        }

    }

    @Override
    public void destroyExtractionResult() {
        super.destroyExtractionResult();
        features.clear();
    }

    @Override
    public RowSchema getSchema() {
        return new RowSchema();
    }

}
