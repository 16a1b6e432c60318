/*
 * Lists the archive names that hold versions whose original URL contains more than one
 * whitespace-separated token, each name once per line. The scan adds up to MAX_VERSIONS versions
 * of the archive name and original URL columns. Mapper1 checks each version, counts rows, versions
 * and missing original URLs in COUNTERS, and emits the archive name with timestamp and URL.
 * Reducer1, also the combiner, drops the values and keeps one line per archive name.
 */
package net.alribex.mapred;

import java.io.IOException;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;
import net.alribex.utils.Utils;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

/**
 * Get one archive file name per line.
 */
public class GetAllArchiveFileNames 
extends
ResourceMapReduceHBaseInSpec<Text, Text, Text,Text, TextOutputFormat<Text,Text>>
{

	public static enum COUNTERS {
		IMR_VERSIONS, IMR_ROWS, IMR_MAX_VERSIONS,IMR_NULL_OU
	};


	/**
	 * Max number of versions processed 
	 */
	public static int MAX_VERSIONS = 10000;

	@Override
	public Scan getScanObject() {
		// Starts from the base class scan so its settings are kept, then caps versions and adds
		// the two columns.
		Scan scan = super.getScanObject();

		scan.setMaxVersions(MAX_VERSIONS);

		scan.setCacheBlocks(false);

		/* This is valid only when extracting data from the meta column */
		scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("archiveName"));
		scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("originalUrl"));

		return scan;

	}

	public RowSchema getAddOnSchema() {
		return new RowSchema();
	}

	public String[] getRequiredColumnFamilies() {
		String[] families = new String[]{
		};
		return families;
	}

	@Override
	public Class<? extends Mapper<Text, Resource, Text, Text>> getMapperClass()
	throws ClassNotFoundException {
		return  Mapper1.class;
	}

	@Override
	public Class<? extends Reducer<Text, Text, Text, Text>> getReducerClass()
	throws ClassNotFoundException {
		return  Reducer1.class;
	}

	@Override
	public Class<? extends Reducer<Text, Text, Text, Text>> getCombinerClass()
	throws ClassNotFoundException {
		return Reducer1.class;
	}

	public static class Mapper1 extends
	Mapper<Text, Resource, Text, Text> {

		/**
		 * Per-instance row count used only for the status message every 1000 rows.
		 */
		public int rowCounter = 0;

		@Override
		protected void map(Text key, Resource value, Context context)
		throws IOException, InterruptedException {

			value.getRowVersions(ResourceVersion.class);
			rowCounter++;
			// Allocated once per row and refilled with set for each emitted version.
			Text textKey = new Text();
			Text textVal = new Text();

			int versions =0;
			for (ResourceVersion version : value
					.getRowVersions(ResourceVersion.class)) {
				
				String originalUrl = version.getQualifierValue("meta", "originalUrl");
				boolean emit = false;
				if(originalUrl==null || originalUrl.isEmpty()){
					context.getCounter(COUNTERS.IMR_NULL_OU).increment(1);
				}else{
					String[] split = originalUrl.toString().trim().split("\\s+");
					if(split.length>1){
						emit=true;
					}
				}
				
				// Counted before the archive name check, so versions without an archive name still
				// add to IMR_VERSIONS.
				versions++;
				String url = version.getKey();
				long ts = version.getVersion().getTimestamp();
				String aName = version.getQualifierValue("meta", "archiveName");
				if (aName == null) {
					continue;
				}
				textKey.set(aName);
				// The value is the version timestamp, a dash and the row key; the reducer discards
				// it, so it only matters to the combiner's grouping input.
				textVal.set(ts+"-"+url);
				if(emit){
					context.write(textKey,textVal);
				}
			}


			// Flags rows that hit or nearly hit the cap: with MAX_VERSIONS at 10000, a row with
			// 9999 or more versions increments IMR_MAX_VERSIONS, since versions beyond the cap are
			// not read.
			if (versions + 1 >= MAX_VERSIONS) {
				context.getCounter(COUNTERS.IMR_MAX_VERSIONS).increment(1);
			}

			context.getCounter(COUNTERS.IMR_ROWS).increment(1);
			context.getCounter(COUNTERS.IMR_VERSIONS).increment(versions);

			if (rowCounter % 1000 == 0) {
				context.setStatus("processed rows: " + rowCounter);
			}

		}
	}

	public static class Reducer1 extends Reducer<Text, Text, Text, Text> {
		/**
		 * One shared empty value for every output line, so each archive name appears once with
		 * nothing after it.
		 */
		public static Text NULL_TEXT = new Text("");
		@Override
		protected void reduce(Text key, Iterable<Text> values,
				Context context) throws IOException, InterruptedException {

			context.write(key,NULL_TEXT);
		}
	}

	public static void main(String[] args) {
		String key = "http://asf.as/asdf .tml";
		String[] split = key.toString().trim().split("\\s+");
		Utils.outArray(split);
		System.out.println("length: "+split.length);
	}
}
