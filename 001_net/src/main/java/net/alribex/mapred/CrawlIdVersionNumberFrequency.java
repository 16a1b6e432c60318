/*
 * Builds a histogram of rows by status code and number of stored versions. The scan returns every
 * version of the meta mime and statusCode columns. The mapper counts versions and rows in job
 * counters. It then emits the status code of the first version in the row's collection, joined
 * with the version count, with a value of one. Reducer1 sums these and also serves as the
 * combiner.
 */
package net.alribex.mapred;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class CrawlIdVersionNumberFrequency
    extends ResourceMapReduceHBaseInSpec<Text, LongWritable, Text, LongWritable, TextOutputFormat<Text, LongWritable>> {

    public   enum COUNTERS {IMR_VERSIONS, IMR_ROWS, IMR_DEDUPLICATED};

    @Override
	public Scan getScanObject() {
        Scan scan = new Scan();
        // All versions are fetched, so the version count per row is complete for these two
        // columns.
        scan.setMaxVersions();
        scan.setCaching(100);
        scan.setCacheBlocks(false);
        scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("mime"));
        scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("statusCode"));
                
        return scan;
    }

    @Override
    public RowSchema getAddOnSchema() {
        return new RowSchema();
    }

    @Override
    public String[] getRequiredColumnFamilies() {
        String[] families = {};
        return families;
    }

    @Override
	public Class<? extends Mapper<Text, Resource, Text, LongWritable>> getMapperClass()
	throws ClassNotFoundException {
        return Mapper1.class;
    }

    @Override
	public Class<? extends Reducer<Text, LongWritable, Text, LongWritable>> getReducerClass()
	throws ClassNotFoundException {
        return Reducer1.class;
    }

    /** Return the combiner class to be used
     */
    @Override
	public Class<? extends Reducer<Text, LongWritable, Text, LongWritable>> getCombinerClass()
	    throws ClassNotFoundException {
        return Reducer1.class;
    }

    public static class Mapper1
	extends Mapper<Text, Resource, Text, LongWritable> {
	
	@Override
	    protected void map(Text key, Resource value, Context context)
	    throws IOException, InterruptedException {
	    Collection<ResourceVersion>  rowVersions = value.getRowVersions(ResourceVersion.class);
	    int versions = rowVersions.size();
	    // These counters total the versions and rows across the job.
	    context.getCounter(COUNTERS.IMR_VERSIONS).increment(versions);
	    context.getCounter(COUNTERS.IMR_ROWS).increment(1); 
	    // Takes the first element of the collection; an empty collection would throw
	    // NoSuchElementException.
	    ResourceVersion version = rowVersions.iterator().next();
	    String statusCode = version.getStatusCode();
	    // The key joins status and count, e.g. status 200 with 3 versions gives the key 200 3,
	    // counted once.
	    context.write(new Text(statusCode + " " + versions), new LongWritable(1));
	}

    }

    public static class Reducer1
	extends Reducer<Text, LongWritable, Text, LongWritable> {
	
	@Override
	    protected void reduce(Text key, Iterable<LongWritable> values, Context context)
	    throws IOException, InterruptedException {

	    Iterator<LongWritable> iter = values.iterator();

	    // Sums per key; as a combiner it only pre-adds the same ones, so the final count is
	    // unchanged.
	    long sum = 0;
	    while (iter.hasNext()) {			
		sum += iter.next().get();
	    }
	    context.write(key, new LongWritable(sum));
	}
    }
}
