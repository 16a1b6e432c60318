package net.alribex.hbase.utils;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.hbase.ResourceColl;
import net.alribex.utils.HashMapSet;
import net.alribex.utils.Utils;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.UnknownRegionException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Class for balancing regions for given hbase table.
 * can move regions in order to have:
 * same number of regions in all RSs.
 * 
 */
public class BalanceTableRegions {

    /**
     * The map of server to region set also receives servers with no regions of the table, so every
     * live server takes part in balancing.
     */
    ResourceColl coll; /* communication collection*/
    HBaseAdmin admin; /* admin for moving regions */
    HashMapSet<ServerName, HRegionInfo> RSsAndRegions = new HashMapSet<ServerName, HRegionInfo>(); /* regions sets of rs's*/
    private String tableName; /* hbase table name */
    private boolean dryRun; /* is it dry run */

    public BalanceTableRegions() throws MasterNotRunningException, ZooKeeperConnectionException, IOException {
        Configuration conf = HBaseConfiguration.create();
        coll = new ResourceColl(conf);
        admin = new HBaseAdmin(coll.getConfiguration());
    }

    /* gathers regions */
    void balance() throws Exception {
        NavigableMap<HRegionInfo, ServerName> regionLocations = coll.getTable().getRegionLocations();
        for (Map.Entry<HRegionInfo, ServerName> ri : regionLocations.entrySet()) {
            HRegionInfo regionInfo = ri.getKey();
            ServerName regionServer = ri.getValue();
            // Region locations are filtered by table name before being grouped per server.
            if (Bytes.toString(regionInfo.getTableName()).equals(tableName)) {
                RSsAndRegions.putItem(regionServer, regionInfo);
            }
        }

        // add regionservers that doesnt have this table's regions
        for (ServerName regionServer : admin.getMaster().getClusterStatus().getServers()) {
            RSsAndRegions.createEmptyMember(regionServer);
        }

        System.out.println("Regions of table: " + tableName);
        System.out.println(RSsAndRegions.getStatString());
        System.out.println("average region number: " + RSsAndRegions.getAvgSetSize());


        balanceRegions();

    }

    /* actual balancing
     * all regions are evenly moved out
     * */
    public void balanceRegions() throws MasterNotRunningException, ZooKeeperConnectionException {

        // The average is rounded down, so servers above it carry a positive balance and the
        // leftover from uneven division is spread one region per server, senders first. For
        // example sizes 5,2,2 give average 3 and balances 2,-1,-1.
        int average = (int) Math.floor(RSsAndRegions.getAvgSetSize());
        // The server list and the size array are both taken from the same map, so index i in
        // balances is assumed to denote RSs.get(i).
        List<ServerName> RSs = new ArrayList<ServerName>(RSsAndRegions.keySet());

        // each rs's balance = rs's regions count - average
        int[] sizes = RSsAndRegions.getSetsSizes();
        int[] balances = new int[sizes.length];
        int remainder = 0; /* regions left over after giving each rs the average */
        for (int i = 0; i < sizes.length; i++) {
            remainder += sizes[i] - average;
        }
        for (int i = 0; i < sizes.length; i++) {
            balances[i] = sizes[i] - average;
            if (balances[i] > 0 && remainder > 0) {
                balances[i]--;
                remainder--;
            }
        }
        for (int i = 0; i < sizes.length; i++) {
            if (sizes[i] <= average && remainder > 0) {
                balances[i]--;
                remainder--;
            }
        }
        Utils.outArray(balances);

        // finds fist positive balance
        for (int i = 0; i < balances.length; i++) {
            if (balances[i] > 0) {
                int howMany = balances[i];
                // Regions already moved away from server i are skipped on the next move so the
                // same regions are not picked twice.
                int skip = 0; /* offset for sampling balance regions */
                // finds first negative balance
                for (int j = 0; j < balances.length; j++) {
                    if (balances[j] < 0) {
                        int diff = balances[j] + balances[i]; /* combined balance of i'th and j'th balancer */
                        // if diff is not positive, move the whole positive balance of i'th balancer
                        if (diff <= 0) {
                            balanceRegionServer(RSs.get(i), RSs.get(j), balances[i], skip);
                            skip += balances[i];
                            balances[i] = 0;
                            balances[j] = diff;
                            break; /* end balancing this i'th balancer*/
                        // if diff is positive move negative balance of j'th balancer.
                        } else {
                            // The deficit of j is smaller than the surplus of i: fill j completely
                            // and continue with the next receiver.
                            balanceRegionServer(RSs.get(i), RSs.get(j), Math.abs(balances[j]), skip);
                            skip += Math.abs(balances[j]);
                            balances[i] = diff;
                            balances[j] = 0;
                        }
                    }
                }
            }
        }

        System.out.println("balances after:");
        Utils.outArray(balances);
    }

