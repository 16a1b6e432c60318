package net.alribex.hbase.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.RowScanner;
import net.alribex.utils.HostNameReverser;
import net.alribex.views.filters.FilterFactory;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.FirstKeyOnlyFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;

public class GetUrlsForDomain {
	private String tableName;
	
	
	private String domainFilePath;
	private String urlFilePath;
	/**
	 * Taken from -n and 100 when absent; it caps the keys written per domain.
	 */
	private int numberOfUrls;
	
	ResourceColl coll;
	
	/**
	 * Set from the -shf flag; it switches readUrlsForOneDomain from a key-only scan to the
	 * filtered metadata scan.
	 */
	private boolean useSHFilter;

	
	/**
	 * MUST_PASS_ALL requires every filter in the list to accept a row. The list holds only the
	 * regex filter on meta:statusCode, so rows whose status code matches "^2[0-9]*" pass.
	 */
	public Filter buildSHFilter(){
		
				FilterList fl = new FilterList(FilterList.Operator.MUST_PASS_ALL);
				
				Filter sf = FilterFactory.buildRegexFilter("meta", "statusCode", "^2[0-9]*");
				
				
				fl.addFilter(sf);				
		
				// built but not added to the list
				SingleColumnValueFilter hd = (SingleColumnValueFilter) FilterFactory.buildRegexFilter("meta", "detectedMime", ".*html.*");
				hd.setFilterIfMissing(true);				
				
				return fl;
	}

	public void readUrlsForOneDomain(String domain, int maxUrls, BufferedWriter writer) throws IOException, InstantiationException, IllegalAccessException, Exception{
		System.out.println("Getting urls for domain: " + domain);
	
		
		Scan scan = new Scan();
		scan.setStartRow(Bytes.toBytes("http://" + domain));
		scan.setStopRow(Bytes.toBytes("http://" + domain + "a"));
		
		if (!this.useSHFilter){
			scan.setFilter(new FirstKeyOnlyFilter());
		} else {
			scan.addFamily(Bytes.toBytes(ResourceColl.METADATA_CF));
			scan.setFilter(buildSHFilter());
		}
		
		

		
		
		
		RowScanner<String, Resource> scanner =
				this.coll.getScanner(scan);
		
		Resource next = null;
		
		int counter = 0;
		
		while ((next = scanner.next()) != null){
			counter++;
		    String key = next.getKey();
			String domainName = HostNameReverser.getDomainName(key, true);
			
			// The scan ends at the first key whose domain, as extracted by getDomainName with
			// true, does not start with the requested domain; such keys end the scan rather than
			// being skipped.
			if (!domainName.startsWith(domain)) break;
			
			writer.write(key);
			writer.newLine();
			
			// The limit is checked after writing, so at most maxUrls keys are written, and at
			// least one key is written if the first row matches, even when maxUrls is 0.
			if (counter >= maxUrls) break;
		}
		scanner.close();
		
		System.out.println("got urls: " + counter);
	}
	
	
	/**
	 * The table is opened here, not in processInput. One writer is shared across all domains, so
	 * the output file lists keys grouped in the order of the input lines.
	 */
	private void readDomainsAndExtractUrls() throws FileNotFoundException, IOException, Exception {

		
		FileReader fr = new FileReader(this.domainFilePath);
		
		BufferedReader reader = new BufferedReader(fr);
		
		FileWriter fw = new FileWriter(this.urlFilePath);
		
		BufferedWriter writer = new BufferedWriter(fw);
		
		
		
		String line;
		this.coll = new ResourceColl(HBaseConfiguration.create());
		coll.useTable(tableName);
		
		while ((line = reader.readLine()) != null) {
			String [] parts = line.split("  *");
			this.readUrlsForOneDomain(parts[0], this.numberOfUrls, writer);
		}
		
		reader.close();
		writer.close();
		
	}

	/**
	 * A missing -t, -i or -o prints a message and exits with status 1. A non-numeric -n value
	 * makes Integer.parseInt throw NumberFormatException.
	 */
	public void processInput(String[] args) throws Exception {
		Options options = new Options();
		
		options.addOption("t", true, "HBase table name to investigate");
		options.addOption("i", true, "input file with domains, one line per domain");
		options.addOption("o", true, "output file with urls");
		options.addOption("n", true, "number of urls per domain, default 100");
		options.addOption("shf", false, "use filter on html content and status 2XX");
		
		options.addOption("help", false, "option usage");
		
		
		CommandLineParser parser = new PosixParser();
		CommandLine cmd = parser.parse(options, args);

		if (cmd.hasOption("help")) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("GetUrlsForDomain", options);
			System.exit(1);
		}

		this.tableName = cmd.getOptionValue("t", "");
		this.useSHFilter = cmd.hasOption("shf");
		
		if (!cmd.hasOption("t")) {
			System.out.println("Please specify table to inspect.");
			System.exit(1);
		}
		if (!cmd.hasOption("i")) {
			System.out.println("Please specify input domain file.");
			System.exit(1);
		} else {
			this.domainFilePath = cmd.getOptionValue("i");
		}
		if (!cmd.hasOption("o")) {
			System.out.println("Please specify output URL file.");
			System.exit(1);
		} else {
			this.urlFilePath = cmd.getOptionValue("o");
		}
		
		this.numberOfUrls  = Integer.parseInt(cmd.getOptionValue("n", "100"));
		

	}

	

	

	public static void main(String[] args) throws Exception {
		GetUrlsForDomain g = new GetUrlsForDomain();
		g.processInput(args);
		g.readDomainsAndExtractUrls();
	}

}
