/*
 * Mapper that calls createPut on each resource and drops the result, so a job measures the cost of
 * building puts without the cost of emitting or writing them.
 */
package net.alribex.benchmark.util;

import java.io.IOException;

import net.alribex.hbase.Resource;
import net.alribex.mapred.IMWrappedPut;

import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class SerializingResourceMapper
  extends Mapper<Text, Resource, ImmutableBytesWritable, IMWrappedPut> {

  @Override
  protected void map(Text key, Resource value, Mapper.Context ctx)
      throws IOException, InterruptedException {
    // builds the put but emits nothing
    value.createPut();
  }
}
