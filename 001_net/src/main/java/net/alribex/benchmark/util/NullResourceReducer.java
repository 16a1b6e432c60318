/*
 * Reducer that discards every group of wrapped puts and writes nothing, so the job's output holds
 * no KeyValues while mapper output is still grouped by row key.
 */
package net.alribex.benchmark.util;

import java.io.IOException;

import net.alribex.mapred.IMWrappedPut;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * ignores mapping results
 */
public class NullResourceReducer
  extends Reducer<ImmutableBytesWritable, IMWrappedPut, ImmutableBytesWritable, KeyValue> {

  @Override
  protected void reduce(
      ImmutableBytesWritable key,
      Iterable<IMWrappedPut> puts,
      Context ctx)
      throws IOException, InterruptedException {
    // ignore puts
  }
}
