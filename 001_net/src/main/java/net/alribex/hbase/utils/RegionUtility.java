/*
 * Inspects the regions of one HBase table by measuring region and column-family directories on the
 * filesystem under the HBase root directory, then requests compactions or splits through
 * HBaseAdmin, or reports how regions could be grouped into merges. main builds a configuration,
 * the constructor opens the collection, filesystem and admin, and processInput parses options into
 * instance fields, calls useTable, then runs exactly one of compactRegions, findMergeCandidates or
 * findSplitCandidates. The flags dryRun, force, nonBalancedOnly, majorCompact, regionName and
 * regionNumberLimit are set only by processInput and read by the later methods, so those methods
 * depend on it having run first. The static HBASE_DIR is reassigned from "hbase.rootdir" in the
 * constructor and in several methods, so every instance shares its latest value.
 */
package net.alribex.hbase.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.hbase.ResourceColl;
import net.alribex.utils.HdfsDir;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.ContentSummary;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HServerAddress;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.NotServingRegionException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.ipc.HRegionInterface;
import org.apache.hadoop.hbase.util.Pair;

public class RegionUtility {

    /**
     * 12 GiB, that is 12 × 1073741824 bytes; the default for the -size option and the value
     * useTable puts into maxFileSize.
     */
    private final static long DEFAULT_MAX_REGION_SIZE = 12884901888L;
    ResourceColl coll;
    String tableName;
    FileSystem fs;
    HBaseAdmin admin;
    long maxRegionSizeInBytes;
    long maxFileSize;
    /**
     * Public, static and mutable: reassigned from "hbase.rootdir" whenever a RegionUtility is
     * built or a size or split check runs, so it is shared by all instances.
     */
    public static String HBASE_DIR = "/hbase-0.90";
    /**
     * -1 means no limit; otherwise compactRegions stops once its region counter passes this value.
     */
    private int regionNumberLimit = -1;
    private boolean dryRun;
    private boolean nonBalancedOnly;
    private boolean majorCompact;
    /**
     * Empty means every region; otherwise only the region whose encoded name equals this value is
     * processed.
     */
    private String regionName = "";
    private boolean force;

    public RegionUtility(Configuration conf) throws MasterNotRunningException, ZooKeeperConnectionException, IOException {
        coll = new ResourceColl(conf);
        fs = FileSystem.get(conf);
        admin = new HBaseAdmin(conf);
        HBASE_DIR = conf.get("hbase.rootdir", HBASE_DIR);
    }

    /**
     * Uses the table currently selected in the collection, so useTable must have been called
     * first.
     */
    public long getRegionFamilyDirSize(String regionName, String familyName) throws IOException, Exception {
        return getRegionFamilyDirSize(fs, coll.getTable().getTableDescriptor().getNameAsString(), regionName, familyName);
    }

    /**
     * This method returns the size of a column-family in a region, minus the
     * hbase temporal directory.
     *
     * @param fs
     * @param tableName
     * @param regionName
     * @param familyName
     * @return
     * @throws IOException
     * @throws Exception
     */
    public static long getRegionFamilyDirSize(FileSystem fs, String tableName, String regionName, String familyName) throws IOException, Exception {
        // Path is root/table/region/family; callers pass an empty family to measure the whole
        // region directory.
        HBASE_DIR = fs.getConf().get("hbase.rootdir", HBASE_DIR);
        Path p = new Path(HBASE_DIR + "/" + tableName + "/" + regionName + "/" + familyName);
        ContentSummary summary = fs.getContentSummary(p);
        long totLength = summary.getLength();
        // subtract the .tmp directory from the length
        Path tmpPath = new Path(p, ".tmp");
        if (fs.exists(tmpPath)) {
            // The .tmp subdirectory is measured relative to the given path; e.g. a 10 GB family
            // directory holding 2 GB in .tmp reports 8 GB.
            totLength -= fs.getContentSummary(tmpPath).getLength();
        }
        return totLength;
    }

