/*
 * Loads content into an HBase table from the command line. processInput parses the options into
 * static fields and exits on bad input. main then checks that HBase is reachable and binds a
 * ResourceColl to the table: it creates the table when -create is given, or opens an existing one
 * to append to. The collection then loads either plain files from an HDFS directory or (W)ARC
 * files. The input path is placed under /exchange/import/ and the output path under /mapred/.
 */
import java.io.IOException;

import net.alribex.hbase.ResourceColl;
import net.alribex.utils.HdfsDir;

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

public class HBaseInsert {

	/**
	 * Shared collection, assigned only after the availability check passes, and bound to the table
	 * before any loading.
	 */
	static ResourceColl coll;
	static String tableName;
	static boolean newTable = false;
	static String inputDir;
	/**
	 * Set only for arc and warc sources; it stays null in file mode.
	 */
	static String outputDir;
	static String sourceType;
	static FileSystem dfs;
	static HBaseAdmin hAdmin;
	/**
	 * Null unless -ingestion is given; only used on the arc/warc path.
	 */
	static String ingestionId;

	public static void main(String[] args) throws IOException, Exception {

		// This must run first, because every static field read below is set there, and it ends the
		// JVM on invalid options.
		processInput(args);

		Configuration hConf = HBaseConfiguration.create();

		hAdmin = new HBaseAdmin(hConf);
		dfs = FileSystem.get(hConf);

		try {

			// This throws MasterNotRunningException when no master is reachable; that is caught
			// below, so no table work or loading happens.
			HBaseAdmin.checkHBaseAvailable(hConf);
			System.out.println("Connection successful");
			coll = new ResourceColl(hConf);

			// With -create an existing table is an error, and without it a missing table is an
			// error, so each run either fills a new table or appends to an existing one.
			if (newTable) {
				if (hAdmin.tableExists(tableName)) {

					System.out.println("Table " + tableName
							+ "  already exists. Please remove the -create option if you want to append");
					System.exit(1);

				} else {
					System.out.println("Table " + tableName + " does not exist. I am creating it. ");
					coll.createTable(tableName);

				}

			} else{
				if (!hAdmin.tableExists(tableName)) {
					 System.out.println("Table " + tableName + "  does not exist");
					 System.exit(1);
					}
				else{
					System.out.println("Appending new content to " + tableName);
					coll.useTable(tableName);

			       }
				}

				// processInput already limited sourceType to file, warc or arc, so one of these
				// branches always runs.
				if (sourceType.equals("file")) {
					System.out.println("Load files from directory " + inputDir);

				HdfsDir hdfsDir = new HdfsDir(dfs, new Path(inputDir));
				coll.loadFilesAsResources(hdfsDir);
			} else if (sourceType.equals("warc") || sourceType.equals("arc")) {
	
				System.out.println("Insertion option: one by one");
					
				// Initialize the ingestion id

				if (ingestionId != null) {
					// This is set on the same Configuration object given to ResourceColl when it
					// was built, and before loadFromWarcs runs.
					hConf.set(ResourceColl.INGESTION_NAME_REF, ingestionId);
				}

				coll.loadFromWarcs(inputDir, outputDir);

				System.out.println(" (W)arcs inserted");

			}

		}
		catch (MasterNotRunningException ex) {
			// The exception message is not printed, and main then returns normally.
			System.out.println("Unable to connect to HBase: ");

		}

	}

	/**
	 * Builds the option set, parses args and fills the static fields; it exits with status 1 on
	 * -help, when table, input or source is missing, on an unknown source, or when arc/warc has no
	 * -output.
	 */
	static void processInput(String args[]) throws Exception {

		// OptionBuilder keeps its pending settings in static state that each create() uses and
		// resets, so each withArgName/hasArg/withDescription group must come right before its own
		// create().
		OptionBuilder.withArgName("table name");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Name of the HBase table");
		Option table = OptionBuilder.create("table");

		// Source type: warc, arc or file.
		OptionBuilder.withArgName("warc|arc|file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("the source type ");
		Option source = OptionBuilder.create("source");

		Option help = new Option("help", "print this message");

		OptionBuilder.withArgName("Ingestion id");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Id of the ingestion");
				Option ingestion = OptionBuilder.create("ingestion");

	
		// Both -create and -help are flags and take no argument.
		Option create = new Option("create", "Create the table if not exists");

		OptionBuilder.withArgName("Input path");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("Path (relative to /exchange/import/ subdir) where input files can be found");
		Option inputOpt = OptionBuilder.create("input");

		OptionBuilder.withArgName("Output path");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("Path (relative to /mapred/ subdir) where output files can be found");
		Option outputOpt = OptionBuilder.create("output");

		Options options = new Options();
		options.addOption(table);
		options.addOption(source);
		options.addOption(ingestion);
		options.addOption(inputOpt);
		options.addOption(outputOpt);
		options.addOption(create);
		options.addOption(help);

		CommandLineParser parser = new GnuParser();
		CommandLine cmd;
		cmd = parser.parse(options, args);

		/*
		 * table, input and source options are necessary..
		 */

		if (cmd.hasOption("help") || !cmd.hasOption("table")|| !cmd.hasOption("input")
				|| !cmd.hasOption("source")) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("HBaseLoad", options);
			System.exit(1);
		}

		tableName = cmd.getOptionValue("table");

		/*
		 * Check if the source type is appropriate, otherwise print error
		 * message
		 */

		sourceType = cmd.getOptionValue("source");
		if (!sourceType.equals("file") && !sourceType.equals("warc")
				&& !sourceType.equals("arc")) {
			System.out.println("Source must be one of arc, warc, or file");
			System.exit(1);
		}

		// For example, -input batch1 becomes /exchange/import/batch1.
		inputDir = "/exchange/import/" + cmd.getOptionValue("input");

		// Output is required only for arc and warc sources, which pass it to loadFromWarcs.
		if (sourceType.equals("arc") || sourceType.equals("warc")) {

			if (cmd.hasOption("output"))
				outputDir = "/mapred/" + cmd.getOptionValue("output");
			else {
				System.out.println("In MapReduce mode, you must give the output dir name");
				System.exit(1);
			}

		}
		if(cmd.hasOption("ingestion"))
			ingestionId = cmd.getOptionValue("ingestion");
		else
			ingestionId = null;
		
		
		
		// newTable is set on both branches, so the field always reflects this parse.
		if (cmd.hasOption("create")) {
			newTable = true;

		} else {
			newTable = false;
		}

	}

}
