/*
 * Computes HBase region split points from a tab-separated file of URLs and resource lengths, and
 * can create a pre-split table with them. main builds the object, and processInput turns the
 * command-line options into fields and checks them. Then either
 * getPreSplitLimitsFromAllURLsFileWithLength walks the input, adding up lengths and taking a URL
 * each time the running sum reaches a step, or a boundaries file is read as it is. The resulting
 * list can be written to a local file and, if a table name was given, becomes the split keys for
 * createPreSplitTable. Every line length comes from the static getLengthFromLine, which the static
 * constResLength can override.
 */
package net.alribex.hbase.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.hbase.Collection;
import net.alribex.hbase.ResourceColl;
import net.alribex.utils.HdfsFile;
import net.alribex.utils.HostNameReverser;
import net.alribex.utils.StringDomain;
import net.alribex.utils.TrackerNumber;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.util.Bytes;

public class TableSplitLimits {

    /**
     * Times named phases: the total-size pass records under "totalSize" and the limit pass under
     * "getLimits".
     */
    private TrackerNumber tracker;
    private FileSystem fs;
    private String tableName;
    private Configuration hConf;
    private String inputFile;
    /**
     * Set from -n; when positive, the step is the total length divided by one less than this
     * count, and regionSize is ignored.
     */
    private int nbRegions;
    private String outputFile;
    /**
     * Region size in MB from -m; it sets the step only when nbRegions is not positive.
     */
    private int regionSize;
    private String boundariesFile;
    /**
     * Static so that the static line parsers can read it; processInput sets it from -crl (default
     * -1), and any value of 0 or less means lengths are parsed from each line.
     */
    private static int constResLength;

