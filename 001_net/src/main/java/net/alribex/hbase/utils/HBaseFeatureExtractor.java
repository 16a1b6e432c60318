/*
 * Samples rows of an HBase table in parallel and prints each sampled row to stdout as a one-line
 * JSON array of name/value/timestamp objects. run reads the table's region map and submits one
 * SampleTask per region to a fixed pool of numWorkers threads, so each task scans only its own key
 * range. All tasks share three static counters (rows read, rows with text, rows sampled), which
 * run logs every ten seconds while it waits for the pool to finish. main turns the command-line
 * options into a constructor call and then calls run.
 */
package net.alribex.hbase.utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.alribex.IMConfiguration;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.TypesUtil;
import net.alribex.utils.HostNameReverser;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public class HBaseFeatureExtractor {

	private static final Log LOG = LogFactory
			.getLog(HBaseFeatureExtractor.class);

	private final String tableName;

	/**
	 * A row with text is kept when rnd.nextDouble() is below this value, so 0 keeps nothing, 1 or
	 * more keeps every such row, and 0.01 keeps about 1 row in 100.
	 */
	private final double sampleProbability;

	/**
	 * Sets the size of the fixed thread pool: at most this many regions are scanned at once, and
	 * the rest wait in the executor queue.
	 */
	private final int numWorkers;

	/**
	 * These counters are static, so every SampleTask adds to the same totals and run's progress
	 * loop reads them; AtomicLong keeps concurrent increments from being lost.
	 */
	private static final AtomicLong counterRead = new AtomicLong();

	private static final AtomicLong counterText = new AtomicLong();

	private static final AtomicLong counterWritten = new AtomicLong();

	public HBaseFeatureExtractor(String tableName, double sampleProbability,
			int numWorkers) {
		super();
		this.tableName = tableName;
		this.sampleProbability = sampleProbability;
		this.numWorkers = numWorkers;
	}

	/**
	 * Run the job, and output the sample to stdout
	 * 
	 * @throws IOException
	 */
	public void run() throws IOException {

		ExecutorService service = Executors.newFixedThreadPool(this.numWorkers);

		List<Future<?>> tasks = new ArrayList<Future<?>>();

		// Get the region coverage of the table
		HTable hTable = new HTable(IMConfiguration.create(), tableName);
		// Only the region keys are used; the first region's start key and the last region's end
		// key are empty, which Scan treats as open-ended, so together the tasks cover the whole
		// table.
		Map<HRegionInfo, ServerName> locations = hTable.getRegionLocations();

		// Create a sampling task for each region
		byte[] previousKey = null;
		for (HRegionInfo regionInfo : locations.keySet()) {

			SampleTask task = new SampleTask(tableName, sampleProbability,
					regionInfo.getStartKey(), regionInfo.getEndKey());

			// Add the task
			Future<?> future = service.submit(task);
			tasks.add(future);
		}
		// This table handle is only needed for the region lookup; each task opens its own HTable.
		hTable.close();

		// End the executor service
		service.shutdown();
		// shutdown lets queued tasks finish but accepts no new ones; the loop waits in 10-second
		// slices and logs progress between them, and an interrupt only triggers an early progress
		// report before waiting resumes.
		while (true) {
			try {
				boolean finished = service.awaitTermination(10,
						TimeUnit.SECONDS);
				if (finished)
					break;
			} catch (InterruptedException e) {
			}

			// Print status
			int finished = 0;
			for (Future<?> future : tasks) {
				if (future.isDone())
					finished++;
			}
			LOG.info("Read: " + counterRead.get() + ", With text: "
					+ counterText.get() + ", Sampled: "
					+ counterWritten.get());
			LOG.info(finished + " out of " + tasks.size() + " finished");
		}

	}

	public static void main(String[] args) throws Exception {
		HBaseFeatureExtractor task = processInput(args);
		task.run();
	}

	/**
	 * All three options are required, so leaving any out raises a ParseException that prints the
	 * message and usage and exits with 1; -numSamples is read as the sampling probability, and
	 * badly formed numbers escape as NumberFormatException.
	 */
	private static HBaseFeatureExtractor processInput(String[] args)
			throws Exception {

		OptionBuilder.withArgName("Table name");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Name of the table that should be sampled");
		OptionBuilder.isRequired();
		Option optTable = OptionBuilder.create("table");

		OptionBuilder.withArgName("Sample rate");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("The probability that a resource is included in the sample.");
		OptionBuilder.isRequired();
		Option optSample = OptionBuilder.create("numSamples");

		OptionBuilder.withArgName("Number of workers");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("The number of parallel scanners that should be run.");
		OptionBuilder.isRequired();
		Option optWorkers = OptionBuilder.create("numWorkers");

		Option help = new Option("help", "print this message");

		Options options = new Options();
		options.addOption(optTable);
		options.addOption(optSample);
		options.addOption(optWorkers);
		options.addOption(help);

		CommandLineParser parser = new GnuParser();
		CommandLine cmd = null;
		try {
			// UnrecognizedOptionException is a subclass of ParseException, so it has to be caught
			// first; both handlers exit, which means cmd is never null at the return.
			cmd = parser.parse(options, args);
		} catch (UnrecognizedOptionException ex) {

			System.out.println(ex);
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("ResourceReader Benchmark", options);
			System.exit(1);

		} catch (ParseException ex) {

			System.out.println(ex.getMessage());
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("ResourceReader Benchmark", options);
			System.exit(1);

		}

		return new HBaseFeatureExtractor(cmd.getOptionValue(optTable.getOpt()),
				Double.parseDouble(cmd.getOptionValue(optSample.getOpt())),
				Integer.parseInt(cmd.getOptionValue(optWorkers.getOpt())));
	}

	/**
	 * Implementation of one sampling task, over a specific range of the HBase
	 * table
	 */
	private static class SampleTask implements Runnable {

		private final String tableName;

		private final double probability;

		private final byte[] startKey;

		private final byte[] endKey;

		/**
		 * Each task has its own Random, so sampling draws need no locking between threads.
		 */
		private final Random rnd;

		public SampleTask(String tableName, double probability,
				byte[] startKey, byte[] endKey) {
			super();

			this.tableName = tableName;
			this.probability = probability;
			this.startKey = startKey;
			this.endKey = endKey;

			rnd = new Random();
		}

		@Override
		public void run() {

			HTable hTable = null;
			Scan scan = null;

			try {

				// Connect to HBase
				hTable = new HTable(IMConfiguration.create(), tableName);

				// Prepare the scan object
				scan = createScan();

				ResultScanner results = hTable.getScanner(scan);

				// Traverse the results
				Result res = null;
				while ((res = results.next()) != null) {

					counterRead.incrementAndGet();

					// Get the values
					String statusCode = getAsString(res, "meta", "statusCode");
					String mime = getAsString(res, "meta", "detectedMime");
					String language = getAsString(res, "meta", "language");

					String fingerprint = getAsString(res, "meta",
							"textFingerprint");

					String textTitle = getAsString(res, "baseline", "textTitle");
					String textContent = getAsString(res, "baseline",
							"textContent");

					if (textTitle == null && textContent == null)
						continue;

					counterText.incrementAndGet();

					// Row keys hold URLs with a reversed host name; they are turned back into
					// normal URLs, and the raw key is kept if it cannot be parsed.
					String url = Bytes.toString(res.getRow());
					try {
						url = HostNameReverser.reverse(url);
					} catch (MalformedURLException ex) {
						// URL is not reversed
					}

					// Filter the records
					sampleRecord(url, statusCode, mime, language, textTitle,
							textContent);
				}

			} catch (IOException e) {
				LOG.error("Failed task", e);
			} catch (Throwable e) {
				LOG.error("Failed task", e);
			} finally {
				if (hTable != null) {
					try {
						hTable.close();
					} catch (IOException e) {
					}
				}
			}
		}

		private void sampleRecord(String url, String status, String mime,
				String language, String title, String text) {

			// Look up the TLD of the URL
			String tld = null;
			try {
				tld = HostNameReverser.getTLD(url, false);
			} catch (Exception ex) {

			}

			double localProbability = probability;

			// Each row is an independent draw against the probability, so the sample size varies
			// around probability times the number of rows with text.
			if (rnd.nextDouble() < localProbability) {

				// Print resource to stdout
				synchronized (System.out) {

					// The increment runs under the System.out lock, so it stays paired with the
					// line it counts; printFeatures takes the same lock again, which Java monitors
					// allow because they are reentrant.
					counterWritten.incrementAndGet();

					// url, status and mime are passed as they are, while language, title and
					// content become empty strings when the column is missing.
					printFeatures(new Feature("url", url), new Feature(
							"status", status), new Feature("mime", mime),
							new Feature("language", emptyOnNull(language)),
							new Feature("textTitle", emptyOnNull(title)),
							new Feature("textContent", emptyOnNull(text)));

				}
			}

		}

		private String emptyOnNull(String str) {
			return str == null ? "" : str;
		}

		/**
		 * Builds one JSON object per feature in argument order and writes the whole array as a
		 * single line; every value is cast to String, and all callers here pass Strings.
		 */
		private void printFeatures(Feature... features) {

			ObjectMapper m = new ObjectMapper();
			ArrayNode arrayJson = m.createArrayNode();

			// Insert the data
			for (Feature feature : features) {

				ObjectNode fieldNode = m.createObjectNode();
				fieldNode.put("name", feature.getKey());
				fieldNode.put("value", (String) feature.getValue());
				// Every field gets the same fixed timestamp constant rather than the cell's own
				// timestamp.
				fieldNode.put("timestamp", 1352599189000L);
				arrayJson.add(fieldNode);
			}

			synchronized (System.out) {
				try {
					// A serialization failure is dropped, so that record produces no output line.
					System.out.println(m.writeValueAsString(arrayJson));
				} catch (IOException e) {
				}
			}
		}

		private Scan createScan() {

			// The start key is inclusive and the end key exclusive, matching the region
			// boundaries, so neighbouring tasks never read the same row.
			Scan scan = new Scan(startKey, endKey);
			scan.setMaxVersions(1);

			// Fetch rows in large batches without filling the block cache
			scan.setCaching(500);
			scan.setCacheBlocks(false);

			// Limit the scan to columns we want
			scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("statusCode"));
			scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("detectedMime"));
			scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("language"));

			scan.addColumn(Bytes.toBytes("baseline"),
					Bytes.toBytes("textTitle"));
			scan.addColumn(Bytes.toBytes("baseline"),
					Bytes.toBytes("textContent"));

			scan.addColumn(Bytes.toBytes("meta"),
					Bytes.toBytes("textFingerprint"));

			return scan;
		}

		/**
		 * Returns the newest cell of the column decoded as a String, or null when the row has no
		 * such cell; run relies on those nulls to find rows without text.
		 */
		private String getAsString(Result res, String family, String qualifier) {

			KeyValue data = res.getColumnLatest(Bytes.toBytes(family),
					Bytes.toBytes(qualifier));

			if (data != null) {
				return TypesUtil.getDecodedValueByClass(String.class,
						data.getValue());
			} else {
				return null;
			}
		}
	}
}
