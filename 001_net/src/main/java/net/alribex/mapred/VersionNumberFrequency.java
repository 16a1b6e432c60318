/*
 * Builds a histogram of how many stored versions each HBase row has, as a MapReduce job over an
 * HBase scan. getScanObject asks for every version of meta:length and meta:resourcePointer.
 * Mapper1 counts the versions of each row and emits the pair (version count, 1). Reducer1 runs as
 * both combiner and reducer and sums the ones for each count, so each output line maps a version
 * count to the number of rows that have it. Job counters also record total rows, total versions
 * and the versions that carry a resource pointer.
 */
package net.alribex.mapred;

import java.io.IOException;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class VersionNumberFrequency extends ResourceMapReduceHBaseInSpec<IntWritable, LongWritable, IntWritable, LongWritable, TextOutputFormat<IntWritable, LongWritable>> {

    /**
     * Names of the job counters that Mapper1 increments; they show in the job's counter report.
     */
    public static enum COUNTERS {
        IMR_VERSIONS,
        IMR_ROWS,
        IMR_DEDUPLICATED;
    }

    @Override
    public Scan getScanObject() {
        Scan scan = super.getScanObject();

        // With no argument every stored version is returned, which the per-row count depends on;
        // the default would give one version per column.
        scan.setMaxVersions();

        // A caching of 0 means none was set, so 100 rows per scanner round trip is used; any value
        // the base spec set is kept.
        if (scan.getCaching() == 0) {
            scan.setCaching(100);
        }

        // Keeps this full scan from evicting other data out of the region servers' block cache.
        scan.setCacheBlocks(false);

        scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("length"));
        scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("resourcePointer"));

        return scan;
    }

    @Override
    public RowSchema getAddOnSchema() {
        RowSchema addOn = new RowSchema();
        // Declares resourcePointer as a Long so each version exposes it through getQualifierValue.
        addOn.addQualifier("resourcePointer", "meta", Long.class);
        return addOn;
    }

    @Override
    public String[] getRequiredColumnFamilies() {
        // An empty array requires no column family beyond the columns the scan names.
        String[] families = {};
        return families;
    }

    @Override
    public Class<? extends Mapper<Text, net.alribex.hbase.Resource, IntWritable, LongWritable>> getMapperClass() throws ClassNotFoundException {
        return VersionNumberFrequency.Mapper1.class;
    }

    @Override
    public Class<? extends Reducer<IntWritable, LongWritable, IntWritable, LongWritable>> getReducerClass() throws ClassNotFoundException {
        return VersionNumberFrequency.Reducer1.class;
    }

    @Override
    public Class<? extends Reducer<IntWritable, LongWritable, IntWritable, LongWritable>> getCombinerClass() throws ClassNotFoundException {
        // Reusing the reducer as combiner is sound because addition is associative, so partial
        // sums per mapper give the same totals.
        return VersionNumberFrequency.Reducer1.class;
    }

    public static class Mapper1 extends Mapper<Text, Resource, IntWritable, LongWritable> {

        ResourceColl coll = null;

        @Override
        protected void setup(Mapper.Context context) throws IOException, InterruptedException {
            try {
                ResourceColl coll
                        = new ResourceColl(context.getConfiguration());
                coll.useTable(context.getConfiguration().get("im.tablename"));
            } catch (InstantiationException ex) {
                Logger.getLogger(VersionNumberFrequency.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalAccessException ex) {
                Logger.getLogger(VersionNumberFrequency.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        @Override
        protected void map(Text key, Resource value, Mapper.Context context) throws IOException, InterruptedException {

            Collection<ResourceVersion> rowVersions = value.getRowVersions(ResourceVersion.class);
            int versionCounter = 0;
            int deduplicated = 0;
            // A version adds to IMR_DEDUPLICATED when its meta:resourcePointer is non-null.
            // Example: a row with four versions, one of them carrying a pointer, adds 4 to
            // IMR_VERSIONS and 1 to IMR_DEDUPLICATED, and emits (4, 1).
            for (ResourceVersion version : rowVersions) {
                versionCounter++;
                Object resPointer = version.getQualifierValue("meta", "resourcePointer");
                if (resPointer != null) {
                    deduplicated++;
                }
            }
            context.getCounter(COUNTERS.IMR_DEDUPLICATED).increment(deduplicated);
            context.getCounter(COUNTERS.IMR_VERSIONS).increment(versionCounter);
            context.getCounter(COUNTERS.IMR_ROWS).increment(1l);
            // The value is always 1, so the summed result is the number of rows with this version
            // count.
            context.write(new IntWritable(versionCounter), new LongWritable(1l));
        }
    }

    public static class Reducer1 extends Reducer<IntWritable, LongWritable, IntWritable, LongWritable> {

        @Override
        protected void reduce(IntWritable key, Iterable<LongWritable> values, Context context) throws IOException, InterruptedException {
            // Example: for key 4, the values 1, 1 and a combiner's partial sum of 3 give the
            // output (4, 5).
            long sum = 0L;
            for (LongWritable val : values) {
                sum += val.get();
            }
            context.write(key, new LongWritable(sum));
        }
    }
}
