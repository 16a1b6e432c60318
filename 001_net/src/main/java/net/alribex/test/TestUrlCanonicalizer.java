package net.alribex.test;

import java.io.IOException;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.mapred.ImrMapperGeneric;
import net.alribex.mapred.ImrReducerGeneric;
import net.alribex.mapred.ResourceMapReduceHBaseInSpec;
import net.alribex.utils.url.Canonicalizer;
import net.alribex.utils.url.Library;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.StringUtils;

public class TestUrlCanonicalizer extends
        ResourceMapReduceHBaseInSpec<Text, Text, Text, Text, TextOutputFormat<Text, Text>> {

    private static final String[] REQUIRED_COLUMN_FAMILIES = { "meta" };

    // This is a special URL used to mark invalid URLs
    final static Text NULL = new Text();


    String tableName;
    String outputDir;

    public enum Result {
        SUCCESS, FAILED
    }

    public enum Count {
        CANONICALIZED, UNIQUE
    }

    @Override
    public String[] getRequiredColumnFamilies() {
        return REQUIRED_COLUMN_FAMILIES;
    }

    @Override
    public Class<? extends Mapper<Text, Resource, Text, Text>> getMapperClass() throws ClassNotFoundException {
        return ImrMapper.class;
    }

    @Override
    public Class<? extends Reducer<Text, Text, Text, Text>> getReducerClass() throws ClassNotFoundException {
        return ImrReducer.class;
    }

    @Override
    public Scan getScanObject() {
        Scan scan = super.getScanObject();
        // Only the newest version of each cell is read.
        scan.setMaxVersions(1);
        return scan;
    }

    // This class is to retrieve URLS from HBase, and pass on the canonicalized
    // URLs + the original URL to the Reducer
    public static class ImrMapper extends ImrMapperGeneric<Text, Resource, Text, Text> {

        private Canonicalizer canonicalizer;

        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
            // Library.load runs before the Canonicalizer is created in each task.
            Library.load();
            canonicalizer = new Canonicalizer();
        }

        @Override
        protected void map(Text key, Resource resource, Context context) throws IOException,
                InterruptedException {

            String url = resource.getKey();
            // A null result marks a URL that could not be canonicalized.
            String canonicalized = canonicalizer.canonicalize(url);            
            

            if (canonicalized != null) {
                context.getCounter(Result.SUCCESS).increment(1);
                // Emits canonical form to original URL so the reducer groups all URLs sharing one
                // canonical form.
                context.write(new Text(canonicalized), new Text(url));
            } else {
                context.getCounter(Result.FAILED).increment(1);
                context.write(NULL, new Text(url));
            }

        }
    }

    // Original URLs are grouped by their canonical form to find duplicates
    public static class ImrReducer extends ImrReducerGeneric<Text, Text, Text, Text> {

        private static final Text FAILED = new Text("Invalid URL ->");

        @Override
        protected void reduce(Text key, Iterable<Text> values, Context context)
                throws IOException, InterruptedException {

            // Rejected URLs share one group and are written under a readable marker instead of the
            // empty key.
            if (key.equals(NULL)) {
                // If the resource was not valid, prefix the URL with an invalid
                // string
                // Note we do not add any path or other metadata
                key = FAILED;
            } else {
                // Counts distinct canonical forms, excluding the rejected group.
                context.getCounter(Count.CANONICALIZED).increment(1);
            }

            // Go through this list and display any that have more than one
            // (which is going to be original URL, plus any number of duplicates)
            boolean moreThanTwo = false;
            Text previous = null;
            for (Text value : values) {
                // Counts every input URL, not distinct ones.
                context.getCounter(Count.UNIQUE).increment(1);
                // Save the original URL for the output
                Text original = new Text("\""+StringUtils.escapeString(value.toString())+"\"");
                // A value was already seen for this key, so it has duplicates
                if (moreThanTwo) {
                    // If this is the second duplicate we've hit,
                    // we have to handle the previous value
                    if (previous != null) {
                        // The first value is held back and written only once a second value shows
                        // up, so groups of one produce no output; for values a, b, c the output is
                        // a, b, c.
                        context.write(key, previous);
                        previous = null;
                    }

                    context.write(key, original);
                } else {
                    previous = original;
                }
                moreThanTwo = true;
            }
        }
    }
    
    static void processInput(String [] args, TestUrlCanonicalizer spec) throws Exception{
        
        Options options = new Options();
        options.addOption("o", true, "output HDFS directory");
        options.addOption("t", true, "HBase table to process");
        options.addOption("help", false, "option usage");
        CommandLineParser parser = new PosixParser();        
        CommandLine cmd = parser.parse(options, args);
        // Exits with status 1 when either required option is missing, so the throws below are not
        // reached.
        if (cmd.hasOption("help") || (!cmd.hasOption("o")) || (!cmd.hasOption("t"))) {
            System.out.println(options.getOptions().toString());
            System.exit(1);
        }

        if (cmd.hasOption("t")) {
            spec.tableName = cmd.getOptionValue("t");
            System.out.println("Set the table name to " + spec.tableName);
        } else {
            throw new Exception("Table name not specified!");
        }

        if (cmd.hasOption("o")) {
            spec.outputDir = cmd.getOptionValue("o");
        } else {
            throw new Exception("Output dir not specified!");
        }
        
    }

    public static void main(String[] args) throws Exception {

        TestUrlCanonicalizer spec = new TestUrlCanonicalizer();

        processInput(args, spec);

        Configuration conf = HBaseConfiguration.create();
        ResourceColl r = new ResourceColl(conf);
        r.useTable(spec.tableName);
        // The scan is limited to the required "meta" family and to one version per cell.
        Job job = r.createJob(spec, "TestUrlCanonicalizer");

        // Output is written as text lines of key and quoted original URL into the -o directory.
        FileOutputFormat.setOutputPath(job, new Path(spec.outputDir));

        job.waitForCompletion(true);
    }
}
