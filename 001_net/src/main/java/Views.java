/*
 * Command-line tool that lists, imports, exports, checks or runs extraction views stored in one
 * HBase table's schema. processInput fills the static fields (operation, table, view, JSON path,
 * row limit, quiet and filter flags, start and stop rows), and main reads them after connecting,
 * opening the table and loading the schema's view map. The list, import, export and check branches
 * each end with System.exit(1), even on success. Compute instantiates the view, registers its
 * output and input schemas, scans rows and runs every row that passes the view filter through the
 * view and its output pipe, then writes the row back to the table.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import net.alribex.IMConfiguration;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowScanner;
import net.alribex.hbase.RowSchema;
import net.alribex.hbase.Schema;
import net.alribex.hbase.SchemaColl;
import net.alribex.utils.TrackerNumber;
import net.alribex.views.ExtractionView;
import net.alribex.views.ExtractionViewFactory;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

public class Views {
    
    /**
     * Row limit from -nbrows. The loop breaks only once counter exceeds it, so with the default of
     * 10 the scan handles rows 1 through 11 before stopping.
     */
    public static int maxRows       = 10;
    public static String tableName;
    public static String viewName;
    public static String jsonFileName = "view.json";
    
    /**
     * COMPUTE processes table rows; the other operations only read or change view definitions.
     */
    enum OPERATIONS {
        COMPUTE, 
        EXPORT_DEFINITION, 
        IMPORT_DEFINITION, 
        LIST_VIEWS, 
        CHECK_VIEW};
        
    /**
     * An unrecognised -op value leaves this null, so main's first operation.equals call throws
     * NullPointerException, which the outer catch reports.
     */
    public static OPERATIONS operation;
    public static boolean quiet = false;
    
    /**
     * Set by -hfilter; the view filter is then also given to the HBase scan, and the per-row
     * passFilter check still runs.
     */
    public static boolean filterInHbase = false;
    
    /**
     * processInput always sets both; the empty string means no bound.
     */
    private static String startRow;
    private static String stopRow;

    
    public static void main(String[] args) throws IOException, Exception {

        // Runs before the try block, so parse errors and a non-numeric -nbrows propagate out of
        // main.
        processInput(args);

        // Create an HBase configuration container.
        Configuration hConf = HBaseConfiguration.create();
        IMConfiguration.setTableName(hConf, tableName);
        try {

            // Throws MasterNotRunningException when HBase is unreachable, which the catch at the
            // end reports.
            HBaseAdmin.checkHBaseAvailable(hConf);

            ResourceColl coll = new ResourceColl(hConf);
            System.out.println("Connection successful\n");
            try {
                // A table that cannot be opened ends the program with status 1 and the exception
                // message.
                coll.useTable(tableName);
            } catch (Exception ex) {
                System.out.println("Error tring to access table " + tableName + ": " + ex.getMessage());
                System.exit(1);
            }

            Schema schema = coll.getSchema();
            Map<String, ExtractionViewFactory> views = schema.getExtractionViews();

            if (operation.equals(OPERATIONS.LIST_VIEWS)) {
                if (views.size() == 0) {
                    System.out.println("No views in table " + tableName);
                } else {
                    for (String viewName : views.keySet()) {
                        System.out.println("View: " + viewName);
                    }
                }
                System.exit(1);
            }
            else if (operation.equals(OPERATIONS.IMPORT_DEFINITION)) {
                BufferedReader in = null;
                if (jsonFileName.startsWith("hdfs://")) {
                    Path path = new Path(jsonFileName);
                    FileSystem fs = FileSystem.get(hConf);
                    in = new BufferedReader(new InputStreamReader(fs.open(path)));
                }
                else {
                    in = new BufferedReader(new FileReader(jsonFileName));
                }
                String str;
                String viewSpec = "";
                // Lines are joined without separators, so a file with the lines '{"a":' and '1}'
                // yields '{"a":1}'.
                while ((str = in.readLine()) != null) {
                    viewSpec += str;
                }

                System.out.println("Read view: " + viewSpec);
                in.close();
                SchemaColl schemaColl = new SchemaColl(hConf);
                // The view definition is decoded, added to the in-memory schema, and persisted
                // through SchemaColl. The instantiated view's output schema is then passed to
                // addToSchema on a newly created row.
                ExtractionViewFactory vFact = new ExtractionViewFactory(viewName);
                vFact.decode(viewSpec);
                schema.addExtractionView(viewName, vFact);
                schemaColl.putRow(schema);    
                coll.createRow().addToSchema(vFact.instantiateView(hConf).getSchema(), false);
                System.out.println("View: " + viewName + " has been added to the schema of " + tableName);
                System.exit(1);
            }
            
            // Export, check and compute all need an existing view; import has already exited
            // above.
            if (! views.containsKey(viewName)) {
                System.out.println("Unable to find  view " + viewName + " on collection " + tableName);
                System.exit(1);
            }
            
            ExtractionViewFactory vFact = views.get(viewName);
            if (operation.equals(OPERATIONS.EXPORT_DEFINITION)) {
              // FileWriter overwrites an existing file and writes with the platform default
              // charset.
              FileWriter jsonFile = new FileWriter(new File(jsonFileName));
              jsonFile.append(vFact.encode());
              jsonFile.close();
              System.out.println("View definition has been written in " + jsonFileName);
              System.exit(1);
            }
            
            if (operation.equals(OPERATIONS.CHECK_VIEW)) {
              // Check reports the view's output pipe name and applies the same schema step as
              // import, without processing any rows.
              System.out.println("Check view " + viewName + " with output pipe " + vFact.getOutputPipe(hConf).getPipeName());
              coll.createRow().addToSchema(vFact.instantiateView(hConf).getSchema(), false);
              System.out.println("Done");
              System.exit(1);
            }

            // Only the compute path passes a TrackerNumber when instantiating the view.
            ExtractionView view = vFact.instantiateView(hConf, new TrackerNumber());
            RowSchema viewSchema = view.getSchema();
            // baseline:structFingerprint is added to the view's output schema as a String column
            // before the schema is registered.
            viewSchema.addQualifier("structFingerprint", "baseline", String.class);
            coll.registerRowSchema(viewSchema);

            RowSchema inputSchema = view.getInputFields();
            // Both the output schema and the input-field schema are registered before the scanner
            // is created.
            coll.registerRowSchema(inputSchema);

            Scan scan = new Scan();
            // Fetches 10 rows per round trip to the region server and asks for every stored
            // version of each cell.
            scan.setCaching(10);
            scan.setMaxVersions();
            
            if (filterInHbase)
                scan.setFilter(view.getFilter());
            
            // Bytes.toBytes encodes the bounds as UTF-8; the start row is inclusive and the stop
            // row exclusive, as usual for HBase scans.
            if (! startRow.isEmpty()) scan.setStartRow(Bytes.toBytes(startRow));
            if (! stopRow.isEmpty())  scan.setStopRow(Bytes.toBytes(stopRow));

            
            RowScanner<String, Resource> scanner = coll.getScanner(scan);
            int counter = 0;
            int passedFilter = 0;
            Resource row;
            boolean first = true;
            while ((row = scanner.next()) != null) {
                // The one-argument addToSchema is called on the first scanned row only.
                if (first) {
                    row.addToSchema(viewSchema);
                    first = false;
                }
                // Any integer modulo 1 is 0, so every row enters this block; the post-increment
                // makes counter 1 for the first row.
                if ((counter++ % 1) == 0) {

                    ResourceVersion resVersion = row.getLatestRowVersion(ResourceVersion.class);
                    print("Rows : " + row.getKey() + " (count:" + counter + "). Detected mime = " + resVersion.getDetectedMime());
                    print("Filter the whole row");
                    // The filter is evaluated on the client for every row, even when -hfilter has
                    // already filtered in HBase.
                    if (row.passFilter(view.getFilter())) {
                        passedFilter++;
                        print("The row passed the filter. Process it.");
                        try {
                            // The output pipe is shown unless -quiet is set, flushed, and cleared
                            // before the row is written back. An exception skips the remaining
                            // steps for that row, including putRow, and the loop moves on.
                            view.processRow(row);
                            if (!quiet) view.getOutputPipe().showExtractionResult();
                            view.getOutputPipe().flushResult();
                            view.getOutputPipe().destroyExtractionResult();
                            coll.putRow(row);
                        } catch (Exception ex) {
                            print("Exception raised when trying to process a row: " + ex.getMessage());
                        }
                    } else {
                        print("The row (detectedMime =" + resVersion.getDetectedMime() +") did not pass the filter.");
                    }
                    print("");
                }
                // Example with maxRows 10: after row 11 is handled counter is 11, which exceeds
                // 10, so the loop ends.
                if (counter > maxRows) {
                    break;
                }
                // Progress lines print every 100 rows even in quiet mode.
                if (counter % 100 == 0) {
                    System.out.println("Rows processed " + tableName + " : " + counter);
                    System.out.println("Number of rows which pass filter:" + passedFilter);
                }

            }
            // Reached only when the loop ends normally; an exception escaping the loop skips
            // closing the scanner and destroying the view.
            scanner.close();
            view.destroy();
            System.out.println("Totals rows processed " + tableName + " : " + counter);
            System.out.println("Number of rows which pass the filter:" + passedFilter);
        } catch (MasterNotRunningException ex) {
            System.out.println("Unable to connect to HBase: ");
        } catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Per-row diagnostics go through here so that -quiet suppresses them; totals and progress use
     * System.out directly.
     */
    static void print(String info) {
      if (!quiet) 
        System.out.println(info);
    }
    
  /**
   * OptionBuilder keeps static state that each create call resets, so each
   * withArgName/hasArg/withDescription group applies only to the option created right after it.
   */
  @SuppressWarnings({ "static-access" })
  static void processInput(String[] args) throws Exception {
    
    OptionBuilder.withArgName("import|export|list|compute|check");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Operation to process ");
    Option op = OptionBuilder.create("op");

    OptionBuilder.withArgName("table name");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Name of the HBase table");
    Option table = OptionBuilder.create("table");

    OptionBuilder.withArgName("view name");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Name of the view");
    Option view = OptionBuilder.create("view");

    OptionBuilder.withArgName("JSON file name");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Name of the JSON file");
    Option json = OptionBuilder.create("json");

    Option help = new Option("help", "print this message");
    
    Option hfilter = new Option("hfilter", "Apply filters directly in HBase (default: off)");
    
    OptionBuilder.withArgName("number of rows");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Number of rows to process (default: 10)");
    Option nbrowsOpt = OptionBuilder.create("nbrows");
    
    Option quietOpt = new Option("quiet", "Quiet mode");
    
    Option startR = new Option("start", true, "start row (reversed)");
    Option stopR = new Option("stop", true, "stop row (reversed)");

    Options options = new Options();
    options.addOption(table);
    options.addOption(view);
    options.addOption(op);
    options.addOption(json);
    options.addOption(help);
    options.addOption(hfilter);
    options.addOption(nbrowsOpt);
    options.addOption(quietOpt);
    options.addOption(startR);
    options.addOption(stopR);

    // create the parser
    CommandLineParser parser = new GnuParser();
    CommandLine cmd = parser.parse(options, args);

    // -op and -table are mandatory; without them, or with -help, usage is printed and the program
    // exits with status 1.
    if (cmd.hasOption("help") || !cmd.hasOption("op") || !cmd.hasOption("table")) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp( "Views", options );
        System.exit(1);
    }

    tableName = cmd.getOptionValue("table");
    
    String opString = cmd.getOptionValue("op");
    // Matching is exact and case-sensitive, so "List" sets no operation.
    if (opString.equals("list"))
      operation = operation.LIST_VIEWS;
    else if (opString.equals("compute"))
      operation = operation.COMPUTE;
    else if (opString.equals("export"))
      operation = operation.EXPORT_DEFINITION;
    else if (opString.equals("import"))
      operation = operation.IMPORT_DEFINITION;
    else if (opString.equals("check"))
      operation = operation.CHECK_VIEW;
    
    // Import and export require -json, so the "view.json" default is replaced on both paths.
    if ( (operation == operation.IMPORT_DEFINITION ) || (operation == operation.EXPORT_DEFINITION)) {
        if (cmd.hasOption("json")) {
            jsonFileName  = cmd.getOptionValue("json");
        } else {
            System.out.println("You must provide the JSON file name with the -json option");
            System.exit(1);
        }
    }
    
    // Every operation except list needs -view.
    if (operation != operation.LIST_VIEWS) {
        if (cmd.hasOption("view")) {
            viewName = cmd.getOptionValue("view");
        } else {
            System.out.println("You must provide the name of the view with the -view option");
            System.exit(1);
        }
    }
    if (cmd.hasOption("hfilter")) filterInHbase = true;
    // Integer.parseInt throws NumberFormatException for a non-numeric value.
    if (cmd.hasOption("nbrows")) maxRows = Integer.parseInt(cmd.getOptionValue("nbrows"));
    
    if (cmd.hasOption("quiet")) quiet = true;
    
    // getOpt returns the short names "start" and "stop"; a missing option yields "", which main
    // treats as no bound.
    startRow = cmd.getOptionValue(startR.getOpt(), "");
    stopRow  = cmd.getOptionValue(stopR.getOpt(), "");
  }
}
