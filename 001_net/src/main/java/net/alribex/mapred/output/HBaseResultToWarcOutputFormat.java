/*
 * Output format for HBase Result values: each row is loaded into one reused Resource and each of
 * its versions is written as a WARC record through the base class's rolling stream.
 */
package net.alribex.mapred.output;

import java.io.IOException;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.io.WarcRecordOutputStream;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class HBaseResultToWarcOutputFormat extends AbstractWarcOutputFormat<Result> {

	public class HBaseResultToWarcRecordWriter extends AbstractWarcFileRecordWriter<Result> {
		private final Resource resource = new Resource();

		public HBaseResultToWarcRecordWriter(TaskAttemptContext job) {
			super(job);
			try {
				// The required columns are registered once per writer; the IOException is rethrown
				// unchecked because the constructor declares no checked exceptions.
				resource.addToSchema(WarcRecordOutputStream.REQUIRED_DATA_COLUMNS, false);
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
		}

		/**
		 * Synchronized because every call shares and mutates the single Resource field.
		 */
		public synchronized void write(NullWritable key, Result value) throws IOException {
			resource.wrapResult(value);
			for (ResourceVersion version : resource.getRowVersions(ResourceVersion.class)) {
				getWarcOutput().writeResource(version);
			}
			// Clearing values keeps data from this row out of the next wrapped Result.
			resource.clearAllValues();
		}
	}

	@Override
	public RecordWriter<NullWritable, Result> getRecordWriter(TaskAttemptContext job) throws IOException, InterruptedException {
		return new HBaseResultToWarcRecordWriter(job);
	}

}
