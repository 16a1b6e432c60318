/*
 * Prints the keys of rows in an HBase table whose latest resource version has status code "200",
 * one per line followed by a tab and "::::", and stops after maxRows matches. main first has
 * processInput fill the static fields from -t (required) and -n (optional limit), checks that
 * HBase is reachable, then scans only meta:statusCode through a RowScanner that turns results into
 * Resource objects.
 */
package net.alribex.hbase.utils;

import java.io.IOException;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowScanner;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseURLExtract {
	
	/**
	 * These are filled by processInput and must be set before the scan; the limit defaults to
	 * 100000.
	 */
	public static int maxRows = 100000;
	public static String tableName;
	
	public static void main(String[] args) throws IOException, Exception {
		processInput(args);
		Configuration hConf = HBaseConfiguration.create();
		try {
			// Throws MasterNotRunningException when the master cannot be reached; that case is
			// caught below and prints a short message.
			HBaseAdmin.checkHBaseAvailable(hConf);
			ResourceColl coll = new ResourceColl(hConf);

			System.out.println("Connection successful\n");

			coll.useTable(tableName);
			
			Scan scan = new Scan();
			scan.setMaxVersions(1);
			// Fetches 10000 rows per round trip and only the statusCode column, so each
			// ResourceVersion carries just that field.
			scan.setCaching(10000);
			
			scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("statusCode"));
			
			RowScanner<String, Resource> 
			scanner = new RowScanner<String, Resource>(coll.getTable().getScanner(scan), coll);
			
			
			Resource row;
			int counter =0;
			while((row = scanner.next())!=null) {
				
				ResourceVersion res = row.getLatestRowVersion(ResourceVersion.class);
				
				if (res == null) continue;
				if ( res.getStatusCode().equals("200")) {
					
					System.out.println(res.getKey() + "\t::::" );
					// Only printed matches count toward the limit; with -n 0 or a negative value,
					// the first match is printed and then the loop stops, because 1 >= maxRows.
					if( ++counter >= maxRows) break;

				}}
			scanner.close();

			// The total is the number of matching rows printed, not all rows in the table.
			System.out.println("Totals rows in table " + tableName + " : " + counter);
			
		} catch (MasterNotRunningException ex) {
			System.out.println("Unable to connect to HBase: " );
		} catch(Exception e) {
			System.out.println("Error during HBase scan: " + e.getMessage());
			e.printStackTrace();
		}
	}

	static void processInput(String[] args) throws Exception {
		Options options = new Options();
		options.addOption("t", true, "table name");
		options.addOption("n", true, "maximal number of rows");


		CommandLineParser parser = new PosixParser();
		CommandLine cmd = parser.parse(options, args);

		// If -t is missing, the option list is printed and the program exits with 1; parse errors
		// propagate out of main.
		if( cmd.hasOption("help") 
				|| !(cmd.hasOption("t")) ){
			System.out.println(options.getOptions().toString());
			System.exit(1);
		}
		tableName = cmd.getOptionValue("t");
		if( cmd.hasOption("n")) {
			maxRows = Integer.parseInt(cmd.getOptionValue("n"));
		} 

	}

}
