/*
 * Draws a random sample of rows from an HBase table and prints each chosen row as one
 * tab-separated line on standard output. run reads the table's region map and submits one
 * SampleTask per region to a fixed pool of numWorkers threads. Each task scans only its own
 * region's key range with its own HTable, and skips rows that have neither a title nor text
 * content. Each remaining row is printed with probability sampleProbability. The calling thread
 * waits for the pool, logging how many tasks have finished every ten seconds until all are done.
 * Table name, probability and worker count come from required command-line options.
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

import net.alribex.IMConfiguration;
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
import org.apache.hadoop.hbase.HServerAddress;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

public class TiscaliHBaseSampleExtractor {

    private static final Log LOG = LogFactory.getLog(TiscaliHBaseSampleExtractor.class);
    private final String tableName;
    /**
     * Per-row inclusion chance, compared against nextDouble() in [0, 1). A value of 1 or more
     * prints every eligible row, and 0 or less prints none.
     */
    private final double sampleProbability;
    /**
     * Pool size. Regions beyond this count wait in the pool's queue until a thread is free.
     */
    private final int numWorkers;

    public TiscaliHBaseSampleExtractor(String tableName, double sampleProbability, int numWorkers) {
        this.tableName = tableName;
        this.sampleProbability = sampleProbability;
        this.numWorkers = numWorkers;

    }

    public void run() throws IOException {
        ExecutorService service = Executors.newFixedThreadPool(numWorkers);
        List<Future<?>> tasks = new ArrayList<Future<?>>();
        HTable hTable = new HTable(IMConfiguration.create(), tableName);

        // One task per region, bounded by that region's start and end keys. In HBase, an empty
        // start or end key leaves that side of the first or last region open.
        Map<HRegionInfo, HServerAddress> locations = hTable.getRegionsInfo();
        for (HRegionInfo regionInfo : locations.keySet()) {
            SampleTask task = new SampleTask(tableName,
                    sampleProbability,
                    regionInfo.getStartKey(),
                    regionInfo.getEndKey());
            Future<?> future = service.submit(task);
            tasks.add(future);
        }
        // Let the pool terminate once all submitted tasks are done
        service.shutdown();

        // Closing this table does not affect the tasks, because each task opens its own HTable.
        hTable.close();

        // awaitTermination returns true once every task has ended. Until then, each ten-second
        // timeout logs progress, and an interrupt is ignored so the wait continues.
        while (true) {
            try {
                boolean finished = service.awaitTermination(10, TimeUnit.SECONDS);
                if (finished) {
                    break;
                }
            } catch (InterruptedException e) {
                // Continue
            }
            // For example, with 12 regions of which 5 have completed, this logs "5 out of 12
            // finished".
            int finished = 0;
            for (Future<?> future : tasks) {
                if (future.isDone()) {
                    finished++;
                }
            }
            LOG.info(finished + " out of " + tasks.size() + " finished");
        }
    }

    public static void main(String[] args) throws Exception {
        TiscaliHBaseSampleExtractor task = TiscaliHBaseSampleExtractor.processInput(args);
        task.run();
    }

    /**
     * All three options are required. Any parse failure prints the message and the usage text,
     * then exits with status 1. The value of numSamples is parsed as the probability, and a
     * non-numeric value for it or for numWorkers throws NumberFormatException.
     */
    private static TiscaliHBaseSampleExtractor processInput(String[] args) throws Exception {

        OptionBuilder.withArgName("Table name");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Name of the table that should be sampled");
        OptionBuilder.isRequired();
        Option optTable = OptionBuilder.create("table");

        OptionBuilder.withArgName("Sample rate");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The probability that a resource is included in the sample.");
        OptionBuilder.isRequired();
        Option optSample = OptionBuilder.create("numSamples");

        OptionBuilder.withArgName("Number of workers");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("The number of parallel scanners that should be run.");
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

        // cmd is non-null here, because each failed parse exits above.
        return new TiscaliHBaseSampleExtractor(cmd.getOptionValue(optTable.getOpt()),
                Double.parseDouble(cmd.getOptionValue(optSample.getOpt())),
                Integer.parseInt(cmd.getOptionValue(optWorkers.getOpt())));

    }

    private static class SampleTask implements Runnable {

        private final String tableName;
        private final double probability;
        private final byte[] startKey;
        private final byte[] endKey;
        /**
         * Each task has its own Random, so no generator is shared across pool threads.
         */
        private final Random rnd;

        public SampleTask(String tableName, double probability, byte[] startKey,
                byte[] endKey) {
            this.tableName = tableName;
            this.probability = probability;
            this.startKey = startKey;
            this.endKey = endKey;
            this.rnd = new Random();
        }

        @Override
        public void run() {
            HTable hTable = null;
            Scan scan = null;
            try {
                hTable = new HTable(IMConfiguration.create(),
                        this.tableName);
                scan = createScan();

                ResultScanner results = hTable.getScanner(scan);

                Result res;
                while ((res = results.next()) != null) {
                    String statusCode = getAsString(res, "meta", "statusCode");
                    String mime = getAsString(res, "meta", "detectedMime");
                    String language = getAsString(res, "meta", "language");
                    String fingerprint = getAsString(res, "meta",
                            "textFingerprint");
                    String textTitle = getAsString(res, "baseline", "textTitle");
                    String textContent = getAsString(res, "baseline",
                            "textContent");

                    // Rows with neither a title nor text content are never eligible for the
                    // sample.
                    if (textTitle == null && textContent == null) {
                        continue;
                    }

                    // The row key is turned back into a URL. If it is not a valid URL, the raw key
                    // is printed unchanged.
                    String url = Bytes.toString(res.getRow());
                    try {
                        url = HostNameReverser.reverse(url);
                    } catch (MalformedURLException e) {
                        // Do nothing. Keep the Url is it is.
                    }

                    this.sampleRecord(url, statusCode, mime, language, textTitle, textContent);
                }
            } catch (IOException e) {
                LOG.error("Failed task", e);
            } finally {
                if (hTable != null) {
                    try {
                        hTable.close();
                    } catch (IOException e) {
                        // Do nothing
                    }
                }
            }
        }

        /**
         * Makes one random draw per eligible row. For example, with probability 0.01, about one
         * row in a hundred is printed. The output columns are url, status, mime, language, title
         * and text, and missing values print as "null".
         */
        private void sampleRecord(String url, String status, String mime, String language, String title, String text) {
            String tld = null;
            try {
                tld = HostNameReverser.getTLD(url, false);
            } catch (Exception ex) {
            }

            double localProbability = this.probability;

            if (this.rnd.nextDouble() < localProbability) {
                // Locking System.out keeps each record line whole while several tasks print at
                // once.
                synchronized (System.out) {
                    // Tabs or newlines inside the title or text are replaced by spaces, so they keep
                    // the one-record-per-line layout.
                    System.out.println(url + "\t" + status + "\t" + mime + "\t" + language + "\t" + flatten(title) + "\t" + flatten(text));
                }

            }
        }

        /**
         * Each run of tabs, carriage returns and newlines becomes one space, so "a\t\r\nb" becomes
         * "a b". Null stays null.
         */
        private static String flatten(String s) {
            return s == null ? null : s.replaceAll("[\t\r\n]+", " ");
        }

        /**
         * Covers only this region's key range and only the latest version of each cell. It fetches
         * 500 rows per round trip and bypasses the block cache, so a full pass does not evict
         * cached data. Only the six listed columns are read.
         */
        private Scan createScan() {
            Scan scan = new Scan(this.startKey, this.endKey);
            scan.setMaxVersions(1);
            scan.setCaching(500);
            scan.setCacheBlocks(false);

            scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("statusCode"));
            scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("detectedMime"));
            scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("language"));
            scan.addColumn(Bytes.toBytes("baseline"), Bytes.toBytes("textTitle"));
            scan.addColumn(Bytes.toBytes("baseline"), Bytes.toBytes("textContent"));
            scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("textFingerprint"));
            return scan;
        }

        /**
         * Decodes the newest cell of family:qualifier as a String through TypesUtil, and returns
         * null when the row has no such cell.
         */
        private String getAsString(Result res, String family, String qualifier) {
            KeyValue data = res.getColumnLatest(Bytes.toBytes(family), Bytes.toBytes(qualifier));
            if (data != null) {
                return TypesUtil.getDecodedValueByClass(String.class,
                        data.getValue());
            }
            return null;
        }
    }
}
