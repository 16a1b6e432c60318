/*
 * Counts how many CDX records point to each archive name, as a Hadoop MapReduce job with text
 * output. main calls processInput first, which parses -i and -o into the inputDir and outputDir
 * fields, and then passes those fields to runJob. runJob lists the .cdx files accepted by
 * getPathFilter under the input directory and sets them as input read through CDXFileInputFormat.
 * It then waits for the job. The mapper emits (archiveName, 1) for each record whose latest
 * version carries meta:archiveName, and ImrReducer sums those counts, both as combiner and as
 * reducer.
 */
package net.alribex.mapred;

import java.io.IOException;
import java.util.List;
import java.util.Random;

import net.alribex.hbase.Collection;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.mapred.reader.CDXFileInputFormat;
import net.alribex.utils.HDFSUtils;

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
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class GetAllArchiveFilesFromCDX extends
        MapReduceTextOutSpec<Text, Resource, Text, LongWritable, Text, LongWritable, CDXFileInputFormat> {

    public static final String outputInProgressSeqFileSuffix = "-in-progress";
    /**
     * The filter compares this suffix with the full path string. The field is static and not
     * final, so a change affects every filter created later in the same JVM.
     */
    public static String fileSuffix = ".cdx";

    public String inputDir;
    public String outputDir;

    public Class<? extends Mapper<Text, Resource, Text, LongWritable>> getMapperClass()
            throws ClassNotFoundException {
        return ImrMapper.class;
    }

    public Class<? extends Reducer<Text, LongWritable, Text, LongWritable>> getReducerClass()
            throws ClassNotFoundException {
        return ImrReducer.class;
    }

    /**
     * Summing is associative, and ImrReducer both reads and writes (Text, LongWritable), so it can
     * pre-sum each map task's output. For example, three 1s for one archive leave the map side as
     * a single 3.
     */
    @Override
    public Class<? extends Reducer<Text, LongWritable, Text, LongWritable>> getCombinerClass()
            throws ClassNotFoundException {
        return ImrReducer.class;
    }

    public static class ImrMapper extends ImrMapperGeneric<Text, Resource, Text, LongWritable> {
        /**
         * Counts only the rows this mapper instance emitted, and is used just for the status
         * message.
         */
        private int numProcessedRows = 0;

        private Random rnd;

        @Override
        public void setup(Context context) throws IOException {
            rnd = new Random(1988 + context.getTaskAttemptID().getTaskID().getId());
        }

        @Override
        public void map(Text url, Resource res, Context context) throws IOException, InterruptedException {
            // Rows with no version, or whose latest version lacks meta:archiveName, emit nothing
            // and so are counted under no archive.
            ResourceVersion resVersion = res.getLatestRowVersion(ResourceVersion.class);

            if (resVersion == null) return;

            if (!resVersion.hasQualifierValue("meta", "archiveName")) {
                return;
            }
            String archiveName = resVersion.getQualifierValue("meta", "archiveName");
            context.write(new Text(archiveName), new LongWritable(1));
            numProcessedRows++;
            // The status is refreshed only at multiples of 20000 emitted rows, such as 20000 and
            // 40000.
            if (numProcessedRows % 20000 == 0) {
                context.setStatus("processed rows: " + numProcessedRows);
            }
        }
    }

    public static class ImrReducer extends ImrReducerGeneric<Text, LongWritable, Text, LongWritable> {

        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
        }

        @Override
        protected void reduce(Text key, Iterable<LongWritable> values, Context context)
                throws IOException, InterruptedException {
            // Values may be raw 1s from mappers or partial sums from the combiner; both add up the
            // same way into a long.
            long sum = 0;
            for (LongWritable i : values) {
                sum = sum + i.get();
            }
            context.write(key, new LongWritable(sum));
        }

    }

    public PathFilter getPathFilter() {
        return new PathFilter() {
            public boolean accept(Path path) {
                // The match runs against the whole path string, so part.cdx is accepted but
                // part.cdx.gz is not.
                if (path.toString().endsWith(fileSuffix)) return true;
                return false;
            }
        };
    }

    public String processInput(String[] args) throws Exception {
        Options options = new Options();
        options.addOption("i", true, "cdx directory");
        options.addOption("o", true, "output HDFS directory");
        options.addOption("help", false, "option usage");
        CommandLineParser parser = new PosixParser();
        CommandLine cmd = parser.parse(options, args);

        // With -help the usage is printed and the JVM exits with status 1 before either directory
        // is checked.
        if (cmd.hasOption("help")) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("GetAllArchiveFilesFromCrawlerWARC", options);
            System.exit(1);
        }
        inputDir = cmd.getOptionValue("i");
        outputDir = cmd.getOptionValue("o");
        // Both directories must be non-empty; an exception thrown here leaves main before runJob
        // is reached.
        if (outputDir.isEmpty())
            throw new Exception("Output directory not set.");
        if (inputDir.length() == 0)
            throw new Exception("Input path not specified.");
        return "";
    }

    public boolean runJob(String inputDir, String outputDir, Configuration conf) throws IOException {
        HDFSUtils dfs = new HDFSUtils(conf);
        // The flag is set on the caller's configuration and again on the job's configuration
        // below, because the Job works from its own copy made in its constructor.
        conf.setBoolean(Collection.TOO_LARGE_IGNORE_REF, true);
        try {
            Job job = new Job(conf);
            job.setJobName("GetAllArchiveFilesFromCrawlerWARC-" + inputDir);
			setupJobBasic(job);
            job.setInputFormatClass(CDXFileInputFormat.class);
            System.out.println(job.getInputFormatClass());
            job.getConfiguration().setBoolean(Collection.TOO_LARGE_IGNORE_REF, true);

            // Only files accepted by getPathFilter are listed; each one is logged, and all of them
            // are handed to the job as an array of input paths.
            List<Path> listF = dfs.getListOfFiles(inputDir, getPathFilter());
            for (Path path : listF) {
                System.out.println("Process file " + path.toString());
            }
            Path[] pathArray = new Path[listF.size()];
            pathArray = listF.toArray(pathArray);
            FileInputFormat.setInputPaths(job, pathArray);

            FileOutputFormat.setOutputPath(job, new Path(outputDir));
            if (job.waitForCompletion(true)) {
            }
        } catch (Exception ex) {
            System.out.println("Error during job: " + ex.getMessage());
        }
        return false;
    }

    @Override
    public Configuration getConfiguration() {
        // Builds a fresh configuration with the flag set, separate from the one main creates.
        Configuration conf = new Configuration();
        conf.setBoolean(Collection.TOO_LARGE_IGNORE_REF, true);
        return conf;
    }

    public static void main(String[] args) throws MasterNotRunningException, ZooKeeperConnectionException,
            IOException, Exception {
        // main builds its own configuration instead of calling getConfiguration; runJob sets the
        // flag on it.
        Configuration conf = new Configuration();
        GetAllArchiveFilesFromCDX g = new GetAllArchiveFilesFromCDX();

        g.processInput(args);
        g.runJob(g.inputDir, g.outputDir, conf);
    }

}
