/*
 * Measures how long single-row reads take against one HBase table. main first calls processInput,
 * which fills the static table name, workload file and client count. It then checks that HBase can
 * be reached and turns each line of the workload file into a task. All tasks run on a fixed pool
 * of numClients threads, and main prints a histogram of latencies in 2 ms buckets and the total
 * run time in whole seconds. Every task borrows a table from one shared HTablePool, times only its
 * get, and then gives the table back.
 */
package net.alribex.benchmark;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.HTablePool;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Performs a quick benchmark for reading data from Web Resources stored in
 * HBase.
 */
public class HBaseReadBenchmark {
	private static final Log LOG = LogFactory
			.getLog(HBaseReadBenchmark.class);
	
	/**
	 * Read by every BenchmarkTask, so it must be set by processInput before any task runs.
	 */
	private static String tableName;
	private static String workloadFile;
	/**
	 * Sizes both the HTablePool and the thread pool, so each worker thread can hold its own pooled
	 * table.
	 */
	private static int numClients;
	
	public static void main(String [] args) throws Exception {
		processInput(args);
		
		Configuration config = HBaseConfiguration.create();
		HTablePool tablePool = null;
		
		try {
			// Opening and closing one table here means a connection or setup failure ends the
			// program with exit status 1 before any timing begins.
			HBaseAdmin.checkHBaseAvailable(config);
			tablePool = new HTablePool(config, numClients);
			HTableInterface table = tablePool.getTable(tableName);
			table.close();
		} catch (Exception e) {
			LOG.error("Benchmark failed during execution", e);
			System.exit(1);
	    }
		
		// The workload is read as UTF-8, with one row key per line.
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(workloadFile), "UTF-8"));
		Queue<BenchmarkTask> workload = loadWorkload(reader, tablePool);
		LOG.info("Total tasks: " + workload.size());
		
		// Core and maximum size are equal and the queue is unbounded, so exactly numClients
		// threads drain every submitted task.
		ExecutorService benchmarkExecutor = new ThreadPoolExecutor(numClients, numClients,
				60, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
		
		long startTime = System.nanoTime();
		// invokeAll blocks until every task has finished, so startTime to endTime spans the whole
		// workload, queueing included.
		List<Future<Long>> latencyResults = benchmarkExecutor.invokeAll(workload);
		long endTime = System.nanoTime();
		
		// A TreeMap keeps the printed buckets in ascending latency order.
		TreeMap<Long, Long> histogram = new TreeMap<Long, Long>();
		for ( Future<Long> future : latencyResults ) {
			// future.get rethrows a failed read as an ExecutionException, which ends main.
			// Dividing by 1,000,000 truncates nanoseconds to milliseconds, so 3,400,000 ns becomes
			// 3.
			long latency = future.get()/1000000;
			// Odd values move up to the next even number, giving 2 ms buckets: 3 becomes 4, 4
			// stays 4, and 0 stays 0.
			Long normalizedLatency = latency + (latency % 2);
			
			long count = 0;
			if ( histogram.containsKey(normalizedLatency) ) {
				count += histogram.get(normalizedLatency);
			}
			count++;
			
			histogram.put(normalizedLatency, count);
		}
		for ( Map.Entry<Long, Long> entry : histogram.entrySet() ) {
			System.out.println(entry.getKey() + " : " + entry.getValue());
		}
		
		benchmarkExecutor.shutdown();
		
		// Integer division truncates to whole seconds, so 2.9e9 ns prints as 2.
		LOG.info("Total execution time: " + (endTime - startTime)/1000000000);
	}
	
	/**
	 * Every line read, blank ones included, becomes one trimmed task, in file order, until the
	 * reader returns null.
	 */
	private static Queue<BenchmarkTask> loadWorkload(BufferedReader reader, HTablePool pool) throws IOException {
		Queue<BenchmarkTask> queue = new LinkedBlockingQueue<BenchmarkTask>();
		
		Random rand = new Random(1988);
		String line;
		while ((line = reader.readLine()) != null) {
			queue.add(new BenchmarkTask(line.trim(), pool));
		}
		
		return queue;
	}
	
	/**
	 * One timed read of a single row key, returning elapsed nanoseconds.
	 */
	private static class BenchmarkTask implements Callable<Long> {
		private String url;
		private HTablePool pool;
		
		public BenchmarkTask(String url, HTablePool pool) {
			this.url = url;
			this.pool = pool;
		}
		
		/**
		 * The Get is built before the clock starts, so only the round trip of table.get is
		 * measured. setCacheBlocks(false) keeps blocks read by this request out of the region
		 * server's block cache, so repeated keys are not sped up by earlier reads.
		 */
		public Long call() throws Exception {
			HTableInterface table = pool.getTable(tableName);
			
			Get get = new Get(Bytes.toBytes(url));
			get.setCacheBlocks(false);
			get.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("statusCode"));
			get.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("httpHeader"));
			get.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("mime"));
			get.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("length"));
			
			long start = System.nanoTime();
			table.get(get);
			long end = System.nanoTime();
			
			// Hands the table back to the shared pool for the next task on this thread.
			table.close();
			return end - start;
		}
	}
	
	/**
	 * Each option is marked required, so the parser itself throws when one is missing, and the
	 * exception leaves main. The hasOption check below mainly handles -help.
	 */
	static void processInput(String[] args) throws Exception {
		@SuppressWarnings("static-access")
		Option optTable = OptionBuilder.withArgName("table name").hasArg()
		        .withDescription("Name of the HBase table").isRequired()
		        .create("table");
	
		@SuppressWarnings("static-access")
		Option optWorkload = OptionBuilder.withArgName("workload file").hasArg()
				.withDescription("Name of the view to be executed")
				.isRequired().create("workload");
		
		@SuppressWarnings("static-access")
		Option optClients = OptionBuilder.withArgName("num clients").hasArg()
				.withDescription("Number of clients to be used")
				.isRequired().create("clients");
	
		Option help = new Option("help", "print this message");
	
		Options options = new Options();
		options.addOption(optTable);
		options.addOption(optWorkload);
		options.addOption(optClients);
		options.addOption(help);
	
		// Parse the arguments
		CommandLineParser parser = new GnuParser();
		CommandLine cmd = parser.parse(options, args);
	
		if (cmd.hasOption(help.getOpt()) ||
				!cmd.hasOption(optTable.getOpt()) ||
				!cmd.hasOption(optWorkload.getOpt()) || 
				!cmd.hasOption(optClients.getOpt()) ) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("HBaseReadBenchmark", options);
			System.exit(1);
		}
		
		tableName = cmd.getOptionValue(optTable.getOpt());
		workloadFile = cmd.getOptionValue(optWorkload.getOpt());
		// Integer.valueOf throws NumberFormatException on a non-numeric value.
		numClients = Integer.valueOf(cmd.getOptionValue(optClients.getOpt()));
	}
}
