/*
 * Samples about one percent of CDX records and outputs, for each host-reversed URL key, the
 * sampled hit count multiplied by 4096, as a MapReduce job with text output. processInput reads -i
 * and -o into the inputDir and outputDir fields, and main then passes them to runJob. runJob
 * selects the .cdx files under the input directory, reads them through CDXFileInputFormat and
 * waits for completion. Each map task decides which records to keep using its own seeded random
 * generator. ImrReducer adds up the emitted 1s and scales the total.
 */
package net.alribex.mapred;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Random;

import net.alribex.hbase.Collection;
import net.alribex.hbase.Resource;
import net.alribex.mapred.reader.CDXFileInputFormat;
import net.alribex.utils.HDFSUtils;
import net.alribex.utils.HostNameReverser;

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
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class GetAllURLsFromCDX extends
		MapReduceTextOutSpec<Text, Resource, Text, IntWritable, Text, LongWritable, CDXFileInputFormat> {

	public static final String outputInProgressSeqFileSuffix = "-in-progress";
	public static String fileSuffix = ".cdx";

	public String inputDir;
	public String outputDir;

	public Class<? extends Mapper<Text, Resource, Text, IntWritable>> getMapperClass()
			throws ClassNotFoundException {
		return ImrMapper.class;
	}

	public Class<? extends Reducer<Text, IntWritable, Text, LongWritable>> getReducerClass()
			throws ClassNotFoundException {
		return ImrReducer.class;
	}

	public static class ImrMapper extends ImrMapperGeneric<Text, Resource, Text, IntWritable> {
		/**
		 * Counts only the records that were sampled and written, not every record seen.
		 */
		private int numProcessedRows = 0;

		private Random rnd;

		@Override
		public void setup(Context context) throws IOException {
			// Seeding with 1988 plus the task id gives each map task a different sequence that
			// repeats when the same task runs again, so a rerun samples the same records from the
			// same input.
			rnd = new Random(1988 + context.getTaskAttemptID().getTaskID().getId());
		}

		@Override
		public void map(Text url, Resource res, Context context) throws IOException, InterruptedException {
			// sampling 1%
			if (rnd.nextDouble() < 0.01) {
				String inversedKey = url.toString();
				if (!inversedKey.startsWith("http:")) inversedKey = "http://" + inversedKey;
				try {
					// If the string cannot be parsed, the exception is ignored and the prefixed
					// but unreversed string is written as the key.
					inversedKey = HostNameReverser.reverse(inversedKey);
				} catch (MalformedURLException ex) {
				}
				context.write(new Text(inversedKey), new IntWritable(1));
				numProcessedRows++;
				// The status is refreshed at every 20000th sampled row.
				if (numProcessedRows % 20000 == 0) {
					context.setStatus("processed rows: " + numProcessedRows);
				}
			}
		}
	}

	/**
	 * This class is not registered as a combiner: it reads IntWritable and writes LongWritable, so
	 * its output could not be fed back into it.
	 */
	public static class ImrReducer extends ImrReducerGeneric<Text, IntWritable, Text, LongWritable> {

		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			super.setup(context);
		}

		@Override
		protected void reduce(Text key, Iterable<IntWritable> values, Context context)
				throws IOException, InterruptedException {
			long sum = 0;
			for (IntWritable i : values) {
				// Each count is widened to long before it is added, so the running sum is kept as
				// a long.
				sum = sum + (long)i.get();
			}
            // Each sampled hit adds 4 * 1024 = 4096 to the output. For example, three hits for one
            // key give 3 * 4096 = 12288.
            long size = sum *4l* 1024l;
			context.write(key, new LongWritable(size));
		}

	}

	public PathFilter getPathFilter() {
		return new PathFilter() {
			public boolean accept(Path path) {
				// Only paths whose full string ends with fileSuffix are accepted.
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

		// -help prints the usage and exits with status 1 before any value is checked.
		if (cmd.hasOption("help")) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("GetAllURLsFromCrawlerWARC", options);
			System.exit(1);
		}
		inputDir = cmd.getOptionValue("i");
		outputDir = cmd.getOptionValue("o");
		// Empty output or input directories stop main with an exception before runJob starts.
		if (outputDir.isEmpty()) throw new Exception("Output directory not set.");
		if (inputDir.length() == 0) throw new Exception("Input path not specified.");

		return "";
	}

	public boolean runJob(String inputDir, String outputDir, Configuration conf) throws IOException {
		HDFSUtils dfs = new HDFSUtils(conf);
		// The flag is set both here and on the job's own configuration copy below, so the running
		// job sees it.
		conf.setBoolean(Collection.TOO_LARGE_IGNORE_REF, true);

		try {
			Job job = new Job(conf);
			job.setJobName("GetAllURLsFromCDX-" + inputDir);
			setupJobBasic(job);
			job.setInputFormatClass(CDXFileInputFormat.class);
			System.out.println(job.getInputFormatClass());
			job.getConfiguration().setBoolean(Collection.TOO_LARGE_IGNORE_REF, true);

			// The matching files are logged one by one and then passed to the job together as its
			// input paths.
			List<Path> listF = dfs.getListOfFiles(inputDir, getPathFilter());
			for (Path path: listF) {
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
		Configuration conf = new Configuration();
		conf.setBoolean(Collection.TOO_LARGE_IGNORE_REF, true);
		return conf;
	}

	public static void main(String[] args) throws MasterNotRunningException, ZooKeeperConnectionException,
			IOException, Exception {
		// main uses a plain new configuration; runJob adds the flag itself.
		Configuration conf = new Configuration();
		GetAllURLsFromCDX g = new GetAllURLsFromCDX();

		g.processInput(args);
		g.runJob(g.inputDir, g.outputDir, conf);
	}

}