    /*get first howMany regions
     * previously skipping skip regions*/
    private List<HRegionInfo> getRandomRegions(ServerName rs, int howMany, int skip) {
        // Takes the regions in the set's iteration order, not random ones, starting after skip of
        // them.
        List<HRegionInfo> allRegions = new ArrayList<HRegionInfo>(RSsAndRegions.get(rs));
        List ret = new ArrayList<HRegionInfo>();
        int counter = 0;
        for (HRegionInfo region : allRegions) {
            if (counter >= skip) {
                ret.add(region);
            }
            if (ret.size() >= howMany) {
                break;
            }
            counter++;
        }
        return ret;
    }

    /**
     * does actual move
     * 
     * @param originator from rs
     * @param target to rs
     * @param howManyToMove actual count
     * @param skip how many regions to skip
     */
    private void balanceRegionServer(ServerName originator, ServerName target, int howManyToMove, int skip) throws MasterNotRunningException, ZooKeeperConnectionException {
        System.out.println("Moving " + howManyToMove + " regions from: " + originator.getHostname() + " to: " + target.getServerName());
        // In a dry run only the planned moves are printed; no region is moved.
        if (!dryRun) {

            int notMoved = 0;
            // get regions to move
            List<HRegionInfo> randomRegions = getRandomRegions(originator, howManyToMove, skip);
            // move each region
            for (HRegionInfo region : randomRegions) {
                try {
                    // A failing move is counted and logged, and the remaining regions are still
                    // attempted.
                    admin.move(region.getEncodedNameAsBytes(), Bytes.toBytes(target.getServerName()));
                } catch (UndeclaredThrowableException ex) {
                    notMoved++;
                    Logger.getLogger(BalanceTableRegions.class.getName()).log(Level.SEVERE, ex.getLocalizedMessage());
                } catch (UnknownRegionException ex) {
                    notMoved++;
                    Logger.getLogger(BalanceTableRegions.class.getName()).log(Level.SEVERE, ex.getLocalizedMessage());
                }

            }

	    System.out.println("problem: " + notMoved);

        } else {
            System.out.println(" :: not moving - dry run");
        }
    }

    /*input processing*/
    public void processInput(String[] args) throws Exception {

        Options options = new Options();
        options.addOption("t", true, "HBase table name to investigate");
        options.addOption("dry", false, "dry run ");
        options.addOption("help", false, "option usage");
        CommandLineParser parser = new PosixParser();
        CommandLine cmd = parser.parse(options, args);

        if (cmd.hasOption("help")) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("BalanceTableRegions", options);
            System.exit(1);
        }

        // table
        tableName = cmd.getOptionValue("t", "");
        coll.useTable(tableName);

        dryRun = cmd.hasOption("dry");

        balance();
    }

    public static void main(String[] args) throws MasterNotRunningException, ZooKeeperConnectionException, IOException, Exception {
        BalanceTableRegions br = new BalanceTableRegions();
        br.processInput(args);
    }
}
