/*
 * Fixes the map input to TextInputFormat records (a LongWritable offset and a Text line) and the
 * output to TextOutputFormat, so subclasses bind only the four map-output and reduce-output types.
 */
package net.alribex.mapred;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public abstract class MapReduceTextInTextOutSpec<MAP_KEY_OUT extends Writable,
        MAP_VALUE_OUT extends Writable,REDUCE_KEY_OUT extends Writable,
        REDUCE_VALUE_OUT extends Writable>
        extends MapReduceSpecGeneric<LongWritable,Text,MAP_KEY_OUT,
        MAP_VALUE_OUT, REDUCE_KEY_OUT, REDUCE_VALUE_OUT, TextInputFormat,
        TextOutputFormat<REDUCE_KEY_OUT,REDUCE_VALUE_OUT>> {
}
