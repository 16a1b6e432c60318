/*
 * Dumps rows of an HBase resource table to a file in one of three ways chosen by the options. With
 * -all and no -qualifier it writes every resource in its binary serialized form. With -all and
 * qualifiers it writes one tab-separated text line per row, holding the key and the chosen column
 * values. Otherwise it reads URLs from a file and writes the binary form of each row found.
 * processInput fills the static fields that main and the dump methods read, so it runs first. main
 * checks that the table exists before any output file is created.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;

import net.alribex.hbase.NotFoundException;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowScanner;
import net.alribex.hbase.RowSchema;
import net.alribex.utils.HostNameReverser;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

public class ResourceDump
{
    /**
     * Static option values set once by processInput and read by main and the dump methods.
     */
    private static String tableName;
    private static String urlFileName;
    private static String outputFileName;
    private static boolean dumpAll;
    /**
     * Holds the family/qualifier pairs from -qualifier; when it is empty in -all mode, main
     * selects the full binary dump.
     */
    private static RowSchema qualifierList;


    public static void main(String[] args) throws Exception
    {
        processInput(args);
        Configuration hConf = HBaseConfiguration.create();
        HBaseAdmin hAdmin = new HBaseAdmin(hConf);

        if (!hAdmin.tableExists(tableName))
        {
            System.out.println("Table " + tableName + "  does not exist");
            // Exits with status 1 before the output file is opened, so a missing table leaves no
            // file behind.
            System.exit(1);
        }

        ResourceColl        coll = new ResourceColl(hConf);
        coll.useTable(tableName);

        FileOutputStream fos = new FileOutputStream(new File(outputFileName));
        // DataOutputStream adds no buffering, so each write goes straight to the file stream;
        // closing fos ends the output.
        DataOutput out = new DataOutputStream(fos);

        // Qualifiers only shape the output in -all mode; the URL-list mode ignores them.
        if (dumpAll)
        {
            if (qualifierList.getFamilyNames().isEmpty())
            {
                dumpAll(out, coll);
            }
            else
            {
                dumpQualifiers(out, coll);
            }
        }
        else
        {
            dumpURLs(out, coll);
        }

        fos.close();
    }

    /**
     * Writes text, not the binary form: one line per row, the key then a tab-separated value for
     * each requested column, in the same family and qualifier order used to build the scan.
     */
    private static void dumpQualifiers(DataOutput out, ResourceColl collection) throws InstantiationException,
            IllegalAccessException, IOException, Exception
    {
        Scan scan = new Scan();
        for(String family:qualifierList.getFamilyNames())
        {
            for (String qualifier: qualifierList.getQualifierNames(family))
            {
                // Restricting the scan to the requested columns means only those cells are
                // fetched.
                scan.addColumn(Bytes.toBytes(family), Bytes.toBytes(qualifier));
            }
        }

        // Only the newest cell version is fetched, and the scanner caches 20 rows per round trip.
        scan.setMaxVersions(1);
        scan.setCaching(20);

        // The qualifier schema is registered with the collection before the scanner is built over
        // the raw table scan.
        collection.registerRowSchema(qualifierList);
        RowScanner<String,Resource> scanner = new RowScanner<String, Resource>(collection.getTable().getScanner(scan), collection);

        Resource res;
        while ((res = scanner.next()) != null)
        {
            // Tabs inside the key become spaces so that tab stays the column separator; the regex
            // \\t matches a tab character.
            out.write(res.getKey().replaceAll("\\t"," ").getBytes("UTF-8"));

            ResourceVersion resVersion = res.getLatestRowVersion(ResourceVersion.class);

            // A row with no ResourceVersion gets a single nullVersion column instead of one column
            // per qualifier.
            if (resVersion != null)
            {
                for(String family:qualifierList.getFamilyNames())
                {
                    for (String qualifier: qualifierList.getQualifierNames(family))
                    {
                        // For qualifiers f::a and f::b, a row k with a=1 and b absent is written
                        // as k, tab, 1, tab, null, then a newline.
                        Object value = resVersion.getQualifierValue(family, qualifier);
                        if (value != null)
                        {
                            // write(int) emits only the low byte, which for a tab is the single
                            // byte 9.
                            out.write('\t');
                            out.write(value.toString().replaceAll("\\t", " ").getBytes("UTF-8"));
                        }
                        else
                        {
                            out.write('\t');
                            out.write("null".getBytes("UTF-8"));
                        }
                    }
                }
            }
            else
            {
                out.write('\t');
                out.write("nullVersion".getBytes("UTF-8"));
            }
            out.write('\n');

        }
    }

    /**
     * Resources are written back to back with Resource.write and no separator, the layout
     * ResourceImport reads back with Resource.readFields.
     */
    private static void dumpAll(DataOutput out, ResourceColl collection) throws InstantiationException,
            IllegalAccessException, IOException, Exception
    {
        RowScanner<String, Resource> scanner = collection.getScanner();

        Resource res;

        while ((res = scanner.next()) != null)
        {
            res.write(out);
        }
    }

    /**
     * Uses the same binary layout as dumpAll, but only for the listed URLs, in file order;
     * malformed or missing URLs are reported on stdout and skipped.
     */
    private static void dumpURLs(DataOutput out, ResourceColl collection) throws InstantiationException,
            IllegalAccessException, IOException
    {
        String[] URLs = getURLs(urlFileName);

        for (String URL : URLs)
        {
            System.out.println("Fetching: " + URL);

            try
            {
                try
                {
                    // The reversed host name is not kept; the call only serves to reject malformed
                    // URLs before the lookup.
                    HostNameReverser.reverse(URL);
                }
                catch (MalformedURLException ex)
                {
                    System.out.println("Malformed URL skip to next");
                    continue;
                }

                // The row is looked up by the URL exactly as written in the file; a
                // NotFoundException or a null result both leave nothing written for it.
                Resource res = collection.getRow(URL);
                if (res != null)
                {
                    res.write(out);
                }
            }
            catch (NotFoundException ex)
            {
                System.out.println("URL not found skip to next");
            }
        }
    }

    /**
     * Returns the trimmed non-blank lines of the file in order, decoded with the platform default
     * charset; duplicates are kept.
     */
    private static String[] getURLs(String fileName) throws IOException
    {

        ArrayList<String> urls = new ArrayList<String>();

        FileInputStream fstream = new FileInputStream(fileName);
        DataInputStream in = new DataInputStream(fstream);
        BufferedReader br = new BufferedReader(new InputStreamReader(in));

        String line = null;
        while ((line = br.readLine()) != null)
        {
            if (!line.trim().isEmpty())
            {
                urls.add(line.trim());
            }
        }
        // Closing the outer stream also closes the file stream beneath it.
        in.close();
        return urls.toArray(new String[0]);
    }

    @SuppressWarnings("static-access")
    static void processInput(String[] args) throws Exception
    {

        // Create a table option
        OptionBuilder.withArgName("table name");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Name of the HBase table");
        Option table = OptionBuilder.create("table");

        // Create a URL list option
        OptionBuilder.withArgName("URL List file");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("List of URLs that should be dumped");
        Option urlFile = OptionBuilder.create("urlFile");

        // Create a dump-all option
        OptionBuilder.withArgName("All");
        OptionBuilder.withDescription("Dumps the complete table, no List of URLs required in this case");
        // Without hasArg, -all is a plain flag.
        Option dumpAll = OptionBuilder.create("all");

        // Create an output file option
        OptionBuilder.withArgName("Output file");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Name of the file to which the content should be dumped");
        Option outputFile = OptionBuilder.create("output");

        OptionBuilder.withArgName("Output qualifiers");
        // hasArgs lets -qualifier take several values, each in family::qualifier form.
        OptionBuilder.hasArgs();
        OptionBuilder.withDescription("Qualifier that should be included in the dump (format \"family::qualifier\")");
        Option outputQualifiers = OptionBuilder.create("qualifier");

        // Option for help message
        Option help = new Option("help", "print this message");

        Options options = new Options();
        options.addOption(table);
        options.addOption(urlFile);
        options.addOption(dumpAll);
        options.addOption(outputFile);
        options.addOption(outputQualifiers);
        options.addOption(help);

        // Parse the command line
        CommandLineParser parser = new GnuParser();
        CommandLine cmd = parser.parse(options, args);

        // Requires -table, -output and one of -urlFile or -all; otherwise usage is printed and the
        // process exits with status 1.
        if (cmd.hasOption("help") || !cmd.hasOption(table.getOpt()) ||
            !cmd.hasOption(outputFile.getOpt()) ||
                (!cmd.hasOption(urlFile.getOpt()) &&
                        !cmd.hasOption(dumpAll.getOpt())))
        {
            // automatically generate the help statement
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("HBaseLoad", options);
            // Error in parsing. Exit immediately.
            System.exit(1);
        }

        tableName = cmd.getOptionValue(table.getOpt());
        outputFileName = cmd.getOptionValue(outputFile.getOpt());

        // When both -all and -urlFile are given, -all wins and the URL file is never read.
        if (cmd.hasOption(dumpAll.getOpt()))
        {
            ResourceDump.dumpAll = true;
        }
        else
        {
            urlFileName = cmd.getOptionValue(urlFile.getOpt());
        }

        // Created even with no qualifiers, so main can test its family list for emptiness.
        qualifierList = new RowSchema();
        if (cmd.hasOption(outputQualifiers.getOpt()))
        {
            String[] values = cmd.getOptionValues(outputQualifiers.getOpt());

            for (String value: values)
            {
                // "family::qualifier" (or "family:qualifier") splits into family and qualifier;
                // a value without ":" throws ArrayIndexOutOfBoundsException.
                String[] names = value.split("::?");
                System.out.println("Adding " + names[0] + " :: " + names[1]);
                // The qualifier name is passed first and the family second; every requested column
                // is typed as String.
                qualifierList.addQualifier(names[1], names[0], String.class);

            }
        }
    }
}
