/*
 * Exports the keys of HBase rows holding more than 300 stored versions of meta:length, one text
 * line per row with the key and its version count. The scan asks for every version of that single
 * column. The mapper counts each row's versions through the Resource view, and the reducer writes
 * each count back out unchanged.
 */
package net.alribex.mapred;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class HighVersionUrlExport
		extends
		ResourceMapReduceHBaseInSpec<Text, IntWritable, Text, IntWritable, TextOutputFormat<Text, IntWritable>> {

	public enum COUNTERS {
		IMR_VERSIONS, IMR_ROWS, IMR_DEDUPLICATED
	}

	@Override
	public Scan getScanObject() {
		Scan scan = super.getScanObject();
		// A Scan returns one version per column by default, so without this the count could never
		// pass the threshold.
		scan.setMaxVersions();
		// Only an unset caching of 0 is raised to 100; a value set by the inherited scan is kept.
		if (scan.getCaching() == 0)
			scan.setCaching(100);
		// A full-table scan that reads each block once gains nothing from filling the block cache.
		scan.setCacheBlocks(false);
		scan.addColumn(Bytes.toBytes("meta"),
				Bytes.toBytes("length"));
		return scan;
	}

	@Override
	public RowSchema getAddOnSchema() {
		return new RowSchema();
	}

	@Override
	public String[] getRequiredColumnFamilies() {
		String[] families = {};
		return families;
	}

	@Override
	public Class<? extends Mapper<Text, Resource, Text, IntWritable>> getMapperClass()
			throws ClassNotFoundException {
		return Mapper1.class;
	}

	@Override
	public Class<? extends Reducer<Text, IntWritable, Text, IntWritable>> getReducerClass()
			throws ClassNotFoundException {
		return Reducer1.class;
	}

	public static class Mapper1 extends
			Mapper<Text, Resource, Text, IntWritable> {
		protected void map(Text key, Resource value, Context context)
				throws IOException, InterruptedException {
			Collection<ResourceVersion> rowVersions = value.getRowVersions(
					ResourceVersion.class);
			int numVersions = rowVersions.size();
			// The comparison is strict: a row with 301 versions is written, one with exactly 300
			// is not.
			if (numVersions > 300) {
				context.write(new Text(value.getKey()), new IntWritable(
						numVersions));
			}
		}
	}

	public static class Reducer1 extends
			Reducer<Text, IntWritable, Text, IntWritable> {
		@Override
		protected void reduce(Text key, Iterable<IntWritable> values,
				Context context) throws IOException, InterruptedException {
			Iterator<IntWritable> iter = values.iterator();
			// Each row key normally reaches the reducer with a single count, but every value is
			// written if there are more.
			while (iter.hasNext()) {
				context.write(key, iter.next());
			}
		}
	}
}
