/*
 * Lists the row keys of an HBase table whose meta:statusCode value starts with 2. For each row it
 * writes one text line per stored version (key and version timestamp), then one more line with the
 * key and an empty value for the latest version. The scan reads only that single column and
 * filters rows by regex before the mapper sees them. The plain Reducer passes every pair through,
 * so the output is grouped and sorted by key.
 */
package net.alribex.mapred;

import java.io.IOException;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.views.filters.FilterFactory;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class GetAllUrlsWithSC200 extends
		ResourceMapReduceHBaseInSpec<Text, Text, Text, Text, TextOutputFormat<Text, Text>> {

	@Override
	public String[] getRequiredColumnFamilies() {
		String[] res = {};
		return res;
	}

	@Override
	public Scan getScanObject() {		
		Scan scan = new Scan();
		scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("statusCode"));	
		// The pattern is anchored at the start, so values such as 200, 204 or 2 pass while 404
		// does not.
		scan.setFilter(FilterFactory.buildRegexFilter("meta", "statusCode", "^2[0-9]*"));
		// Only a caching of exactly 1 is raised to 100 rows per fetch; any other value is kept as
		// is.
		if (scan.getCaching() == 1) {
			scan.setCaching(100);
		}
		return scan;
	}

	@Override
	public Class<? extends Mapper<Text, Resource, Text, Text>> getMapperClass()
			throws ClassNotFoundException {
		return ImrMapper.class;
	}

	public static class ImrMapper extends Mapper<Text, Resource, Text, Text> {
		private int numRecordsProcessed = 0;

		protected void map(Text key, Resource value, Context context)
				throws IOException, InterruptedException {
			numRecordsProcessed++;
			
			// Output all versions
			for ( ResourceVersion version : value.getRowVersions(ResourceVersion.class) ) {
				context.write(new Text(version.getKey()), new Text(version.getVersion().getTimestamp()+"")); 
			}
			
			// Output the latest version
			context.write(new Text(value.getLatestRowVersion(ResourceVersion.class).getKey()), new Text("")); 
						
			// Status is refreshed only on every thousandth record, e.g. after records 1000 and
			// 2000.
			if (numRecordsProcessed % 1000 == 0) {
				context.setStatus("numRecordsProcessed: "
						+ numRecordsProcessed);
			}
		}

		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			// Reports the final total, which the periodic update misses unless the count is a
			// multiple of 1000.
			context.setStatus("numRecordsProcessed: " + numRecordsProcessed);
		}
	}

	@Override
	public Class getReducerClass() throws ClassNotFoundException {
		return Reducer.class;
	}

}
