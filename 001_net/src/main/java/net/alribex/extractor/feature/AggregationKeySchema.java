/*
 * Builds aggregation keys from extraction results. The schema's feature names pick which features
 * of an ExtractionResult make up the key, and the schema carries an integer aggregation id, which
 * is -1 when none is given.
 */
package net.alribex.extractor.feature;

import net.alribex.extractor.AggregationKey;
import net.alribex.hbase.TypesUtil;

import org.apache.hadoop.io.WritableComparable;

/**
 * Specialisation of an extraction schema to contain a key for aggregation and
 * the resulting key
 *
 *
 */
public class AggregationKeySchema extends ExtractionSchema {

    int aggregationId;

    public AggregationKeySchema(int aggregationId) {
        super();
        this.aggregationId = aggregationId;
    }

    public AggregationKeySchema() {
        super();
        this.aggregationId = -1;
    }

    public int getAggregationId() {
        return aggregationId;
    }

    public void setAggregationId(int aggregationId) {
        this.aggregationId = aggregationId;
    }

    /**
     * Walks the schema's feature names in the order getFeatureNames returns them and turns each
     * feature value into a WritableComparable. It returns null as soon as the result lacks any one
     * of them, so a partial key is never returned.
     */
    public AggregationKey getAggregationKey(ExtractionResult er) {
        AggregationKey key = new AggregationKey(this);
        for (String keyFeature : this.getFeatureNames()) {
            Feature f = er.getFeature(keyFeature);
            if (f == null) {
                return null;
            }
            WritableComparable<?> comp = TypesUtil
                    .getValueAsWriteableComparable(f.getValue());
            key.addAggregationOnValue(keyFeature, comp);
        }
        return key;
    }

}
