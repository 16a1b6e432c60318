/*
 * Submits a Hadoop MapReduce job that extracts n-grams from the documents of one indexed
 * collection, optionally filtered by a query. main reads the command-line options and pulls the
 * cluster's Hadoop properties and the collection's index settings from the REST services. It
 * builds an FTFactory from the index settings and submits either the plain or the
 * language-partitioned job. It then prints the job ID without waiting for the job to finish.
 */
import net.alribex.commons.searching.Query;
import net.alribex.commons.searching.QueryStringQuery;
import net.alribex.ftindex.FTFactory;
import net.alribex.ngram.mapred.ESNGramExtractionJob;
import net.alribex.ngram.mapred.ESNGramWithLanguageExtractionJob;
import net.alribex.service.APICredentials;
import net.alribex.service.api.HadoopConf;
import net.alribex.service.cluster.ClusterServiceClient;
import net.alribex.service.collection.CollectionServiceClient;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Job;

/**
 * Job runner for ESNGramExtractionJob.
 */
public class ESNGramExtractionJobRunner
{
	/**
	 * Prefix of every submitted job's name, completed with the cluster and collection names.
	 */
	public static final String JOB_NAME_PREFIX = "testNGramExtraction-";

	/**
	 * Both service clients authenticate with this one credential pair; no option changes it.
	 */
	private final static APICredentials API_CREDENTIALS = new APICredentials("YOUR_API_KEY", "YOUR_API_SECRET");

	public static void main(String[] args) throws Exception
	{
		Options options = new Options();
		options.addOption("a", true, "REST API root");
		options.addOption("c", true, "Cluster name");
		options.addOption("i", true, "Collection name");
		options.addOption("q", true, "Query to filter documents (optional)");
		options.addOption("n", true, "Maximum length of n-gram pattern (optional, default: 5)");
		options.addOption("f", true, "Minimum frequency of n-gram pattern to output (optional, default: 1)");
		options.addOption("r", true, "Number of reduce tasks (optional, default: 10)");
		options.addOption("l", false, "Partition results by language");
		options.addOption("z", false, "Compress output file");
		options.addOption("v", false, "For maximum length n, output 1-gram to n-gram");
		options.addOption("o", true, "Output directory in HDFS");
		options.addOption("h", false, "Show this help");

		CommandLine cl = new GnuParser().parse(options, args);

		if (cl.hasOption("h")) {
			new HelpFormatter().printHelp(ESNGramExtractionJobRunner.class.getSimpleName(), options);
			System.exit(1);
		}
		String apiRoot = cl.getOptionValue("a");
		String clusterName = cl.getOptionValue("c");
		String collectionName = cl.getOptionValue("i");
		String queryString = cl.getOptionValue("q");
		// The defaults are n-gram length 5, minimum frequency 1 and 10 reduce tasks, which -r sets
		// through numFiles; a non-numeric value throws.
		int n = Integer.valueOf(cl.getOptionValue("n", String.valueOf(5)));
		int minFreq = Integer.valueOf(cl.getOptionValue("f", String.valueOf(1)));
		int numFiles = Integer.valueOf(cl.getOptionValue("r", "10"));
		boolean compress = cl.hasOption("z");
		boolean variableLength = cl.hasOption("v");
		boolean partitionByLanguage = cl.hasOption("l");
		String outputPath = cl.getOptionValue("o");

		// For cluster c1 and collection docs, the name is testNGramExtraction-c1-docs.
		String jobName = JOB_NAME_PREFIX + clusterName + "-" + collectionName;

		// prepare service clients
		ClusterServiceClient clusterService = new ClusterServiceClient();
		CollectionServiceClient collectionService = new CollectionServiceClient();
		clusterService.setRestApiRootUri(apiRoot);
		clusterService.useCredentials(API_CREDENTIALS);
		collectionService.setRestApiRootUri(apiRoot);
		collectionService.useCredentials(API_CREDENTIALS);

		// configure with cluster/collection configuration
		Configuration conf = new Configuration();
		// Each property the cluster service returns is set over the defaults of a fresh
		// Configuration, so the job targets that cluster.
		for (HadoopConf.Property p : clusterService.getConfiguration(clusterName)) {
			conf.set(p.getName(), p.getValue());
		}
		HadoopConf indexConf = collectionService.getIndexSettings(clusterName, collectionName);
		// the clients' HTTP threads would keep the JVM alive after the job is submitted
		clusterService.close();
		collectionService.close();
		// The index settings were fetched before the clients closed; here they build a
		// resource-type index factory.
		FTFactory factory = FTFactory.newInstance(indexConf, FTFactory.IndexType.resource);

		// build query
		Query query = queryString != null ? new QueryStringQuery(queryString) : null;

		// build and submit job
		Job job = partitionByLanguage ?
				ESNGramWithLanguageExtractionJob.create(conf, jobName, factory, query, null, n, outputPath, null, numFiles, compress, minFreq, variableLength) :
				ESNGramExtractionJob.create(conf, jobName, factory, query, null, n, outputPath, null, numFiles, compress, minFreq, variableLength);
		// submit returns once the job is accepted, without waiting for it to finish, so the
		// printed ID is there for tracking it.
		job.submit();

		System.out.println("n-gram extraction job was successfully submitted.");
		System.out.println("ID: " + job.getJobID().toString());
	}
}
