/*
 * Runs the same mapper, combiner and reducer as AggregationComputationMultipleKey over WARC input.
 * The generic spec leaves the input format type open, and getInputFormatClass fills it with
 * ResourceWarcInputFormat; output is Text pairs.
 */
package net.alribex.aggregation.mapred;

import net.alribex.aggregation.AggregationKeyMultiple;
import net.alribex.hbase.Collection;
import net.alribex.hbase.Resource;
import net.alribex.mapred.MapReduceSpecGeneric;
import net.alribex.mapred.reader.ResourceWarcInputFormat;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.Reducer;

public class AggregationFromWarcSpec
		extends
		MapReduceSpecGeneric<Text, Resource, AggregationKeyMultiple, Text, Text, Text, InputFormat<Text, Resource>, OutputFormat<Text, Text>> {

	@Override
	public Class getMapperClass() throws ClassNotFoundException {
		return AggregationComputationMultipleKey.AggregationMapper.class;
	}

	@Override
	public Class getReducerClass() throws ClassNotFoundException {
		return AggregationComputationMultipleKey.AggregationReducer.class;
	}

	@Override
	public Class<? extends Reducer<AggregationKeyMultiple, Text, Text, Text>> getCombinerClass()
			throws ClassNotFoundException {
		return AggregationComputationMultipleKey.AggregationCombiner.class;

	}

	/**
	 * The InputFormat type parameter is left general, so this override alone is what selects WARC
	 * reading.
	 */
	@Override
	public Class getInputFormatClass() throws ClassNotFoundException {

		return ResourceWarcInputFormat.class;
	}

	/**
	 * Builds a new Configuration on each call, setting the same TOO_LARGE_IGNORE_REF flag to true
	 * as the ARC spec does.
	 */
	@Override
	public Configuration getConfiguration() {
		Configuration conf = new Configuration();
		conf.setBoolean(Collection.TOO_LARGE_IGNORE_REF, true);
		return conf;
	}

}