    /**
     * Builds its path from the tableName field, which processInput sets, not from the collection's
     * current table.
     */
    public boolean isRegionBeingSplit(String regionName) {
        HBASE_DIR = fs.getConf().get("hbase.rootdir", HBASE_DIR);
        String splitDir = "splits";
        Path p = new Path(HBASE_DIR + "/" + tableName + "/" + regionName + "/" + splitDir);
        // Any IOException while opening the directory, not only a missing path, is reported as not
        // being split.
        try {
            // if the splits directory can be opened, the region is being split
            new HdfsDir(fs, p);
            return true;
        } catch (IOException ex) {
            // not found path, not being split
            return false;
        }
    }

    /**
     * Returns the number of entries in the family directory and their newest modification time;
     * files modified at 1000 and 5000 give (2, 5000). An empty directory gives (0,
     * Long.MIN_VALUE), which is older than any cutoff.
     */
    public Pair<Integer, Long> getNumberOfFilesAndNewestForColumnFamily(String regionEncodedName, String familyName) throws Exception {

        // Reads HBASE_DIR as it stands, without refreshing it from the configuration.
        Path p = new Path(HBASE_DIR + "/" + coll.getTable().getTableDescriptor().getNameAsString() + "/" + regionEncodedName + "/" + familyName);
        FileStatus[] listStatus = fs.listStatus(p);
        int numberOfFiles = Integer.MAX_VALUE;
        try {
            numberOfFiles = listStatus.length;
        } catch (NullPointerException ex) {
        }
        long newest = Long.MIN_VALUE;
        for (FileStatus stat : listStatus) {

            if (stat.getModificationTime() > newest) {
                newest = stat.getModificationTime();
            }
        }
        return new Pair<Integer, Long>(numberOfFiles, newest);
    }

    /**
     * Asks the admin to compact by region name, major or minor according to the -c option; in dry
     * run it only prints.
     */
    private void doCompaction(byte[] regionName) throws IOException, InterruptedException {
        if (!dryRun) {
            if (majorCompact) {
                admin.majorCompact(regionName);
            } else {
                admin.compact(regionName);
            }
        } else {
            System.out.println(" ::: not compacting, dry run");
        }
    }

