/*
 * Swaps in a ViewsMapper-based mapper for the archive bulk load, keeping the same suffix filter
 * and the IMPutSortReducer. When withDeletion is set, the mapper strips every version marked with
 * meta:deleted before building the Put. It emits each resource as a compressed wrapped Put keyed
 * by row and records timings and Put sizes. At cleanup it publishes the number of removed versions
 * as a job counter.
 */
package net.alribex.mapred;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.Version;
import net.alribex.mapred.views.ViewsMapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;

public abstract class ArchiveFileBulkLoadWithViews<INPUT_FORMAT extends InputFormat<Text,Resource>> 
	extends ArchiveFileBulkLoad<INPUT_FORMAT> {
  
	 public ArchiveFileBulkLoadWithViews( String suffix) {
		super(suffix);
	  }

  @Override
	public Class<? extends Mapper<Text,Resource,ImmutableBytesWritable,IMWrappedPut>> getMapperClass() throws ClassNotFoundException {
    return ImrMapper2.class; 
  } 
  
  @Override
  public Class<? extends Reducer<ImmutableBytesWritable,IMWrappedPut,ImmutableBytesWritable,KeyValue>> getReducerClass() throws ClassNotFoundException {
    return  IMPutSortReducer.class;
  }

  /**
   * Relies on tracker, withDeletion and errorCounter, which are set in ViewsMapper.
   */
  public static class ImrMapper2 extends ViewsMapper<ImmutableBytesWritable,IMWrappedPut> {
	  
	  private static final Log LOG = LogFactory.getLog(ImrMapper2.class);
	  private long deletedVersions = 0;


	  /**
	   * Versions are gathered in a first loop and removed in a second. For example, 3 versions
	   * with one carrying meta:deleted leave 2 in the Put and raise deletedVersions by 1.
	   */
	  @Override
	  public void emitResult(Resource value, Context context) throws IOException, InterruptedException {
		  //cleanup version 
		  List<Version> deleteVersions = new ArrayList<Version>();
		  if(withDeletion) {
			  for(ResourceVersion version: value.getRowVersions(ResourceVersion.class)) {
				  if(version.hasQualifierValue("meta", "deleted")) {
					  deleteVersions.add(version.getVersion());
				  }
			  }
				  for(Version v: deleteVersions) {
					  deletedVersions++;
					  value.removeVersion(v);
				  }
		  }
		  
		   // Any failure while building or writing the Put drops only this resource. It adds one
		   // to errorCounter and the mapper goes on with the next record.
		   try {
			   tracker.startTrackerMilis("createPut");
		        Put put = value.createPut();
		        IMWrappedPut wrappedPut = new IMWrappedPut(put);
		        // Unlike the plain mapper's Put, this one is marked for compression before it is
		        // written.
		        wrappedPut.setCompression(true);
		        ImmutableBytesWritable r = new ImmutableBytesWritable(put.getRow());
		        tracker.endTrackerMilis("createPut");
		        tracker.startTrackerMilis("emit");
		        context.write(r, wrappedPut); 
		        tracker.endTrackerMilis("emit");
		        // Records the Put's in-memory size so that Put sizes show up with the tracker's
		        // other figures.
		        tracker.addSingleValue("putSize", put.heapSize());
		        
		   }
		   catch(Exception ex)
		   {
			   errorCounter++;
			   LOG.warn("Could not serialize result",ex);
		   }
	  }
	  
	  /**
	   * The counter is set, not incremented, to this task's running total, and only when deletion
	   * is on.
	   */
	  @Override
		protected void cleanup(Context context)
				throws IOException, InterruptedException {
		  super.cleanup(context);
		  if(withDeletion) {
			  context.getCounter("net.alribex", "deletedVersions").setValue(deletedVersions);
		  }
	  }
  }
  
  /**
   * Accepts a path only when its full string ends with fileSuffix.
   */
  @Override
  public PathFilter getPathFilter() {
    return new PathFilter() {
      
      @Override
      public boolean accept(Path path) {
        if (path.toString().endsWith(fileSuffix)) {
          return true;
        }
        return false;
      }
    };
  }

  
}
