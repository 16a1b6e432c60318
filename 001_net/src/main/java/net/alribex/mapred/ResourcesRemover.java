/*
 * Deletes whole rows from an HBase table, given text input with one URL per line. The mapper
 * reverses the host name of each line to form the row key and emits it with an empty value.
 * Grouping by key means each distinct row reaches reduce once, where a Delete covering every
 * column family of the table is queued. Deletes are sent to the table in batches, and the
 * remainder is sent in cleanup. The table name must be set under TABLE_REF.
 */
package net.alribex.mapred;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.alribex.utils.HostNameReverser;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;

public class ResourcesRemover
        extends MapReduceTextInTextOutSpec<Text, Text, Text, Text> {

    public static final String TABLE_REF = "im.tablename";

    @Override
    public Class<? extends Mapper<LongWritable, Text, Text, Text>> getMapperClass()
            throws ClassNotFoundException {
        return RemoverMapper.class;
    }

    @Override
    public Class<? extends Reducer<Text, Text, Text, Text>> getReducerClass()
            throws ClassNotFoundException {
        return RemoveReducer.class;
    }

    public static class RemoverMapper
            extends Mapper<LongWritable, Text, Text, Text> {
        Text outText = new Text();
        /**
         * Shared empty value; only the key carries data to the reducer.
         */
        public static Text NULL_TEXT = new Text();

        @Override
        protected void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
            String url = HostNameReverser.reverse(value.toString());
            outText.set(url);
            context.write(outText, NULL_TEXT);
        }
    }

    public static class RemoveReducer extends Reducer<Text, Text, Text, Text> {

        HTable hTable;
        /**
         * Static, so reducer instances in one JVM share it; each setup replaces it with the family
         * names of the target table.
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
            // An unset table name fails the task in setup, before any row is processed.
            if (tableName.isEmpty()) {
                throw new RuntimeException(
                        "Table name not set, please use " + TABLE_REF + " parameter to pass the table name.");
            }
            hTable = new HTable(context.getConfiguration(), tableName);
            cfs = hTable.getTableDescriptor().getFamiliesKeys();
        }

        @Override
        protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
            String url = key.toString();
            byte[] row = Bytes.toBytes(url);
            Delete del = new Delete(row);
            // Naming every family makes the Delete remove the whole row; a family added to the
            // table after setup read the descriptor is not covered.
            for (byte[] cf : cfs) {
                del.deleteFamily(cf);
            }
            issueDelete(del, context);
            context.getCounter("im.counters", "ResourcesDeleted").increment(1);
        }

        void issueDelete(Delete del, Context ctx) throws IOException {
            deletes.add(del);
            // The list is flushed once it grows past BATCH_SIZE, so each batch holds 101 deletes,
            // sent when the 101st is added.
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
            // Sends whatever remains after the last full batch; with fewer than 101 distinct rows
            // in a task, this is the only call that deletes anything.
            hTable.delete(deletes);
        }
    }
}
