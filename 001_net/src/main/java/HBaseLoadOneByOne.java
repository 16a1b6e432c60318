/*
 * Reads table, output and input directory options, then opens a ResourceColl on that table and
 * loads warc files from the input directory into the output directory. processInput must run
 * before run, since run reads the three fields it sets, and a per-table directory under
 * /too_large/ is put into the HBase configuration before the load starts.
 */
import net.alribex.hbase.Collection;
import net.alribex.hbase.ResourceColl;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;

// loads warc files into an HBase table
public class HBaseLoadOneByOne {

	String tableName;
	String outputDir;
	String inputDir;

	public void processInput(String[] args) throws ParseException {

		Options options = new Options();

		options.addOption("t", true, "table name");

		options.addOption("o", true, "output dir.");

		options.addOption("i", true, "input dir.");

		CommandLineParser parser = new PosixParser();

		CommandLine cmd = parser.parse(options, args);

		// Only -t and -o are required; -i is not checked, so inputDir may stay null.
		if (cmd.hasOption("help") || !cmd.hasOption("t") || !cmd.hasOption("o")) {
			System.out.println(options.getOptions().toString());
			System.exit(1);
		}
		tableName = cmd.getOptionValue("t");
		outputDir = cmd.getOptionValue("o");
		inputDir = cmd.getOptionValue("i");

	}

	public void run() throws ClassNotFoundException, Exception {

		Configuration conf = HBaseConfiguration.create();
		System.out.println("Initializing resource collection.");
		ResourceColl collection = new ResourceColl(conf);
		collection.useTable(tableName);
		System.out.println("Resource collection initialized.");

		// For example, table web gives /too_large/web.
		Collection.setTooLargeDir(conf, "/too_large/" + tableName);
		collection.loadFromWarcs(inputDir, outputDir);
	}

	public static void main(String[] args) throws ClassNotFoundException,
			Exception {
		HBaseLoadOneByOne load = new HBaseLoadOneByOne();
		load.processInput(args);
		load.run();
	}

}
