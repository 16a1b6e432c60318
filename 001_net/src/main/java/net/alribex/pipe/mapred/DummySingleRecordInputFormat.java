package net.alribex.pipe.mapred;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/**
 * Input format with exactly one split holding one empty record, so a job runs its map once
 * (for jobs whose mapper gets its data itself, like the pipe evaluation's index search).
 */
public class DummySingleRecordInputFormat extends InputFormat<NullWritable, NullWritable> {

	@Override
	public List<InputSplit> getSplits(JobContext context) throws IOException, InterruptedException {
		// One split means exactly one map task, whatever the input paths are.
		return Collections.<InputSplit> singletonList(new DummySplit());
	}

	@Override
	public RecordReader<NullWritable, NullWritable> createRecordReader(InputSplit split,
			TaskAttemptContext context) throws IOException, InterruptedException {
		// Gives a single record, both halves NullWritable, then reports the end.
		return new RecordReader<NullWritable, NullWritable>() {
			private boolean read = false;

			@Override
			public void initialize(InputSplit split, TaskAttemptContext context) {
			}

			@Override
			public boolean nextKeyValue() {
				// Set on the first call, so a second call ends the input.
				if (read) {
					return false;
				}
				read = true;
				return true;
			}

			@Override
			public NullWritable getCurrentKey() {
				return NullWritable.get();
			}

			@Override
			public NullWritable getCurrentValue() {
				return NullWritable.get();
			}

			@Override
			public float getProgress() {
				return read ? 1.0f : 0.0f;
			}

			@Override
			public void close() {
			}
		};
	}

	/**
	 * An empty split without data or location; Writable so the framework can ship it.
	 */
	public static class DummySplit extends InputSplit implements Writable {

		@Override
		public long getLength() {
			return 0;
		}

		@Override
		public String[] getLocations() {
			// No locations, so the map task may run on any node.
			return new String[0];
		}

		/**
		 * The split holds no state, so nothing is written or read; the framework builds it with
		 * the implicit no-argument constructor.
		 */
		@Override
		public void write(DataOutput out) {
		}

		@Override
		public void readFields(DataInput in) {
		}
	}
}
