package net.alribex.mapred.reader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import net.alribex.hbase.Collection;
import net.alribex.hbase.Resource;
import net.alribex.hbase.RowSchema;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;
import org.apache.hadoop.hbase.util.Base64;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/**
 * Reads the rows of an HBase resource table as Resources keyed by their URL. Table and scan come
 * from the configuration like for HBase's TableInputFormat (hbase.mapreduce.inputtable,
 * hbase.mapreduce.scan), which does the splitting and scanning; the columns of the add-on
 * schemas registered in the configuration are kept in each Resource besides its own schema.
 */
public class ResourceTableInputFormat extends InputFormat<Text, Resource> implements Configurable {

    /**
     * Does the actual splitting and scanning. It takes table and scan from the configuration
     * passed in setConf, so setConf must run before getSplits.
     */
    private final TableInputFormat tableInputFormat = new TableInputFormat();
    private Configuration conf;

    @Override
    public void setConf(Configuration conf) {
        this.conf = conf;
        // TableInputFormat reads hbase.mapreduce.inputtable and hbase.mapreduce.scan from this
        // configuration. Without the call it has no table to split.
        tableInputFormat.setConf(conf);
    }

    @Override
    public Configuration getConf() {
        return conf;
    }

    @Override
    public List<InputSplit> getSplits(JobContext context) throws IOException, InterruptedException {
        return tableInputFormat.getSplits(context);
    }

    @Override
    public RecordReader<Text, Resource> createRecordReader(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
        // The add-on schemas are read from the task configuration once per split and shared by
        // every record the reader returns.
        return new ResourceTableRecordReader(tableInputFormat.createRecordReader(split, context),
                Collection.readRegisteredAddonSchemasFromConfiguration(context.getConfiguration()));
    }

    /**
     * Writes the Scan in its Writable form and Base64 encodes it, the form hbase.mapreduce.scan
     * holds.
     */
    public static String convertScanToString(Scan scan) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        scan.write(dos);
        return Base64.encodeBytes(out.toByteArray());
    }

    /**
     * Turns each scanned Result into a new Resource.
     */
    public static class ResourceTableRecordReader extends RecordReader<Text, Resource> {
        private final RecordReader<ImmutableBytesWritable, Result> tableReader;
        private final RowSchema addOnSchema;
        private Text key;
        private Resource value;

        public ResourceTableRecordReader(RecordReader<ImmutableBytesWritable, Result> tableReader, RowSchema addOnSchema) {
            this.tableReader = tableReader;
            this.addOnSchema = addOnSchema;
        }

        @Override
        public void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
            tableReader.initialize(split, context);
        }

        @Override
        public boolean nextKeyValue() throws IOException, InterruptedException {
            if (!tableReader.nextKeyValue()) {
                return false;
            }
            // A fresh Resource per record, so a value a caller kept from an earlier call is not
            // overwritten.
            value = new Resource();
            // the schema decides which columns wrapResult keeps, so the add-ons come first
            if (addOnSchema != null) {
                value.addToSchema(addOnSchema, true);
            }
            value.wrapResult(tableReader.getCurrentValue());
            // The key is read only after wrapResult has filled the Resource from the row.
            key = new Text(value.getKey());
            return true;
        }

        @Override
        public Text getCurrentKey() throws IOException, InterruptedException {
            // Null before the first successful nextKeyValue call.
            return key;
        }

        @Override
        public Resource getCurrentValue() throws IOException, InterruptedException {
            return value;
        }

        @Override
        public float getProgress() throws IOException, InterruptedException {
            return tableReader.getProgress();
        }

        @Override
        public void close() throws IOException {
            tableReader.close();
        }
    }
}
