/*
 * Frees the stored content of binary-typed resource versions that already carry a text fingerprint
 * and a change flag, while their metadata stays in place. getScanObject feeds map every version of
 * each row, limited to a few meta columns and to rows that match a binary MIME type. map picks the
 * qualifying versions and hands each one to addToDelete. Content held in HBase is queued as Delete
 * mutations, which checkAndFlush sends in batches and cleanup sends at the end; other content is
 * removed from the filesystem at once. The mapper emits no pairs and reports its totals only as
 * counters.
 */
package net.alribex.mapred;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

/**
 * Deletes the stored content of binary versions that already have a text fingerprint and a change flag
 *
 */
public class BinaryContentCleaner extends
        ResourceMapReduceHBaseInSpec<Text, LongWritable, Text, LongWritable, TextOutputFormat<Text, LongWritable>> {

    /**
     * Qualifier names in the meta family; a version is cleaned only when it carries a value for
     * both.
     */
    private static final String FINGERPRINT = "textFingerprint";
    private static final String CHANGE_FLAG = "changeFlag";
    /**
     * MIME types treated as binary. The same set drives the scan filter and the per-version check
     * in map, so adding a type here widens both.
     */
    private static final HashSet<String> binaryMimeTypes = new HashSet<String>();

    static {
        binaryMimeTypes.add("application/pdf");
        binaryMimeTypes.add("application/msword");
    }

    @Override
    public Scan getScanObject() {
        Scan scan = new Scan();
        // Every stored version is returned, since each version's content is cleared on its own.
        // Rows come 300 per round trip, and block caching is off for this full scan.
        scan.setMaxVersions();
        scan.setCaching(300);
        scan.setCacheBlocks(false);
        // Only meta columns are requested, so the content bytes themselves are never read. length
        // feeds the size counter, and contentPath locates content that is not kept in HBase.
        scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes(FINGERPRINT));
        scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes(CHANGE_FLAG));
        scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("detectedMime"));
        scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("length"));
        scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("contentPath"));
        // MUST_PASS_ONE keeps a row when any one of the per-type filters matches its detectedMime.
        // map still checks each version, because the filter decides per row.
        FilterList fl = new FilterList(FilterList.Operator.MUST_PASS_ONE);
        for (String binaryMimeType : binaryMimeTypes) {
            fl.addFilter(new SingleColumnValueFilter(Bytes.toBytes("meta"),
                    Bytes.toBytes("detectedMime"), CompareFilter.CompareOp.EQUAL, Bytes.toBytes(binaryMimeType)));
        }
        scan.setFilter(fl);
        return scan;
    }

    @Override
    public RowSchema getAddOnSchema() {
        RowSchema addOn = new RowSchema();
        // Declares the two qualifiers the mapper tests, with the value types they are read as.
        addOn.addQualifier(FINGERPRINT, "meta", byte[].class);
        addOn.addQualifier(CHANGE_FLAG, "meta", Long.class);
        return addOn;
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

    /**
     * Return the combiner class to be used
     */
    @Override
    public Class<? extends Reducer<Text, LongWritable, Text, LongWritable>> getCombinerClass()
            throws ClassNotFoundException {
        return Reducer1.class;
    }

    public static class Mapper1 extends Mapper<Text, Resource, Text, LongWritable> {

        private static final Log LOG = LogFactory.getLog(Mapper1.class);
        private long countDeleted;
        private long countDeletedTooLarge;
        private long lengthDeleted;
        private List<Delete> deleteQueue;
        private HTable table;
        private FileSystem fs;

        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
            countDeleted = 0;
            lengthDeleted = 0;
            deleteQueue = new ArrayList<Delete>();
            // The table name comes from the job configuration key tableName; the HTable is opened
            // per task and closed in cleanup.
            String tableName = context.getConfiguration().get("tableName");
            table = new HTable(context.getConfiguration(), tableName);
            fs = FileSystem.get(context.getConfiguration());
        }

        @Override
        protected void map(Text key, Resource value, Context context) throws IOException,
                InterruptedException {

            Collection<ResourceVersion> rowVersions = value.getRowVersions(ResourceVersion.class);

            for (ResourceVersion resourceVersion : rowVersions) {
                // Skips versions whose own detected MIME is not binary, and versions that lack
                // either the fingerprint or the change flag.
                if (!binaryMimeTypes.contains(resourceVersion.getDetectedMime())) continue;
                if (!resourceVersion.hasQualifierValue("meta", FINGERPRINT) ||
                        !resourceVersion.hasQualifierValue("meta", CHANGE_FLAG))
                    continue;
                addToDelete(resourceVersion);

                // Counted once per qualifying version, whichever store holds its content, and
                // before any queued delete has been sent, so a delete that later fails is still
                // counted.
                countDeleted++;
                lengthDeleted += resourceVersion.getLength();
            }
        }

        private void addToDelete(ResourceVersion version) {
            // Content in HBase becomes a Delete of only the content:content cell at this version's
            // timestamp, leaving other versions and the meta columns untouched; otherwise the file
            // at contentPath is removed non-recursively right away.
            if (version.isContentInHBase()) {
                Delete del = new Delete(version.getKeyRaw());

                del.setTimestamp(version.getVersion().getTimestamp());
                del.deleteColumn(Bytes.toBytes("content"),
                        Bytes.toBytes("content"),
                        version.getVersion().getTimestamp());
                deleteQueue.add(del);
            } else {
                try {
                    fs.delete(new Path(version.getContentPath()), false);
                    // Incremented whenever delete returns without an exception, whatever boolean
                    // it returns.
                    countDeletedTooLarge++;
                } catch (IOException ex) {
                    LOG.error(ex);
                }
            }

            checkAndFlush();
        }

        private void checkAndFlush() {
            // Flushes once the queue passes 1000 entries, that is at 1001. The finally empties the
            // queue even when the batch fails, so a failed batch is logged and not retried.
            if (deleteQueue.size() > 1000) {
                try {
                    table.delete(deleteQueue);
                } catch (IOException ex) {
                    LOG.error(ex);
                } finally {
                    deleteQueue.clear();
                }

            }
        }

        @Override
        protected void cleanup(Context context) throws IOException, InterruptedException {
            // send the deletes still waiting in the queue
            if (!deleteQueue.isEmpty()) {
                try {
                    table.delete(deleteQueue);
                } catch (IOException ex) {
                    LOG.error(ex);
                } finally {
                    deleteQueue.clear();
                }
            }
            // Counters are added once per task from the running totals, after the last batch has
            // been sent.
            context.getCounter("net.alribex", "Deleted content (too large)").increment(countDeletedTooLarge);
            context.getCounter("net.alribex", "Deleted content").increment(countDeleted);
            context.getCounter("net.alribex", "Size deleted").increment(lengthDeleted);
            table.close();
        }
    }

    /**
     * Sums the values for a key. It also serves as the combiner, which works because addition
     * gives the same total however the partial sums are grouped, e.g. 2+3 and then +4 gives 9.
     */
    public static class Reducer1 extends Reducer<Text, LongWritable, Text, LongWritable> {

        @Override
        protected void reduce(Text key, Iterable<LongWritable> values, Context context)
                throws IOException, InterruptedException {

            Iterator<LongWritable> iter = values.iterator();

            long sum = 0;
            while (iter.hasNext()) {
                sum += iter.next().get();
            }
            context.write(key, new LongWritable(sum));
        }
    }
}
