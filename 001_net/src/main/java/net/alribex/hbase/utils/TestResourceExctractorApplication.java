/*
 * Loads rows from an HBase-backed resource table and exercises content reading, extractors, feed
 * parsing and MIME checks against them, printing what it finds to standard output. The constructor
 * binds a ResourceColl to one table, and every test method reads rows through that collection. A
 * shared TrackerNumber records timings: testExtractor and testResourceCreation write to it, and
 * outProgressAll prints the results. main builds the HBase configuration, picks a table and a row
 * key (arguments can override the key), configures an extractor timeout, and runs one plain-text
 * extraction over every stored version of that row.
 */
package net.alribex.hbase.utils;

import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedInput;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.alribex.extraction.GateExtractor;
import net.alribex.extraction.impl.NewPDFTextExtractor;
import net.alribex.extraction.impl.PlainTextExtractor;
import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.gate.Utilities;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowScanner;
import net.alribex.test.TestFilters;
import net.alribex.utils.TrackerNumber;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.io.Text;
import org.xml.sax.InputSource;

public class TestResourceExctractorApplication {

    /**
     * Table-bound collection that every row read and scan goes through; the constructor selects
     * the table.
     */
    ResourceColl coll;
    /**
     * Timings are kept by name: "extraction" (milliseconds) in testExtractor and "resCreate"
     * (nanoseconds) in testResourceCreation.
     */
    TrackerNumber tracker = new TrackerNumber();
    Configuration config;

    /**
     * Matched by substring, in either direction, in isAllowedMimeType.
     */
    Set<String> allowedMimes = new HashSet<String>();

    String appPath = "/Users/developer/z-space/implementation/SVNExtraction/trunk/websicle/";
    int timeout = 10;

    /**
     * Binds the collection to tableName and then keeps the collection's own configuration in
     * config.
     */
    public TestResourceExctractorApplication(Configuration conf, String tableName) throws MasterNotRunningException, ZooKeeperConnectionException, IOException, InstantiationException, IllegalAccessException {

        coll = new ResourceColl(conf);
        coll.useTable(tableName);
        config = coll.getConfiguration();
    }

    /**
     * Prints the latest version's content read two ways, as raw bytes up to the recorded length
     * and through the content stream, and prints whether the two UTF-8 strings match. A
     * NullPointerException while printing only ends the printing early. The method still returns a
     * stream from the latest version.
     */
    public InputStream testResource(String key) throws IOException, InstantiationException, IllegalAccessException {
        Resource res = this.coll.getRow(key);
        ResourceVersion resourceVersion = res.getLatestRowVersion(ResourceVersion.class);

        try {
            System.out.println(res);
            // The stored length is cast to int before it is passed as the byte count to read.
            String contentStr = new String(resourceVersion.getContent((int) resourceVersion.getLength()), "UTF-8");
            String inputStream2String = GateExtractor.inputStream2String(resourceVersion.getContentAsInputStream(), "UTF-8");
            System.out.println("--------------------------------");
            System.out.println(inputStream2String);
            System.out.println("--------------------------------");
            System.out.println(contentStr.equals(inputStream2String));
            System.out.println(res);
        } catch (NullPointerException ex) {
        }
        // Asks the version for a separate stream for the caller instead of handing back one
        // already read above.
        return resourceVersion.getContentAsInputStream();
    }

    /**
     * Runs the extractor on every stored version of the row, printing all features plus the
     * "textTitle" and "PlainTextExtractor.log" features. The outer finally destroys the extractor
     * even when an extraction throws, so a caller must not reuse the extractor after this call.
     */
    public void testExtractor(String key, Extractor extractor) throws IOException, InstantiationException, IllegalAccessException, ExtractionException {
        System.out.println("testing: " + extractor.getClass().getName());
        Resource res = this.coll.getRow(key);
        System.out.println(res);

        try {
            // The bound of 1 gives a single pass. Raising it repeats every version, and all passes
            // add to the same "extraction" timer.
            for (int i = 0; i < 1; i++) {
                for (ResourceVersion rv : res.getRowVersions(ResourceVersion.class)) {

                    tracker.startTrackerMilis("extraction");
                    try {
                        ExtractionResult extractionResult = extractor.extract(rv);
                        System.out.println("extractionResultFields: " + extractionResult.getFeatures());
                        System.out.println("textTitle: " + extractionResult.getFeature("textTitle"));
                        System.out.println("PlainTextExtractor.log: " + extractionResult.getFeature("PlainTextExtractor.log"));
                        System.out.println("extractionResult:" + extractionResult);

                    } finally {
                        // Ending the timer in finally keeps start and end paired when extract
                        // throws.
                        tracker.endTrackerMilis("extraction");
                    }
                }
            }
        } finally {
            extractor.destroy();
        }
    }

    /**
     * A null map prints nothing. Each value must be a Map, or the cast throws ClassCastException
     * before it can be pretty-printed as JSON.
     */
    public void emitResult(Text key, Map extractionResult) throws IOException, InterruptedException {
        if (extractionResult != null) {
            System.out.println("extractionResult: " + extractionResult);
            for (Object m : extractionResult.values()) {
                System.out.println(Utilities.prettyJson((Map) m));
            }
        }
    }

