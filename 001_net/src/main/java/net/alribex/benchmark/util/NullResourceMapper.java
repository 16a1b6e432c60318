/*
 * Mapper whose map does nothing, so a job using it reads each input resource but emits no records,
 * isolating input cost from building and writing puts.
 */
package net.alribex.benchmark.util;

import java.io.IOException;

import net.alribex.hbase.Resource;
import net.alribex.mapred.IMWrappedPut;

import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

/**
 * Only reads the input, does not perform the resource PUT
 */
public class NullResourceMapper
  extends Mapper<Text, Resource, ImmutableBytesWritable, IMWrappedPut> {

  @Override
  protected void map(Text key, Resource value, Mapper.Context ctx)
      throws IOException, InterruptedException {
  }
}
