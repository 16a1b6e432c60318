/*
 * Runs a MapReduce job over an HBase table that compares two URL canonicalizers on every resource
 * key. The mapper canonicalizes each key with the full rules and with two rules switched off, and
 * counts successes and failures. Whenever the two results differ, it emits the canonical form as
 * key and the original URL as value. Grouping by canonical form lets the reducer write every
 * original under it and count keys that gather more than two originals as collisions. main parses
 * -t and -o, binds ResourceColl to the table and writes the output as text files in the output
 * directory.
 */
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

/**
 * rfc 1808 canonicalization test spec / mapred
 *
 * Test spec goal: verify whether the rfc 1808 canonicalization results in
 * different canonicalized urls than without performing the rfc 1808
 * canonicalization
 */
public class TestRfc1808Canonicalization extends ResourceMapReduceHBaseInSpec<Text, Text, Text, Text, TextOutputFormat<Text, Text>> {

    /**
     * Enum constants serve as Hadoop counters: Result counts successes and failures of the full
     * canonicalizer.
     */
    public enum Result {

        SUCCESS, FAILED
    };

    /**
     * Counts whether the two canonicalizers disagreed on a URL.
     */
    public enum CanonicalizeRfc1808Parameeters {

        YES, NO
    };

    /**
     * Counted once per reducer key.
     */
    public enum Collision {

        YES, NO
    };
    /**
     * Only the meta family is named as required.
     */
    private static final String[] REQUIRED_COLUMN_FAMILIES = {"meta"};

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

        // Only the newest version of each cell is fetched.
        scan.setMaxVersions(1);

        return scan;
    }
    
    public static class ImrMapper extends ImrMapperGeneric<Text, Resource, Text, Text> {

        private Canonicalizer canonicalizer;
        private Canonicalizer canonicalizer_without_rfc1808;

        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);

            // Library.load runs once per task, before either Canonicalizer is built.
            Library.load();
            canonicalizer = new Canonicalizer();

            // second canonicalizer with the rules 512 and 2048 switched off
            canonicalizer_without_rfc1808 = new Canonicalizer();
            canonicalizer_without_rfc1808.setRules(512, false);
            canonicalizer_without_rfc1808.setRules(2048, false);

        }

        @Override
        protected void map(Text key, Resource resource, Context context) throws IOException, InterruptedException {
            // The URL comes from resource.getKey(), not from the Text key passed to map.
            String url = resource.getKey();

            String canonicalized = canonicalizer.canonicalize(url);
            // A null result from the full canonicalizer counts as FAILED and emits nothing.
            if (canonicalized != null) {
                
                context.getCounter(Result.SUCCESS).increment(1L);

                
                String canonicalized_without_rfc1808 = canonicalizer_without_rfc1808.canonicalize(url);
                
                // If only the second canonicalizer returns null, equals is false, so the URL is
                // counted under YES and written like any other difference.
                if (!canonicalized.equals(canonicalized_without_rfc1808)) {
                    context.getCounter(CanonicalizeRfc1808Parameeters.YES).increment(1L);

                    // we need canonicalized -> original
                    context.write(new Text(canonicalized), new Text(url));

                } else {
                    context.getCounter(CanonicalizeRfc1808Parameeters.NO).increment(1L);
                }

            } else {
                context.getCounter(Result.FAILED).increment(1L);
            }
        }
    }

    public static class ImrReducer extends ImrReducerGeneric<Text, Text, Text, Text> {

        @Override
        protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
            // we re getting here the canonicalized url, and the list of original  urls
            // which groups together -- so we just need to get all these url-s
            
            // we will out canonicalized - value --> original

            int count = 0;
            for (Text value : values) {
                
                // Each original is escaped with Hadoop's StringUtils.escapeString and wrapped in
                // double quotes, so a value a,b comes out as "a\,b".
                Text original=new Text("\""+StringUtils.escapeString(value.toString())+"\"");
                
                context.write(key, original);
                count++;
            }

            // count > 2 needs three or more originals: a key with two originals counts as NO, one
            // with three as YES.
            if (count > 2) {
                context.getCounter(Collision.YES).increment(1L);
            } else {
                context.getCounter(Collision.NO).increment(1L);
            }
        }
    };
    
    static final Text NULL = new Text();
    
    String tableName;
    String outputDir;
    
    /**
     * Process the input on the command line
     * @param args
     * @param spec
     * @throws Exception 
     */
    static void processInput(String[] args, TestRfc1808Canonicalization spec) throws Exception {
        Options options = new Options();

        options.addOption("o", true, "output HDFS directory");
        options.addOption("t", true, "HBase table to process");
        options.addOption("help", false, "option usage");

        CommandLineParser parser = new PosixParser();
        CommandLine cmd = parser.parse(options, args);

        if (cmd.hasOption("help") || !cmd.hasOption("o") || !cmd.hasOption("t")) {
            System.out.println(options.getOptions().toString());
            System.exit(1);
        }

        if (cmd.hasOption("t")) {
            spec.tableName = cmd.getOptionValue("t");
            System.out.println("Set the table name to "+spec.tableName);
            
            if (cmd.hasOption("o")){
                spec.outputDir=cmd.getOptionValue("o");
            } else {
                throw new Exception("Output dir not specified!");
            }
        } else {
            throw new Exception("Table name not specified!");
        }
    }
    
    /**
     * 
     * @param args
     * @throws Exception 
     */
    public static void main(String[] args) throws Exception {
        
        TestRfc1808Canonicalization spec = new TestRfc1808Canonicalization();
        
        // processInput must fill tableName and outputDir before useTable and the job setup read
        // them.
        processInput(args, spec);
        
        Configuration conf = HBaseConfiguration.create();
        
        ResourceColl r=new ResourceColl(conf);
        
        r.useTable(spec.tableName);
        
        Job job = r.createJob(spec, "TestRfc1808Canonicalization");
        // FileOutputFormat rejects an output directory that already exists when the job is
        // submitted. waitForCompletion(true) blocks until the job ends and prints its progress.
        FileOutputFormat.setOutputPath(job, new Path(spec.outputDir));
        job.waitForCompletion(true);
        
    }
}
