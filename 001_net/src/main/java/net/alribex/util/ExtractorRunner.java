/*
 * Benchmarks an extractor by running it repeatedly over a set of resources cached in memory.
 * processInput turns the command line into a runner and stores the generic options. initialize
 * then reads resources from a local input, optionally enriches them with a preprocessing view,
 * keeps those passing the extractor's filter and caches them as Puts. runIteration replays the
 * cached Puts through a fresh extractor, counting errors and timeouts. main calls these in that
 * order, optionally doing one dumping pass first, then prints per-resource timings. initialize
 * must precede runIteration, since the cache and configuration are created there.
 */
package net.alribex.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import net.alribex.IMConfiguration;
import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.ExtractorFactory;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;
import net.alribex.hbase.Version;
import net.alribex.mapred.reader.ResourceReaderFactory;
import net.alribex.utils.Utils;
import net.alribex.views.ExtractionView;
import net.alribex.views.ExtractionViewFactory;
import net.alribex.views.outputpipe.OutputPipe;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.tika.mime.MimeTypeException;
import org.apache.tika.mime.MimeTypes;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.mortbay.log.Log;

public class ExtractorRunner {

	private static final int DEFAULT_ITERATIONS = 5;
	private static final int DEFAULT_RES_PER_ITER = 15000;
	private static final int DEFAULT_SAMPLED_RES = 15000;
	/**
	 * Static so processInput can set it before initialize copies it into the Configuration.
	 */
	private static Map<String, String> genericOpts;

	private final ExtractionViewFactory preprocessingViewFactory;
	private final ExtractorFactory extractorFactory;

	/**
	 * Only set when a preprocessing view exists; runIteration adds it to its reusable Resource so
	 * view columns can be carried by the cached Puts.
	 */
	private RowSchema addonSchema;

	private final String inputPath;
	private final int numCachedResources;
	private final int resourcesPerIteration;
	private final int numIterations;

	/**
	 * Cached resources, trimmed to exactly the number that passed the filter; runIteration cycles
	 * through them.
	 */
	private Put[] puts;

	private int numTimeouts;
	private int numErrors;
	private boolean dumpResult;
	private String dumpOutput;
	Configuration config;

	/**
	 * Dumping is only switched on through setDumpOutput, as processInput does when a dump
	 * directory is given.
	 */
	public ExtractorRunner(ExtractionViewFactory preprocessingView,
			ExtractorFactory extractorFactory, String inputPath,
			int numIterations, int numCachedResources,
			int resourcesPerIteration, boolean dumpResult) {

		this.preprocessingViewFactory = preprocessingView;
		this.extractorFactory = extractorFactory;
		this.inputPath = inputPath;
		this.numCachedResources = numCachedResources;
		this.resourcesPerIteration = resourcesPerIteration;
		this.numIterations = numIterations;
	}

	public void initialize() throws IOException, InterruptedException {

		ExtractionView preprocessingView = null;
		Filter extractorFilter = null;
		OutputPipe outputPipe = null;
		config = new Configuration();
		Utils.setGenericOpts(config, genericOpts);
		try {
			if (preprocessingViewFactory != null) {
				preprocessingView = preprocessingViewFactory
						.instantiateView(config);
				addonSchema = preprocessingView.getSchema();
				outputPipe = preprocessingView.getOutputPipe();
			}
			extractorFilter = extractorFactory.getFilter();
		} catch (Exception ex) {
			throw new RuntimeException("Could not create view/extractor", ex);
		}

		RecordReader<?, Resource> reader = ResourceReaderFactory
				.createLocalReader(inputPath);
		// Worst-case buffer; a smaller input or a strict filter leaves the tail null, which is
		// trimmed off below.
		Put[] resourcePuts = new Put[this.numCachedResources];

		int cachedResources = 0;
		// Stops at the sample limit or when the reader runs out. Resources rejected by the filter
		// do not count, so more records than the limit may be read.
		while (cachedResources < this.numCachedResources
				&& reader.nextKeyValue()) {
			Resource res = reader.getCurrentValue();
			// The view processes the row before passFilter and createPut run on the same res, and
			// its result is flushed and released for each row.
			if (preprocessingView != null) {
				res.addToSchema(addonSchema, true);
				preprocessingView.processRow(res);
				outputPipe.flushResult();
				outputPipe.destroyExtractionResult();
			}
			if (res.passFilter(extractorFilter)) {
				resourcePuts[cachedResources] = res.createPut();
				cachedResources++;
			}
		}
		if (cachedResources == 0) {
			throw new IOException("Could not read any records from reader");
		}
		Log.info("Found resources: " + cachedResources);
		// Example: a 15000 limit with only 40 passing resources leaves puts with length 40.
		this.puts = new Put[cachedResources];
		System.arraycopy(resourcePuts, 0, this.puts, 0, cachedResources);
	}

