/*
 * Reads a file of serialized resources, in the binary layout ResourceDump writes, and times a MIME
 * type extractor and a plain text extractor on each resource version in it. Records are
 * deserialized one after another until the stream reports no more bytes. For each version the
 * detected MIME type is printed and, from the third version onward, the extracted text. At the end
 * it prints the elapsed time in milliseconds and the JVM's garbage collection count and time.
 * processInput fills the two static fields from -table and -dump.
 */
import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import net.alribex.extraction.impl.MimeTypeExtractor;
import net.alribex.extraction.impl.PlainTextExtractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.utils.JMXStats;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.hadoop.conf.Configuration;

public class ResourceImport
{
    private static String tableName;
    private static String dumpFileName;

    public static void main(String[] args) throws Exception
    {
        processInput(args);

        // A 16 MiB buffer (16,777,216 bytes) cuts the number of reads from the file.
        InputStream fis = new BufferedInputStream(new FileInputStream(dumpFileName), 1024 * 1024 * 16);
        DataInput in = new DataInputStream(fis);
        PlainTextExtractor pex = new PlainTextExtractor("Test", new Configuration());
        MimeTypeExtractor ex = new MimeTypeExtractor("test", new Configuration());

        long start = System.nanoTime();
        int i = 0;
        // Reading stops when available reports zero, so the file must end exactly after a complete
        // record.
        while (fis.available() > 0)
        {
            // A fresh Resource per record, filled in place by readFields.
            Resource res = new Resource();
            res.readFields(in);
            // Prints how many versions this resource holds before they are processed.
            System.out.println(res.getRowVersions(ResourceVersion.class).size());
            for(ResourceVersion version: res.getRowVersions(ResourceVersion.class))
            {

                System.nanoTime();

                // Both extractors run on every version, but only the MIME result is printed for
                // every one.
                ExtractionResult feature = ex.extract(version);
                ExtractionResult featurePex = pex.extract(version);

                System.out.println(feature.getFeature("detectedMime").getValue());
               // i counts versions across all resources, so text appears from the third version
               // on: i values 0 and 1 print nothing, 2 onward print.
               if (i++ > 1)
                   System.out.println(featurePex.getFeature("textContent").getValue());

            }
        }
        long end = System.nanoTime();

        // Nanoseconds divided by 1,000,000 give whole milliseconds, truncated; the span covers
        // reading, extracting and printing.
        System.out.println((end-start)/1000000 + "ms");
        fis.close();

        System.out.println("GC Stats -- Count: "+ JMXStats.getTotalGCCount() +", Time: "+ JMXStats.getTotalGCTime() +"ms");
    }

    /**
     * Both -table and -dump are required; -help or a missing option prints usage and exits with
     * status 1.
     */
    @SuppressWarnings("static-access")
    static void processInput(String[] args) throws Exception
    {

        // Create a table option
        OptionBuilder.withArgName("table name");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Name of the HBase table");
        Option table = OptionBuilder.create("table");

        // Create a dump file option
        OptionBuilder.withArgName("Dump file");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Name of the file to which the content should be read");
        Option dumpFile = OptionBuilder.create("dump");

        // Option for help message
        Option help = new Option("help", "print this message");

        Options options = new Options();
        options.addOption(table);
        options.addOption(dumpFile);
        options.addOption(help);

        // Parse the command line
        CommandLineParser parser = new GnuParser();
        CommandLine cmd = parser.parse(options, args);

        if (cmd.hasOption("help") || !cmd.hasOption(table.getOpt()) ||
            !cmd.hasOption(dumpFile.getOpt()))
        {
            // automatically generate the help statement
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("HBaseLoad", options);

            // Error in parsing. Exit immediately.
            System.exit(1);
        }
        tableName = cmd.getOptionValue(table.getOpt());
        dumpFileName = cmd.getOptionValue(dumpFile.getOpt());
    }
}
