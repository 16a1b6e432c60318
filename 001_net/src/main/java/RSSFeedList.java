/*
 * Writes the row key of each resource in an HBase-backed table that has data in the column
 * families of a named extraction view to a local text file, one key per line. main builds the
 * collection from the HBase configuration. processInput then reads the table (-t), view (-f) and
 * output path (-o) into fields, selects the table and opens the writer. readRSSFeeds scans and
 * writes the keys. readRSSFeeds depends on that shared state, so it must run after processInput.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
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
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

public class RSSFeedList {

    ResourceColl coll;
    String       feedsViewName;
    String       tableName;
    String       outputPath;
    HdfsFile     outputFile;
    
    FSDataOutputStream outStream;
    BufferedWriter writer;
    
	/**
	 * Only the collection is created here; the table, view and writer are set later by
	 * processInput.
	 */
	public RSSFeedList(Configuration conf) throws MasterNotRunningException, ZooKeeperConnectionException, IOException 
	{
	    coll = new ResourceColl(conf);
	}
      
	
	/**
	 * The writer targets outputPath through java.io, so it is a local file that FileWriter creates
	 * or truncates.
	 */
	public void initOutputFile() throws IOException
	{
	    FileSystem.get(coll.getConfiguration());
	    
	    File f = new File(outputPath);

	    
        writer = new BufferedWriter(new FileWriter(f));
	}
		
	/**
	 * Requires initOutputFile to have run; writes the key followed by the platform line separator.
	 */
	public void flushResourceToFile(Resource resource) throws IOException
	{
        writer.write(resource.getKey());
        writer.newLine();
	}	
	
	public void readRSSFeeds() throws IOException, InstantiationException, IllegalAccessException, Exception
	{
	    Schema schema = coll.getSchema();
	    
	    // Look up the requested view among the schema's extraction views
	    Map<String, ExtractionViewFactory> views = schema.getExtractionViews();
	    
	    ExtractionViewFactory vFact = views.get(feedsViewName);
        // A view name absent from the schema's map stops the run here, before any schema is
        // registered or any row is scanned.
        if (vFact == null) 
        {
            throw new IOException("View " + feedsViewName + " not found for table " + tableName);
        }
        
	    // Create extractor & retrieve its own schema
        ExtractionView view = vFact.instantiateView(coll.getConfiguration());
	    RowSchema addOnSchema = view.getSchema();

	    // Register schema
	    coll.registerRowSchema(addOnSchema);
	    
	    // Scan all families of the view's schema
	    Scan scan = new Scan();
	    // Only the view's column families are scanned, so rows with no data in any of them are not
	    // returned.
	    for (String cf : addOnSchema.getFamilyNames()) 
	    {
	        scan.addFamily(Bytes.toBytes(cf));
	    }
	    
	    RowScanner<String, Resource> scanner = coll.getScanner(scan);
	    
	    Resource current;
	    int counter = 0;
	    // next returns null once the scan is exhausted; each resource seen adds one line and one
	    // count.
	    while ((current = scanner.next()) != null)
	    {
	        counter++;
	        
	        // Write resource to file
	        flushResourceToFile(current);
	    }

	    System.out.println("Read RSS feeds: " + counter);
        
	    // Clean up
	    writer.close();
	}
	
	public void processInput(String[] args) throws ParseException, IOException, InstantiationException, IllegalAccessException
	{
		// create Options object
	    Options options = new Options();
	    options.addOption("t", true, "table name");
	    options.addOption("f", true, "feeds view name");
	    options.addOption("o", true, "output file name");
	    
	    // Parse the command line
	    CommandLineParser parser = new PosixParser();
	    CommandLine cmd = parser.parse(options, args);
	    if (cmd.hasOption("help")) 
	    {
	    }

	    // Empty-string defaults only fill the fields; the hasOption checks below still reject
	    // missing options.
	    tableName      = cmd.getOptionValue("t", "");
	    feedsViewName  = cmd.getOptionValue("f", "");
	    outputPath = cmd.getOptionValue("o", "");

	   
	    // Under what table?
	    if (!cmd.hasOption("t")) 
	    {
	        throw new IOException("Specify table name");
	    }
	    
	    coll.useTable(tableName);

	    // Which output file?
        if (!cmd.hasOption("o")) 
        {
            throw new IOException("Specify output file");
        }
        // The output file is opened before the -f check, so a run missing -f still creates or
        // truncates it.
        initOutputFile();


	    // Which feeds view?
	    if (!cmd.hasOption("f")) 
	    {
	        throw new IOException("Specify feeds view name");
	    }
	}
	
	
	public static void main(String[] args) throws MasterNotRunningException, ZooKeeperConnectionException, IOException, InstantiationException, IllegalAccessException, Exception {
	    Configuration conf = HBaseConfiguration.create();
        RSSFeedList rssFeedList = new RSSFeedList(conf);
        rssFeedList.processInput(args);
        rssFeedList.readRSSFeeds();
    }
}
