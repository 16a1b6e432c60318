import java.io.IOException;
import java.util.Map;

import net.alribex.mapred.HBaseMapReduceGeneric;
import net.alribex.mapred.MapReduceSpecGeneric;
import net.alribex.utils.HdfsDir;
import net.alribex.utils.Utils;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

/**
 * Example of a MapReduce application working on HBase. Uses also command line
 * option parsing to know which application to run.
 * 
 */
public class MapReduce {
	/**
	 * Generic MapReduce specifications
	 */
	static HBaseMapReduceGeneric mrSpecification;

	/** MapReduce specification class */
	static Class genericSpecificationClass;

	/** Input directory on HDFS */
	static String inputDir;
	/** Output directory on HDFS */
	static String outputDir;

	/** number of reducers */
	static int numberOfReducers = 1;

	private static Map<String, String> genericOpts;

	/**
	 * Main function, which sets up all needed jobs
	 * 
	 * @param args
	 *            input arguments coming from the command line
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		processInput(args);

		// A JobConf built from the HBase configuration, so HBase settings are present before the
		// generic options are applied.
		Configuration hConf = new JobConf(HBaseConfiguration.create());
		// User -P values are applied first, and again over the spec's own configuration below.
		Utils.setGenericOpts(hConf, genericOpts);
		// 16777216 bytes is 16 MiB per scanner result.
		hConf.set("hbase.client.scanner.max.result.size","16777216");
		FileSystem hdfs = FileSystem.get(hConf);

		try {
			MapReduceSpecGeneric spec = (MapReduceSpecGeneric) genericSpecificationClass
					.newInstance();
			
	        // The job name joins the spec's class name and the input path, e.g.
	        // "a.b.Spec-/data/in".
	        Job job = new Job(hConf, spec.getClass().getCanonicalName() + "-" + inputDir );
	        
	        spec.setupJobBasic(job);
			// the spec's configuration (ESMapRed's es.host) must not hide what -P sets
			Utils.setGenericOpts(job.getConfiguration(), genericOpts);

			// Set after setupJobBasic so the -r value wins over any reducer count the spec sets.
			job.setNumReduceTasks(numberOfReducers);
			job.setOutputFormatClass(TextOutputFormat.class);

			// first delete the output path if any
			try {
				// The output directory is removed before the job runs, because a job fails if its
				// output path already exists; a delete error is printed and ignored.
				HdfsDir dir = new HdfsDir(hdfs, new Path(outputDir));
				dir.delete();
			} catch (IOException ex) {
				System.out.println("Error deleting output dir: "
						+ ex.getLocalizedMessage());
			}
			TextInputFormat.addInputPath(job, new Path(inputDir));
			TextOutputFormat.setOutputPath(job, new Path(outputDir));
			System.out
					.println("Execute the Job. Output will be found in " + outputDir);
			System.exit(job.waitForCompletion(true) ? 0 : 1);
		} catch (Exception ex) {
			System.out
					.println("Error during Map Reduce evaluation: " + ex.getMessage() + " - ");
			ex.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Check the arguments given to the program
	 * 
	 * @param args
	 *            input arguments as received by the main module start
	 * @throws Exception
	 *             Any generic exception
	 */
	static void processInput(String[] args) throws Exception {
		Options options = new Options();
		options.addOption("c", true,
				"name of the MapReduce specification class");
		options.addOption("o", true, "output directory");
		options.addOption("i", true, "input directory");
		options.addOption("r", true, "number of reducers");

		// hasArgs(2) with a value separator splits "-Pkey=value" into a key and a value, which are
		// read back as properties.
		Option genericOpt = OptionBuilder.withArgName("Generic configuration opts"). 
		withDescription("Sets parameters to configuration object, i.e. -Pim.example=value").  
		hasArgs(2). 
		withValueSeparator().create("P");  
	
		options.addOption(genericOpt);
		
		CommandLineParser parser = new PosixParser();
		CommandLine cmd = parser.parse(options, args);
		

		// "help" is never registered as an option, so this relies on the required-option checks
		// alone to show usage.
		if (cmd.hasOption("help") || !cmd.hasOption("i") || !cmd.hasOption("c")
				|| !cmd.hasOption("o")) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("MapReduce", options);
			System.exit(1);
		}

		// get the MapReduce specification class
		String className = cmd.getOptionValue("c");
		Class<?> spec = Class.forName(className);
		genericSpecificationClass = spec;
		outputDir = cmd.getOptionValue("o");

		// Defaults to one reducer; a value that is not a number throws NumberFormatException from
		// processInput.
		numberOfReducers = Integer.parseInt(cmd.getOptionValue("r", "1"));

		// Always true here, because a missing -i already caused the exit above.
		if (cmd.hasOption("i")) {
			inputDir = cmd.getOptionValue("i");
		}
		
		genericOpts = Utils.processGenericOpts(cmd.getOptionProperties(genericOpt.getOpt()));
		System.out.println("genericOpts: " + genericOpts);
	}
}
