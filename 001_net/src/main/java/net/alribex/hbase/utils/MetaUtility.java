/*
 * Command-line tool that, for one HBase table, lists the table's regions as recorded in the
 * catalog, checks whether an offline split parent's key range is fully covered by online daughter
 * regions whose directories exist in HDFS, and moves region directories to a chosen HDFS
 * directory. processInput must run first: it sets tableName, dryRun and movePath, which the other
 * methods read. The first method needing regions scans the catalog once into the shared sorted
 * regionMap, and later calls reuse it. Region sizes and moves go through the shared FileSystem,
 * and the directory moves happen only after the daughter check passes.
 */
package net.alribex.hbase.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.hbase.ResourceColl;
import net.alribex.utils.HdfsDir;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.ContentSummary;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HServerAddress;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.MetaScanner;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.FSHDFSUtils;
import org.apache.hadoop.hbase.util.Writables;

/**
 * Holds one table's catalog view and HDFS handle for a single command-line run; instances keep
 * mutable per-run state and are filled by processInput.
 */
public class MetaUtility {

    Configuration configuration;

    HTable table;
    /**
     * Handle on the catalog table, opened in the constructor.
     */
    HTable metaTable;
    /**
     * Null until processInput reads the -t option; the catalog scan and every HDFS path built here
     * depend on it.
     */
    private String tableName;

    /**
     * Filled by getAllRegionsInfo as a TreeMap, so iteration follows HRegionInfo ordering. A null
     * value means the catalog row had no server column. The floorEntry lookup in the daughter
     * check casts it to TreeMap.
     */
    Map<HRegionInfo, HServerAddress> regionMap;

    private FileSystem fs;

    /**
     * When true, moveDirInHdfs prints the planned move but does not rename, so it reports false
     * and the moved counters stay at zero.
     */
    private boolean dryRun;

    ResourceColl meta;

    /**
     * Destination root for moved directories, set from -move or -moveNotInMeta; destPathExists
     * checks this field.
     */
    private Path movePath;

    private static final Log LOG = LogFactory.getLog(MetaUtility.class);