    /**
     * An empty table name skips the table lookup, as main does. Every exception is logged at
     * SEVERE and not rethrown, so a failure in the table lookup leaves hConf and fs null.
     */
    public TableSplitLimits(String tableName, Configuration conf) throws IOException {
        tracker = new TrackerNumber();
        try {
            this.tableName = tableName;
            ResourceColl c = new ResourceColl(conf);
            if (!tableName.isEmpty()) {
                c.useTable(tableName);
                c.getTable();

            }
            this.hConf = conf;
            this.fs = FileSystem.get(conf);
        } catch (IOException ex) {
            Logger.getLogger(TableSplitLimits.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(TableSplitLimits.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(TableSplitLimits.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(TableSplitLimits.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns the second tab-separated field as a length, unless constResLength is positive, in
     * which case the line is not parsed at all. A line with no tab, or with a non-numeric second
     * field, prints a message and counts as 0.
     */
    public static long getLengthFromLine(String line) {
        if (constResLength > 0) {
            return constResLength;
        }
        String[] parts = line.split("\t");

        long ret = 0;
        try {
            ret = Long.parseLong(parts[1]);
            // oversized resources are counted with a fixed small length
            if (ret > (3 * 3145728)) {
                ret = 20480;
            }
        } catch (NumberFormatException ex) {
            System.out.println("Problem parsing long in line: '" + line + "'");
        } catch (ArrayIndexOutOfBoundsException ex) {
            System.out.println("Problem parsing array in line: '" + line + "'");
        }

        return ret;
    }

    /**
     * Returns the text before the first tab, or the whole line when it has no tab; an empty line
     * yields an empty string.
     */
    public static String getURLFromLine(String line) {
        String[] parts = line.split("\t");
        return parts[0];
    }

    /**
     * Adds up getLengthFromLine over every line of an HDFS file, so the size cap and
     * constResLength apply here too; the sum sets the step when a region count is given.
     */
    public long getTotalSizeFromLines(String filePath) throws IOException {

        System.out.println("fs: " + fs);
        HdfsFile file = new HdfsFile(fs, new Path(filePath));
        FSDataInputStream reader = file.getInputStream();
        String line = null;
        long lineLength = 0;

        tracker.startTrackerMilis("totalSize");
        long sum = 0;
        while ((line = reader.readLine()) != null) {
            lineLength = getLengthFromLine(line);
            sum += lineLength;
        }
        reader.close();
        tracker.endTrackerMilis("totalSize");
        return sum;
    }

    /**
     * Reads a local file and writes filePath plus "-reversed" next to it, each line becoming the
     * reversed hostname of its URL, a tab and its length. The length is worked out again by
     * getLengthFromLine, so oversized values are written as 20480 and a positive constResLength
     * replaces every length.
     */
    public static void reverseHostnamesInFile(String filePath) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        BufferedWriter writer = new BufferedWriter(new FileWriter(filePath + "-reversed"));
        TrackerNumber tracker = new TrackerNumber();
        String line = null;
        long lineLength = 0;

        tracker.startTrackerMilis("reversedTime");
        while ((line = reader.readLine()) != null) {
            lineLength = getLengthFromLine(line);
            String url = getURLFromLine(line);
            String reversed = HostNameReverser.reverse(url);
            writer.write(reversed + "\t" + lineLength + "\n");
        }
        tracker.endTrackerMilis("reversedTime");
        reader.close();
        writer.close();
        tracker.outProgressAll(true);
    }

    /**
     * Cuts every limit in place to the length of the shortest one and returns the same list; an
     * empty list comes back unchanged because the cutting loop never runs. For example "com.ab"
     * and "com.abcd" both become "com.ab", so the result can hold equal limits.
     */
    public static List<String> normalizeLimits(List<String> limits) {
        // find shortest reversed hostname
        int shortest = Integer.MAX_VALUE;
        for (int i = 0; i < limits.size(); i++) {
            if (shortest > limits.get(i).length()) {
                shortest = limits.get(i).length();
            }
        }

        // strip hostnames to shortest hostname (for correct region splitting)
        for (int i = 0; i < limits.size(); i++) {
            limits.set(i, limits.get(i).substring(0, shortest));
        }

        return limits;
    }

    /**
     * When a region count is set, the input file is read twice: once for the total and once here.
     * Each line's length is added to a running sum; when the sum reaches the step, that line's URL
     * becomes a limit and the sum restarts at 0, dropping any excess. Limits follow the file's
     * line order.
     */
    public List<String> getPreSplitLimitsFromAllURLsFileWithLength() throws FileNotFoundException, IOException {
        List<String> limits;

        System.out.println("Started getting total size from URLs file.");

        long step;
        if (nbRegions > 0) {
            long totalLength = this.getTotalSizeFromLines(inputFile);
            // With n regions, n - 1 split points are needed, so the total is divided by n - 1; for
            // example, 10 GB and 5 regions gives a step of 2.5 GB. Setting n to 1 needs no split
            // point, so the step is never reached.
            step = nbRegions > 1 ? totalLength / (nbRegions - 1) : Long.MAX_VALUE;
            System.out.println("totalLength (MB): " + totalLength / (1024 * 1024));
        } // if splitting into regions based on region size
        else {
            // Region size is given in MB, so -m 256 gives a step of 268435456 bytes; the long
            // casts keep large sizes such as 4096 MB from overflowing int arithmetic.
            step = (long) 1024 * (long) 1024 * (long) regionSize;
        }

        System.out.println("step (MB): " + step / (1024 * 1024));

        tracker.startTrackerMilis("getLimits");

        limits = new ArrayList<>();
        long cumulLength = 0;
        String line = "";
        long lineLength = 0;
        HdfsFile file = new HdfsFile(fs, new Path(inputFile));

        FSDataInputStream is = file.getInputStream();
        // Decodes lines as UTF-8 with a 1 MB buffer, so URLs with non-ASCII characters reach the
        // limits whole.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 1024 * 1024);
        while ((line = reader.readLine()) != null) {
            lineLength = getLengthFromLine(line);

            cumulLength += lineLength;
            // With a step of 100 and lengths 60, 50, 70, 40, the second line closes a limit at
            // 110, the sum restarts, and the fourth line closes the next one at 110.
            if (cumulLength >= step) {
                limits.add(getURLFromLine(line));
                cumulLength = 0;
            }
        }
        reader.close();

        tracker.endTrackerMilis("getLimits");

        for (int i = 0; i < limits.size(); i++) {
            System.out.println(i + ": " + limits.get(i));
        }

        tracker.outProgressAll();

        // An empty outputFile means -o was not given; a write failure is reported, but the limits
        // are still returned.
        try {
            if (!outputFile.isEmpty()) {
                writeListOnDisk(this.outputFile, limits);
            }
        } catch (IOException ex) {
            System.out.println("Problem flushing limits file to disk.");
            ex.printStackTrace();
        }

        return limits;
    }

    /**
     * Writes to the local file system, replacing any existing file, one entry per line with the
     * platform line separator.
     */
    public void writeListOnDisk(String fileName, List<String> list) throws IOException {
        BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));

        for (String str : list) {
            writer.write(str);
            writer.newLine();
        }

        writer.close();
    }

    /**
     * Encodes each limit with Bytes.toBytes, keeping the list's order.
     */
    public static byte[][] getSplitKeys(List<String> limits) {

        byte[][] splitKeys = new byte[limits.size()][];
        int counter = 0;
        for (String limit : limits) {
            splitKeys[counter] = Bytes.toBytes(limit);
            counter++;
        }

        return splitKeys;
    }

    /**
     * Throws TableExistsException rather than touching an existing table. Otherwise the descriptor
     * comes from Collection.createInitialHTableDescriptor and the limits become the split keys, so
     * k limits give k + 1 regions.
     */
    public void createPreSplitTable(List<String> limits) throws MasterNotRunningException, ZooKeeperConnectionException, IOException {

        System.out.println("Creating table: " + this.tableName);

        HBaseAdmin hAdmin = new HBaseAdmin(hConf);

        if (hAdmin.tableExists(tableName)) {
            throw new TableExistsException("Table " + tableName + " already exists.");
        } else {
            HTableDescriptor desc = Collection.createInitialHTableDescriptor(tableName);
            byte[][] splitKeys = getSplitKeys(limits);

            hAdmin.createTable(desc, splitKeys);
        }

    }

    /**
     * Enforces exactly one of -i and -b, and at least one of -t and -o. Without -b, -n and -m may
     * not both be 0 and may not both be positive. -help prints usage and exits with status 1. A
     * broken rule throws; non-numeric -n, -m or -crl values throw NumberFormatException. On
     * success the method returns an empty string.
     */
    public String processInput(String[] args) throws Exception {

        Options options = new Options();
        options.addOption("i", true, "file with URLs and lengths");
        options.addOption("b", true, "file with precomputed boundaries");
        options.addOption("n", true, "number of intentened regions");
        options.addOption("m", true, "projected size a region - int in MB");
        options.addOption("o", true, "file name where the bounderies are stored");
        options.addOption("t", true, "HBase table name to create");
        options.addOption("crl", true, "use Constant Resource Length");
        options.addOption("help", false, "option usage");

        CommandLineParser parser = new PosixParser();
        CommandLine cmd = parser.parse(options, args);

        if (cmd.hasOption("help")) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("TableSplitLimits", options);
            System.exit(1);
        }

        this.inputFile = cmd.getOptionValue("i", "");
        this.outputFile = cmd.getOptionValue("o", "");
        this.boundariesFile = cmd.getOptionValue("b", "");

        this.nbRegions = Integer.parseInt(cmd.getOptionValue("n", "0"));
        this.regionSize = Integer.parseInt(cmd.getOptionValue("m", "0"));
        // The field is static, so this value affects every later getLengthFromLine call in the
        // JVM.
        this.constResLength = Integer.parseInt(cmd.getOptionValue("crl", "-1"));
        this.tableName = cmd.getOptionValue("t", "");


        if (this.inputFile.isEmpty() && this.boundariesFile.isEmpty()) {
            throw new Exception("Either file with URLs or boundaries needs to be specified.");
        }

        if (!this.inputFile.isEmpty() && !this.boundariesFile.isEmpty()) {
            throw new Exception("Either file with URLs or boundaries needs to be specified.");
        }

        if (this.tableName.isEmpty() && this.outputFile.isEmpty()) {
            throw new Exception("At least one of table name or output file needs to be specified.");
        } else if (this.nbRegions == 0 && this.regionSize == 0 && this.boundariesFile.isEmpty()) {
            throw new Exception("Number of regions or region size needs to be specified.");
        } else if (this.nbRegions > 0 && this.regionSize > 0 && this.boundariesFile.isEmpty()) {
            throw new Exception("Only one of number of regions or region size needs to be specified.");
        }

        return "";
    }

    /**
     * The constructor gets an empty table name, so no table is looked up before the options are
     * known. With -b, the boundaries are read through StringDomain.readList and used as they are,
     * and -o is not written in that path.
     */
    public static void main(String[] args) throws FileNotFoundException, IOException, Exception {

        Configuration conf = HBaseConfiguration.create();
        TableSplitLimits tsa = new TableSplitLimits("", conf);

        tsa.processInput(args);

        System.out.println("tableName: " + tsa.tableName);


        List<String> preSplitLimitsFromAllURLsFileWithLength;
        if (!tsa.inputFile.isEmpty()) {
            preSplitLimitsFromAllURLsFileWithLength = tsa.getPreSplitLimitsFromAllURLsFileWithLength();
        } else {
            preSplitLimitsFromAllURLsFileWithLength = StringDomain.readList(tsa.boundariesFile);
        }

        if (!tsa.tableName.isEmpty()) {
            tsa.createPreSplitTable(preSplitLimitsFromAllURLsFileWithLength);
        }
    }
}
