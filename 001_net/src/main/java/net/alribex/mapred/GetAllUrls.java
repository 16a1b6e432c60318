/*
 * Writes every stored version of each row from an HBase table scan as a text pair of the version's
 * key and its timestamp. getScanObject narrows the inherited scan to the meta:statusCode column
 * with up to 100 versions, and raises row caching when it is still 1. ImrMapper writes one pair
 * per version, and the plain Reducer class passes the pairs on unchanged in sorted key order.
 */
package net.alribex.mapred;

import java.io.IOException;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class GetAllUrls extends
        ResourceMapReduceHBaseInSpec<Text, Text, Text, Text, TextOutputFormat<Text, Text>> {

    public String[] getRequiredColumnFamilies() {
        return new String[0];
    }

    @Override
    public Scan getScanObject() {
        Scan scan = super.getScanObject();
        scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("statusCode"));
        // Each cell returns at most its 100 newest versions, so older versions of a row produce no
        // output.
        scan.setMaxVersions(100);

        // A caching value of 1 fetches one row per round trip. 500 is set only in that case, so
        // any other inherited value is kept.
        if (scan.getCaching() == 1) {
            scan.setCaching(500);
        }
        return scan;
    }

    @Override
    public Class<? extends Mapper<Text, Resource, Text, Text>> getMapperClass()
            throws ClassNotFoundException {
        return ImrMapper.class;
    }

    @Override
    public Class getReducerClass() throws ClassNotFoundException {
        // The base Reducer writes every (key, value) pair it receives unchanged.
        return Reducer.class;
    }

    public static class ImrMapper extends Mapper<Text, Resource, Text, Text> {
        private int numRecordsProcessed = 0;

        protected void map(Text key, Resource value, Context context)
                throws IOException, InterruptedException {

            numRecordsProcessed++;

            // Each version of the row becomes its own output pair, so a row stored three times
            // yields three pairs.
            for (ResourceVersion version : value
                    .getRowVersions(ResourceVersion.class)) {
                context.write(new Text(version.getKey()), new Text(version
                        .getVersion().getTimestamp()
                        + ""));
            }

            if (numRecordsProcessed % 1000 == 0) {
                context.setStatus("numRecordsProcessed: " + numRecordsProcessed);
            }

        }

        protected void cleanup(Context context) throws IOException,
                InterruptedException {
            // The final count is reported here, because map updates the status only at every
            // 1000th record.
            context.setStatus("numRecordsProcessed: " + numRecordsProcessed);
        }
    }

}
