/*
 * Mapper base whose four key and value type parameters must all be Hadoop Writables; it adds no
 * behavior of its own.
 */
package net.alribex.mapred;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Mapper;

public class ImrMapperGeneric<MAP_KEY_IN extends Writable, MAP_VALUE_IN extends Writable, MAP_KEY_OUT extends Writable, MAP_VALUE_OUT extends Writable> extends Mapper<MAP_KEY_IN, MAP_VALUE_IN, MAP_KEY_OUT, MAP_VALUE_OUT> {

}
