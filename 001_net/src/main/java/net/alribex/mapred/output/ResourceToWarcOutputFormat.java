/*
 * Writes every row version of each incoming Resource as a WARC record through the base class's
 * rolling stream; null values are skipped.
 */
package net.alribex.mapred.output;

import java.io.IOException;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class ResourceToWarcOutputFormat extends AbstractWarcOutputFormat<Resource> {

	public class ResourceToWarcRecordWriter extends AbstractWarcFileRecordWriter<Resource> {

		public ResourceToWarcRecordWriter(TaskAttemptContext job) {
			super(job);
		}

		public void write(NullWritable notUsed, Resource resource) throws IOException, InterruptedException {
			// A null value writes nothing and opens no file; non-null resources are not cleared
			// here, so their contents stay with the caller.
			if (resource == null) {
				return;
			}
			for (ResourceVersion version : resource.getRowVersions(ResourceVersion.class)) {
				getWarcOutput().writeResource(version);
			}
		}
	}

	@Override
	public RecordWriter<NullWritable, Resource> getRecordWriter(TaskAttemptContext job) throws IOException, InterruptedException {
		return new ResourceToWarcRecordWriter(job);
	}

}
