package net.alribex.benchmark.util;

import java.io.IOException;

import net.alribex.hbase.Resource;
import net.alribex.mapred.IMWrappedPut;

import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

/**
 * Emits key-values with the key being the row of the resource's put
 * and the value being that put, wrapped.
 */
public class IdentityResourceMapper
  extends Mapper<Text, Resource, ImmutableBytesWritable, IMWrappedPut> {

  @Override
  protected void map(Text key, Resource value, Mapper.Context ctx)
      throws IOException, InterruptedException {
    Put put = value.createPut();
    ctx.write(new ImmutableBytesWritable(put.getRow()), new IMWrappedPut(put));
  }
}
