/*
 * Exports the values of one extraction view's columns from an HBase table to a local UTF-8 text
 * file, one line per row. main builds an HBase configuration, processInput reads -t, -o and -f,
 * selects the table and opens the writer, and readResources finds the view's factory in the table
 * schema, scans only the view's column families and writes each row through flushResourceToFile.
 * The writer field is shared state, so processInput must run before readResources, and
 * readResources closes the writer when the scan ends. Each line holds the row key, then a ';' and
 * a value for every family/qualifier pair of the view's schema.
 */
import com.sun.jersey.api.NotFoundException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowScanner;
import net.alribex.hbase.RowSchema;
import net.alribex.hbase.Schema;
import net.alribex.utils.HdfsFile;
import net.alribex.views.ExtractionView;
import net.alribex.views.ExtractionViewFactory;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

public class ViewResultExport {

    /**
     * Table access shared by processInput, which selects the table, and readResources, which reads
     * its schema and scans it.
     */
    ResourceColl coll;
    String viewName;
    String tableName;
    String outputPath;
    HdfsFile outputFile;
    OutputStream outStream;
    /**
     * Null until initOutputFile runs; it is closed only at the end of readResources, so it is used
     * for a single export.
     */
    BufferedWriter writer;
    /**
     * Charset used both for the output file and for the string round trip below.
     */
    private static final String ENCODING = "UTF-8";

    /**
     * Only connects the collection; the table is chosen later by processInput through useTable.
     */
    public ViewResultExport(Configuration conf) throws MasterNotRunningException, ZooKeeperConnectionException, IOException {
        coll = new ResourceColl(conf);
    }

    /**
     * Precondition: outputPath is set. FileOutputStream creates the file or truncates an existing
     * one, so a previous export at the same path is overwritten.
     */
    public void initOutputFile() throws IOException {
        File f = new File(outputPath);
        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), ENCODING));
    }

    /**
     * Takes the bytes of feature in UTF-8 and reads them back as UTF-8;
     * resVersion is not read. If UTF-8 is reported as unsupported, feature is returned unchanged.
     */
    public static String readResVersionTextContent(ResourceVersion resVersion, String feature) {

        try {
            return new String(feature.getBytes(ENCODING), ENCODING);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 must be supported by every Java platform, so this branch is not expected to
            // run.
            e.printStackTrace();
            return feature;
        }
    }

    /**
     * Builds one output line from the latest row version, walking families and then qualifiers in
     * the order the view schema returns them. Example: key "r1" with qualifiers a = "x" and b
     * absent gives the line "r1;x;empty".
     */
    public void flushResourceToFile(Resource resource, RowSchema addOnSchema) throws IOException {
        writer.write(resource.getKey());

        ResourceVersion version = resource.getLatestRowVersion(ResourceVersion.class);
        for (String family : addOnSchema.getFamilyNames()) {
            for (String qualifier : addOnSchema.getQualifierNames(family)) {
                Object value = version.getQualifierValue(family, qualifier);
                String result;
                if (value != null) {
                    // Each value is cast to String, so a non-String value throws
                    // ClassCastException out of readResources before the writer is closed.
                    result = readResVersionTextContent(version, (String) value);
                    System.out.println("exported (UTF-8) ==> " + result);
                } else {
                    // A literal placeholder keeps one field per qualifier, so every line has the
                    // same number of ';'-separated fields.
                    result = "empty";
                }
                // ';' separator
                writer.write(59);
                writer.write(result);
            }
        }
        // BufferedWriter.newLine writes the platform line separator, so line endings depend on the
        // operating system.
        writer.newLine();
    }

    /**
     * Decodes the raw content with the charset named in baseline:textEncoding, or with the
     * platform default when that value is null.
     */
    public static String readResVersionTextContent(ResourceVersion resVersion) {
        try {
            String encoding = resVersion.getQualifierValue("baseline", "textEncoding");
            return encoding != null ? new String(resVersion.getContent(), encoding) : new String(resVersion.getContent());
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(ViewResultExport.class.getName()).log(Level.WARNING, ex.getLocalizedMessage());
        } catch (NotFoundException ex) {
            Logger.getLogger(ViewResultExport.class.getName()).log(Level.WARNING, ex.getLocalizedMessage());
        }
        // Reached only after one of the caught exceptions; it decodes with the platform default
        // charset.
        return new String(resVersion.getContent());
    }

    /**
     * Requires processInput to have selected the table and opened the writer.
     */
    public void readResources() throws IOException, InstantiationException, IllegalAccessException, Exception {

        Schema schema = coll.getSchema();

        Map<String, ExtractionViewFactory> views = schema.getExtractionViews();
        ExtractionViewFactory vFact = views.get(viewName);
        if (vFact == null) {
            // An unknown view name stops the export before any row is scanned, leaving the output
            // file empty.
            throw new IOException("View *" + viewName + "* not found for table " + tableName);
        }
        ExtractionView view = vFact.instantiateView(coll.getConfiguration());
        RowSchema addOnSchema = view.getSchema();
        // The view's schema is registered with the collection before the scanner is created from
        // it.
        coll.registerRowSchema(addOnSchema);

        Scan scan = new Scan();
        // Adding only the view's families limits the scan to those columns; HBase returns no row
        // that has no cells in any of them.
        for (String cf : addOnSchema.getFamilyNames()) {
            scan.addFamily(Bytes.toBytes(cf));
        }
        RowScanner<String, Resource> scanner = coll.getScanner(scan);
        Resource current;
        int counter = 0;
        while ((current = scanner.next()) != null) {
            counter++;
            flushResourceToFile(current, addOnSchema);
            // Only the first nine rows are echoed, since counter is already 1 on the first row.
            if (counter < 10) {
                System.out.println(current);
            }

        }
        System.out.println("\nRead resources: " + counter);
        // Closing flushes the buffered output; an exception during the scan skips this, so
        // buffered lines may not reach the file.
        writer.close();
    }

    /**
     * Each option takes an argument, and a missing option yields "". The table is selected and the
     * output file opened before -f is checked.
     */
    public void processInput(String[] args) throws ParseException, IOException, InstantiationException, IllegalAccessException {
        Options options = new Options();

        options.addOption("t", true, "table name");
        options.addOption("f", true, "view name");
        options.addOption("o", true, "output file name");

        CommandLineParser parser = new PosixParser();
        CommandLine cmd = parser.parse(options, args);

        if (cmd.hasOption("help")) {
        }
        tableName = cmd.getOptionValue("t", "");
        System.out.println("\ntable has been set to " + tableName);
        viewName = cmd.getOptionValue("f", "");
        System.out.println("\nviewName has been set to " + viewName);
        outputPath = cmd.getOptionValue("o", "");
        System.out.println("\noutputPath has been set to " + outputPath);
        if (!cmd.hasOption("t")) {
            throw new IOException("Specify table name");
        } else {
            coll.useTable(tableName);
        }

        if (!cmd.hasOption("o")) {
            throw new IOException("Specify output file");
        } else {
            initOutputFile();

        }
        if (!cmd.hasOption("f")) {
            throw new IOException("Specify view name");
        }

    }

    /**
     * Order matters: processInput must finish before readResources, which depends on the selected
     * table and the open writer.
     */
    public static void main(String[] args) throws MasterNotRunningException, ZooKeeperConnectionException, IOException, InstantiationException, IllegalAccessException, Exception {

        Configuration conf = HBaseConfiguration.create();
        ViewResultExport extractionList = new ViewResultExport(conf);
        extractionList.processInput(args);
        extractionList.readResources();

    }
}
