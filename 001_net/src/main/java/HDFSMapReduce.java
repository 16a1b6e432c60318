import java.util.List;

import net.alribex.mapred.MapReduceSpec;
import net.alribex.mapred.MapReduceSpecGeneric;
import net.alribex.utils.HDFSUtils;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

/**
 * Example of a MapReduce application working on the HDFS
 * 
 */
public class HDFSMapReduce {
	/** Set of parameters associated with the MapReduce job */
	static MapReduceSpecGeneric mrSpecification;

	/** Input directory on HDFS */
	static String inputDir;
	/** Output directory on HDFS */
	static String outputDir;

	/** MapReduce specification class */
	static Class spec;

	/**
	 * Main function, which sets up all needed jobs
	 * 
	 * @param args
	 *            input arguments coming from the command line
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		processInput(args);
		
		// mrSpecification must already be set by processInput, since the key and value classes are
		// read from it before the job exists.
		Class outputKeyClass = mrSpecification.getOutputKeyClass();
		Class outputValueClass = mrSpecification.getOutputValueClass();

		Configuration conf = new Configuration();
		HDFSUtils dfs = new HDFSUtils(conf);
		
		try {
			Job job = new Job(conf, mrSpecification.getJobName());
	
			// The class named by -c selects the jar shipped to the cluster, so that class must
			// live in the job jar.
			job.setJarByClass(spec);
	
			job.setMapperClass(mrSpecification.getMapperClass());
			job.setReducerClass(mrSpecification.getReducerClass());
	
			job.setInputFormatClass(mrSpecification.getInputFormatClass());
			job.setOutputFormatClass(mrSpecification.getOutputFormatClass());
	
			// Map output and final output share one key class and one value class, so the mapper
			// and reducer must emit the same types.
			job.setMapOutputKeyClass(outputKeyClass);
			job.setMapOutputValueClass(outputValueClass);
			job.setOutputKeyClass(outputKeyClass);
			job.setOutputValueClass(outputValueClass);

			// here we expect to find only input files 
			List<Path> listF = dfs.getListOfFiles(inputDir, mrSpecification.getPathFilter());
			for (Path path : listF) {
				FileInputFormat.addInputPath(job, path);
				System.out.println("Process file " + path.toString());
			}
			// The spec's own setup runs after the defaults above, so it can override them.
			mrSpecification.setupJob(job);
			FileOutputFormat.setOutputPath(job, new Path(outputDir));
			// System.exit ends the JVM, so the message on the next line is never printed.
			System.exit(job.waitForCompletion(true) ? 0 : 1);
			System.out.println ("Job finished. Result can be found in " + outputDir);
		} catch (Exception ex) {
			System.out
					.println("Error during Map Reduce evaluation: " + ex.getMessage());
			ex.printStackTrace();
			System.exit(1);
		}
	}
	
	/**
	 * Check the arguments given to the program
	 * 
	 * @param args input arguments as received by the main module start
	 * @throws Exception Any generic exception
	 */
	static void processInput(String[] args) throws Exception {
		Options options = new Options();
		options.addOption("c", true, "name of the MapReduce specification class");
		options.addOption("i", true, "input HDFS directory");
		options.addOption("o", true, "output HDFS directory");
		options.addOption("t", true, "HBase table name");
		options.addOption("help", false, "option usage");
		
		CommandLineParser parser = new PosixParser();
		CommandLine cmd = parser.parse(options, args);
		
		// All three of -c, -i and -o are required; otherwise the option list is printed and the
		// process exits with status 1.
		if (cmd.hasOption("help") || !cmd.hasOption("c") || !cmd.hasOption("i") || !cmd.hasOption("o")) {
			System.out.println(options.getOptions().toString());
			System.exit(1);
		}
		
		// get the MapReduce specification class
		String className = cmd.getOptionValue("c");
		spec = Class.forName(className);
		// The named class needs a public no-argument constructor and must be a
		// MapReduceSpecGeneric, or this throws.
		mrSpecification = (MapReduceSpecGeneric)spec.newInstance();
		
		if (cmd.hasOption("t")) {
			String tableName = cmd.getOptionValue("t");
			System.out.println ("Set the table name to " + tableName);
			// The table name is stored as a job parameter on MapReduceSpec, not on the instance
			// created above.
			MapReduceSpec.setJobParam("tableName", tableName);
		}
		
		inputDir = cmd.getOptionValue("i");
		outputDir = cmd.getOptionValue("o");
		
	}
}