	/**
	 * Builds a new extractor for each call, so its setup is included in main's timing. Counters
	 * are reset here, so they describe only the latest call. Only ExtractionException and
	 * TimeoutException are counted; any other exception ends the run.
	 */
	public void runIteration() throws ClassNotFoundException,
			InstantiationException, IllegalAccessException,
			NoSuchMethodException, IllegalArgumentException,
			InvocationTargetException, IOException, URISyntaxException {

		Extractor extract = extractorFactory.getExtractor(config);

		Resource res = new Resource();
		if (addonSchema != null) {
			res.addToSchema(addonSchema, true);
		}
		int numCachedResources = this.puts.length;
		this.numTimeouts = 0;
		this.numErrors = 0;
		for (int i = 0; i < this.resourcesPerIteration; i++) {
			res.clearAllValues();
			// One Resource is reused: its values are cleared, then refilled from the next cached
			// Put. With 15000 resources per iteration and 40 cached, each Put is replayed 375
			// times.
			res.wrapPut(this.puts[i % numCachedResources]);
			try {
				Map<Version, ExtractionResult> extrResults = extract
						.extract(res);
				// Dumps only the first pass over the cache, so each cached resource is written at
				// most once per iteration.
				if (dumpResult && i < numCachedResources) {
					dumpResult(res, extrResults, i);
				}
			} catch (ExtractionException e) {
				this.numErrors++;
			} catch (TimeoutException e) {
				this.numTimeouts++;
			}
		}
	}

	/**
	 * A single ordinary iteration; files are written only while dumping is on, and main switches
	 * it off afterwards.
	 */
	public void runDump() throws IOException, ClassNotFoundException,
			InstantiationException, IllegalAccessException,
			NoSuchMethodException, IllegalArgumentException,
			InvocationTargetException, URISyntaxException {
		runIteration();
	}

	public void setDumpOutput(boolean dumpOutput) {
		this.dumpResult = dumpOutput;
	}

	public void setDumpOutputFileName(String dumpFileName) {
		this.dumpOutput = dumpFileName;
	}

	public int getNumErrors() {
		return this.numErrors;
	}

	public int getNumTimeouts() {
		return this.numTimeouts;
	}

	public int getNumIterations() {
		return this.numIterations;
	}

	public boolean dumpResult() {
		return dumpResult;
	}

