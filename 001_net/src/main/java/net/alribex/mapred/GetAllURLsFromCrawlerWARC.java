/*
 * Sums the stored lengths of records for each host-reversed, optionally canonicalized URL, reading
 * WARC files by default or ARC files with -t a, as a MapReduce job with text output. processInput
 * parses the options into fields. runJob copies the canonicalization and constant-size settings
 * into the job configuration under im.use_canon and im.use_constant_size, and each mapper reads
 * them back in setup. runJob also switches the static suffix before listing inputs, so the path
 * filter picks .arc.gz files instead of .warc.gz for ARC input. The mapper emits (key, length)
 * pairs, and ImrReducer adds the non-negative values while counting negative markers separately.
 */
package net.alribex.mapred;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import net.alribex.hbase.Collection;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.mapred.reader.ResourceArcInputFormat;
import net.alribex.mapred.reader.ResourceWarcInputFormat;
import net.alribex.utils.HDFSUtils;
import net.alribex.utils.HostNameReverser;
import net.alribex.utils.url.Canonicalizer;
import net.alribex.utils.url.Library;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class GetAllURLsFromCrawlerWARC extends
        MapReduceTextOutSpec<Text, Resource, Text, IntWritable, Text, LongWritable, ResourceArcInputFormat> {

    public static final String outputInProgressSeqFileSuffix = "-in-progress";
    /**
     * This suffix is static: runJob replaces it with .arc.gz for ARC input, and that change stays
     * in effect for the rest of the JVM.
     */
    public static String fileSuffix = ".warc.gz";
    /**
     * Passed to the file lister together with the filter; it stays at Integer.MAX_VALUE unless -n
     * is given.
     */
    public static int LIMIT_STEP = Integer.MAX_VALUE;

    public String inputDir;
    public String outputDir;
    public static final byte[] CONTENT_BYTES = Bytes.toBytes("content");


    /**
     * Taken from -t. Only the exact value a selects ARC input; every other value selects WARC.
     */
    private String archiveFileType;
    private boolean useCanonicalization;
    /**
     * A value of -1 keeps each record's own length. A value of 0 or more, set with -const,
     * replaces every emitted size.
     */
    private int constantSize = -1;

    /**
     * Set from -r, with 1 as the default, and applied to the job as its reduce task count.
     */
    private int numReducers;

    public Class<? extends Mapper<Text, Resource, Text, IntWritable>> getMapperClass()
            throws ClassNotFoundException {
        return ImrMapper.class;
    }

    public Class<? extends Reducer<Text, IntWritable, Text, LongWritable>> getReducerClass()
            throws ClassNotFoundException {
        return ImrReducer.class;
    }

    public static class ImrMapper extends ImrMapperGeneric<Text, Resource, Text, IntWritable> {
        private int numProcessedRows = 0;
        /**
         * Created only when canonicalization is on, after Library.load runs; otherwise it stays
         * null and map does not use it.
         */
        private Canonicalizer canonicalizer;
        private boolean useCanonicalization = false;
        private int constantSize = -1;


        @Override
        public void setup(Context context) throws IOException {
            useCanonicalization = context.getConfiguration().getBoolean("im.use_canon",false);
            if (useCanonicalization) {
                Library.load();
                canonicalizer = new Canonicalizer();
            }
            // Defaults to -1, so constant sizes stay off when the job configuration lacks the key.
            constantSize = context.getConfiguration().getInt("im.use_constant_size",-1);
        }

        @Override
        public void map(Text key, Resource res, Context context) throws IOException, InterruptedException {
            if (res==null) return;
            boolean processOutlinks = false;

            // Starts as the raw key, so if parsing fails below the record is still written under
            // its unreversed key.
            String inversedKey = res.getKey();
            try {
                String url = res.getKey();
                String canonicalized = url;
                if (useCanonicalization) {
                    canonicalized = canonicalizer.canonicalize(url);
                }
                // Uses the raw URL whenever the canonicalizer returns null.
                inversedKey = HostNameReverser.reverse(canonicalized == null ? url : canonicalized);
            } catch (MalformedURLException ex) {
            }
            ResourceVersion resVersion = res.getLatestRowVersion(ResourceVersion.class);
            // Records with a length below 9437184 are written with their length. Longer ones are
            // written only when a constant size is set; with -const 0, for example, every record
            // gives 0 whatever its length.
            if (resVersion.getLength() < 9437184L || constantSize >= 0) {

                // For short records the length is below 9437184 and fits in an int. For long ones
                // the cast result is replaced by constantSize right after.
                int size = (int) resVersion.getLength();
                if (constantSize >= 0) {
                    size = constantSize;
                }

                // Records whose key ended up empty are skipped instead of written.
                if (!inversedKey.isEmpty())
                    context.write(new Text(inversedKey), new IntWritable(size));
            } else {
                //too big
                if (processOutlinks) {
                    List<String> outlinks = (resVersion.getOutlinks() != null) ? resVersion.getOutlinks() : new ArrayList<String>();
                    for (String outlink : outlinks) {
                        String inversedOutlink = "";
                        try {
                            inversedOutlink = HostNameReverser.reverse(outlink.trim(), true);
                            // Each outlink is written with value -1, which the reducer counts as
                            // an entry without length rather than adding it to the sum.
                            context.write(new Text(inversedOutlink), new IntWritable(-1));
                        } catch (MalformedURLException ex) {
                            System.out.println(ex);
                        }
                    }
                }
            }
            // The status is refreshed on every record, and the counter also includes records that
            // wrote nothing.
            context.setStatus("processed rows: " + ++numProcessedRows);

        }
    }

    public static class ImrReducer extends ImrReducerGeneric<Text, IntWritable, Text, LongWritable> {


        @Override
        protected void reduce(Text key, Iterable<IntWritable> values, Context context)
                throws IOException, InterruptedException {
            long sum = 0;
            long withoutLength = 0;

            // Non-negative values are summed as lengths, while each negative value decrements
            // withoutLength. For example, values 100, -1, 50 and -1 give a sum of 150 and a
            // withoutLength of -2.
            for (IntWritable i : values) {
                if (i.get() >= 0)
                    sum = sum + i.get();
                else withoutLength--;
            }
            // When markers were seen, the key is written twice, first with the negative marker
            // count and then with the sum; in the example above that gives (key, -2) followed by
            // (key, 150).
            if (withoutLength < 0) {
                context.write(key, new LongWritable(withoutLength));
            }
            context.write(key, new LongWritable(sum));

        }

    }

    public PathFilter getPathFilter() {
        return new PathFilter() {
            public boolean accept(Path path) {
                // fileSuffix is read each time a path is tested, so the filter follows whatever
                // suffix runJob has set by then.
                if (path.toString().endsWith(fileSuffix)) return true;
                return false;
            }
        };
    }

    public String processInput(String[] args) throws Exception {
        Options options = new Options();
        options.addOption("i", true, "input HDFS directory");
        options.addOption("o", true, "output HDFS directory");
        options.addOption("n", true, "limit number of files");
        options.addOption("t", true, "a Arc or w for Warc");
        options.addOption("const", true, "constant size of resource (bytes)");
        options.addOption("r", true, "number of reducers");
        options.addOption("canonicalize", false, "use canonicalization on url keys");
        options.addOption("help", false, "option usage");
        CommandLineParser parser = new PosixParser();
        CommandLine cmd = parser.parse(options, args);

        if (cmd.hasOption("help")) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("GetAllURLsFromCrawlerWARC", options);
            System.exit(1);
        }
        inputDir = cmd.getOptionValue("i");
        outputDir = cmd.getOptionValue("o");
        // -n is optional; when it is absent, LIMIT_STEP keeps its current value.
        String limitStr = cmd.getOptionValue("n");
        if (limitStr != null)
            LIMIT_STEP = Integer.parseInt(limitStr);
        archiveFileType = cmd.getOptionValue("t");
        // The archive type is checked before the output and input directories.
        if (archiveFileType.isEmpty())
            throw new Exception("Type of archive file not set!");
        if (outputDir.isEmpty())
            throw new Exception("Output directory not set.");
        if (inputDir.length() == 0)
            throw new Exception("Input path not specified.");

        useCanonicalization = cmd.hasOption("canonicalize");
        // -const defaults to -1 and -r to 1; a non-numeric value makes parseInt throw out of
        // processInput.
        constantSize = Integer.parseInt(cmd.getOptionValue("const", "-1"));
        numReducers = Integer.parseInt(cmd.getOptionValue("r", "1"));

        return "";
    }

    public boolean runJob(String inputDir, String outputDir, Configuration conf) throws IOException {
        HDFSUtils dfs = new HDFSUtils(conf);
        conf.setBoolean(Collection.TOO_LARGE_IGNORE_REF, true);

        try {
            Job job = new Job(conf);
            job.setJobName("GetAllURLsFrom-" + inputDir);
			setupJobBasic(job);
            // The suffix must change before getListOfFiles runs below, because the filter reads
            // fileSuffix when it tests each path.
            if ("a".equals(archiveFileType)) {
                fileSuffix = ".arc.gz";
                job.setInputFormatClass(ResourceArcInputFormat.class);
            } else job.setInputFormatClass(ResourceWarcInputFormat.class);
            System.out.println(job.getInputFormatClass());
            job.getConfiguration().setBoolean(Collection.TOO_LARGE_IGNORE_REF, true);
            // The mappers receive these settings only through the job's configuration, which
            // ImrMapper.setup reads back.
            job.getConfiguration().setBoolean("im.use_canon", useCanonicalization);
            job.getConfiguration().setInt("im.use_constant_size", constantSize);

            // LIMIT_STEP is passed to the lister along with the filter, and every listed path is
            // logged before it becomes job input.
            List<Path> listF = dfs.getListOfFiles(inputDir, getPathFilter(), LIMIT_STEP);
            for (Path path : listF) {
                System.out.println("Process file " + path.toString());
            }
            Path[] pathArray = new Path[listF.size()];
            pathArray = listF.toArray(pathArray);
            FileInputFormat.setInputPaths(job, pathArray);

            FileOutputFormat.setOutputPath(job, new Path(outputDir));
            job.setNumReduceTasks(numReducers);
            if (job.waitForCompletion(true)) {
            }
        } catch (Exception ex) {
            // Any exception prints its stack trace and message and is not passed to the caller.
            ex.printStackTrace();
            System.out.println("Error during job: " + ex.getMessage());
        }
        return false;
    }

    @Override
    public Configuration getConfiguration() {
        // Returns a fresh configuration with only the flag set; it carries none of the fields
        // parsed by processInput.
        Configuration conf = new Configuration();
        conf.setBoolean(Collection.TOO_LARGE_IGNORE_REF, true);
        return conf;
    }

    public static void main(String[] args) throws MasterNotRunningException, ZooKeeperConnectionException,
            IOException, Exception {
        // main uses a plain new configuration; runJob adds the flag and the mapper settings to it.
        Configuration conf = new Configuration();
        GetAllURLsFromCrawlerWARC g = new GetAllURLsFromCrawlerWARC();

        g.processInput(args);
        g.runJob(g.inputDir, g.outputDir, conf);
    }

}
