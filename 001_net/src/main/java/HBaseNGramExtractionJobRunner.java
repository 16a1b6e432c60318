import java.io.IOException;

import net.alribex.ngram.mapred.HBaseNGramExtractionJob;
import net.alribex.ngram.mapred.HBaseNGramWithLanguageExtractionJob;
import net.alribex.service.APICredentials;
import net.alribex.service.api.HadoopConf;
import net.alribex.service.cluster.ClusterServiceClient;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;

/**
 * Class for creating and submitting job to extract n-grams.
 */
public class HBaseNGramExtractionJobRunner
{
	/**
	 * Prefix of the job name.
	 */
	public static final String JOB_NAME_PREFIX = "testNGramExtraction-";
	
	/**
	 * IM API credentials.
	 */
	private static final APICredentials API_CREDENTIALS =
		new APICredentials("YOUR_API_KEY", "YOUR_API_SECRET");

	/**
	 * The job creation method that performs all the business
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception
	{
		Options options = new Options();
		options.addOption("a", true, "REST API root");
		options.addOption("c", true, "Cluster name");
		options.addOption("i", true, "Collection name");
		options.addOption("n", true, "Maximum length of n-gram pattern (optional, default: 5)");
		options.addOption("f", true, "Minimum frequency of n-gram pattern to output (optional, default: 1)");
		options.addOption("r", true, "Number of reduce tasks (optional, default: 10)");
		options.addOption("l", false, "Partition results by language");
		options.addOption("z", false, "Compress output file");
		options.addOption("v", false, "For maximum length n, output 1-gram to n-gram");
		options.addOption("o", true, "Output directory in HDFS");
		options.addOption("j", true, "HBase path (directories or JAR files) of additional JAR files to use");
		options.addOption("h", false, "Show this help");
		
		// Only "-h" is checked; "-a", "-c", "-i" and "-o" are not validated and may be null.
		CommandLine cl = new GnuParser().parse(options, args);
		if(cl.hasOption("h")) {
			new HelpFormatter().printHelp(HBaseNGramExtractionJobRunner.class.getSimpleName(), options);
			System.exit(1);
		}
		String apiRoot = cl.getOptionValue("a");
		String clusterName = cl.getOptionValue("c");
		String collectionName = cl.getOptionValue("i");
		// Defaults: n-gram length 5, minimum frequency 1, 10 reduce tasks; non-numeric values
		// throw NumberFormatException.
		int n = Integer.valueOf(cl.getOptionValue("n", String.valueOf(5)));
		int minFreq = Integer.valueOf(cl.getOptionValue("f", String.valueOf(1)));
		int numFiles = Integer.valueOf(cl.getOptionValue("r", "10"));
		boolean compress = cl.hasOption("z");
		boolean variableLength = cl.hasOption("v");
		boolean partitionByLanguage = cl.hasOption("l");
		String outputPath = cl.getOptionValue("o");
		String[] jarPathList = cl.getOptionValues("j");
		
		// Job name combines the fixed prefix, cluster and collection, e.g.
		// "testNGramExtraction-c1-coll".
		String jobName =
				JOB_NAME_PREFIX + clusterName +
				"-" + collectionName;

		// Retrieve the Hadoop configuration of the cluster
		ClusterServiceClient clusterService = new ClusterServiceClient();
		clusterService.setRestApiRootUri(apiRoot);
		clusterService.useCredentials(API_CREDENTIALS);
		Configuration conf = new Configuration();
		// The configuration is filled from the cluster service, so the job targets that cluster
		// rather than local defaults.
		for(HadoopConf.Property p : clusterService.getConfiguration(clusterName)) {
			conf.set(p.getName(), p.getValue());
		}
		// the client's HTTP threads would keep the JVM alive after the job is submitted
		clusterService.close();
		
		// "-l" selects the variant that partitions results by language; both take the same
		// arguments.
		Job job = (partitionByLanguage) ?
				HBaseNGramWithLanguageExtractionJob.create(conf, jobName, collectionName, null, n, outputPath, null, numFiles, compress, minFreq, variableLength) :
				HBaseNGramExtractionJob.create(conf, jobName, collectionName, null, n, outputPath, null, numFiles, compress, minFreq, variableLength);
		// getOptionValues returns null when "-j" is absent, hence the null check.
		if(jarPathList != null && jarPathList.length > 0) {
			addJarToDistributedCache(job, jarPathList);
		}
		// Submits without waiting; only the job ID is reported.
		job.submit();
		
		System.out.println("n-gram extraction job was successfully submitted.");
		System.out.println("ID: " + job.getJobID().toString());
	}
	
	/**
	 * Add one or more JAR files to distributed cache.
	 * 
	 * The provided paths (<code>jarPathList</code>) should be valid in HDFS.
	 * If a path is a directory, all the files in the directory are 
	 * added to the class path.
	 * 
	 * @param job
	 *            The Hadoop Job to add the JAR file
	 * @param jarPathList
	 *            The HBase paths (directories or JAR files) pointing the JAR
	 *            files
	 * @throws IOException
	 *             Thrown if exception occurs during getting the files at the
	 *             given HDFS path
	 */
	private static void addJarToDistributedCache(Job job, String[] jarPathList) throws IOException {
		/**
		 * HDFS files
		 */
		FileSystem fs = FileSystem.newInstance(job.getConfiguration());
		try {
			for(String pathStr : jarPathList) {
				// Qualifying the path adds the filesystem scheme so existence and type checks use
				// the job's filesystem.
				Path path = fs.makeQualified(new Path(pathStr));
				// Missing paths are warned about and skipped, not treated as errors.
				if(!fs.exists(path)) {
					System.out.println("WARN: " + pathStr + " does not exist in HDFS.");
					continue;
				}
				if(fs.isFile(path)) {
					// Only the path part of the URI is passed, dropping scheme and authority.
					DistributedCache.addFileToClassPath(
							new Path(path.toUri().getPath()),
							job.getConfiguration(),
							fs);
					System.out.println("Add " + path + " in HDFS to class path.");
				}
				if(fs.isDirectory(path)) {
					// Only direct children that are files are added; subdirectories are not
					// descended into.
					for(FileStatus child : fs.listStatus(path)) {
						if(child.isFile()) {
							DistributedCache.addFileToClassPath(
									new Path(child.getPath().toUri().getPath()),
									job.getConfiguration(), 
									fs);
							System.out.println("Add " + child.getPath() + " in HDFS to class path.");
						}
					}
				}
			}
		} finally {
			// Closes the private filesystem instance returned by FileSystem.newInstance; the
			// cached, shared instance used later in this process stays open.
			fs.close();
		}
	}
}