	/**
	 * Writes the result of the extractor to a file. The content of the
	 * resource is written as well, but only if it is stored in HBase.
	 * 
	 * @param res
	 *            Resource
	 * @param extrResults
	 *            Result of extractor
	 * @param index
	 *            index of the dumped resource
	 * @throws IOException
	 */
	private void dumpResult(Resource res,
			Map<Version, ExtractionResult> extrResults, int index)
			throws IOException {
		// Writes <index>_file<extension> with the raw content, when stored in HBase, and
		// <index>_result.txt with the results. An existing file that cannot be written stops the
		// process with exit status 1; other files are overwritten.
		String detectedMime = res.getLatestRowVersion(ResourceVersion.class)
				.getDetectedMime();
		String extension;

		try {

			extension = MimeTypes.getDefaultMimeTypes().forName(detectedMime)
					.getExtension();
		} catch (MimeTypeException e) {
			// Used only when Tika rejects the detected MIME name, giving a file name ending in
			// _fileunknown.
			extension = "unknown";
		}

		// only works if the content of the file is stored in HBase
		if (res.getLatestRowVersion(ResourceVersion.class).isContentInHBase()) {
			File f = new File(dumpOutput + "/" + index + "_file" + extension);
			if (f.exists()) {
				if (!f.canWrite()) {
					System.err.println("Can't write to dump file "
							+ f.getAbsolutePath());
					System.exit(1);
				}
			}
			DataOutputStream out = new DataOutputStream(
					new FileOutputStream(f));
			out.write(res.getLatestRowVersion(ResourceVersion.class).getContent(
					131072));
			out.close();
		}

		// write result of the Extractor
		File f = new File(dumpOutput + "/" + index + "_result.txt");
		if (f.exists()) {
			if (!f.canWrite()) {
				System.err.println("Can't write to dump file "
						+ f.getAbsolutePath());
				System.exit(1);
			}
		}
		DataOutputStream out = new DataOutputStream(new FileOutputStream(f));

		// TODO do we want to dump all results or just the latests one?
		for (Map.Entry<Version, ExtractionResult> result : extrResults
				.entrySet()) {
			out.write((result.getKey().getTimestamp() + "").getBytes("utf-8"));
			out.write(result.getValue().toString().getBytes("utf-8"));
			out.writeBytes("\n");
		}
		out.close();
	}