    /**
     * Parses the whole stream as a syndication feed with SyndFeedInput. Input that is not a valid
     * feed ends in FeedException before anything is printed.
     */
    public void testFeedAnalysisError(InputStream inputStream) throws IllegalArgumentException, FeedException {
        InputSource source = new InputSource(inputStream);

        SyndFeedInput input = new SyndFeedInput();
        SyndFeed feed = input.build(source);
        System.out.println("description: " + feed.getDescription());
        System.out.println("language: " + feed.getLanguage());
    }

    /**
     * Returns true on the first entry where either string contains the other. For example, allowed
     * "text/html" and mime "text/html; charset=UTF-8" match. A null mime or an empty set returns
     * false.
     */
    public boolean isAllowedMimeType(String mime) {
        System.out.println(mime);
        for (String allowed : this.allowedMimes) {
            if (mime != null && (allowed.contains(mime) || (mime != null && mime.contains(allowed)))) {
                System.out.println(allowed + " == " + mime);
                return true;
            }
        }
        return false;
    }

    public void setAppPath(String appPath) {
        this.appPath = appPath;
    }

    /**
     * Scans every row that passes the MIME filter. A row is flagged when its latest version's
     * detected MIME is missing or differs from mime, and again when that version has neither
     * inline content nor a content path. The counter is printed before it is incremented, so the
     * first row shows 0.
     */
    public void findMimes(String mime) throws IOException, InstantiationException, IllegalAccessException, Exception {
        Filter f = TestFilters.getMimeFilter(mime);
        Scan scan = new Scan();
        scan.setFilter(f);
        RowScanner scanner = coll.getScanner(scan);
        Resource next = null;
        int counter = 0;
        // next() returns null at the end of the scan. The scanner is untyped here, so each row is
        // cast to Resource.
        while ((next = (Resource) scanner.next()) != null) {
            ResourceVersion resourceVersion = next.getLatestRowVersion(ResourceVersion.class);
            System.out.println("counter: " + counter++);
            System.out.println(next.getKey());
            if (resourceVersion.getDetectedMime() == null || !resourceVersion.getDetectedMime().equals(mime)) {
                System.out.println("-------------------------------------------------------- NOT " + mime);
            }
            if (resourceVersion.getContent((int) resourceVersion.getLength()) == null && resourceVersion.getContentPath() == null) {
                System.out.println(next);
                System.out.println("-------------------------------------------------------- NO CONTENT ");
            }
        }

    }

    /**
     * Times ten bare Resource constructions in nanoseconds, then prints every timer, including any
     * "extraction" entries.
     */
    public void testResourceCreation() {
        for (int i = 0; i < 10; i++) {
            this.tracker.startTrackerNanos("resCreate");
            new Resource();
            this.tracker.endTrackerNanos("resCreate");
        }

        this.tracker.outProgressAll();
    }

    /**
     * Only the last assignment to key and to tableName takes effect. args[0], when present, sets
     * the app path and args[1] replaces the row key.
     */
    public static void main(String[] args) throws MasterNotRunningException, ZooKeeperConnectionException, IOException, InstantiationException, IllegalAccessException, MalformedURLException, IllegalArgumentException, FeedException, InterruptedException, ExtractionException, Exception {
        Configuration conf = HBaseConfiguration.create();

        String key = "http://www.ceuta.cl/sitio1/2010/07/reunion-taller-de-analisis-y-caracterizacion-del-mercado-laboral-y-necesidades-de-capacitacion-laboral-con-respresentantes-de-trabajadores-sector-turismo/feed/";
        key = "http://www.afiich.cl/wp-content/uploads/2011/07/Planificaci%C3%B3n-Tributaria-Octubre-2011.pdf";

        key = "http://www.conaf.gob.cl/rss.php?id=1346";
        key = "http://www.biolmar.cl/ http:/www.inpesca.cl/menu3";
        key = "http://www.acague.cl/shadowbox/shadowbox.css";
        key = "http://www.aequalis.cl/2012/01/ex-ministra-de-educacion-presento-en-la-ust-propuestas-sobre-educacion-superior/";
        key = "http://www.aricahoy.cl/atitu.php?redir=titulares&f=100120_07sede.txt";
        key = "http://solutions.3mchile.cl/wps/contenthandler/!ut/p/digest!mg1SouUPFW0oum_jzVKnzw/spa/6_RJH9U52300G87023UPJCLI2I21/html/UA-4733275-1";
        key = "http://alcinema.it/blog/tag/steven-spielberg/";

        String tableName = "arc_contents_ukparl";

        tableName = "bitbot3";
        tableName = "memorybot_it2";

        TestResourceExctractorApplication testResourceContentStream = new TestResourceExctractorApplication(conf, tableName);

        if (args.length > 0) {
            testResourceContentStream.setAppPath(args[0]);
        }

        key = "http://solutions.3mchile.cl/wps/contenthandler/!ut/p/digest!mg1SouUPFW0oum_jzVKnzw/spa/6_RJH9U52300G87023UPJCLI2I21/html/UA-4733275-1";
        if (args.length > 1) {
            key = args[1];
        }
        // The timeout setting is written into conf before PlainTextExtractor is built from that
        // same conf.
        Extractor.setTimeOutToConfiguration(conf, NewPDFTextExtractor.class, true, 1);
        testResourceContentStream.testExtractor(key, new PlainTextExtractor("plain", conf));

        // Prints the "extraction" timings collected during the run above.
        testResourceContentStream.tracker.outProgressAll();
    }
}
