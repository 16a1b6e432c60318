/*
 * Builds HBase filters that test one column, usually meta:detectedMime, and tries them without a
 * cluster or against a table. getFilter ORs exact and upper-cased MIME matches, getMimeFilter
 * makes one equality filter that also drops rows lacking the column, and getNullCompareFilter
 * pairs a column with a NullComparator. testProcess feeds the KeyValues of two hand-built Puts
 * through one filter the way a region server would, resetting it per row and printing each
 * verdict. testScanner applies a filter to a live table scan, and main only prints a filter from
 * FilterFactory.
 */
package net.alribex.test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowScanner;
import net.alribex.utils.TrackerNumber;
import net.alribex.views.filters.FilterFactory;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.FirstKeyOnlyFilter;
import org.apache.hadoop.hbase.filter.NullComparator;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;

public class TestFilters {

    /**
     * Column family names as bytes, used as the families of the KeyValues built in testProcess and
     * of the scan in testScanner.
     */
    public static byte[] CONTENT = Bytes.toBytes("content");
    public static byte[] META = Bytes.toBytes("meta");
    /**
     * Collects the per-row timings that testProcess records under the key filterTime and prints at
     * its end.
     */
    TrackerNumber tracker = new TrackerNumber();

    public TestFilters() {
    }

    /**
     * Returns a MUST_PASS_ONE list, so a row passes if any member matches. For the two allowed
     * types it holds four filters, each type once as written and once upper-cased, e.g.
     * application/rss+xml and APPLICATION/RSS+XML. HashSet iteration fixes no order for the
     * members. None of them sets filterIfMissing, so each keeps HBase's default for rows without
     * the column.
     */
    public Filter getFilter() {

        FilterList ret = new FilterList(FilterList.Operator.MUST_PASS_ONE);
        Set<String> allowedMimes = new HashSet<String>();

        allowedMimes.add("application/atom+xml");
        allowedMimes.add("application/rss+xml");

        Filter f1;
        Filter f2;
        for (String mime : allowedMimes) {
            f1 = new SingleColumnValueFilter(
                    Bytes.toBytes("meta"),
                    Bytes.toBytes("detectedMime"),
                    CompareFilter.CompareOp.EQUAL,
                    Bytes.toBytes(mime));

            f2 = new SingleColumnValueFilter(
                    Bytes.toBytes("meta"),
                    Bytes.toBytes("detectedMime"),
                    CompareFilter.CompareOp.EQUAL,
                    Bytes.toBytes(mime.toUpperCase()));

            ret.addFilter(f1);
            ret.addFilter(f2);

        }

        return ret;
    }

    public static Filter getPDFFilter() {
        return getMimeFilter("application/pdf");
    }

    public static Filter getMimeFilter(String mimeType) {

        // since we can use this Filter generic we need to provide it from
        // outside, but we will add a default case to be more robust
        String className = "org.apache.hadoop.hbase.filter.SingleColumnValueFilter";
        
        Map<String, String> data = new HashMap();

        data.put("family",   "meta");
        data.put("qualifier",   "detectedMime");
        data.put("value",   mimeType);

        Filter ret;

        // The class name is a literal set just above, so this test always takes the first branch;
        // the FirstKeyOnlyFilter branch is reached only if that literal is changed.
        if (className.equals("org.apache.hadoop.hbase.filter.SingleColumnValueFilter")) {
            byte[] family = Bytes.toBytes(data.get("family"));
            byte[] qualifier = Bytes.toBytes(data.get("qualifier"));
            byte[] value = Bytes.toBytes(data.get("value"));

            System.err.println("Apply SingleColumnValue filter: " + data.get("family") + "." + data.get("qualifier") + " " + data.get("comparator") + " " + data.get("value"));
            SingleColumnValueFilter singleColumnValueFilter = new SingleColumnValueFilter(family, qualifier, CompareFilter.CompareOp.EQUAL, value);

            // With filterIfMissing set, a row with no meta:detectedMime cell is dropped instead of
            // passing, so getPDFFilter keeps only rows whose detected type equals application/pdf
            // byte for byte.
            singleColumnValueFilter.setFilterIfMissing(true);

            ret = singleColumnValueFilter;

        } else {
            ret = new FirstKeyOnlyFilter();
        }

        return ret;
    }

    /**
     * Wraps the PDF filter in a MUST_PASS_ALL list with a single member, so it selects the same
     * rows as getPDFFilter alone.
     */
    public static Filter getFilter3() {
        FilterList ret = new FilterList(FilterList.Operator.MUST_PASS_ALL);

        ret.addFilter(getPDFFilter());

        Map<String, String> data = new HashMap();

        data.put("family",   "meta");
        data.put("qualifier",   "detectedMime");
        
        return ret;
    }
    
    
    public static byte [] bin(String b){
        return Bytes.toBytes(b);
    }
    
    /**
     * Put.add(KeyValue) rejects a KeyValue whose row differs from the Put's row with an
     * IOException, which is why testProcess builds every KeyValue with the same row bytes as its
     * Put.
     */
    public void addKVtoPut(Put put, KeyValue kv) throws IOException{
        put.add(kv);
    }
    
