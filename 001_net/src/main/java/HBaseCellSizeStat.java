/*
 * Scans an HBase table, optionally limited to a start and stop row and covering every stored
 * version, and measures the byte length of each cell value. Each length goes into a Yammer
 * histogram kept per "family - qualifier" column in the default metrics registry. Columns given a
 * threshold with -o also print each cell whose size reaches it, as row key, timestamp, column and
 * size, separated by tabs. A row count is printed every DISPLAY_COUNT rows. A full histogram
 * report is printed every n rows when -n is set, and always once at the end.
 */
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.MetricPredicate;
import com.yammer.metrics.reporting.ConsoleReporter;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.HTablePool;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseCellSizeStat {

	/**
	 * Number of rows between "Count:" progress lines; this is independent of the -n report
	 * interval.
	 */
	public static final int DISPLAY_COUNT = 10000;

	@SuppressWarnings("deprecation")
	public static void main(String[] args) throws Exception {
		Options options = new Options();
		options.addOption("t", true, "HBase table name");
		options.addOption("n", true, "Output statistics reports every n rows");
		options.addOption("p", true,
				"Additional Hadoop / HBase configuration property (" +
				"[name]=[value])");
		options.addOption("o", true,
				"Threshold to output URLs with strange sizes " +
				"([family name]:[qualifier name]:[threshold])");
		options.addOption("s", true, "Start row");
		options.addOption("e", true, "End row");
		options.addOption("h", false, "show this help");
		CommandLineParser parser = new GnuParser();
		CommandLine cl = parser.parse(options, args);
		if (cl.hasOption("h")) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("HBaseCellSizeStat", options);
			System.exit(1);
		}
		
		String tableName = cl.getOptionValue("t");
		if (tableName == null) {
			throw new IllegalArgumentException("Table name is not specified");
		}
		
		// The value -1 means no mid-scan reports, because the check inside the loop needs a
		// positive value; zero or a negative -n also turns them off.
		int parCount = -1;
		if (cl.hasOption("n")) {
			parCount = Integer.valueOf(cl.getOptionValue("n"));
		}
		
		Configuration conf = new Configuration();
		if (cl.hasOption("p")) {
			for (String p : cl.getOptionValues("p")) {
				// Each -p value is read as name=value, with the part before the first '=' as the
				// property name and the next part as its value.
				String[] tokens = p.split("=");
				conf.set(tokens[0], tokens[1]);
			}
		}

		// Keys use the same "family - qualifier" form built inside the scan loop, so lookups
		// match; for example, -o cf:url:1000 stores key "cf - url" with threshold 1000.
		Map<String, Integer> thresholdMap = new HashMap<String, Integer>();
		if (cl.hasOption("o")) {
			for (String e: cl.getOptionValues("o")) {
				String[] tokens = e.split(":");
				thresholdMap.put(tokens[0] + " - " + tokens[1],
						Integer.valueOf(tokens[2]));
			}
		}
		
		HTablePool hTablePool = new HTablePool(conf, 10);
		HTableInterface hTable = hTablePool.getTable(tableName);
		
		Scan scan = new Scan();
		// With no argument this asks for all versions, so every version of a cell is counted and
		// can be printed on its own.
		scan.setMaxVersions();
		if (cl.hasOption("s")) {
			scan.setStartRow(Bytes.toBytes(cl.getOptionValue("s")));
		}
		if (cl.hasOption("e")) {
			// HBase treats the stop row as exclusive, so the row equal to -e is not scanned.
			scan.setStopRow(Bytes.toBytes(cl.getOptionValue("e")));
		}

		// One histogram per column, created the first time that column is seen.
		Map<String, Histogram> histMap = new HashMap<String, Histogram>();
		
		ResultScanner scanner = hTable.getScanner(scan);
		// The reporter prints every metric in the default registry, which includes each histogram
		// created in the loop below.
		ConsoleReporter reporter = new ConsoleReporter(Metrics.defaultRegistry(),
				System.out, MetricPredicate.ALL);
		long count = 0;
		for (Result res = scanner.next(); res != null; res = scanner.next()) {
			count++;
			for (KeyValue kv : res.raw()) {
				String cf = Bytes.toString(kv.getFamily());
				String qn = Bytes.toString(kv.getQualifier());
				String key = cf + " - " + qn;
				
				Histogram hist = histMap.get(key);
				if (hist == null) {
					hist = Metrics.newHistogram(
							HBaseCellSizeStat.class, key);
					histMap.put(key, hist);
				}

				int value = kv.getValue().length;
				Integer threshold = thresholdMap.get(key);
				// The comparison is inclusive: with threshold 1000, a 1000-byte value is printed.
				if (threshold != null && value >= threshold) {
					String rowKey = Bytes.toString(res.getRow());
					long version = kv.getTimestamp();
					System.out.println(rowKey + "\t" + version + "\t" +
							cf + ":" + qn + "\t" + value);
				}

				hist.update(kv.getValue().length);
			}
			if (count % DISPLAY_COUNT == 0) {
				System.out.println("Count: " + count);
			}
			// For example, -n 5000 prints reports after rows 5000, 10000 and so on.
			if (parCount > 0 && count % parCount == 0) {
				reporter.run();
			}
		}
		// The final report reads only the in-memory histograms, so it still works after the pool
		// is closed.
		hTablePool.close();
		System.out.println("Total: " + count + " rows");
		reporter.run();
	}

}
