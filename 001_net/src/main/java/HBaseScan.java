/*
 * Command-line tool that scans one HBase table and prints its rows. processInput fills the static
 * fields from the options. main then checks HBase and selects the table, and builds a Scan with
 * caching, a version count, an optional equality filter and optional column families. It registers
 * any extra schema qualifiers and prints each row, or only its key, until the limit is reached.
 * Errors are printed rather than rethrown, so main returns normally after a failure.
 */
import java.io.IOException;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.RowScanner;
import net.alribex.hbase.RowSchema;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseScan {
    
    private static final String TOOL_NAME="HBase scan";
    
    public static String tableName;
    /**
     * Two parts after splitting -feq on '=': eqFilter[0] is "family:qualifier" and eqFilter[1] is
     * the value; null without -feq.
     */
    public static String[] eqFilter;
    private static String[] columnFamilies;
    private static boolean onlyKeysOut;
    private static String[] addTriples;
    /**
     * Defaults to 0; since the row counter starts at 1, a value of 0 or any negative value never
     * matches, and every row is printed.
     */
    private static int limit;
	private static int maxVersions;

    
    /**
     * An empty MUST_PASS_ALL list has no filter that could reject a row, so every row passes.
     */
    public static Filter getDefaultFilter(){
        return new FilterList(FilterList.Operator.MUST_PASS_ALL);
    }

    /**
     * Each triple is split on ':' and its three parts are passed in order to addQualifier, the
     * third loaded with Class.forName; for example, "size:meta:java.lang.Long" gives size, meta
     * and java.lang.Long. An unknown class throws ClassNotFoundException, and fewer than three
     * parts throws ArrayIndexOutOfBoundsException. Returns null when no -addon was given.
     */
    public static RowSchema addToSchemas(String[] addTriples) throws ClassNotFoundException{
        if (addTriples==null)
            return null;
        
        RowSchema rowSchema = new RowSchema();
        
        for (String triple:addTriples){
            System.out.println("triple: "+triple);
            String[] parts = triple.split(":");
            
            rowSchema.addQualifier(parts[0], parts[1], Class.forName(parts[2]));
        }
    
        return rowSchema;
    }
    
    public static void main(String[] args) throws IOException, Exception {
            
    	processInput(args);
    	       
        Configuration hConf = HBaseConfiguration.create();

        
        try{

            HBaseAdmin.checkHBaseAvailable(hConf);
            ResourceColl coll=new ResourceColl(hConf);

            System.out.println("Connection successful\n");
            coll.useTable(tableName);

            Scan scan = new Scan();
            // Fetches 200 rows per round trip; maxVersions is 1 unless -ver is given.
            scan.setCaching(200);
            scan.setMaxVersions(maxVersions);

            
            Filter filter=null;
            if (eqFilter!=null){
                // For example, -feq meta:detectedMime=text/html keeps rows whose meta:detectedMime
                // cell equals text/html.
                filter=new SingleColumnValueFilter(Bytes.toBytes(eqFilter[0].split(":")[0]),Bytes.toBytes(eqFilter[0].split(":")[1])
                                                       ,CompareFilter.CompareOp.EQUAL,Bytes.toBytes(eqFilter[1]));
                // When -cfs narrows the scan, the filtered column is requested explicitly so that
                // it is among the cells read.
                if (columnFamilies!=null && columnFamilies.length>0)
                    scan.addColumn(Bytes.toBytes(eqFilter[0].split(":")[0]), Bytes.toBytes(eqFilter[0].split(":")[1]));
            } else {
                filter=getDefaultFilter();
            }
            
            if (columnFamilies!=null && columnFamilies.length>0){
                for (String cf:columnFamilies){
                    scan.addFamily(Bytes.toBytes(cf));
                    coll.accessToFamily(cf);                    
                }    
            }

            scan.setFilter(filter);
            
            RowSchema addOns=addToSchemas(addTriples);
            if (addOns!=null) {
                System.out.println("addOns: "+addOns.convertToString());   
                // The add-on schema is registered with coll before the RowScanner is built over
                // it.
                coll.registerRowSchema(addOns);
            }
            
            RowScanner<String,Resource> scanner=new RowScanner<String,Resource>(coll.getTable().getScanner(scan),coll);
            
            
            Resource row;
            int counter=1;
            // For example, with -limit 3, rows 1, 2 and 3 are printed, and the loop breaks once
            // counter equals 3.
            while ((row = scanner.next()) != null) {                
                if (onlyKeysOut){
                    System.out.println(row.getKey());    
                } else {
                    System.out.println(counter);
                    System.out.println(row);                
                }
                if (limit==counter){
                    break;
                }
                ++counter;
            }
            scanner.close();
        } catch (MasterNotRunningException ex) {
            System.out.println("Unable to connect to HBase: ");
        } catch (Exception e) { 
            System.out.println("Error during HBase scan: "+e.getMessage()); 
            e.printStackTrace();
        } 
}
    
    @SuppressWarnings("static-access")
	static void processInput(String[] args) throws Exception {
		
		OptionBuilder.withArgName("HBase Table");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Table to scan");
		OptionBuilder.isRequired();
		Option optTable = OptionBuilder.create("table"); 
		
		OptionBuilder.withArgName("Equality Filter");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Equality filter (like: \"meta:detectedMime=text/html\"");
		Option optEqFilter = OptionBuilder.create("feq"); 
		
		OptionBuilder.withArgName("Only Keys out");
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Output only keys out");
		Option optKO = OptionBuilder.create("ko"); 
		
		OptionBuilder.withArgName("Max versions");
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Max versions to load (default 1)");
		Option optVer = OptionBuilder.create("ver"); 
		
		OptionBuilder.withArgName("Column families");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Column families to readIn");
		Option optCfs = OptionBuilder.create("cfs"); 
		
		OptionBuilder.withArgName("Schema addOns");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("triple <qualif_name>:<fam_name>:<class_name>");
		Option optAddons = OptionBuilder.create("addon"); 
		
		OptionBuilder.withArgName("Limit");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("number of resources to iterate");
		Option optLimit = OptionBuilder.create("limit"); 
		
		Option help = new Option( "help", "print this message");
		Options options = new Options();
		options.addOption(optTable);
		options.addOption(optEqFilter);
		options.addOption(help);
		options.addOption(optCfs);
		options.addOption(optKO);
		options.addOption(optVer);
		options.addOption(optAddons);
		options.addOption(optLimit);
		
		CommandLineParser parser = new GnuParser();
		CommandLine cmd=null;
		
		try{
			cmd = parser.parse( options, args);
		} catch(ParseException ex){
			System.out.println(ex);    
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp(TOOL_NAME, options );
			System.exit(1);
		}
		
		
		// getOptionValues returns null when the option is absent, which main and addToSchemas test
		// for.
		columnFamilies=cmd.getOptionValues(optCfs.getOpt());
		addTriples=cmd.getOptionValues(optAddons.getOpt());
 		tableName=cmd.getOptionValue(optTable.getOpt());
		onlyKeysOut=cmd.hasOption(optKO.getOpt());
		// parseInt throws NumberFormatException for a non-numeric -limit or -ver value.
		limit=Integer.parseInt(cmd.getOptionValue(optLimit.getOpt(), "0"));		
		maxVersions=Integer.parseInt(cmd.getOptionValue(optVer.getOpt(), "1"));	
		
		if (cmd.hasOption(optEqFilter.getOpt())){
			// For example, "meta:detectedMime=text/html" becomes ["meta:detectedMime",
			// "text/html"].
			eqFilter=cmd.getOptionValue(optEqFilter.getOpt()).split("=");		
		} else{
			eqFilter=null;
		}
  	}
	
}
