/*
 * Counts rows in an HBase table by the detected MIME type of each row's latest version. IMRMapper
 * reads the latest row version and emits its MIME, or "null" when none was detected, with a count
 * of one. IMRReducer sums these counts for each MIME. The main method runs the job against a fixed
 * table with one reducer and writes text output under a path built from the table name.
 */
package net.alribex.mapred;

import java.io.IOException;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;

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

public class DetectedMimesStat extends ResourceMapReduceHBaseInSpec<Text, LongWritable, Text, LongWritable, TextOutputFormat<Text, LongWritable>>{    
    @Override
    public String[] getRequiredColumnFamilies() {
            // Declares meta as the only column family the job needs.
            String[] families = {"meta"};            
            return families;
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
     * Shared count of one emitted for every counted row.
     */
    final static LongWritable ONE =new LongWritable(1L);

    /** 
     * Mapper class.
     */
    public static class IMRMapper extends ImrResourceMapperGeneric<Text, LongWritable>{
        @Override
        protected void map(Text key, Resource value,
                        Context context) throws IOException, InterruptedException {
                // Only the newest version counts, so each row adds at most one to the totals; rows
                // with no version are skipped.
                ResourceVersion latest = value.getLatestRowVersion(ResourceVersion.class);
                if (latest == null)
                        return;
                String detectedMime = latest.getDetectedMime();
                // Rows without a detected MIME are grouped under "null", as ComputeDetectedMimes does.
                if (detectedMime == null)
                        detectedMime = "null";
                // A new Text per record.
                context.write(new Text(detectedMime), ONE);          

        }       
    }

    /** 
     * Reducer class.
     */
    public static class IMRReducer extends ImrReducerGeneric<Text, LongWritable, Text, LongWritable> {
        /**
         * Adds the counts for one MIME, e.g. values 1, 1 and 1 for "text/html" give 3. No combiner
         * is set, so every map count reaches the reducer.
         */
        @Override
        protected void reduce(Text key, Iterable<LongWritable> values,
                        Context context) throws IOException, InterruptedException {
                long sum=0;
                for(LongWritable value : values)                
                        sum+=value.get();
                context.write(key, new LongWritable(sum));                    
        }
    }

    /**
     * Prints the spec's types, then configures the HBase connection, binds the job to the table
     * and blocks until it finishes, printing progress.
     */
    public static void main(String[] args) throws MasterNotRunningException, ZooKeeperConnectionException, IOException  , Exception {    
        DetectedMimesStat spec = new DetectedMimesStat();
        System.out.println(spec.getTypes());
        Configuration conf = new org.apache.hadoop.conf.Configuration();
        conf.set("hbase.master", "hbase-master.example");
        conf.set("hbase.zookeeper.quorum", "hbase-master.example");
        conf.set("hbase.zookeeper.property.clientPort", "2181");
        String tableName = "arc_contents_ukparl";        
        ResourceColl r = new ResourceColl(conf);
        r.useTable(tableName);
        Job job = r.createJob(spec,spec.getClass().toString());
        // A single reducer writes all MIME totals into one sorted output file.
        job.setNumReduceTasks(1);
        // The output directory holds the table name, so runs against different tables do not share
        // a path.
        TextOutputFormat.setOutputPath(job, new Path("/user/common/detectedMimes-"+tableName));        
        job.waitForCompletion(true);
    }
}
