/*
 * Reducer base with unconstrained type parameters and no added behavior.
 */
package net.alribex.mapred;

import org.apache.hadoop.mapreduce.Reducer;

public class ImrReducerGeneric<MAP_KEY_IN, MAP_VALUE_IN, MAP_KEY_OUT, MAP_VALUE_OUT> extends Reducer<MAP_KEY_IN, MAP_VALUE_IN, MAP_KEY_OUT, MAP_VALUE_OUT> {

}
