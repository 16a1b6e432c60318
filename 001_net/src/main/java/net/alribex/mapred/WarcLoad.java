/*
 * Loads records from WARC files into an HBase table through a MapReduce job described by
 * MapReduceSpec overrides. The path filter picks input files by fileSuffix, and
 * ResourceWarcInputFormat hands each record to ImrMapper as a Resource. The mapper buffers one put
 * per Resource into the table named by the job's "tableName" setting and flushes the buffer in
 * cleanup. A failed put is counted instead of failing the task. ImrReducer counts the values it
 * receives for each key.
 */
package net.alribex.mapred;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;
import net.alribex.mapred.reader.ResourceWarcInputFormat;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * @brief A Job to load records from Warc documents and store them in Hbase
 */
public class WarcLoad extends MapReduceSpec{
    public static final String outputInProgressSeqFileSuffix="-in-progress";
    /**
     * Not final and read on every accept call, so changing it before the job lists its input
     * changes which files are picked up.
     */
    public static String fileSuffix = ".warc.gz";

    @Override
    public Class getOutputKeyClass() throws ClassNotFoundException {
        return Class.forName("org.apache.hadoop.io.Text");
    }

    @Override
    public Class getOutputValueClass() throws ClassNotFoundException {
        return Class.forName("org.apache.hadoop.io.LongWritable");
   }

    @Override
    public Class getMapOutputKeyClass() throws ClassNotFoundException {
        return Class.forName("org.apache.hadoop.io.Text");
    }

    @Override
    public Class getMapOutputValueClass() throws ClassNotFoundException {
        return Class.forName("org.apache.hadoop.io.Text");
    }
    
    @Override
    public Class getInputFormatClass() throws ClassNotFoundException {
       return ResourceWarcInputFormat.class;
    }

    @Override
    public Class getMapperClass() throws ClassNotFoundException {
        return ImrMapper.class;
    }

    @Override
    public Class getReducerClass() throws ClassNotFoundException {
        return ImrReducer.class;     
    }

    
    public static class ImrMapper extends Mapper<Text, Resource, Text, LongWritable> {

        
        private final LongWritable one = new LongWritable(1L);
        private ResourceColl coll;

        @Override
        public void setup(Context context) {
            // The collection is built from HBaseConfiguration.create(), which reads the HBase
            // settings on the task's classpath; only the table name comes from the job
            // configuration.
            Configuration hConf = HBaseConfiguration.create();
            try {
                coll = new ResourceColl(hConf);
                String tableName = context.getConfiguration().get("tableName");
                System.out.println("Found table "+tableName);
                coll.useTable(tableName);
            } catch (Exception ex) {
                Logger.getLogger(WarcLoad.class.getName()).log(Level.SEVERE, null, ex);
                System.exit(1);
            }
        }

        @Override
        public void map(Text key, Resource res, Context context) throws IOException, InterruptedException {
            try {
                System.out.println("Insert in a record from the Warc file with key "+key+", URI "+res.getKey());
                // The ingestion id is read from a newly created HBase configuration for every
                // record, not from the job configuration.
                Configuration hConf = HBaseConfiguration.create();
                String ingestionId = hConf.get(ResourceColl.INGESTION_NAME_REF);
                // When an ingestion id is set, only the resource's latest version is tagged with
                // it; a resource with no versions is stored untagged.
                if(ingestionId!=null){
                    ResourceVersion version = res.getLatestRowVersion(ResourceVersion.class);
                    if(version!=null){
                        version.setIngestionId(ingestionId);
                    }
                }
                // The put is only buffered here; it reaches the table when the buffer flushes or
                // in cleanup.
                coll.putRowWithoutFlush(res);
            } catch (Exception ex) {
                System.out.println("Error when putting  a row : " + ex.getMessage());
                Logger.getLogger(WarcLoad.class.getName()).log(Level.SEVERE, null, ex);
                // Any failure for this record is logged and counted as "putErrors" in group
                // "net.alribex", and the mapper goes on to the next record.
                context.getCounter("net.alribex", "putErrors").increment(1);
            }
        }

        @Override
        protected void cleanup(Context context) throws IOException, InterruptedException {
            // Sends the puts still buffered by putRowWithoutFlush; without this the task's last
            // records could stay unwritten.
            coll.flushCommits();
        }
        
        
                
    }
    
    
    
    public static class ImrReducer extends Reducer<Text, LongWritable, Text, LongWritable> {

        @Override
        public void reduce(Text key, Iterable<LongWritable> values, Context context) throws IOException, InterruptedException {
            // Counts the values instead of adding them, so the output is the number of values
            // received for the key, whatever they hold.
            int sum = 0;
            for (LongWritable val : values) {
                sum++;
            }
            System.out.println("Reducer output: " + key + "= " + sum);
            context.write(key, new LongWritable(sum));
        }
    }
 
    @Override
    public PathFilter getPathFilter() {
        return new PathFilter() {
            @Override
            public boolean accept(Path path) {
                // Matches against the whole path string, so only names ending in fileSuffix, such
                // as "crawl-00001.warc.gz", are accepted.
                if(path.toString().endsWith(fileSuffix)){
                    return true;
                }
                return false;
            }
            
        };
    }
}