	/**
	 * Reads the file line by line and appends a newline after every line, including the last.
	 */
	private static String getFileAsString(String fileName) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(fileName));

		String line = null;
		String content = "";
		while ((line = in.readLine()) != null) {
			content += line + "\n";
		}
		in.close();
		return content;
	}

	/**
	 * Parses the text as a JSON object for ExtractorFactory.decode.
	 */
	private static JsonNode parseString(String json) throws JsonParseException,
			JsonMappingException, IOException {
		ObjectMapper mapper = new ObjectMapper();
		return mapper.readValue(json, ObjectNode.class);
	}

	public static void main(String[] args) throws Exception {

		ExtractorRunner runner = processInput(args);

		IMConfiguration.logPlatformInformation();

		runner.initialize();

		// The dumping pass runs once before the timed iterations and is then turned off, so file
		// writes do not affect the measured times.
		if (runner.dumpResult()) {
			runner.runDump();
			runner.setDumpOutput(false);
		}

		int numIterations = runner.numIterations;
		long[] times = new long[numIterations];
		for (int i = 0; i < numIterations; i++) {
			long start = System.nanoTime();
			runner.runIteration();
			long end = System.nanoTime();
			// Nanoseconds divided by 1e6 give milliseconds, then per resource: 3e9 ns over 15000
			// resources prints 0.2ms.
			System.out.println("Time: " + (end - start) / 1e6f
					/ runner.resourcesPerIteration + "ms");
			System.out.println("Errors: " + runner.numErrors);
			System.out.println("Timeouts: " + runner.numTimeouts);
			times[i] = end - start;
		}
		System.out.println("Sampled records: " + runner.puts.length);
		for (int i = 0; i < numIterations; i++) {
			System.out.println(i + " Time: " + times[i] / 1e6f
					/ runner.resourcesPerIteration + " ms");
		}
	}

	/**
	 * Missing required options (-extractor, -input) are reported by the parser as a
	 * MissingOptionException, which is not caught here and propagates out of main. Unknown options
	 * and -help print usage and exit with status 1. Non-numeric counts throw
	 * NumberFormatException.
	 */
	static ExtractorRunner processInput(String[] args) throws Exception {
		// OptionBuilder keeps its settings in static state that create() uses and then resets, so
		// each option's calls must stay grouped just before its create.
		OptionBuilder.withArgName("Extractor definition");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Filename of the extractor definition");
		OptionBuilder.isRequired();
		Option optExtr = OptionBuilder.create("extractor");

		OptionBuilder.withArgName("Preprocessing View");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("Filename of the preprocessing view. This can"
						+ "be used when the extractor depends on the output of"
						+ "other extractors.");
		Option optView = OptionBuilder.create("view");

		OptionBuilder.withArgName("Number of iterations");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("The number of iterations that should be run");
		Option optIter = OptionBuilder.create("iter");

		OptionBuilder.withArgName("Input");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Input file for the benchmark");
		OptionBuilder.isRequired();
		Option optInput = OptionBuilder.create("input");

		OptionBuilder.withArgName("Sample size");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("The number of resources that should be sampled from"
						+ "the input. As they are stored in"
						+ "memory too many could"
						+ "lead to memory problems.");
		Option optSample = OptionBuilder.create("numSamples");

		OptionBuilder.withArgName("Resource number");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("The number of resources that should be processed"
						+ "every iteration. If the number is larger than the number"
						+ "of samples resources. Those will be reused.");
		Option optResources = OptionBuilder.create("numResource");

		OptionBuilder.withArgName("dump to file");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("Dumps the parsed resources into the specified file (the dump will be created before the first run)");
		Option optDump = OptionBuilder.create("dump");

		Option help = new Option("help", "print this message");

		OptionBuilder.withArgName("Generic configuration opts");
		OptionBuilder
				.withDescription("Sets parameters to configuration object, i.e. -Dim.example=value");
		// Takes key and value pairs split at '=', as in -Pkey=value, read back below with
		// getOptionProperties.
		OptionBuilder.hasArgs(2);
		OptionBuilder.withValueSeparator();
		Option genericOpt = OptionBuilder.create("P");

		Options options = new Options();
		options.addOption(optExtr);
		options.addOption(optView);
		options.addOption(optDump);
		options.addOption(optIter);
		options.addOption(optInput);
		options.addOption(optSample);
		options.addOption(optResources);
		options.addOption(help);
		options.addOption(genericOpt);
		CommandLineParser parser = new GnuParser();
		CommandLine cmd = null;
		try {
			cmd = parser.parse(options, args);
		} catch (UnrecognizedOptionException ex) {
			System.out.println(ex);
			// automatically generate the help statement
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("ResourceReader Benchmark", options);
			System.exit(1);
		}
		if (cmd.hasOption(help.getOpt())) {
			// automatically generate the help statement
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("ResourceReader Benchmark", options);
			System.exit(1);
		}

		String extrFile = cmd.getOptionValue(optExtr.getOpt());
		String inputFile = cmd.getOptionValue(optInput.getOpt());
		ExtractorFactory extractorFactory = ExtractorFactory
				.decode(parseString(getFileAsString(extrFile)));

		ExtractionViewFactory viewFactory = null;
		if (cmd.hasOption(optView.getOpt())) {
			String viewFile = cmd.getOptionValue(optView.getOpt());
			viewFactory = new ExtractionViewFactory("Preprocessing View");
			viewFactory.decode(getFileAsString(viewFile));
		}

		// Defaults: 5 iterations, a 15000-resource sample and 15000 resources per iteration.
		int numIterations = ExtractorRunner.DEFAULT_ITERATIONS;
		if (cmd.hasOption(optIter.getOpt())) {
			numIterations = Integer.parseInt(cmd.getOptionValue(optIter
					.getOpt()));
		}

		int numSamples = ExtractorRunner.DEFAULT_SAMPLED_RES;
		if (cmd.hasOption(optSample.getOpt())) {
			numSamples = Integer.parseInt(cmd
					.getOptionValue(optSample.getOpt()));
		}

		int numResources = ExtractorRunner.DEFAULT_RES_PER_ITER;
		if (cmd.hasOption(optResources.getOpt())) {
			numResources = Integer.parseInt(cmd.getOptionValue(optResources
					.getOpt()));
		}

		// Must happen before initialize, which copies these options into the Configuration.
		ExtractorRunner.genericOpts = Utils.processGenericOpts(cmd
				.getOptionProperties(genericOpt.getOpt()));

		String dumpFileName = null;
		if (cmd.hasOption(optDump.getOpt())) {
			dumpFileName = cmd.getOptionValue(optDump.getOpt());
		}

		ExtractorRunner runner = new ExtractorRunner(viewFactory,
				extractorFactory, inputFile, numIterations, numSamples,
				numResources, true);

		// The dump value is used as a directory prefix for the files written by dumpResult.
		if (dumpFileName != null) {
			runner.setDumpOutputFileName(dumpFileName);
			runner.setDumpOutput(true);
		}

		return runner;
	}
}
