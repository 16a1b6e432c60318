/*
 * Parses a specification class name, table, output directory and scan settings, then builds a
 * MapReduce job over the table through ResourceColl and runs it to completion, exiting with 0 on
 * success and 1 otherwise. Specifications that extend ResourceMapReduceHBaseInSpec also get their
 * add-on row schema registered and the start row, stop row and scanner caching applied, while any
 * other class is treated as a plain HBaseMapReduceGeneric. processInput fills the static fields
 * that main reads, so it must run first.
 */
import java.io.IOException;

import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.RowSchema;
import net.alribex.mapred.HBaseMapReduceGeneric;
import net.alribex.mapred.ResourceMapReduceHBaseInSpec;
import net.alribex.utils.HdfsDir;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

/**
 * Runs a MapReduce specification over an HBase table.
 */
public class HBaseMapReduce {

	static HBaseMapReduceGeneric mrSpecification;

	static Class genericSpecificationClass;

	static String tableName;

	static String outputDir;

	static int numberOfReducers = 1;

	private static String startRow;

	private static String stopRow;

	private static int cachingVal;

	public static void main(String[] args) throws Exception {

		processInput(args);

		Configuration hConf = HBaseConfiguration.create();
		// Caps scanner results at 16777216 bytes (16 × 1024 × 1024); the table name is also placed
		// in the configuration under im.tablename.
		hConf.set("hbase.client.scanner.max.result.size", "16777216");
		hConf.set("im.tablename", tableName);

		/* reference to the configured HDFS */
		FileSystem hdfs = FileSystem.get(hConf);

		try {

			/* check the availability of the HBase */
			HBaseAdmin.checkHBaseAvailable(hConf);

			/* database table connection */
			ResourceColl coll;
			coll = new ResourceColl(hConf);
			coll.useTable(tableName);

			/* Create a new web resource analysis job to be evaluated */
			Job job;

			try {
				/*
				 * Check if the specification is subclass of
				 * ResourceMapReduceHBaseInSpec class
				 */
				genericSpecificationClass
						.asSubclass(ResourceMapReduceHBaseInSpec.class);
				ResourceMapReduceHBaseInSpec spec = (ResourceMapReduceHBaseInSpec) genericSpecificationClass
						.newInstance();
				RowSchema rowSchema = spec.getAddOnSchema();
				spec.setStartStopRow(startRow, stopRow);
				spec.setScannerCaching(cachingVal);
				if (rowSchema != null) {
					coll.registerRowSchema(rowSchema);
				}
				job = coll.createJob(spec,
						genericSpecificationClass.getName());
			} catch (Exception ex) {
				ex.printStackTrace();
				// The fallback creates the job without the start row, stop row or caching
				// settings; if the class is not an HBaseMapReduceGeneric either, the cast fails
				// and the outer handler exits with 1.
				job = coll.createJob((HBaseMapReduceGeneric) genericSpecificationClass
						.newInstance());
			}
			job.setNumReduceTasks(numberOfReducers);
			job.setOutputFormatClass(TextOutputFormat.class);

			// Deletes the output dir if exists...
			try {
				// A failed delete is only reported, and the job is still submitted.
				HdfsDir dir = new HdfsDir(hdfs, new Path(outputDir));
				dir.delete();
			} catch (IOException ex) {
				System.out.println("Error deleting output dir: "
						+ ex.getLocalizedMessage());
			}

			TextOutputFormat.setOutputPath(job, new Path(outputDir));

			System.out
					.println("Execute the Job. Output will be found in "
							+ outputDir);
			// waitForCompletion(true) blocks and prints progress, and its result becomes the
			// process exit code.
			System.exit(job.waitForCompletion(true) ? 0 : 1);

		} catch (Exception ex) {
			System.out.println("Error during Map Reduce evaluation: "
					+ ex.getMessage() + " - ");
			ex.printStackTrace();
			System.exit(1);
		}
	}

	static void processInput(String[] args) throws Exception {

		Options options = new Options();

		options.addOption("c", true,
				"name of the MapReduce specification class");
		options.addOption("o", true, "output directory");
		options.addOption("t", true, "table name");
		options.addOption("r", true, "number of reducers");
		Option startR, stopR, caching;
		startR = new Option("start", true, "start row (reversed)");
		stopR = new Option("stop", true, "stop row (reversed)");
		caching = new Option("caching", true, "scanner caching value");
		options.addOption(startR);
		options.addOption(stopR);
		options.addOption(caching);

		CommandLineParser parser = new PosixParser();

		CommandLine cmd = parser.parse(options, args);
		if (cmd.hasOption("help") || !cmd.hasOption("t")
				|| !cmd.hasOption("c")
				|| !cmd.hasOption("o")) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("HBaseMapReduce", options);
			System.exit(1);
		}

		String className = cmd.getOptionValue("c");
		// An unknown class name throws ClassNotFoundException, which main does not catch.
		Class<?> spec = Class.forName(className);
		genericSpecificationClass = spec;
		outputDir = cmd.getOptionValue("o");
		// Defaults are one reducer, empty start and stop rows, and caching 0; a non-numeric -r or
		// -caching value throws NumberFormatException out of main.
		numberOfReducers = Integer.parseInt(cmd.getOptionValue("r", "1"));
		startRow = cmd.getOptionValue(startR.getOpt(), "");
		stopRow = cmd.getOptionValue(stopR.getOpt(), "");
		cachingVal = Integer.parseInt(cmd.getOptionValue("caching", "0"));

		if (cmd.hasOption("t")) {
			tableName = cmd.getOptionValue("t");
		}

	}
}
