/*
 * Declares a job over the HBase resource table and holds two classes that remove whole rows in
 * batches. RemoverMapper builds a Delete from each scanned row's key, and RemoveReducer builds one
 * for each distinct Text key it receives. In both, the Delete covers every column family of the
 * target table. Both open the table named under TABLE_REF in setup, queue deletes, send them in
 * batches while running and send the remainder in cleanup.
 */
package net.alribex.mapred;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class ResourcesRemoverSelective
        extends ResourceMapReduceHBaseInSpec<Text, Text, Text, Text, TextOutputFormat<Text, Text>> {

    /**
     * Configuration key holding the target table name; it has the same value as the key in
     * ResourcesRemover, so one setting serves both.
     */
    public static final String TABLE_REF = "im.tablename";

    @Override
    public String[] getRequiredColumnFamilies() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Class<? extends Mapper<Text, Resource, Text, Text>> getMapperClass()
            throws ClassNotFoundException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Class<? extends Reducer<Text, Text, Text, Text>> getReducerClass()
            throws ClassNotFoundException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public static class RemoverMapper
            extends Mapper<Text, Resource, Text, Text> {

        HTable hTable;
        /**
         * Static and reassigned by every setup call, so mappers sharing a JVM use the families
         * read by the latest setup.
         */
        static Set<byte[]> cfs = new HashSet<byte[]>();
        public static final int BATCH_SIZE = 100;
        List<Delete> deletes = new ArrayList<Delete>();
        private int batchNum = 0;

        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            String tableName = context.getConfiguration().get(TABLE_REF, "");
            // An unset table name fails the task in setup, before any row is read.
            if (tableName.isEmpty()) {
                throw new RuntimeException("Table name not set, please use " + TABLE_REF + " parameter to pass the table name.");
            }
            hTable = new HTable(context.getConfiguration(), tableName);
            cfs = hTable.getTableDescriptor().getFamiliesKeys();

        }

        @Override
        protected void map(Text key, Resource value, Context context) throws IOException, InterruptedException {
            Collection<ResourceVersion> rv = value.getRowVersions(ResourceVersion.class);
            for (ResourceVersion version : rv) {
            }

            // The row key is the UTF-8 bytes of the input key's text.
            String url = key.toString();
            byte[] row = Bytes.toBytes(url);
            Delete del = new Delete(row);
            for (byte[] cf : cfs) {
                del.deleteFamily(cf);
            }
            issueDelete(del, context);
            // The counter counts queued deletes, including ones not yet sent to the table.
            context.getCounter("im.counters", "ResourcesDeleted").increment(1);
        }

        void issueDelete(Delete del, Context ctx) throws IOException {
            deletes.add(del);
            // Flushed once the list exceeds BATCH_SIZE, that is, when the 101st delete is queued;
            // the task status then shows how many batches have been sent.
            if (deletes.size() > BATCH_SIZE) {
                hTable.delete(deletes);
                deletes.clear();
                batchNum++;
                ctx.setStatus("issued batch no. " + batchNum);
            }
        }

        @Override
        protected void cleanup(Context context)
                throws IOException, InterruptedException {
            // Sends the leftover deletes; an empty list means every delete already went out in a
            // full batch.
            hTable.delete(deletes);
        }
    }

    public static class RemoveReducer
            extends Reducer<Text, Text, Text, Text> {

        HTable hTable;
        /**
         * Static like the mapper's set, and replaced in each reducer setup by the target table's
         * family names.
         */
        static Set<byte[]> cfs = new HashSet<byte[]>();
        public static final int BATCH_SIZE = 100;
        List<Delete> deletes = new ArrayList<Delete>();
        private int batchNum = 0;

        @Override
        protected void setup(Context context) throws IOException,
                InterruptedException {
            String tableName = context.getConfiguration()
                    .get(TABLE_REF, "");
            if (tableName.isEmpty()) {
                throw new RuntimeException(
                        "Table name not set, please use " + TABLE_REF + " parameter to pass the table name.");
            }
            hTable = new HTable(context.getConfiguration(), tableName);
            cfs = hTable.getTableDescriptor().getFamiliesKeys();
        }

        /**
         * Values are ignored; each distinct key yields one Delete that removes every family the
         * table had at setup.
         */
        @Override
        protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
            String url = key.toString();
            byte[] row = Bytes.toBytes(url);
            Delete del = new Delete(row);
            for (byte[] cf : cfs) {
                del.deleteFamily(cf);
            }
            issueDelete(del, context);
            context.getCounter("im.counters", "ResourcesDeleted").increment(1);
        }

        void issueDelete(Delete del, Context ctx) throws IOException {
            deletes.add(del);
            // Same threshold as the mapper: a batch of 101 deletes is sent when the list passes
            // BATCH_SIZE.
            if (deletes.size() > BATCH_SIZE) {
                hTable.delete(deletes);
                deletes.clear();
                batchNum++;
                ctx.setStatus("issued batch no. " + batchNum);
            }
        }

        @Override
        protected void cleanup(Context context)
                throws IOException, InterruptedException {
            // Sends the deletes queued since the last full batch.
            hTable.delete(deletes);
        }
    }
}
