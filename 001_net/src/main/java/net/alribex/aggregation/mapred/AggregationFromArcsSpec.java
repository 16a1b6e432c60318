/*
 * Reuses the mapper, combiner and reducer of AggregationComputationMultipleKey with text output.
 * Here the Resource records come from ARC files through ResourceArcInputFormat instead of from an
 * HBase scan, so none of that class's scan setup applies.
 */
package net.alribex.aggregation.mapred;

import net.alribex.aggregation.AggregationKeyMultiple;
import net.alribex.hbase.Collection;
import net.alribex.hbase.Resource;
import net.alribex.mapred.MapReduceTextOutSpec;
import net.alribex.mapred.reader.ResourceArcInputFormat;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;

public class AggregationFromArcsSpec
		extends
		MapReduceTextOutSpec<Text, Resource, AggregationKeyMultiple, Text, Text, Text, ResourceArcInputFormat> {

	@Override
	public Class<? extends Mapper<Text, Resource, AggregationKeyMultiple, Text>> getMapperClass()
			throws ClassNotFoundException {
		return AggregationComputationMultipleKey.AggregationMapper.class;
	}

	@Override
	public Class<? extends Reducer<AggregationKeyMultiple, Text, Text, Text>> getReducerClass()
			throws ClassNotFoundException {
		return AggregationComputationMultipleKey.AggregationReducer.class;
	}

	@Override
	public Class<? extends Reducer<AggregationKeyMultiple, Text, Text, Text>> getCombinerClass()
			throws ClassNotFoundException {
		return AggregationComputationMultipleKey.AggregationCombiner.class;

	}

	/**
	 * Each call builds a new Configuration whose one explicit setting is
	 * Collection.TOO_LARGE_IGNORE_REF set to true.
	 */
	@Override
	public Configuration getConfiguration() {
		Configuration conf = new Configuration();
		conf.setBoolean(Collection.TOO_LARGE_IGNORE_REF, true);
		return conf;
	}
}
