/*
 * Binds the output format to TextOutputFormat over the reduce key and value types and leaves the
 * other types to subclasses. Its type parameter names match the base class's, so a subclass's own
 * bindings are recorded first and kept by safePut.
 */
package net.alribex.mapred;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public abstract class MapReduceTextOutSpec<MAP_KEY_IN extends Writable,
        MAP_VALUE_IN extends Writable,
        MAP_KEY_OUT extends Writable,
        MAP_VALUE_OUT extends Writable,
        REDUCE_KEY_OUT extends Writable,
        REDUCE_VALUE_OUT extends Writable,
        INPUT_FORMAT extends InputFormat<MAP_KEY_IN, MAP_VALUE_IN>>
        extends MapReduceSpecGeneric<MAP_KEY_IN, MAP_VALUE_IN, MAP_KEY_OUT,
        MAP_VALUE_OUT, REDUCE_KEY_OUT, REDUCE_VALUE_OUT,
        InputFormat<MAP_KEY_IN, MAP_VALUE_IN>,
        TextOutputFormat<REDUCE_KEY_OUT,REDUCE_VALUE_OUT>> {
}