    /**
     * Builds an EQUAL SingleColumnValueFilter on familyName:qualifierName with a NullComparator in
     * place of a byte value, so the outcome depends on whether the cell value is null rather than
     * on its content. Unlike getMimeFilter, filterIfMissing is left at its default.
     */
    public Filter getNullCompareFilter(String familyName, String qualifierName){
         // since we can use this Filter generic we need to provide it from
        // outside, but we will add a default case to be more robust
        String className = "org.apache.hadoop.hbase.filter.SingleColumnValueFilter";
        
        Map<String, String> data = new HashMap();

        data.put("family",   familyName);
        data.put("qualifier",   qualifierName );

        Filter ret;

        if (className.equals("org.apache.hadoop.hbase.filter.SingleColumnValueFilter")) {
            byte[] family = Bytes.toBytes(data.get("family"));
            byte[] qualifier = Bytes.toBytes(data.get("qualifier"));

            System.err.println("Apply SingleColumnValue filter: " + data.get("family") + "." + data.get("qualifier") + " " + data.get("comparator") + " " + data.get("value"));
            SingleColumnValueFilter singleColumnValueFilter = null;
            
            singleColumnValueFilter = new SingleColumnValueFilter(family, qualifier, CompareFilter.CompareOp.EQUAL, new NullComparator());

            ret = singleColumnValueFilter;

        } else {
            ret = new FirstKeyOnlyFilter();
        }
        
        return ret;
    }
    
    public void testProcess() throws IOException {
        Filter f = getNullCompareFilter("meta", "textEncoding");
        
        
        // p1 holds content, detectedMime and textEncoding cells while p2 holds only detectedMime,
        // so the filter on meta:textEncoding is exercised on one row that has the column and one
        // that lacks it.
        Put p1=new Put(Bytes.toBytes("url1"));
        Put p2=new Put(Bytes.toBytes("url2"));
        
        addKVtoPut(p1, new KeyValue(bin("url1"),CONTENT, bin("content"), bin("conten1")));
        addKVtoPut(p1, new KeyValue(bin("url1"),META, bin("detectedMime"), bin("application/rss+xml")));
        addKVtoPut(p1, new KeyValue(bin("url1"),META, bin("textEncoding"), bin("UTF8")));
        
        addKVtoPut(p2, new KeyValue(bin("url2"),META, bin("detectedMime"), bin("application/pdf")));
        

        List<Put> puts=new ArrayList();
        
        // Runs once, giving the list p1, p2; raising the bound repeats the pair for longer timing
        // runs.
        for (int i=0; i<1; i++){
            puts.add(p1);
            puts.add(p2);
        }

        System.out.println("Start filtering");
        for (Put p : puts) {
            // SingleColumnValueFilter keeps per-row state about whether it has seen and matched
            // its column. Without reset, what it found in p1 would carry into the evaluation of
            // p2.
            f.reset();
            System.out.println("put: " + p);

            tracker.startTrackerMilis("filterTime");

            // The filter sees each KeyValue of each family in turn. filterRow is printed after
            // every cell and again after the row, because the row verdict is final only once all
            // its cells have been offered.
            for (List<KeyValue> kvs : p.getFamilyMap().values()) {
                for (KeyValue kv : kvs) {
                    Filter.ReturnCode rc = f.filterKeyValue(kv);
                    System.out.println(rc + " : " + f.filterRow() +  ", " + f.filterAllRemaining() + " -- " + kv);
                }


            }
            tracker.endTrackerMilis("filterTime");
            System.out.println("f.filterRow(): " + f.filterRow() + ", f.filterAllRemaining(): " + f.filterAllRemaining());
            System.out.println();
        }
        
        tracker.outProgressAll();
    }

    /**
     * Scans the content and meta families of the named table through ResourceColl with the
     * NullComparator filter on baseline:textEncoding. It prints each Resource and a separator, and
     * finally the number of rows returned; the loop ends when the scanner's next returns null.
     */
    public void testScanner(String tableName) throws IOException, InstantiationException, IllegalAccessException, Exception {

        Configuration conf = HBaseConfiguration.create();
        ResourceColl coll = new ResourceColl(conf);
        coll.useTable(tableName);

        Scan scan = new Scan();

        scan.addFamily(CONTENT);
        scan.addFamily(META);

        scan.setFilter(getNullCompareFilter("baseline", "textEncoding"));


        RowScanner<String, Resource> scanner=coll.getScanner(scan);
        
        Resource curr=null;
        
        int counter=0;
        while ((curr=scanner.next())!=null){
            System.out.println(curr);
            
            ResourceVersion latestRowVersion = curr.getLatestRowVersion(ResourceVersion.class);
            
            System.out.println("--------------");
            
            counter++;
        }
        System.out.println("counter: "+counter);
        
        
        
    }
    
    /**
     * Only builds and prints a regex filter through FilterFactory; testProcess and testScanner run
     * only when called explicitly.
     */
    public static void main(String[] args) throws IOException, InstantiationException, IllegalAccessException, Exception {
        TestFilters test = new TestFilters();

        Filter buildRegexFilter = FilterFactory.buildRegexFilter("baseline", "ar|ad", "somthing");
        System.out.println("buildRegexFilter: "+buildRegexFilter);

    }
}
