/*
 * Fills in the meta:ingestionId cell for rows of one crawl. The scan reads every version of
 * meta:ingestionId and meta:crawlId for rows whose crawlId matches the reference crawl id. For
 * each version that lacks an ingestionId but carries that crawlId, the mapper queues a Put that
 * sets ingestionId to the reference id at the version's timestamp. Puts are sent in batches to a
 * table opened in setup, and the number added is reported as a counter in cleanup. The reducer,
 * also set as combiner, sums LongWritable values per key.
 */
package net.alribex.mapred;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;

import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class TiscaliAddIngestionId extends ResourceMapReduceHBaseInSpec<Text, LongWritable, Text, LongWritable, TextOutputFormat<Text, LongWritable>> {

    /**
     * The crawl id that selects rows and that is written into them as their ingestion id.
     */
    private static final String REFERENCE_CRAWL_ID = "tiscali5";

    public static enum COUNTERS {

        IMR_VERSIONS, IMR_ROWS, IMR_DEDUPLICATED
        
    }

    /**
     * Scans the ingestion and crawl ids of rows crawled under the reference crawl id.
     */
    @Override
    public Scan getScanObject() {
        Scan scan = new Scan();
        // All versions of each cell are read.
        scan.setMaxVersions();
        // Fetches 1000 rows per scanner round trip, and block caching is off for the blocks this
        // scan reads.
        scan.setCaching(1000);
        scan.setCacheBlocks(false);
        scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("ingestionId"));
        scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("crawlId"));
        // Rows that have no crawlId column are dropped by this filter, since
        // setFilterIfMissing is set.
        SingleColumnValueFilter filter =
                new SingleColumnValueFilter(
                Bytes.toBytes("meta"),
                Bytes.toBytes("crawlId"),
                CompareFilter.CompareOp.EQUAL,
                Bytes.toBytes(REFERENCE_CRAWL_ID));
        // By default the filter compares only the latest crawlId version, so a row is kept when
        // its newest crawlId equals the reference id, even if older versions differ.
        filter.setFilterIfMissing(true);
        scan.setFilter(filter);

        return scan;
    }

    @Override
    public RowSchema getAddOnSchema() {
        // A non-null empty schema makes setupJobBasic register an add-on schema with no columns.
        return new RowSchema();
    }

    @Override
    public String[] getRequiredColumnFamilies() {
        // No column families are listed as required.
        String[] families = {};
        return families;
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
        // Summing gives the same total whether partial sums are built first or not, so the reducer
        // can also serve as combiner.
        return Reducer1.class;
    }

    public static class Mapper1 extends Mapper<Text, Resource, Text, LongWritable> {

        /**
         * countAdded totals the puts queued over the whole task; putQueue holds puts between
         * commits.
         */
        private long countAdded;
        private HTable table;
        private List<Put> putQueue;


        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
            countAdded = 0;
            putQueue = new ArrayList<Put>();
            //TODO: parametrize
            table = new HTable(context.getConfiguration(), "tiscali_crawl_it");
        }

        @Override
        protected void map(Text key, Resource value, Context context) throws IOException, InterruptedException  {
            Collection<ResourceVersion> rowVersions = value.getRowVersions(ResourceVersion.class);
            boolean usuable = false;
            for (ResourceVersion resourceVersion : rowVersions) {
                // A version qualifies only when it has no ingestionId and its own crawlId equals
                // the reference id; versions that already have an ingestionId are left as they
                // are.
                if (!resourceVersion.hasQualifierValue("meta", "ingestionId")
                        && REFERENCE_CRAWL_ID.equals(resourceVersion.getQualifierValue("meta", "crawlId"))) {
                    final Put put = new Put(resourceVersion.getKeyRaw());
                    // Writing at the version's timestamp puts the new ingestionId cell in the same
                    // version as the crawlId it goes with, rather than at the current time.
                    put.add(Bytes.toBytes("meta"), Bytes.toBytes("ingestionId"), resourceVersion.getVersion().getTimestamp(), Bytes.toBytes(REFERENCE_CRAWL_ID));
                    putQueue.add(put);
                    // Commits once more than 1000 puts are queued, that is, at 1001.
                    if (putQueue.size() > 1000) {
                        commitChanges();
                    }
                    countAdded++;
                }
            }

        }

        /**
         * Sends the queued puts and empties the queue, so each put is sent once.
         */
        private void commitChanges() throws IOException {
            table.put(putQueue);
            putQueue.clear();
        }

        @Override
        protected void cleanup(Context context) throws IOException, InterruptedException {
            // The counter is raised once per task, by the local total gathered over all map calls.
            context.getCounter("net.alribex", REFERENCE_CRAWL_ID+" ingestionId added").increment(countAdded);
            // The remaining queued puts are sent first, then flushCommits pushes any client-side
            // buffered writes before close releases the table.
            commitChanges();
            table.flushCommits();
            table.close();
        }                                                                            
    }

    public static class Reducer1 extends Reducer<Text, LongWritable, Text, LongWritable> {

        @Override
        protected void reduce(Text key, Iterable<LongWritable> values, Context context) throws IOException, InterruptedException {
            // Adds all values for the key; for example, values 2, 3 and 5 give 10.
            Iterator<LongWritable> iter = values.iterator();
            long sum = 0;
            while (iter.hasNext()) {
                sum += iter.next().get();
            }
            context.write(key, new LongWritable(sum));
        }
    }
}
