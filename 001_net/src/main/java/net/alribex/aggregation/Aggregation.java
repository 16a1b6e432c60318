package net.alribex.aggregation;

import java.io.IOException;
import java.util.List;

import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * Very basic class providing a format of Aggregations carried out over a
 * collection
 */
public abstract class Aggregation<MAP_KEY_OUT extends WritableComparable, MAP_VALUE_OUT extends Writable, REDUCE_KEY_OUT extends Writable, REDUCE_VALUE_OUT extends Writable> {

    /**
     * Name of the aggregation; serves to moderate "keys", to prevent
     * overwriting of results of different aggregations in the output
     */
    String name;

    /**
     * The name is set to empty first and then filled by the subclass through setAggregationName,
     * so subclasses must assign name there.
     */
    public Aggregation() {
        this.name = "";
        setAggregationName();
    }

    public static final Text ONE = new Text("1");


    /**
     * Sets the name of the aggregation
     */
    public abstract void setAggregationName();

    /**
     * Maps a resource version to its composite key and the value to aggregate.
     *
     * @param version
     * @return the composite key values and the value
     */
    public abstract Pair<List<WritableComparable>, MAP_VALUE_OUT> map(ResourceVersion version);

    /**
     * Reduces the values to a single record
     * 
     * @param keyIn
     * @param values
     */
    public abstract REDUCE_VALUE_OUT reduce(MAP_KEY_OUT keyIn, Iterable<MAP_VALUE_OUT> values, Reducer.Context context)
            throws IOException, InterruptedException;

    /**
     * @return the aggregation id of this aggregation, which is the name of the
     * aggregation
     */
    public Text getAggregationID() {
        return new Text(name);
    }

    /**
     * The key carries the aggregation id so results of different aggregations do not collide in
     * shared output.
     */
    public AggregationKeyMultiple getAggregationKey(List<Writable> aggregationValues) {
        return new AggregationKeyMultiple(new Text(getAggregationID()), aggregationValues);
    }



    public abstract Filter buildFilter();

    /**
     * Default combine passes every value through unchanged under the given key.
     */
    public void combine(AggregationKeyMultiple aggKey, Iterable<MAP_VALUE_OUT> values, Reducer.Context context)
            throws IOException, InterruptedException {
        for (MAP_VALUE_OUT value : values) {
            context.write(aggKey, value);
        }
    }
}