    /**
     * Opens the catalog table and the FileSystem from the same configuration and points the
     * ResourceColl at the ".META." table, so the configuration must already reach the cluster.
     */
    public MetaUtility(Configuration c) throws IOException, InstantiationException, IllegalAccessException {
        this.configuration = c;
        metaTable = new HTable(c, HConstants.META_TABLE_NAME);
        this.fs = FileSystem.get(configuration);
        this.meta = new ResourceColl(c);
        this.meta.useTable(".META.");
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Scans only on the first call; later calls keep the cached map, so catalog changes made
     * during the run are not seen.
     */
    public void initRegionMap() throws IOException {
        if (regionMap == null) {
            regionMap = getAllRegionsInfo();
        }
    }

    /**
     * Replaces regionMap with a fresh TreeMap on every call and fills it from a catalog scan of
     * the current table, so tableName must be set beforehand.
     */
    public Map<HRegionInfo, HServerAddress> getAllRegionsInfo() throws IOException {

        System.out.println("Getting all region info.");

        regionMap = new TreeMap<HRegionInfo, HServerAddress>();

        MetaScanner.MetaScannerVisitor visitor = new MetaScanner.TableMetaScannerVisitor(configuration, Bytes.toBytes(getTableName())) {

            @Override
            public boolean processRowInternal(Result rowResult) throws IOException {

                // Each catalog row's region descriptor is deserialized from the catalog family's
                // regioninfo column.
                HRegionInfo info = Writables.getHRegionInfo(rowResult.getValue(HConstants.CATALOG_FAMILY, HConstants.REGIONINFO_QUALIFIER));

                HServerAddress server = null;
                // The server column holds "host:port"; for example "host1:60020" gives host
                // "host1" and port 60020. Rows with a missing or empty value keep a null address.
                byte[] value = rowResult.getValue(HConstants.CATALOG_FAMILY, HConstants.SERVER_QUALIFIER);
                if (value != null && value.length > 0) {
                    String address = Bytes.toString(value);
                    String[] parts = address.split(":");
                    server = new HServerAddress(parts[0], Integer.parseInt(parts[1]));
                }

                // Regions that compare equal under HRegionInfo ordering share one key, and the
                // later row replaces the earlier one.
                regionMap.put(info, server);

                // Returning true tells the scanner to go on to the next catalog row.
                return true;
            }

            @Override
            public void close() throws IOException {
            }
        };

        // Scans the catalog starting at the table name's row, feeding each row to the visitor
        // above.
        MetaScanner.metaScan(configuration, visitor, Bytes.toBytes(tableName));

        System.out.println("Getting all region info. -- DONE");

        LOG.info("Size of regionsInfo: " + regionMap.size());

        return regionMap;
    }

    /**
     * Check that destPath exists.
     * For avoiding probably typos in the destination path which would create a new non existing path where the 
     * asked path was intended to be existing.
     */
    private boolean destPathExists() {

        // Any IOException while building the HdfsDir for movePath is reported as the directory not
        // existing.
        try {
            HdfsDir dir = new HdfsDir(fs, movePath);
            return dir.isDir();
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Runs the daughter sequence check before moving.
     */
    public boolean moveOfflineSplitParentDir(HRegionInfo splitParent) {
        return moveOfflineSplitParentDir(splitParent, true);
    }

    /**
     * With checkSequence the directory is moved only if the quiet daughter check passes. Any
     * exception is logged and the result is false. regionMap must already be loaded, because the
     * check reads it.
     */
    public boolean moveOfflineSplitParentDir(HRegionInfo splitParent, boolean checkSequence) {

        boolean moved = false;

        if (!splitParent.isOffline()) {
            System.out.println("skipping region, not offline: " + splitParent.getRegionNameAsString());
        }

        try {

            boolean sequenceOK = false;

            if (checkSequence) {
                // Quiet mode: the check prints nothing, only its boolean is used.
                sequenceOK = checkIfAllDaughterRegionsAreOnlineAndInHDFS(splitParent, true);
            }

            if (!checkSequence || sequenceOK) {
                moved = moveDirInHdfs(splitParent, movePath);
            }
        } catch (IOException ex) {
            // Failures are logged through java.util.logging rather than the commons Log used
            // elsewhere; the caller sees only false.
            Logger.getLogger(MetaUtility.class.getName()).log(Level.SEVERE, ex.getLocalizedMessage(), ex);
        } catch (Exception ex) {
            Logger.getLogger(MetaUtility.class.getName()).log(Level.SEVERE, ex.getLocalizedMessage(), ex);
        }

        return moved;
    }

    /**
     * Source directory is root/table/encodedName. For example, root "/hbase", table "t1" and
     * encoded name "abc" give "/hbase/t1/abc". The root comes from the hbase.rootdir setting,
     * falling back to RegionUtility.HBASE_DIR. Throws IOException when the destination is missing
     * rather than returning false.
     */
    public boolean moveDirInHdfs(HRegionInfo splitParent, Path baseMovePath) throws IOException {

        boolean moved = false;

        String HBASE_DIR = fs.getConf().get(HConstants.HBASE_DIR, RegionUtility.HBASE_DIR);
        Path p = new Path(HBASE_DIR + "/" + tableName + "/" + splitParent.getEncodedName());

        if (destPathExists()) {

            HdfsDir dir = new HdfsDir(fs, baseMovePath);
            HdfsDir tableDir;

            // Reuses the table-named subdirectory under the destination when it can be opened,
            // otherwise creates it, so directories of one table collect in one place.
            try {
                tableDir = new HdfsDir(fs, new Path(baseMovePath, tableName));
            } catch (IOException ex) {
                tableDir = dir.createSubdir(tableName);
            }

            // The rename target is the table subdirectory itself. Under HDFS rename rules, moving
            // into an existing directory places the region directory inside it, as in
            // destination/t1/abc.
            Path newPath = tableDir.getPath();

            System.out.println("Moving: " + p);
            System.out.println("TO: " + newPath);

            if (!dryRun) {
                // FileSystem.rename reports many failures by returning false, which is passed back
                // as the moved flag.
                moved = fs.rename(p, newPath);
            } else {
                System.out.println("--- DRY RUN");
            }

            System.out.println("directory moved: " + moved);

        } else {
            throw new IOException("Destination path does not exist: " + baseMovePath);
        }
        
        return moved;
    }

    /**
     * The check whether all the daughter regions are present in the META table
     * and HDFS file system.
     *
     * @param splitParent The parent of the split.
     * @param getInfoAsString A. If true, the test will run in quite mode and
     * solely the answear yes/no will get out to the System.out / terminal. B.
     * If false, the process will output details regarding each daughter region.
     * @return true if the daughter sequence is complete and without holes
     */
    public boolean checkIfAllDaughterRegionsAreOnlineAndInHDFS(HRegionInfo splitParent, boolean getInfoAsString) {
        // Assumes the parent is a key of regionMap, so the walk starts at its own index.
        return checkIfAllDaughterRegionsAreOnlineAndInHDFS(splitParent, getInfoAsString, true);
    }

    /**
     * The check whether all the daughter regions are present in the META table
     * and HDFS file system.
     *
     * @param splitParent The parent of the split.
     * @param getInfoAsString A. If true, the test will run in quite mode and
     * solely the answear yes/no will get out to the System.out / terminal. B.
     * If false, the process will output details regarding each daughter region.
     * @param splitParentInMeta When true that means that the region splitParent
     * exists in META table. If false splitParent meta record does not exist.
     * Based on the value, the daughter sequence is searched for going the
     * regionMap forward starting with the regionInfo splitParent or from the
     * regionInfo that has the nearest start key.
     * @return true if the daughter sequence is complete and without holes
     */
    public boolean checkIfAllDaughterRegionsAreOnlineAndInHDFS(HRegionInfo splitParent, boolean getInfoAsString, boolean splitParentInMeta) {

        // Keys are compared as decoded strings. An empty end key marks the table's last region.
        String startRow = Bytes.toString(splitParent.getStartKey());
        String endRow = Bytes.toString(splitParent.getEndKey());

        boolean holeInTheDaughterRegions = false;
        boolean done = false;
        // Start key the next online daughter must have; it advances to each matching daughter's
        // end key.
        String currStartRow = startRow;
        // Position number passed to outRegion for the printed listing.
        int counter = 0;

        long onlineRegionsSize = 0;
        long offlineRegionsSize = 0;

        // Copy of the keys in sorted order so a ListIterator can be placed by index and moved both
        // ways. When splitParentInMeta is true, splitParent must be a key, since indexOf supplies
        // the start index.
        List list = new ArrayList<HRegionInfo>(regionMap.keySet());

        ListIterator<HRegionInfo> listIterator = null;

        if (splitParentInMeta) {
            listIterator = list.listIterator(list.indexOf(splitParent));
        } else {
            // get the daughter regions from the list, if the list contains a region than one of the daughters
            Map.Entry<HRegionInfo, HServerAddress> floor = ((TreeMap<HRegionInfo, HServerAddress>) regionMap).floorEntry(splitParent);
            HRegionInfo closestRegion = floor == null ? null : floor.getKey();
            // still it does not have to exactly match the splitParent region
            listIterator = list.listIterator(closestRegion == null ? 0 : list.indexOf(closestRegion));

            if (!getInfoAsString) {
                // Verbose mode prints the parent first with an empty address and counter 0;
                // outRegion also measures its directory, if any.
                outRegion(splitParent, new HServerAddress(), 0, false);
            }
        }

        // go backward to the first region having the split parent's start key
        while (listIterator.hasPrevious()) {

            // The iterator cursor sits just before the start region, so previous() first yields
            // the region before it.
            HRegionInfo daughter = listIterator.previous();
            int result = Bytes.compareTo(daughter.getStartKey(), splitParent.getStartKey());

            // On the first region with a different start key, next() returns that same region and
            // leaves the cursor after it, so the forward walk begins with the first region sharing
            // the parent's start key.
            if (result != 0) {

                // the current - go one step forward
                listIterator.next();
                break;
            }
        }

        // go through the daughter sequence
        while (listIterator.hasNext()) {

            // Counts every region visited, offline ones included.
            counter++;

            HRegionInfo daughter = listIterator.next();

            long regionTotalSize = 0;
            regionTotalSize = outRegion(daughter, regionMap.get(daughter), counter, getInfoAsString);

            // Offline regions, such as the parent itself or older split parents, add only to the
            // offline size and skip the key and end checks. The parent's own end key therefore
            // cannot end the walk.
            if (daughter.isOffline()) {
                offlineRegionsSize += Math.max(regionTotalSize, 0);
                continue;
            }

            // An online daughter whose directory is missing in HDFS breaks the sequence.
            if (regionTotalSize < 0) {
                holeInTheDaughterRegions = true;
                regionTotalSize = 0;
            }
            onlineRegionsSize += regionTotalSize;

            String dStartRow = Bytes.toString(daughter.getStartKey());
            String dEndRow = Bytes.toString(daughter.getEndKey());

            // Daughters must chain exactly. For a parent [a, d), daughter [a, b) moves
            // currStartRow to b and [b, d) moves it to d. A daughter starting elsewhere marks a
            // hole and leaves currStartRow unchanged.
            if (currStartRow.equals(dStartRow)) {
                currStartRow = dEndRow;
            } else {

                holeInTheDaughterRegions = true;
                if (!getInfoAsString) {
                    System.out.println("!!!!!!!! A hole in the region sequence.");
                    System.out.println(currStartRow);
                    System.out.println(dStartRow);
                }

            }

            // compare the end keys
            if (dEndRow.compareTo(endRow) == 0) {
                // Only an online daughter ending exactly at the parent's end key completes the
                // sequence. An end key past the parent's stops the walk without success. When the
                // parent's end key is empty, that stop is disabled, because every non-empty key
                // sorts after "", and only a daughter also ending in "" completes it.
                done = true;

                if (!getInfoAsString) {
                    System.out.println("Sequence complete.");
                }

                break;
            } else if (dEndRow.compareTo(endRow) > 0 && !endRow.equals("")) {
                // the end row is before the current end row, => not done with the sequence of daughters
                // but not necessary to continue.
                break;
            }
        }

        // True needs both: no hole or missing daughter directory, and an online daughter reaching
        // the parent's end key. Running out of regions first gives false.
        if (!holeInTheDaughterRegions && done) {

            if (!getInfoAsString) {
                System.out.println("offline regions (split parents) overall size: " + TableSplitAdmin.numberInGB(offlineRegionsSize, true));
                System.out.println("online regions (split daugthers) overall size: " + TableSplitAdmin.numberInGB(onlineRegionsSize, true));
            }

            return true;
        } else {
            if (!getInfoAsString) {
                System.out.println("There was at least one hole found in the region sequence or end of sequence not found."); // or done = false
            }
            return false;
        }
    }

    /**
     * Finds the region by its encoded name and checks its daughter sequence.
     *
     * @throws java.io.IOException
     */
    public boolean checkDaughterSequence(String regionEncodedName, boolean getInfoAsString) throws IOException {

        // Loads the region map if needed, then finds the region by a linear scan over encoded
        // names. The counter is its 1-based position in sorted order.
        initRegionMap();

        int counter = 1;

        boolean found = false;

        for (Map.Entry<HRegionInfo, HServerAddress> ri : regionMap.entrySet()) {

            HRegionInfo regionInfo = ri.getKey();
            HServerAddress regionServer = ri.getValue();

            if (regionInfo.getEncodedName().equals(regionEncodedName)) {

                if (!getInfoAsString) {
                    System.out.println("Split parent: ");
                }
                // Prints the parent's details, except in quiet mode.
                outRegion(regionInfo, regionServer, counter, getInfoAsString);
                if (!getInfoAsString) {
                    System.out.println("----------------------");
                }

                found = true;

                // check whether all the daughter sequence regions are online
                return checkIfAllDaughterRegionsAreOnlineAndInHDFS(regionInfo, getInfoAsString);
            }
            counter++;
        }

        if (!found) {
            System.out.println("Region '" + regionEncodedName + "' not found!!");
        }

        return false;
    }

    /**
     * Always prints the full details.
     */
    public long outRegion(HRegionInfo regionInfo, HServerAddress regionServer, int counter) {
        return outRegion(regionInfo, regionServer, counter, false);
    }

    /**
     * Returns the region directory's size, or -1 when it could not be measured. When
     * onlyCounterAsOutput is true nothing is printed; the directory is still measured. The size is
     * measured with an empty family name.
     */
    public long outRegion(HRegionInfo regionInfo, HServerAddress regionServer, int counter, boolean onlyCounterAsOutput) {

        boolean notFound = true;

        long totalDirSize = 0;
        try {
            // A region whose directory cannot be measured is logged and returned as -1, so the
            // sequence check can tell it from an empty one.
            totalDirSize = RegionUtility.getRegionFamilyDirSize(fs, tableName, regionInfo.getEncodedName(), "");
            notFound = false;
        } catch (IOException ex) {
            Logger.getLogger(MetaUtility.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(MetaUtility.class.getName()).log(Level.SEVERE, null, ex);
        }

        if (!onlyCounterAsOutput) {
            System.out.println(counter + ": Region: " + regionInfo.getEncodedName());
            System.out.println("    RN: " + regionInfo.getRegionNameAsString());
            System.out.println("    END: " + Bytes.toString(regionInfo.getEndKey()));
            System.out.println("    Address: " + regionServer);
            System.out.println("    Offline: " + regionInfo.isOffline());
            System.out.println("    Split: " + regionInfo.isSplit());
            System.out.println("    SplitParent: " + regionInfo.isSplitParent());
            if (!notFound) {
                System.out.println("    Total Dir size:     " + TableSplitAdmin.numberInGB(totalDirSize, true));
            } else {
                System.out.println("    Total Dir size:     DIR NOT FOUND!!");
            }
        }

        return notFound ? -1 : totalDirSize;
    }

    public void outRegions() throws IOException {

        // Prints every region in sorted order, numbered from 1, measuring each directory in HDFS.
        initRegionMap();

        int counter = 1;

        for (Map.Entry<HRegionInfo, HServerAddress> ri : regionMap.entrySet()) {

            HRegionInfo regionInfo = ri.getKey();
            HServerAddress regionServer = ri.getValue();

            outRegion(regionInfo, regionServer, counter);

            counter++;
        }
    }

    public void processInput(String[] args) throws Exception {

        // Only the first present option in the order -oa, -top, -move, -moveNotInMeta, -seq is
        // run. With none of them nothing happens after parsing. -seq also needs -region.
        Options options = new Options();
        options.addOption("t", true, "table name");
        options.addOption("oa", false, "output all regions");
        options.addOption("region", true, "region encoded name");
        options.addOption("seq", false, "daughter region sequence check");
        options.addOption("top", false, "list all top level split parents");
        options.addOption("move", true, "move offline split parents to this directory - !! not advisableto use, "
                + "it might move offline split parents reference by online references, waiting fora split to be finished");
        options.addOption("moveNotInMeta", true, "get regions not in META but in HDFS, move these to this directory, "
                + "check whether the online daughter sequence exists");
        options.addOption("dry", false, "if only test is needed");
        options.addOption("help", false, "help");

        CommandLineParser parser = new PosixParser();
        CommandLine cmd = parser.parse(options, args);

        if (cmd.hasOption("help")) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("MetaUtility", options);
            // Help and a missing -t both end the JVM with status 1 before any catalog or HDFS
            // work.
            System.exit(1);
        }

        // Set before any action runs, so every move path sees the dry-run flag.
        dryRun = cmd.hasOption("dry");

        if (cmd.hasOption("t")) {
            this.tableName = cmd.getOptionValue("t");
        } else {
            System.out.println("Specify table name.");
            System.exit(1);
        }

        if (cmd.hasOption("oa")) {
            outRegions();
        } else if (cmd.hasOption("top")) {
            findAllTopLevelSplitParents();
        } else if (cmd.hasOption("move")) {
            this.movePath = new Path(cmd.getOptionValue("move"));
            moveOfflineSplitParents();
        } else if (cmd.hasOption("moveNotInMeta")) {
            this.movePath = new Path(cmd.getOptionValue("moveNotInMeta"));
            moveNotInMeta();
        } else if (cmd.hasOption("seq")) {

            if (cmd.hasOption("region")) {
                checkDaughterSequence(cmd.getOptionValue("region"), false);
            } else {
                throw new Exception("Specify split parent region using -region option.");
            }
        }
    }

    /**
     * Walks the sorted regions counting runs of consecutive offline regions and keeping the last
     * one. When an online region follows a run, it prints the run length and checks that last
     * region's daughter sequence in quiet mode. A run at the very end of the map is never
     * reported.
     */
    public void findAllTopLevelSplitParents() throws IOException {

        initRegionMap();

        HRegionInfo lastRI = null;
        int streak = 0;

        int movedCounter = 0;

        boolean reInit = false;
        for (HRegionInfo ri : regionMap.keySet()) {

            if (ri.isOffline()) {
                streak++;
                lastRI = ri;
            } else {
                if (lastRI != null) {
                    reInit = true;
                }
            }

            if (reInit) {

                System.out.println("Streak: " + streak);
                System.out.println("RN: " + lastRI.getRegionNameAsString());

                // Looks the region up again by encoded name, which rescans the map for every
                // reported run.
                boolean daughterSequenceOK = checkDaughterSequence(lastRI.getEncodedName(), true);

                System.out.println("daughterSequenceOK: " + daughterSequenceOK);

                lastRI = null;
                streak = 0;

                reInit = false;
            }
        }
    }

    /**
     * Checks each offline region in quiet mode. Passing ones are counted as candidates and moved,
     * but only when movePath is set. moveOfflineSplitParentDir repeats the same check before
     * renaming.
     */
    public void moveOfflineSplitParents() throws IOException {

        initRegionMap();

        boolean reInit = false;

        int movedCounter = 0;
        int offlineCounter = 0;

        for (HRegionInfo ri : regionMap.keySet()) {

            if (ri.isOffline()) {

                System.out.println("RN: " + ri.getRegionNameAsString());

                boolean daughterSequenceOK = checkIfAllDaughterRegionsAreOnlineAndInHDFS(ri, true);

                System.out.println("daughterSequenceOK: " + daughterSequenceOK);

                if (daughterSequenceOK) {

                    if (movePath != null) {
                        offlineCounter++;
                        if (moveOfflineSplitParentDir(ri)) {
                            movedCounter++;
                        }
                    }
                }

            }
        }

        System.out.println("Move candidates: " + offlineCounter);
        System.out.println("Moved regions: " + movedCounter);
    }

    /**
     * Lists the region directories under root/table, using the same root lookup as moveDirInHdfs.
     */
    public List<Path> getAllRegionDirs() throws IOException {
        String hBaseDir = fs.getConf().get(HConstants.HBASE_DIR, RegionUtility.HBASE_DIR);
        Path p = new Path(hBaseDir + "/" + tableName);
        return FSHDFSUtils.getRegionDirs(fs, p);
    }

    /**
     * Get regions present in the HDFS and not in META table.
     *
     * @throws IOException
     */
    public List<Path> getRegionsInHDFSNotInMeta() throws IOException {

        // A directory whose name matches no encoded region name in the catalog map is returned.
        // For example, directories abc and def with only abc in the catalog give [def].
        initRegionMap();

        List<Path> regionDirs = getAllRegionDirs();

        Set<String> regionNames = new HashSet<String>();

        for (HRegionInfo hri : regionMap.keySet()) {
            regionNames.add(hri.getEncodedName());
        }

        List<Path> inHDFSNotInMeta = new ArrayList();

        for (Path p : regionDirs) {
            if (!regionNames.contains(p.getName())) {
                inHDFSNotInMeta.add(p);
            }
        }

        return inHDFSNotInMeta;
    }

    /**
     * Move regions that are present in HDFS but not in the META table.
     * @throws IOException 
     */
    public void moveNotInMeta() throws IOException {

        // Each HDFS-only directory's size is logged and added to the total whether or not it
        // moves. It moves only if its stored region descriptor reads correctly and the verbose
        // daughter check, searching from the nearest catalog region, passes.
        LOG.info("Moving regions present in HDFS but not in META.");

        if (movePath == null) {
            // Checked up front so no directory is read before a destination is known.
            throw new IOException("Destination path is null");
        }

        List<Path> regionsInHDFSNotInMeta = getRegionsInHDFSNotInMeta();

        long total = 0;

        int movedCounter = 0;
        int notPassedCounter = 0;

        for (Path p : regionsInHDFSNotInMeta) {

            ContentSummary contentSummary = fs.getContentSummary(p);

            LOG.info(TableSplitAdmin.numberInGB(contentSummary.getLength(), true) + " " + p);

            HRegionInfo hri = new HRegionInfo();

            try {

                // Deserializes the region descriptor from the directory's .regioninfo file as a
                // Writable.
                hri.readFields(fs.open(new Path(p, ".regioninfo")));

                // Verbose mode, with the parent treated as absent from the catalog so the walk
                // starts from the floor entry.
                boolean check = checkIfAllDaughterRegionsAreOnlineAndInHDFS(hri, false, false);

                if (check) {
                    if (moveDirInHdfs(hri, movePath)) {
                        movedCounter++;
                    }
                } else {
                    notPassedCounter++;
                }

            } catch (IOException ex) {
                // Any IOException here, whether from reading the file or from moveDirInHdfs
                // (including a missing destination), is logged with this one message and the loop
                // goes on.
                LOG.error("cannot read the RegionInfo object.");
            }

            total += contentSummary.getLength();

        }

        LOG.info("total size: " + TableSplitAdmin.numberInGB(total, true));
        LOG.info("Number of region in HDFS and not in META: " + regionsInHDFSNotInMeta.size());
        LOG.info("Total dirs moved: " + movedCounter);
        LOG.info("sequence not correct number: " + notPassedCounter);
    }

    /**
     * Examples: -t tableName -move . -moveNotInMeta /somePath/ -top
     */
    public static void main(String args[]) throws MasterNotRunningException, ZooKeeperConnectionException, IOException, Exception {

        // Builds the HBase configuration from the classpath resources and passes the arguments
        // straight to processInput.
        Configuration conf = HBaseConfiguration.create();

        MetaUtility metaUtility = new MetaUtility(conf);

        metaUtility.processInput(args);

    }
}
