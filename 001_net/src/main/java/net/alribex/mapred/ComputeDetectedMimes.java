/*
 * Counts resources per detected MIME type of their latest version. The mapper uses the stored
 * detected MIME when there is one; otherwise it runs detection on the content. It emits that type
 * with a count of one, and the reducer sums the ones per type. main runs the job against a fixed
 * table with a single reducer and writes the counts as text.
 */
package net.alribex.mapred;

import java.io.IOException;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;
import net.alribex.utils.MimeDetection;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class ComputeDetectedMimes
	extends
	ResourceMapReduceHBaseInSpec<Text, LongWritable, Text, LongWritable, TextOutputFormat<Text, LongWritable>> {

    @Override
    public String[] getRequiredColumnFamilies() {
	// content is needed because a missing stored MIME is detected from the version's content
	// stream.
	String[] ret = { "meta", "content" };
	return ret;
    }

    @Override
    public Class<? extends Mapper<Text, Resource, Text, LongWritable>> getMapperClass() throws ClassNotFoundException {
	return IMRMapper.class;
    }
    @Override
    public Class<? extends Reducer<Text, LongWritable, Text, LongWritable>> getReducerClass() throws ClassNotFoundException {
	return IMRReducer.class;
    }

    /**
     * A single shared count of one, written for every resource.
     */
    static final LongWritable ONE = new LongWritable(1);

    public static class IMRMapper
	extends ImrResourceMapperGeneric<Text, LongWritable> {

	MimeDetection md;

        @Override
        protected void setup(Context context) throws IOException,
                InterruptedException {
            super.setup(context);
	    // One detector per task, created after the parent setup and released in cleanup.
	    md = new MimeDetection(context.getConfiguration());
        }
        @Override
        protected void cleanup(Context context) throws IOException,
                InterruptedException {
	    md.destroy();
        }
	@Override
	protected void map(Text key, Resource value, Context context)
            throws IOException, InterruptedException {
	    ResourceVersion resVersion = value.getLatestRowVersion(ResourceVersion.class);
	    String detectedMime = resVersion.getDetectedMime();
	    if(detectedMime == null){
		// Detection runs only when no MIME is stored; the check below covers a null result from
		// either source.
		detectedMime = md.detectMimeTypeTimeout(resVersion.getContentAsInputStream(), 10);
	    }
	    if(detectedMime == null){
		// A literal key, so undetected resources are counted together rather than a null being
		// passed to Text.
		detectedMime = "null";
	    }
	    context.write(new Text(detectedMime), ONE);
	}
    }

    public static class IMRReducer	
	extends ImrReducerGeneric<Text, LongWritable, Text, LongWritable> {
	@Override
	protected void reduce(Text key, Iterable<LongWritable> values, Context context) throws IOException, InterruptedException {
	    long sum=0;
	    // Sums the counts per MIME, e.g. three ones for application/pdf give 3.
	    for(LongWritable value:values){
		sum+=value.get();
	    }
	    context.write(key, new LongWritable(sum));
	}
    }


    public static void main( String[] args )
	throws MasterNotRunningException, ZooKeeperConnectionException,
	       IOException, Exception{
        ComputeDetectedMimes spec = new ComputeDetectedMimes();
        System.out.println(spec.getTypes());

	Configuration conf = new Configuration();
	// Connection settings are fixed here rather than read from the command line.
	conf.set("hbase.master", "hbase-master.example");
	conf.set("hbase.zookeeper.quorum", "hbase-master.example");
	conf.set("hbase.zookeeper.property.clientPort", "2181");
	String tableName = "bitbot3";
	ResourceColl r = new ResourceColl(conf);
	r.useTable(tableName);

	Job job = r.createJob(spec,  spec.getClass().toString());
	// One reducer, so all per-type totals land in a single output file.
	job.setNumReduceTasks(1);
	TextOutputFormat.setOutputPath(job, new Path("/user/common/detectedMimes-"+tableName));
	job.waitForCompletion(true);
    }

}
