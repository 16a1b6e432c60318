/*
 * Describes a MapReduce job that turns Resource records from archive files into HBase HFiles for
 * bulk loading. The path filter lets through only input files whose path ends with the suffix a
 * subclass passes to the constructor. ImrMapper sets a detected MIME type on each resource's
 * latest version and emits the resource's Put keyed by its row. IMPutSortReducer then writes
 * KeyValues through HFileOutputFormat. The mapper's setup must run before map, because map needs
 * the MIME detector it creates, and cleanup releases that detector.
 */
package net.alribex.mapred;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.alribex.extractor.ExtractionException;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;
import net.alribex.utils.MimeDetection;
import net.alribex.utils.TrackerNumber;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;

public abstract class ArchiveFileBulkLoad<INPUT_FORMAT extends InputFormat<Text,Resource>> 
	extends MapReduceSpecGeneric<Text,Resource,ImmutableBytesWritable,IMWrappedPut,ImmutableBytesWritable,KeyValue,INPUT_FORMAT,HFileOutputFormat> {

	
	
	/** File suffix to look for in the original reading directory
	 * To be initialized in the constructor
	 */
	public String fileSuffix;
	
	/**
	 * The suffix is matched against the end of the whole path string, so ".arc.gz" also accepts
	 * "x.warc.arc.gz" but not "x.arc".
	 */
	public ArchiveFileBulkLoad(String suffix) {
		this.fileSuffix = suffix;
	}


  @Override
	public Class<? extends Mapper<Text,Resource,ImmutableBytesWritable,IMWrappedPut>> getMapperClass() throws ClassNotFoundException {
    return ImrMapper.class; 
  } 

  @Override
  public Class<? extends Reducer<ImmutableBytesWritable,IMWrappedPut,ImmutableBytesWritable,KeyValue>> getReducerClass() throws ClassNotFoundException {
    return  IMPutSortReducer.class;
  }
  
  /**
   * Holds per-task state: the MIME detector, the table handle, a timing tracker and counters that
   * are reported only in the task status.
   */
  public static class ImrMapper extends ImrMapperGeneric<Text,Resource,ImmutableBytesWritable,IMWrappedPut> {

	  private ResourceColl coll;

		private MimeDetection mimeDetect;

		
		static final Logger logger = Logger.getLogger("archive.bulkload");
		private final TrackerNumber tracker = new TrackerNumber();



    /**
     * Logging to the local /tmp file and opening the table from the "tableName" setting can both
     * fail. Each failure is only logged, so the task goes on, and coll may be left null or without
     * a table.
     */
    @Override
		 public void setup(org.apache.hadoop.mapreduce.Mapper.Context context) {
		  mimeDetect = new MimeDetection(context.getConfiguration());
		  
		  try {
			Handler handler = new FileHandler("/tmp/bulkload.log");
			handler.setFormatter(new SimpleFormatter());
			logger.addHandler(handler);
			logger.setLevel(Level.ALL);
		} catch (IOException ex) {
			Logger.getLogger(ArchiveFileBulkLoad.class.getName()).log(Level.SEVERE, null, ex);
		} catch (SecurityException ex) {
			Logger.getLogger(ArchiveFileBulkLoad.class.getName()).log(Level.SEVERE, null, ex);
		}
		  logger.info("Mapper setup");
	
		  Configuration hConf = context.getConfiguration();
		  
		  // OK, now we init the resource Coll
		   
		  try {
				coll = new ResourceColl(hConf);
				String tableName = context.getConfiguration().get("tableName");
				logger.info("Accessing table "+tableName);
				coll.useTable(tableName);
		} catch (Exception ex) {
			Logger.getLogger(ArchiveFileBulkLoad.class.getName()).log(Level.SEVERE, null, ex);
		} 
		
	  }

	  /**
	   * Counts since this mapper instance started; they feed the status line and are never reset.
	   */
	  private int recordCounter = 0;
	private int tooLargeCounter = 0;
	private int nullMimeDetect = 0;


	@SuppressWarnings("unchecked")
	@Override
	public void map(Text key, Resource res, org.apache.hadoop.mapreduce.Mapper.Context context) throws IOException, InterruptedException {
		logger.log(Level.FINEST, "Received a resource : {0}", res.getKey());

		// Only the latest row version gets a detected MIME type; older versions are left as they
		// are.
		ResourceVersion resVersion = res.getLatestRowVersion(ResourceVersion.class);
		
		tracker.startTrackerMilis("mimeDetection");
		String detectedMime = null;
		try {
			detectedMime = mimeDetect.detectMimeType(resVersion);
		} catch (ExtractionException e) {
			e.printStackTrace();
		}
		// A null or empty detection, or a detector exception, leaves the version's MIME unchanged
		// and only raises nullMimeDetect.
		if(detectedMime != null && !detectedMime.isEmpty()) {
			resVersion.setDetectedMime(detectedMime);
		}
		else {
			nullMimeDetect++;
		}
		// 9 MiB
		if(resVersion.getLength() > 9437184L) {
			// 9437184 bytes is 9 × 1024 × 1024. Larger content is only counted and is still
			// written below.
			tooLargeCounter++;
		}
		tracker.endTrackerMilis("mimeDetection");

		Put put = res.createPut();

		IMWrappedPut imPut = new IMWrappedPut();
		imPut.setPut(put);

		// Keying the output by row bytes makes the shuffle group and sort records by row, which
		// HFile writing needs.
		ImmutableBytesWritable r = new ImmutableBytesWritable(put.getRow());

		recordCounter++;
		
	
		
		context.write(r,imPut);
		
		// Set status
		context.setStatus("Records processed: "+recordCounter
				+", tooLargeContent: "+tooLargeCounter
				+", nullMimedetect: "+nullMimeDetect);

	}
	  

	  /**
	   * Frees the MIME detector made in setup and prints the timings gathered under
	   * "mimeDetection".
	   */
	  @Override
	protected void cleanup(Context context) throws IOException, InterruptedException {
		  mimeDetect.destroy();
		  tracker.outProgressAll();
	}
  }

  /**
   * Same suffix test as the constructor's argument: any path ending with fileSuffix is read, and
   * all other paths are skipped.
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
