/*
 * Counts how often each content digest and length pair occurs across all stored versions in an
 * HBase table. The scan reads every version of meta:digest and meta:length only. Mapper1 emits
 * "digest:length" with a count of one for each version whose digest is present. Reducer1 sums the
 * counts and also serves as the combiner, so a total above one marks repeated content.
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

public class DigestDuplicateFinder extends ResourceMapReduceHBaseInSpec<Text, LongWritable, Text, LongWritable, TextOutputFormat<Text, LongWritable>> {

    @Override
    public Scan getScanObject() {
        Scan scan = super.getScanObject();
        // All versions are read, so every stored capture is counted and not just the newest.
        scan.setMaxVersions();
        scan.setCacheBlocks(false);
        // Only the two columns the mapper reads are fetched.
        scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("digest"));
        scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("length"));

        return scan;
    }

    @Override
    public RowSchema getAddOnSchema() {
        // Adds no extra columns to the schema.
        return new RowSchema();
    }

    @Override
    public String[] getRequiredColumnFamilies() {
        return new String[0];
    }

    @Override
    public Class<? extends Mapper<Text, Resource, Text, LongWritable>> getMapperClass() throws ClassNotFoundException {
        return Mapper1.class;
    }

    @Override
    public Class<? extends Reducer<Text, LongWritable, Text, LongWritable>> getReducerClass() throws ClassNotFoundException {
        return Reducer1.class;
    }

    @Override
    public Class<? extends Reducer<Text, LongWritable, Text, LongWritable>> getCombinerClass() throws ClassNotFoundException {
        return Reducer1.class;
    }

    public static class Mapper1 extends Mapper<Text, Resource, Text, LongWritable> {

        @Override
        protected void map(Text key, Resource value,
                Context context) throws IOException, InterruptedException {
            // Versions with a null digest are skipped. Three versions with digest ABC and length
            // 1024 emit "ABC:1024" three times, and the reducer outputs 3.
            Collection<ResourceVersion> rowVersions = value.getRowVersions(ResourceVersion.class);
            for (ResourceVersion resourceVersion : rowVersions) {
                String digest = resourceVersion.getStatusDigest();
                long length = resourceVersion.getLength();
                if (digest != null) {
                    context.write(new Text(digest + ":" + length), new LongWritable(1));
                }
            }
        }
    }

    /**
     * Summing is associative, so the same class works on partial counts as combiner and on final
     * counts as reducer.
     */
    public static class Reducer1 extends Reducer<Text, LongWritable, Text, LongWritable> {

        @Override
        protected void reduce(Text key, Iterable<LongWritable> values,
                Context context) throws IOException, InterruptedException {
            Iterator<LongWritable> iter = values.iterator();
            long sum = 0;
            while (iter.hasNext()) {
                // Each value may already be a combiner partial sum, not just one.
                sum += iter.next().get();


            }
            context.write(key, new LongWritable(sum));

        }
    }
}
