/*
 * Hadoop output format that writes a plain text file, one line per refresh entry taken from HBase
 * cells. Each task gets its own work file and LineRecordWriter. The writer keeps only cells whose
 * qualifier is refreshSource and writes each value as a UTF-8 line, dropping a value equal to the
 * one just written.
 */
package net.alribex.sources.mapred;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class RefreshListOutputFormat extends
		FileOutputFormat<ImmutableBytesWritable, KeyValue> {

	protected static class LineRecordWriter extends
			RecordWriter<ImmutableBytesWritable, KeyValue> {

		private static final Charset UTF_8 = Charset.forName("UTF-8");
		private static final byte[] newline = "\n".getBytes(UTF_8);
		private static final byte[] refreshQualifier = "refreshSource"
				.getBytes(UTF_8);

		protected DataOutputStream out;

		/**
		 * The last value written. Only consecutive repeats are dropped, so a value that reappears
		 * after a different one is written again.
		 */
		private String previous = null;

		public LineRecordWriter(DataOutputStream out) {
			this.out = out;
		}

		@Override
		public synchronized void write(ImmutableBytesWritable key,
				KeyValue value) throws IOException {

			if(value == null || value.isDeleteType() || value.isEmptyColumn())
				return;
			
			// Only the qualifier is compared, so a refreshSource cell from any column family
			// passes.
			if (Bytes.compareTo(refreshQualifier, value.getQualifier()) != 0)
				return;

			String current = Bytes.toString(value.getValue());
			if(previous == null || !previous.equals(current)) {
			    out.write(current.getBytes(UTF_8));
			    out.write(newline);
			    previous = current;
			}
		}

		public synchronized void close(TaskAttemptContext context)
				throws IOException {
			out.close();
		}
	}

	@Override
	public RecordWriter<ImmutableBytesWritable, KeyValue> getRecordWriter(
			TaskAttemptContext job) throws IOException, InterruptedException {
		Configuration conf = job.getConfiguration();
		String extension = "";
		Path file = getDefaultWorkFile(job, extension);
		FileSystem fs = file.getFileSystem(conf);
		// Overwrite is false, so create throws IOException if the work file already exists.
		FSDataOutputStream fileOut = fs.create(file, false);
		return new LineRecordWriter(fileOut);
	}

}
