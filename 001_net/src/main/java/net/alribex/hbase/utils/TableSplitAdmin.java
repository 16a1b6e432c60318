/*
 * Reports which regions of one table exceed the table descriptor's max file size, measuring each
 * region directory's byte length on the filesystem, either from the table's region map or from a
 * scan of all regions in the catalog. The constructor opens the collection, table and filesystem
 * from a fresh HBase configuration, and the report methods use the fields it sets. The static
 * numberInGB also formats sizes for RegionUtility. Helpers read sequence files, turn strings into
 * split keys and write lines to a local file; main runs the split report.
 */
package net.alribex.hbase.utils;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.alribex.hbase.Collection;
import net.alribex.hbase.ResourceColl;
import net.alribex.utils.TrackerNumber;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.ContentSummary;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HServerAddress;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.MetaScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.SequenceFile;

public class TableSplitAdmin {

    HTable table;
    FileSystem fs;
    /**
     * Fixed default that, unlike RegionUtility, is never read from "hbase.rootdir".
     */
    String hbaseDir = "/hbase-0.90";
    String tableName;
    long maxFileSize;
    Collection collection;
    TrackerNumber tracker = new TrackerNumber();

    public TableSplitAdmin(String tableName) throws MasterNotRunningException, ZooKeeperConnectionException, Exception {
        Configuration conf = HBaseConfiguration.create();
        this.collection = new ResourceColl(conf);
        collection.useTable(tableName);
        this.table = collection.getTable();
        this.tableName = tableName;
        // Taken from the table descriptor as is and used as the split threshold by both reports.
        this.maxFileSize = table.getTableDescriptor().getMaxFileSize();
        fs = FileSystem.get(conf);
    }

    public Map<HRegionInfo, HServerAddress> getRegionsInfo() throws IOException {
        return table.getRegionsInfo();
    }

    /**
     * Measures the whole region directory including all subdirectories, with nothing subtracted.
     */
    public long getRegionDirSize(String regionName) throws IOException {
        Path p = new Path(hbaseDir
                + "/"
                + table.getTableDescriptor().getNameAsString()
                + "/"
                + regionName);
        ContentSummary summary = fs.getContentSummary(p);
        return summary.getLength();
    }

    /**
     * Formats a byte count in GB, rounded to two digits.
     *
     * @param number
     * @param addUnit
     * @return
     */
    public static String numberInGB(long number,boolean addUnit) {
        // 1GB = 1073741824 bytes 
        float num = ((float) number / (float) 1073741824);
        // round to two digits
        num = (float) Math.round(num * 100.0f) / 100.0f;
        // 1610612736 bytes gives 1.5 and "1.5 GB"; 12884901888 gives "12.0 GB", since float
        // formatting keeps at least one decimal.
        return num + (addUnit ? " GB" : "");
    }

    /**
     * Prints, for each region in the table's region map, its host, size, whether it exceeds
     * maxFileSize, and its split flags; for candidates it also prints the start and end keys as
     * strings.
     */
    public void getCandidateRegionsForSplit() throws IOException {
        Map<HRegionInfo, HServerAddress> regionsInfo = this.getRegionsInfo();

        System.out.println("maxFileSize: " + maxFileSize);

        int counter = 1;
        for (Map.Entry<HRegionInfo, HServerAddress> ri : regionsInfo.entrySet()) {
            HRegionInfo regionInfo = ri.getKey();
            HServerAddress regionServer = ri.getValue();
            long dirSize = this.getRegionDirSize(regionInfo.getEncodedName());
            boolean isCandidateForSplit = false;
            // Strictly greater: a region exactly at maxFileSize is not a candidate.
            if (dirSize > maxFileSize) {
                isCandidateForSplit = true;
            }
            System.out.println(counter + ": " + regionInfo.getEncodedName() + ", "
                    + regionServer.getHostname() + ", "
                    + TableSplitAdmin.numberInGB(dirSize, true) + " - "
                    + isCandidateForSplit + " - "
                    + regionInfo.isSplitParent() + ":" + regionInfo.isSplit());
            
            if(isCandidateForSplit){
                System.out.println(Bytes.toString(regionInfo.getStartKey()));
                System.out.println(Bytes.toString(regionInfo.getEndKey()));
            }
            
            counter++;
        }

    }

    public void getCandidatesFromMeta() throws IOException {
        // Lists the regions of every table, so the loop below must filter by name.
        List<HRegionInfo> regionsInfo = MetaScanner.listAllRegions(collection.getConfiguration(), true);

        int counter = 1;
        for (HRegionInfo regionInfo : regionsInfo) {
            // Region names start with the table name followed by a comma, so only this table
            // matches.
            if (regionInfo.getRegionNameAsString().startsWith(this.tableName + ",")) {
                long dirSize = this.getRegionDirSize(regionInfo.getEncodedName());
                boolean isCandidateForSplit = false;
                if (dirSize > maxFileSize) {
                    isCandidateForSplit = true;
                }
                System.out.println(counter + ": " + regionInfo.getEncodedName() + ", "
                        + " - "
                        + isCandidateForSplit + " - "
                        + regionInfo.isSplitParent() + ":" + regionInfo.isSplit());
                // Only matching regions advance the counter, so numbering covers this table alone.
                counter++;
            }
        }
    }

    /**
     * Returns a sequence file reader.
     *
     * @param path
     * @return
     * @throws FileNotFoundException
     * @throws IOException
     */
    public SequenceFile.Reader getSeqFileReader(Path path) throws FileNotFoundException, IOException {
        SequenceFile.Reader r;
        // The caller owns the returned reader and must close it.
        r = new SequenceFile.Reader(fs,
                path,
                collection.getConfiguration());
        return r;
    }

    /**
     * Generate split keys from a list of strings.
     *
     * @param limits
     * @return
     */
    public byte[][] getSplitKeys(List<String> limits) {
        // The array has one key per string, in list order; an empty list gives an empty array.
        byte[][] splitKeys = new byte[limits.size()][];

        int counter = 0;
        for (String limit : limits) {
            splitKeys[counter] = Bytes.toBytes(limit);
            counter++;
        }

        return splitKeys;
    }

    public void writeListOnDisk(String fileName, List<String> list) throws IOException {
        // FileWriter truncates an existing file and uses the platform's default charset.
        BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
        // write every limit on a line
        for (String str : list) {
            writer.write(str);
            writer.newLine();
        }
        // Closing flushes the buffered lines to disk.
        writer.close();
    }

    public static void testGetCandidatesForSplit(String[] args) throws Exception {

        String tableName = "";
        // With no arguments a built-in table name is used.
        if (args.length == 0) {
            tableName = "arc_contents_swr2";
        } else {
            tableName = args[0];
        }
        System.out.println("tableName: " + tableName);

        TableSplitAdmin tsa = new TableSplitAdmin(tableName);
        tsa.getCandidateRegionsForSplit();

    }

    public static void main(String[] args) throws Exception {
        TableSplitAdmin.testGetCandidatesForSplit(args);
    }
}