    /**
     * Compacts through a direct connection to the hosting region server instead of the admin; any
     * exception is logged and not rethrown.
     */
    private void doCompactionOwn(HRegionInfo hri, HServerAddress hsa) throws IOException {
        try {
            if (!dryRun) {
                HRegionInterface rs = admin.getConnection().getHRegionConnection(hsa);
                rs.compactRegion(hri, majorCompact);

            } else {
                System.out.println(" ::: not compacting, dry run");
            }
        } catch (Exception ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Requests a split by region name; in dry run it only prints.
     */
    private void doSplit(HRegionInfo hri) throws IOException, InterruptedException {
        if (!dryRun) {
            admin.split(hri.getRegionName());
        } else {
            System.out.println(" ::: not compacting, dry run");
        }
    }

    /**
     * Walks every region of the table and compacts those passing all filters: the optional region
     * name, at least storeFilesMoreThan files in the family, newest file older than the hour
     * cutoff, a region total below maxFileSize unless forced, and, with -nbo, an unbalanced
     * family. Each region is printed before the decision.
     */
    public void compactRegions(String columnFamilyName, int storeFilesMoreThan, int lastModifiedBeforeHours) throws IOException, Exception {
        Map<HRegionInfo, HServerAddress> regionsInfo = coll.getTable().getRegionsInfo();
        int counter = 1;
        int candidatesCounter = 0;
        for (Map.Entry<HRegionInfo, HServerAddress> ri : regionsInfo.entrySet()) {
            HRegionInfo regionInfo = ri.getKey();
            HServerAddress regionServer = ri.getValue();

            //extra check in case a region is passed as arg
            if (!regionName.isEmpty()) {
                if (!regionInfo.getEncodedName().equals(regionName)) {
                    // Regions skipped here do not advance the counter, so regionNumberLimit counts
                    // only regions that match the name filter.
                    continue;
                }
            }
            //cumpulsory filters
            Pair<Integer, Long> pair = getNumberOfFilesAndNewestForColumnFamily(regionInfo.getEncodedName(), columnFamilyName);

            // 60L keeps the arithmetic in long so large hour counts cannot overflow int; 6 hours
            // gives 21,600,000 ms. The default -1 moves the cutoff one hour into the future, so
            // recently written files still pass.
            long lastModifiedBeforeMilis = lastModifiedBeforeHours * 60L * 60 * 1000;

            long dirSize = getRegionFamilyDirSize(regionInfo.getEncodedName(), columnFamilyName);
            // An empty family name measures the whole region directory, which is the denominator
            // below.
            long totalDirSize = getRegionFamilyDirSize(regionInfo.getEncodedName(), "");
            // True when the family holds more than half the region's bytes; 7 GB of 10 GB gives
            // 0.7. With a zero total, 0/0 is NaN and so false.
            boolean unbalanced = ((float) dirSize) / ((float) totalDirSize) > 0.5;

            System.out.println(counter + ": Region: " + regionInfo.getEncodedName());
            System.out.println("    RN: " + regionInfo.getRegionNameAsString());
            System.out.println("    Address: " + regionServer);
            System.out.println("    Store files: " + pair.getFirst());
            System.out.println("    " + columnFamilyName + " Dir size: " + TableSplitAdmin.numberInGB(dirSize, true));
            System.out.println("    Total Dir size:     " + TableSplitAdmin.numberInGB(totalDirSize, true));
            System.out.println("    Unbalanced: " + unbalanced);
            // The default thresholds of -1 let any file count pass, since every count is at least
            // -1.
            if (pair.getFirst() >= storeFilesMoreThan
                    && System.currentTimeMillis() - lastModifiedBeforeMilis > pair.getSecond()) {
                // maxFileSize is the 12 GiB value set in useTable, so regions of 12 GiB or more
                // are compacted only with -force.
                if (maxFileSize > totalDirSize || force) {
                    boolean compact = false;
                    // compact ends up true unless -nbo is given and the region is not unbalanced.
                    if (!nonBalancedOnly) {
                        compact = true;
                    } else if (nonBalancedOnly) {
                        if (unbalanced) {
                            compact = true;
                        }
                    }


                    if (compact || force) {
                        candidatesCounter++;
                        System.out.println(" ----- " + candidatesCounter + ": CANDIDATE ----------------------");
                        System.out.println("    Compacting:");
                        try {
                            // NotServingRegionException is caught so one region being moved or
                            // offline does not stop the loop.
                            doCompaction(regionInfo.getRegionName());
                        } catch (NotServingRegionException ex) {
                            // region not currently served, log and go on with the next one
                            LogFactory.getLog(RegionUtility.class).warn(ex);
                        }
                    }
                }

                // Checked only for regions that passed the file-count and age filters, after their
                // compaction request; with -n 3 the method returns at the first such region seen
                // once the counter exceeds 3.
                if (counter > regionNumberLimit && regionNumberLimit != -1) {
                    return;
                }
            }

            counter++;
        }

    }

    /**
     * Switches the collection to the named table and prints the size limit later used by
     * compactRegions.
     */
    public void useTable(String tableName) throws IOException, InstantiationException, IllegalAccessException, Exception {
        coll.useTable(tableName);
        maxFileSize = coll.getTable().getTableDescriptor().getMaxFileSize();
        // The descriptor value read just above is replaced, so maxFileSize is always 12 GiB here.
        maxFileSize = DEFAULT_MAX_REGION_SIZE;
        System.out.println("MaxFileSize: " + TableSplitAdmin.numberInGB(maxFileSize, true));
    }

    /**
     * Greedily groups consecutive regions, in the map's iteration order, so each group's total
     * stays within maxRegionSizeInBytes, and prints group sizes and the resulting region count;
     * nothing is merged. With a 12 GiB limit and sizes 5, 5, 4, 13, 3 GiB, the groups are [5,5],
     * [4] and [3], and 13 stands alone.
     */
    public void findMergeCandidates() throws Exception {
        System.out.println("maxRegionSizeInBytes: " + TableSplitAdmin.numberInGB(maxRegionSizeInBytes, true));

        Map<HRegionInfo, HServerAddress> regionsInfo = coll.getTable().getRegionsInfo();
        long cumulSize = 0l;
        List<HRegionInfo> mergeIter = new ArrayList<HRegionInfo>();
        List<List<HRegionInfo>> merges = new ArrayList<List<HRegionInfo>>();

        for (Map.Entry<HRegionInfo, HServerAddress> ri : regionsInfo.entrySet()) {
            HRegionInfo regionInfo = ri.getKey();
            long totalDirSize = getRegionFamilyDirSize(regionInfo.getEncodedName(), "");
            if (cumulSize + totalDirSize > maxRegionSizeInBytes) {
                System.out.println("    Threshold reached: " + TableSplitAdmin.numberInGB(cumulSize, true));
                System.out.println("    Merge size: " + mergeIter.size());
                merges.add(mergeIter);
                mergeIter = new ArrayList<HRegionInfo>();

                // current region is not large enough to be big by itself
                if (totalDirSize <= maxRegionSizeInBytes) {
                    // add current region
                    mergeIter.add(regionInfo);
                    // The region that overflowed the previous group starts the next one, so its
                    // size becomes the new running total.
                    cumulSize = totalDirSize;
                } else {
                    // reset aggregation
                    cumulSize = 0;
                }

            } else {
                // add to merge list and continue
                mergeIter.add(regionInfo);
                cumulSize += totalDirSize;
            }

            System.out.println("Dir size: " + TableSplitAdmin.numberInGB(totalDirSize, true));
        }

        // add last fragment
        if (!mergeIter.isEmpty()) {
            System.out.println("    Threshold reached: " + TableSplitAdmin.numberInGB(cumulSize, true));
            System.out.println("    Merge size: " + mergeIter.size());
            merges.add(mergeIter);
        }

        System.out.println("After merge regions: " + merges.size());
    }

    /**
     * Requests a split for each selected region whose whole directory exceeds
     * maxRegionSizeInBytes, or for every selected region with -force, unless a splits directory
     * shows a split already running.
     */
    public void findSplitCandidates() throws Exception {
        System.out.println("maxRegionSizeInBytes: " + TableSplitAdmin.numberInGB(maxRegionSizeInBytes, true));

        Map<HRegionInfo, HServerAddress> regionsInfo = coll.getTable().getRegionsInfo();
        int counter = 1;

        for (Map.Entry<HRegionInfo, HServerAddress> ri : regionsInfo.entrySet()) {
            HRegionInfo regionInfo = ri.getKey();
            HServerAddress regionServer = ri.getValue();

            boolean splitBecauseOfName = false;

            String currRegionName = regionInfo.getEncodedName();
            // && binds tighter than ||, so this is true when no region filter is set or the name
            // matches it.
            if (!regionName.isEmpty() && currRegionName.equals(regionName) || regionName.isEmpty()) {
                splitBecauseOfName = true;
            }

            if (splitBecauseOfName) {
                long totalDirSize = getRegionFamilyDirSize(regionInfo.getEncodedName(), "");
                System.out.println(counter + ": Region: " + regionInfo.getEncodedName());
                System.out.println("    RN: " + regionInfo.getRegionNameAsString());
                System.out.println("    Address: " + regionServer);
                System.out.println("    Total Dir size:     " + TableSplitAdmin.numberInGB(totalDirSize, true));

                if (splitBecauseOfName && (force || (totalDirSize > maxRegionSizeInBytes))) {
                    if (!isRegionBeingSplit(currRegionName)) {
                        System.out.println("Spliting region: " + currRegionName);
                        doSplit(regionInfo);
                    } else {
                        System.out.println("Not spliting region, already being split: " + currRegionName);
                    }
                }

            }

            counter++;
        }

    }

    /**
     * Parses the command line into the instance fields, selects the table, then runs one mode; -c
     * wins over -m, which wins over -split, and with none of them nothing runs.
     */
    public void processInput(String[] args) throws Exception {

        //Options
        Options options = new Options();

        options.addOption("t", true, "HBase table name to investigate");
        options.addOption("c", true, "compact regions (m)ajor or (c)ompact");
        options.addOption("m", false, "find merge candidates");
        options.addOption("split", false, "split regions large than maxFileSize");
        options.addOption("size", true, "sets the max region size");
        options.addOption("f", true, "column family name");
        options.addOption("h", true, "last modified before X hours");
        options.addOption("s", true, "store files number greater than X ");
        options.addOption("n", true, "process first N regions ");
        options.addOption("dry", false, "dry run ");
        options.addOption("nbo", false, "non balanced only ");
        options.addOption("region", true, "this region only");
        options.addOption("force", false, "force operation");


        options.addOption("help", false, "option usage");

        CommandLineParser parser = new PosixParser();
        // PosixParser splits short options such as -dry into single letters unless the whole token
        // is a defined option.
        CommandLine cmd = parser.parse(options, args);

        // cmd has help, write usage and exit
        if (cmd.hasOption("help")) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("RegionUtility", options);
            // Prints usage and exits with status 1 before any table is opened.
            System.exit(1);
        }

        tableName = cmd.getOptionValue("t", "");
        dryRun = cmd.hasOption("dry");
        nonBalancedOnly = cmd.hasOption("nbo");
        force = cmd.hasOption("force");

        // -size is a plain byte count, parsed as a long; a non-numeric value throws
        // NumberFormatException.
        maxRegionSizeInBytes = Long.parseLong(cmd.getOptionValue("size", "" + DEFAULT_MAX_REGION_SIZE));
        regionNumberLimit = Integer.parseInt(cmd.getOptionValue("n", "-1"));

        // -1 for hours and store files means no threshold; see compactRegions.
        int lastModifiedBeforeHours = Integer.parseInt(cmd.getOptionValue("h", "-1"));
        int storeFilesMoreThan = Integer.parseInt(cmd.getOptionValue("s", "-1"));
        String columnFamilyName = cmd.getOptionValue("f", "");

        if (tableName.isEmpty()) {
            throw new Exception("Table name needs to be specified.");
        }

        // The table is selected before the region filter and mode are applied, so an unknown table
        // fails before any work.
        useTable(tableName);

        if (cmd.hasOption("region")) {
            regionName = cmd.getOptionValue("region", "");
        }

        if (cmd.hasOption("c")) {
            if (cmd.getOptionValue("c").equals("m")) {
                majorCompact = true;
            } else if (cmd.getOptionValue("c").equals("c")) {
                majorCompact = false;
            } else {
                throw new Exception("Unrecognized compaction method.");
            }
            if (cmd.hasOption("region")) {
                // With -region, this fails only when a family is given but neither -h nor -s;
                // without -f, an empty family makes the checks measure the whole region.
                if (lastModifiedBeforeHours == -1 && storeFilesMoreThan == -1 && !columnFamilyName.isEmpty()) {
                    throw new Exception("Both last modified and number of store files needs to be indicated.");
                }
            } else {
                if (columnFamilyName.isEmpty()) {
                    // Without -region the family defaults to the collection's content family.
                    columnFamilyName = ResourceColl.CONTENT_CF;
                }
            }

            compactRegions(columnFamilyName, storeFilesMoreThan, lastModifiedBeforeHours);

        } else if (cmd.hasOption("m")) {
            findMergeCandidates();
        } else if (cmd.hasOption("split")) {
            findSplitCandidates();
        }

    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws MasterNotRunningException, ZooKeeperConnectionException, IOException, Exception {

        // HBaseConfiguration.create loads the HBase settings from the classpath on top of the
        // Hadoop defaults.
        Configuration conf = HBaseConfiguration.create();

        RegionUtility ru = new RegionUtility(conf);
        ru.processInput(args);

    }
}
