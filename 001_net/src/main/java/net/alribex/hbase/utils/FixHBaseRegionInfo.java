/*
 * Restores one region's entry in the HBase catalog table from a serialized HRegionInfo file. The
 * file is decoded with the Writable readFields form. The result is written back as a Put keyed by
 * the region name into the catalog family's regioninfo column, and the write is skipped in dry-run
 * mode. The command line selects the file (-pri) and dry run (-dry).
 */
package net.alribex.hbase.utils;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Writables;

public class FixHBaseRegionInfo {

    Configuration conf;
    HTable table;
    HTable metaTable;

    public FixHBaseRegionInfo(Configuration c) throws IOException {
        this.conf = c;
        // The catalog table connection uses its own HBaseConfiguration.create(), while the conf
        // passed in is used only to reach the file system holding the region info file.
        this.metaTable = new HTable(HBaseConfiguration.create(), HConstants.META_TABLE_NAME);
    }

    public void useTable() {

    }

    /**
     * The file must hold exactly the bytes that HRegionInfo.readFields expects, starting at offset
     * 0; any bytes after the decoded record are ignored.
     */
    public static HRegionInfo readInRegionInfoFromFile(String pathToRegionInfoFile, Configuration conf) throws IOException {
        FileSystem fs = FileSystem.get(conf);
        FSDataInputStream is = fs.open(new Path(pathToRegionInfoFile));

        HRegionInfo hri = new HRegionInfo();
        hri.readFields(is);

        is.close();
        return hri;
    }

    public void putRegionInfoToTable(String pathToRegionInfoFile, boolean dryRun) throws IOException {
        System.out.println("Putting HRI to .META. from file: " + pathToRegionInfoFile);
        HRegionInfo hri = readInRegionInfoFromFile(pathToRegionInfoFile, conf);

        // The row key is the full region name, and the value is the same record serialized again
        // with Writables, so the catalog gets the region info as read from the file.
        Put p = new Put(hri.getRegionName());
        p.add(HConstants.CATALOG_FAMILY, HConstants.REGIONINFO_QUALIFIER, Writables.getBytes(hri));

        // In dry-run mode the file is still read and decoded, so a bad file still fails, but
        // nothing is written.
        if (!dryRun) {
            metaTable.put(p);
        }
        System.out.println("Added to catalog: " + hri.toString());

    }

    public void processInput(String[] args) throws Exception {
        Options options = new Options();

        options.addOption("pri", true, "Path to Region Info file (name of the file included)");

        options.addOption("dry", false, "if only test is needed");

        options.addOption("help", false, "help");

        CommandLineParser parser = new PosixParser();
        CommandLine cmd = parser.parse(options, args);

        // Let's see what we've got
        if (cmd.hasOption("help")) {
            System.out.println(options.getOptions().toString());
            System.exit(1);
        }

        boolean dryRun = cmd.hasOption("dry");

        // Without -pri the tool does nothing and exits normally.
        if (cmd.hasOption("pri")) {
            String hriFile = cmd.getOptionValue("pri", "");

            putRegionInfoToTable(hriFile, dryRun);
        }
    }

    public static void main(String[] args) throws MasterNotRunningException, ZooKeeperConnectionException, IOException, Exception {
        // You need a configuration object to tell the client where to connect.
        // When you create a HBaseConfiguration, it reads in whatever you've set
        // into your hbase-site.xml and in hbase-default.xml, as long as these can
        // be found on the CLASSPATH
        Configuration conf = HBaseConfiguration.create();

        FixHBaseRegionInfo fix = new FixHBaseRegionInfo(conf);

        fix.processInput(args);
    }
}
