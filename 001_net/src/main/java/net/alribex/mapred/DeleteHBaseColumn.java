/*
 * Runs over an HBase table and deletes every stored version of the candidates:candidates and
 * meta:wrapper cells. The scan is narrowed to those two columns with all versions. Each mapper
 * opens its own HTable in setup and closes it in cleanup. For each row it builds one Delete
 * holding a column delete per version timestamp that has a value. Nothing is written to the job
 * output; the reducer only passes through whatever it receives.
 */
package net.alribex.mapred;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.alribex.IMConfiguration;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class DeleteHBaseColumn extends ResourceMapReduceHBaseInSpec<Text, IntWritable, Text, IntWritable, TextOutputFormat<Text, IntWritable>> {

    /**
     * Each pair is (column family, qualifier) and drives the scan columns, the add-on schema and
     * the mapper's deletes alike.
     */
    private static final List<Pair<String, String>> deleteFeatures = new ArrayList<Pair<String, String>>();

    static {
        deleteFeatures.add(new Pair<String, String>("candidates", "candidates"));
        deleteFeatures.add(new Pair<String, String>("meta", "wrapper"));
    }

    @Override
    public Scan getScanObject() {
        Scan scan = super.getScanObject();
        // All versions are read, because the mapper deletes each version by its own timestamp.
        scan.setMaxVersions();
        // A caching value of 100 rows per fetch is only applied when none was set before (zero).
        if (scan.getCaching() == 0) {
            scan.setCaching(100);
        }
        // The full scan does not load blocks into the region server block cache.
        scan.setCacheBlocks(false);

        for (Pair<String, String> feature : deleteFeatures) {
            scan.addColumn(Bytes.toBytes(feature.getFirst()), Bytes.toBytes(feature.getSecond()));
        }

        return scan;
    }

    @Override
    public RowSchema getAddOnSchema() {
        RowSchema addOn = new RowSchema();
        for (Pair<String, String> feature : deleteFeatures) {
            // addQualifier takes the qualifier before the family, so the pair is passed as second,
            // then first.
            addOn.addQualifier(feature.getSecond(), feature.getFirst(), byte[].class);
        }
        return addOn;
    }

    @Override
    public String[] getRequiredColumnFamilies() {
        // No extra families are required beyond the columns added to the scan.
        return new String[0];
    }

    @Override
    public Class<? extends Mapper<Text, Resource, Text, IntWritable>> getMapperClass() throws ClassNotFoundException {
        return Mapper1.class;
    }

    @Override
    public Class<? extends Reducer<Text, IntWritable, Text, IntWritable>> getReducerClass() throws ClassNotFoundException {
        return Reducer1.class;
    }

    public static class Mapper1 extends Mapper<Text, Resource, Text, IntWritable> {

        private HTable table;

        @Override
        protected void setup(Mapper.Context context) throws IOException, InterruptedException {
            Configuration config = context.getConfiguration();
            final String tableName = IMConfiguration.getTableName(config);
            // The table name comes from the job configuration; the table is closed in cleanup.
            table = new HTable(config, tableName);
        }

        @Override
        protected void map(Text key, Resource value,
                Mapper.Context context) throws IOException, InterruptedException {
            // One Delete is built per row, keyed by the raw row key.
            Collection<ResourceVersion> rowVersions = value.getRowVersions(ResourceVersion.class);
            Delete delete = new Delete(value.getKeyRaw());
            for (ResourceVersion resourceVersion : rowVersions) {

                for (Pair<String, String> feature : deleteFeatures) {
                    // For example, candidates:candidates stored at timestamps 10 and 20 adds two
                    // column deletes, one for each timestamp.
                    if (resourceVersion.hasQualifierValue(feature.getFirst(), feature.getSecond())) {
                        delete.deleteColumn(Bytes.toBytes(feature.getFirst()), Bytes.toBytes(feature.getSecond()),
                                resourceVersion.getVersion().getTimestamp());
                    }
                }
            }
            // Rows with nothing to delete send no request to HBase.
            if (!delete.isEmpty()) {
                table.delete(delete);
            }
        }

        @Override
        protected void cleanup(Mapper.Context context) throws IOException, InterruptedException {
            table.close();

        }
    }

    /**
     * Writes every incoming value back under its key; map never writes to the context, so it
     * receives no input.
     */
    public static class Reducer1 extends Reducer<Text, IntWritable, Text, IntWritable> {

        @Override
        protected void reduce(Text key, Iterable<IntWritable> values,
                Context context) throws IOException, InterruptedException {
            Iterator<IntWritable> iter = values.iterator();
            while (iter.hasNext()) {
                context.write(key, iter.next());

            }

        }
    }
}
