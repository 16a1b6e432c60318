/*
 * Finds URLs that appear more than once in a directory of crawler WARC or ARC archives.
 * processInput fills inputDir, outputDir and archiveFileType from the command line. runJob then
 * uses them to pick the archive reader and file suffix, list the matching files and launch the
 * job. The mapper keys each resource's latest version by the reversed-host form of its URL and
 * attaches the timestamp, status code and originator. The reducer writes only keys that received
 * more than one record, as a count followed by each record's fields.
 */
package net.alribex.mapred;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import net.alribex.hbase.Collection;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.impl.StringArrayWritable;
import net.alribex.mapred.reader.ResourceArcInputFormat;
import net.alribex.mapred.reader.ResourceWarcInputFormat;
import net.alribex.utils.HDFSUtils;
import net.alribex.utils.HostNameReverser;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class GetDuplicateURLsFromCrawlerWARC
		extends
		MapReduceTextOutSpec<Text, Resource, Text, StringArrayWritable, Text, Text, ResourceArcInputFormat> {

	public static final String outputInProgressSeqFileSuffix = "-in-progress";
	/**
	 * This field is static and is read by the path filter each time a path is checked. runJob
	 * switches it to .arc.gz for ARC input, and that change affects every instance in the JVM.
	 */
	public static String fileSuffix = ".warc.gz";
	public static int LIMIT_STEP = 200;
	public String inputDir;
	public String outputDir;
	public static final byte[] CONTENT_BYTES = Bytes.toBytes("content");
	/**
	 * Holds the -t option value set by processInput; runJob reads it, so processInput must run
	 * first.
	 */
	private String archiveFileType;

	public Class<? extends Mapper<Text, Resource, Text, StringArrayWritable>> getMapperClass()
			throws ClassNotFoundException {
		return ImrMapper.class;
	}

	@Override
	public Class<? extends Reducer<Text, StringArrayWritable, Text, Text>> getReducerClass()
			throws ClassNotFoundException {
		return ImrReducer.class;
	}

	public static class ImrMapper
			extends
			ImrMapperGeneric<Text, Resource, Text, StringArrayWritable> {
		private int numProcessedRows = 0;

		public void setup(Context context) throws IOException {
		}

		public void map(Text key, Resource res, Context context)
				throws IOException, InterruptedException {
			if (res == null)
				return;
			boolean processOutlinks = false;
			String inversedKey = res.getKey();
			// If the key cannot be parsed as a URL, the original key is kept in place of the
			// reversed form.
			try {
				inversedKey = HostNameReverser.reverse(res.getKey());
			} catch (MalformedURLException ex) {
			}
			ResourceVersion resVersion = res
					.getLatestRowVersion(ResourceVersion.class);
			// Resources with no version or with an empty key produce no output.
			if (resVersion != null && !inversedKey.isEmpty()) {
				String timestamp = resVersion.getVersion().getTimestamp() + "";
				String statusCode = resVersion.getStatusCode();
				String originator = resVersion.getQualifierValue(
						"meta", "originator");
				// The order timestamp, status code, originator is the order the reducer prints; a
				// missing status code or originator becomes the literal text null.
				StringArrayWritable writeable = new StringArrayWritable(
						new String[] { timestamp != null ? timestamp : "null",
								statusCode != null ? statusCode : "null",
								originator != null ? originator : "null", });
				context.write(new Text(inversedKey), writeable);
			}
		}
	}

	public static class ImrReducer
			extends
			ImrReducerGeneric<Text, StringArrayWritable, Text, Text> {

		protected void reduce(Text key, Iterable<StringArrayWritable> values,
				Context context) throws IOException, InterruptedException {
			// Records are collected first so that their count can lead the output line.
			List<String[]> data = new ArrayList<String[]>();
			for (StringArrayWritable arrays : values) {
				data.add(arrays.toStrings());
			}
			// A key seen only once is not a duplicate and is dropped.
			if (data.size() > 1) {
				StringBuilder sb = new StringBuilder();
				sb.append(data.size());
				// Each record is preceded by a tab and each field ends with a colon. For example,
				// two records give 2<TAB>100:200:a:<TAB>150:404:null:.
				for (String[] arrays : data) {
					sb.append('\t');
					for (String field : arrays) {
						sb.append(field);
						sb.append(':');
					}
				}
				context.write(key, new Text(sb.toString()));
			}
		}
	}

	@Override
	public PathFilter getPathFilter() {
		return new PathFilter() {
			@Override
			public boolean accept(Path path) {
				// Compares the full path string against whatever fileSuffix holds at call time.
				if (path.toString().endsWith(fileSuffix))
					return true;
				return false;
			}
		};
	}

	public String processInput(String[] args) throws Exception {

		Options options = new Options();
		options.addOption("i", true, "input HDFS directory");
		options.addOption("o", true, "output HDFS directory");
		options.addOption("t", true, "a Arc or w for Warc");
		options.addOption("help", false, "option usage");

		CommandLineParser parser = new PosixParser();
		CommandLine cmd;

		cmd = parser.parse(options, args);

		// Help prints the option list and exits with status 1 before any validation.
		if (cmd.hasOption("help")) {
			System.out.println(options.getOptions().toString());
			System.exit(1);
		}

		inputDir = cmd.getOptionValue("i");
		outputDir = cmd.getOptionValue("o");
		archiveFileType = cmd.getOptionValue("t");

		// Checks run in the order type, output, input, so only the first missing option is
		// reported.
		if (archiveFileType == null || archiveFileType.isEmpty()) {
			throw new Exception("Type of archive file not set!");
		}
		if (outputDir == null || outputDir.isEmpty()) {
			throw new Exception("Output directory not set.");
		}
		if (inputDir == null || inputDir.length() == 0) {
			throw new Exception("Input path not specified.");
		}

		return new String();
	}

	public boolean runJob(String inputDir, String outputDir,
			Configuration conf) throws IOException {

		HDFSUtils dfs = new HDFSUtils(conf);
		conf.setBoolean(Collection.TOO_LARGE_IGNORE_REF, true);

		try {
			Job job = new Job(conf);
			
			job.setJobName("GetDuplicateURLsFrom-" + inputDir);
			setupJobBasic(job);
			
			// Only the value a selects the ARC reader and suffix; any other non-empty value uses
			// the WARC reader.
			if ("a".equals(archiveFileType)) {
				fileSuffix = ".arc.gz";
				job.setInputFormatClass(ResourceArcInputFormat.class);
			} else {
				job.setInputFormatClass(ResourceWarcInputFormat.class);
			}
			System.out.println(job.getInputFormatClass());
			// Set again on the job's own configuration, which the Job constructor copied from
			// conf, so the flag reaches the tasks.
			job.getConfiguration().setBoolean(Collection.TOO_LARGE_IGNORE_REF,
					true);
			job.setNumReduceTasks(12);

			// Must come after the suffix is chosen above, because the filter reads fileSuffix
			// while the files are listed.
			List<Path> listF = dfs.getListOfFiles(inputDir, getPathFilter(), 0);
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

	public static void main(String[] args) throws MasterNotRunningException,
			ZooKeeperConnectionException, IOException, Exception {
		Configuration conf = new Configuration();
		GetDuplicateURLsFromCrawlerWARC g = new GetDuplicateURLsFromCrawlerWARC();
		// processInput must come before runJob because it fills the fields runJob reads; it throws
		// on a missing option, so no job starts.
		g.processInput(args);
		g.runJob(g.inputDir, g.outputDir, conf);
	}
}
