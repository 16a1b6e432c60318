/*
 * Reuses the views bulk load and answers true to withCoProcessor. The mapper and path filter are
 * inherited unchanged, and the reducer override names the same IMPutSortReducer as the parent.
 */
package net.alribex.mapred;

import net.alribex.hbase.Resource;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Reducer;

public abstract class ArchiveFileBulkLoadWithViewsAndCoProcessor<INPUT_FORMAT extends InputFormat<Text,Resource>> 
	extends ArchiveFileBulkLoadWithViews<INPUT_FORMAT> {
  
	  public ArchiveFileBulkLoadWithViewsAndCoProcessor(String suffix) {
		super(suffix);
	  }

  @Override
  public Class<? extends Reducer<ImmutableBytesWritable,IMWrappedPut,ImmutableBytesWritable,KeyValue>> getReducerClass() throws ClassNotFoundException {
    return  IMPutSortReducer.class;
  }

  /**
   * Always true for this variant, whereas the parent classes do not override this method.
   */
  @Override
	public boolean withCoProcessor() {
		return true;
	}


  
}
