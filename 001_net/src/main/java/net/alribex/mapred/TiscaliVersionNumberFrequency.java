/*
 * Counts rows whose meta:ingestionId equals the reference crawl id, and how many of those carry a
 * text fingerprint. The scan reads only the newest version of the fingerprint and ingestionId
 * columns. The add-on schema registers the fingerprint qualifier with the job. Each mapper keeps
 * two local totals and adds them to job counters in cleanup, and it writes no records, so the
 * counters carry the result. The summing reducer is also set as combiner.
 */
package net.alribex.mapred;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class TiscaliVersionNumberFrequency extends ResourceMapReduceHBaseInSpec<Text, LongWritable, Text, LongWritable, TextOutputFormat<Text, LongWritable>> {

    private static final String REFERENCE_CRAWL_ID = "tiscali5";
    /**
     * Qualifier, in the meta family, of the fingerprint cell.
     */
    private static final String FINGERPRINT = "textFingerprint";

    public static enum COUNTERS {

        IMR_VERSIONS, IMR_ROWS, IMR_DEDUPLICATED
    }

    /**
     * Scans the fingerprint and ingestion id of rows ingested under the reference crawl id.
     */
    @Override
    public Scan getScanObject() {
        Scan scan = new Scan();
        // Only the newest version of each column is read, and 500 rows are fetched per round trip
        // without block caching.
        scan.setMaxVersions(1);
        scan.setCaching(500);
        scan.setCacheBlocks(false);
        scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes(FINGERPRINT));
        scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("ingestionId"));
        SingleColumnValueFilter f = new SingleColumnValueFilter(
                Bytes.toBytes("meta"),
                Bytes.toBytes("ingestionId"),
                CompareFilter.CompareOp.EQUAL,
                Bytes.toBytes(REFERENCE_CRAWL_ID));
        // Rows with no ingestionId cell are dropped instead of passed through.
        f.setFilterIfMissing(true);
        
        scan.setFilter(f);
        return scan;
    }

    @Override
    public RowSchema getAddOnSchema() {
        RowSchema addOn = new RowSchema();
        // Declares meta:textFingerprint with byte[] values, so it is part of the schema registered
        // for the job.
        addOn.addQualifier(FINGERPRINT, "meta", byte[].class);
        return addOn;
    }

    @Override
    public String[] getRequiredColumnFamilies() {
        // No column families are listed as required.
        String[] families = {};
        return families;
    }

    @Override
    public Class<? extends Mapper<Text, Resource, Text, LongWritable>> getMapperClass() throws ClassNotFoundException {
        Class c = Mapper1.class;

        return c;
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

        /**
         * Per-task totals, reset in setup and reported in cleanup.
         */
        private long countRows;
        private long countUsuable;


        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
            countRows = 0;
            countUsuable = 0;
        }

        @Override
        protected void map(Text key, Resource value, Context context) throws IOException, InterruptedException  {
            Collection<ResourceVersion> rowVersions = value.getRowVersions(ResourceVersion.class);
            // A row counts as usable when any of its versions has a fingerprint value.
            boolean usuable = false;
            for (ResourceVersion resourceVersion : rowVersions) {
                if (resourceVersion.hasQualifierValue("meta", FINGERPRINT)) {
                    usuable = true;
                }
            }
            // Every row is counted, fingerprint or not; three rows of which two have a fingerprint
            // add 3 to countRows and 2 to countUsuable.
            countRows++;
            if (usuable) {
                countUsuable++;
            }
        }

        @Override
        protected void cleanup(Context context) throws IOException, InterruptedException {
            // The group name ends with a dot and differs from the group used by the ingestion-id
            // job; the counter names are the reference id followed by ".rows" and ".usuable".
            context.getCounter("net.alribex.", REFERENCE_CRAWL_ID+".rows").increment(countRows);
            context.getCounter("net.alribex.", REFERENCE_CRAWL_ID+".usuable").increment(countUsuable);
        }
    }

    public static class Reducer1 extends Reducer<Text, LongWritable, Text, LongWritable> {

        @Override
        protected void reduce(Text key, Iterable<LongWritable> values, Context context) throws IOException, InterruptedException {
            // Adds all values for the key, so partial sums from the combiner add up to the same
            // total.
            Iterator<LongWritable> iter = values.iterator();
            long sum = 0;
            while (iter.hasNext()) {
                sum += iter.next().get();
            }
            context.write(key, new LongWritable(sum));
        }
    }
}
