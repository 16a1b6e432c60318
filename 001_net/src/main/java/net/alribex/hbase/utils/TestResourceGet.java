/*
 * Opens a resource table, registers the row schema of every extraction view that the table's
 * schema declares, and then prints single rows or a bounded scan. main reads a URL from args[0]
 * and prints that one row.
 */
package net.alribex.hbase.utils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.RowScanner;
import net.alribex.hbase.RowSchema;
import net.alribex.hbase.Schema;
import net.alribex.utils.HostNameReverser;
import net.alribex.views.ExtractionView;
import net.alribex.views.ExtractionViewFactory;

import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

public class TestResourceGet {

    ResourceColl coll;
    /**
     * Row cap for testScan. The check runs after printing, so up to limit + 1 rows appear.
     */
    int limit = 10;

    /**
     * InstantiationException, IllegalAccessException, IOException and URISyntaxException from view
     * setup propagate out of the constructor. The reflection failures caught below are only
     * logged, and the object is kept with whatever view schemas were registered before the
     * failure.
     */
    public TestResourceGet(String tableName) throws MasterNotRunningException, ZooKeeperConnectionException, IOException, InstantiationException, IllegalAccessException, URISyntaxException {


        coll = new ResourceColl(HBaseConfiguration.create());
        coll.useTable(tableName);

        try {
            initViews();
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(TestResourceGet.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchMethodException ex) {
            Logger.getLogger(TestResourceGet.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalArgumentException ex) {
            Logger.getLogger(TestResourceGet.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InvocationTargetException ex) {
            Logger.getLogger(TestResourceGet.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Each view factory is instantiated with the collection's configuration, and the resulting
     * view's row schema is registered on the collection.
     */
    public void initViews() throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException, IOException, URISyntaxException {
        Schema schema = coll.getSchema();

        Map<String, ExtractionViewFactory> views = schema.getExtractionViews();
        for (ExtractionViewFactory vFact : views.values()) {
            ExtractionView view = vFact.instantiateView(coll.getConfiguration());
            RowSchema viewSchema = view.getSchema();
            coll.registerRowSchema(viewSchema);
        }
    }

    public void testOutResource(String url) throws IOException, InstantiationException, IllegalAccessException {
        Resource res = this.coll.getRow(url);
        System.out.println(res);
    }

    /**
     * The start URL goes through HostNameReverser.reverse, the same conversion
     * TiscaliHBaseSampleExtractor applies to row keys, so the scan starts in key order. With limit
     * 10, the counter passes 10 on the eleventh row, which is printed before the loop breaks.
     */
    public void testScan(String startRow) throws MalformedURLException, IOException, InstantiationException, IllegalAccessException, Exception {
        Scan scan = new Scan();
        scan.setStartRow(Bytes.toBytes(HostNameReverser.reverse(startRow)));
        RowScanner<String, Resource> scanner = this.coll.getScanner(scan);
        int counter = 0;
        Resource res;
        while ((res = scanner.next()) != null) {
            counter++;
            System.out.println(res);
            if (counter > limit) {
                break;
            }
        }
    }

    public static void main(String[] args) throws MasterNotRunningException, ZooKeeperConnectionException, IOException, InstantiationException, IllegalAccessException, MalformedURLException, Exception {


        String tableName = "memorybot_it2";
        // At least one argument is required; without it this line throws
        // ArrayIndexOutOfBoundsException.
        String url = args[0];
        TestResourceGet trg = new TestResourceGet(tableName);


        trg.testOutResource(url);
    }
}
