/*
 * Builds an HBase client configuration and uses it to list one table's regions from the meta
 * catalogue. The retry and timeout settings are fixed; the cluster addresses are chosen by the
 * JVM's user name. listRegionsFromMeta filters all regions by table name, orders them by start key
 * and prints each one with a check that its start key equals the previous region's end key. While
 * scanning, it times each step and sends the timings through writeStat, which posts a text line to
 * a metrics socket only for one particular account. main runs the listing for a fixed table name.
 */
package net.alribex.hbase.utils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.utils.TrackerNumber;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.MetaScanner;
import org.apache.hadoop.hbase.util.Bytes;

public class TestAtriumHBaseMeta {

    /**
     * Looks up HBaseConfiguration.create by reflection; when that method is missing, the
     * NoSuchMethodException handler builds the configuration with the constructor instead.
     */
    public static Configuration getHBConfiguration() {
        Object conf = HBaseConfiguration.create();
        boolean confCreated = false;
        try {
            Class hbaseConfClass = Class.forName("org.apache.hadoop.hbase.HBaseConfiguration");
            Method createMethod = hbaseConfClass.getMethod("create");
            createMethod.invoke(hbaseConfClass);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(TestAtriumHBaseMeta.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalArgumentException ex) {
            Logger.getLogger(TestAtriumHBaseMeta.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InvocationTargetException ex) {
            Logger.getLogger(TestAtriumHBaseMeta.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchMethodException ex) {
            confCreated = true;
            conf = new HBaseConfiguration();
        } catch (SecurityException ex) {
            Logger.getLogger(TestAtriumHBaseMeta.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(TestAtriumHBaseMeta.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Whenever confCreated is still false, including after a successful reflective call, a new
        // configuration from the constructor replaces the earlier object, so every path returns a
        // constructor-built configuration.
        if (!confCreated) {
            conf = new HBaseConfiguration();
        }

        ((Configuration) conf).set("hbase.master.port", "60000");
        ((Configuration) conf).set("zookeeper.session.timeout", "120000");
        ((Configuration) conf).set("hbase.client.pause", "10000");
        ((Configuration) conf).set("hbase.client.retries.number", "30");

        // Cluster endpoints depend on the OS account running the JVM: one account gets a single
        // host as master and quorum, and every other account gets a three-host quorum on client
        // port 38222.
        String currentUser = System.getProperty("user.name");
        if (currentUser.equals("devuser")) {
            ((Configuration) conf).set("hbase.master", "node1.example");
            ((Configuration) conf).set("hbase.zookeeper.quorum", "node1.example");
        } else {
            ((Configuration) conf).set("hbase.zookeeper.property.clientPort", "38222");
            ((Configuration) conf).set("hbase.master", "master-node.example");
            ((Configuration) conf).set("hbase.zookeeper.quorum", "203.0.113.76,203.0.113.67,203.0.113.69");
        }


        return (Configuration) conf;
    }

    public static void listRegions(String tableName) throws MasterNotRunningException, ZooKeeperConnectionException, IOException {
        HBaseAdmin admin = new HBaseAdmin(TestAtriumHBaseMeta.getHBConfiguration());
        admin.getTableDescriptor(Bytes.toBytes(tableName));

    }

    /**
     * Scans every region in the catalogue and keeps this table's regions in a TreeMap keyed by the
     * start key, decoded with the platform charset. They therefore print in String order, and a
     * repeated start key keeps only the last region.
     */
    public static void listRegionsFromMeta(String tableName) throws IOException {
        TrackerNumber tracker = new TrackerNumber();

        List<HRegionInfo> regionsInfo = MetaScanner.listAllRegions(getHBConfiguration(), true);


        TreeMap<String, HRegionInfo> orderRegions = new TreeMap();
        int counter = 1;
        for (HRegionInfo regionInfo : regionsInfo) {
            // Each pass times the table-name check as "regionInfo" and sends it as my.queryTime,
            // then times that send and sends it as my.statWriteTime.
            tracker.startTrackerMilis("regionInfo");

            if (regionInfo.getTableDesc().getNameAsString().equals(tableName)) {
                orderRegions.put(new String(regionInfo.getStartKey()), regionInfo);
                counter++;
            }
            tracker.endTrackerMilis("regionInfo");

            tracker.startTrackerMilis("statWrite");
            TestAtriumHBaseMeta.writeStat(
                    tracker.getLastTrackerValue("regionInfo").longValue(), "", "my.queryTime");
            tracker.endTrackerMilis("statWrite");

            writeStat(tracker.getLastTrackerValue("statWrite").longValue(), "", "my.statWriteTime");
        }

        counter = 0;
        String lastEndKey = "";
        for (Map.Entry<String, HRegionInfo> e : orderRegions.entrySet()) {
            counter++;
            HRegionInfo regInfo = e.getValue();
            System.out.println(counter + ": " + regInfo.getRegionNameAsString());
            System.out.println(regInfo.getRegionId());

            String startKey = new String(regInfo.getStartKey());
            String endKey = new String(regInfo.getEndKey());
            System.out.println(startKey);
            System.out.println(endKey);
            // Prints true when a region follows straight on from the previous one; for the first
            // region, whose start key is empty, it prints true because lastEndKey starts as "".
            System.out.println("---" + lastEndKey.equals(startKey));

            lastEndKey = endKey;
        }


    }

    /**
     * Does nothing unless the JVM runs as one specific account. Otherwise it opens a new socket to
     * port 4242 for each call and writes one line of the form "put <metric> <epoch seconds>
     * <value> <tags>", for example "put my.queryTime <seconds> 3 host=node1" when tags is empty.
     * Connection and write errors are logged, not rethrown.
     */
    public static void writeStat(long value, String tags, String metricName) {
        String currentUser = System.getProperty("user.name");
        if (currentUser.equals("devuser")) {
            String serverName = "203.0.113.24";
            long timestamp = System.currentTimeMillis() / 1000;
            if (tags.equals("")) {
                tags = "host=node1";
            }

            try {
                Socket sock = new Socket(serverName, 4242);
                String point = "put " + metricName + " " + timestamp + " "
                        + value + " " + tags + "\n";
                sock.getOutputStream().write(point.getBytes());
                sock.close();
            } catch (UnknownHostException ex) {
                Logger.getLogger(TestAtriumHBaseMeta.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(TestAtriumHBaseMeta.class.getName()).log(Level.SEVERE, null, ex);
            }

        }
    }

    public static void main(String[] args) throws MasterNotRunningException, ZooKeeperConnectionException, IOException {
        getHBConfiguration();

        String tableName = "arc_contents_ukparl";
        listRegionsFromMeta(tableName);

    }
}
