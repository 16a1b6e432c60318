/*
 * Subclass of ViewsMapper whose emitResult hook ignores both the resource and the context, so
 * nothing is written for any resource handed to it.
 */
package net.alribex.benchmark.util;

import java.io.IOException;

import net.alribex.hbase.Resource;
import net.alribex.mapred.IMWrappedPut;
import net.alribex.mapred.views.ViewsMapper;

import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.mapreduce.Mapper;

public class NullViewsMapper extends
    ViewsMapper<ImmutableBytesWritable, IMWrappedPut> {

  @Override
  public void emitResult(Resource value, Mapper.Context context)
      throws IOException, InterruptedException {
    // null resource mapper does nothing
  }

}
