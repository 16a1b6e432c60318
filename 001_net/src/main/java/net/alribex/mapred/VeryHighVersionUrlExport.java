/*
 * Lists the keys of HBase rows that hold more than VERSION_THRESHOLD versions, together with their
 * counts. The scan asks for every version of meta:length in batches of BATCH cells, so a large row
 * can reach Mapper1 as several records in a row that share a key. Mapper1 keeps the current key
 * and a running count across map calls and writes the key out once a different key arrives.
 * cleanup handles the last key and adds the row and version totals to the job counters. Reducer1
 * passes every value through unchanged.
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

public class VeryHighVersionUrlExport extends ResourceMapReduceHBaseInSpec<Text, LongWritable, Text, LongWritable, TextOutputFormat<Text, LongWritable>> {

    public static enum COUNTERS {
        IMR_VERSIONS,
        IMR_ROWS;
    }

    /**
     * A row is exported only when its total is strictly greater than this value.
     */
    public final static long VERSION_THRESHOLD = 10000L;
    /**
     * Maximum cells per scanner record; a row with more cells is split across several records.
     */
    public final static int BATCH = 10000;

    @Override
    public Scan getScanObject() {
        Scan scan = super.getScanObject();

        scan.setMaxVersions();

        // 0 means no caching was set, so 200 records per round trip is used; any existing setting
        // is kept.
        if (scan.getCaching() == 0) {
            scan.setCaching(200);
        }

        scan.setBatch(BATCH);

        scan.setCacheBlocks(false);

        scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("length"));

        return scan;
    }

    @Override
    public RowSchema getAddOnSchema() {
        RowSchema addOn = new RowSchema();

        return addOn;
    }

    @Override
    public String[] getRequiredColumnFamilies() {
        final String[] familiies = {};
        return familiies;
    }

    @Override
    public Class<? extends Mapper<Text, Resource, Text, LongWritable>> getMapperClass() throws ClassNotFoundException {
        return VeryHighVersionUrlExport.Mapper1.class;
    }

    @Override
    public Class<? extends Reducer<Text, LongWritable, Text, LongWritable>> getReducerClass() throws ClassNotFoundException {
        return VeryHighVersionUrlExport.Reducer1.class;
    }

    public static class Mapper1 extends Mapper<Text, Resource, Text, LongWritable> {

        /**
         * Key of the row being added up; null until this mapper's first record.
         */
        private String previousKey = null;

        private long aggCount = 0;
        private long countRows = 0;
        private long countVersions = 0;

        // With batching, one row may arrive as several consecutive records sharing the same key;
        // versions are summed per key and emitted once the key changes.
        @Override
        protected void map(Text key, net.alribex.hbase.Resource value, Mapper.Context context) throws IOException, InterruptedException {

            // Example: records A(6000), A(4500), B(3) give aggCount 10500 for A. When B arrives, A
            // is written with 10500 because that exceeds 10000, and the count restarts at 0 for B.
            if (previousKey == null) {
                previousKey = key.toString();
                aggCount = 0;
            } else if (!previousKey.equals(key.toString())) {
                countRows += 1;
                countVersions += aggCount;
                if (aggCount > VERSION_THRESHOLD) {
                    context.write(new Text(previousKey), new LongWritable(aggCount));
                }
                previousKey = key.toString();
                aggCount = 0;
            }

            Collection<ResourceVersion> rowVersions = value.getRowVersions(ResourceVersion.class);
            int numVersions = rowVersions.size();
            aggCount += numVersions;
        }

        @Override
        protected void cleanup(Mapper.Context context) throws IOException, InterruptedException {
            // No later key follows the last one, so it is checked here, and the row counter is
            // incremented once for it as well.
            if (aggCount > VERSION_THRESHOLD) {
                context.write(new Text(previousKey), new LongWritable(aggCount));
            }
            countRows += 1;
            countVersions += aggCount;

            // Counters are added once per mapper from the running totals, not once per record.
            context.getCounter(COUNTERS.IMR_ROWS).increment(countRows);
            context.getCounter(COUNTERS.IMR_VERSIONS).increment(countVersions);
        }
    }

    public static class Reducer1 extends Reducer<Text, LongWritable, Text, LongWritable> {

        @Override
        protected void reduce(Text key, Iterable<LongWritable> values, Context context) throws IOException, InterruptedException {
            // Each value is already a full per-key total, so values are written as they arrive; if
            // several mappers emit the same key, each total gets its own line.
            Iterator<LongWritable> iter = values.iterator();
            while (iter.hasNext()) {
                context.write(key, iter.next());
            }
        }
    }
}
