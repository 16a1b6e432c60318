/*
 * Command-line tool that copies rows of an HBase table, read through ResourceColl, into text
 * files, one file per row, in a newly created directory. main builds the collection, then
 * processInput parses the options, creates the directory and calls useTable, and only then does
 * readResourcesAndFlush2TxtFiles run. Row keys come either from a seed file, where each line is
 * taken as given and also in reversed host form, or from region start keys. Each key is looked up
 * as given and, on NotFoundException, in reversed host form. The latest version of each row is
 * written either as raw content or as named BEGIN/END sections, depending on the -sh flag.
 */
package net.alribex.hbase.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.alribex.hbase.NotFoundException;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;
import net.alribex.utils.HostNameReverser;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HServerAddress;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.util.Bytes;

public class FlushResources2File  {

	ResourceColl coll;
	String tableName;
	
	String seedFileName;
	
	
	/**
	 * Created by processInput and required not to exist beforehand; every output file is placed
	 * directly inside it.
	 */
	File dirPath;
	
	/**
	 * Set by useTable only when the table descriptor has the matching family; flushResourceToFile
	 * writes the extra sections only when these are true.
	 */
	boolean hasFeeds = false;
	boolean hasBaseline = false;


	
	
	/**
	 * Set from the -sh flag; it selects the output layout, the file naming in getOutFileName and
	 * whether useTable opens the content family.
	 */
	private boolean useSimpleHFormat;

	

	public FlushResources2File() throws MasterNotRunningException,
			ZooKeeperConnectionException, IOException {
		// Connects with the default HBase configuration; no table is chosen until useTable runs,
		// so getRow must not be called before then.
		this.coll = new ResourceColl(HBaseConfiguration.create());
	}

	/**
	 * The meta and webgraph families are always opened. The feeds and baseline families are
	 * opened, with row schemas registered that type their qualifiers as String, only if the table
	 * declares them, so getQualifierValue can read those columns later.
	 */
	public void useTable(String tableName) throws IOException, InstantiationException, IllegalAccessException, Exception {
		this.coll.useTable(tableName);

		HTableDescriptor tableDescriptor = this.coll.getTable()
				.getTableDescriptor();
		
		this.coll.accessToFamily("meta");
		this.coll.accessToFamily("webgraph");
		
		//feeds
		
		if (tableDescriptor.hasFamily(Bytes.toBytes("feeds"))){
			this.hasFeeds = true;
			this.coll.accessToFamily("feeds");
			RowSchema rs = new RowSchema();
			rs.addQualifier("title", "feeds", String.class);
			rs.addQualifier("author", "feeds", String.class);
			rs.addQualifier("description", "feeds", String.class);
			rs.addQualifier("description", "feeds", String.class);
			rs.addQualifier("pubDate", "feeds", String.class);
			rs.addQualifier("copyright", "feeds", String.class);	
			this.coll.registerRowSchema(rs);
			
		}	
		
		//baseline
		
		if (tableDescriptor.hasFamily(Bytes.toBytes("baseline"))){
			this.hasBaseline = true;
			this.coll.accessToFamily("baseline");
			RowSchema rs2 = new RowSchema();
			rs2.addQualifier("textTitle", "baseline", String.class);
			rs2.addQualifier("textContent", "baseline", String.class);	
			this.coll.registerRowSchema(rs2);
		}
		
		// The content family is read only by the simple output, which writes the raw content
		// bytes.
		if (this.useSimpleHFormat){
			this.coll.accessToFamily("content");		
		}
		
	}
	
	
	/**
	 * Returns two keys per region: the start key passed through Resource.reverseKey, then the raw
	 * start key. The first entry the map yields is skipped, so a table with three regions gives
	 * four strings.
	 */
	public List<String> getURLSFromRegionBoundaries( ) throws Exception{
		
		List<String> ret = new ArrayList<String>();
	    Map<HRegionInfo, HServerAddress> regionsInfo = this.coll
				.getTable().getRegionsInfo();
	    int counter = 1;
	    for (Map.Entry<HRegionInfo, HServerAddress> ri : regionsInfo.entrySet()) {
			
			HRegionInfo regionInfo = ri.getKey();
			
			
			if (counter != 1 ){
				
				String url = Resource.reverseKey(Bytes.toString(regionInfo.getStartKey()));
				String url2 = Bytes.toString(regionInfo.getStartKey());
				System.out.println(url);
				ret.add(url);
				ret.add(url2);
				
			}
			
			counter ++;
	    }
	    return ret;
		
	}
	
	/**
	 * For name "URL" and begin true this returns "URL BEGIN" followed by two spaces and a dashed
	 * rule.
	 */
	public String getDivider(String name, boolean begin){
		String divText = begin ? "BEGIN" : "END";
		return name + " " + divText  + " " + " -----------------------------------------------------------------";
	}
	
	/**
	 * Each section is three lines: the BEGIN divider, the value, and the END divider. A null value
	 * is written as the text "null", so a section is never left without a body line.
	 */
	public void writeValue(BufferedWriter writer, String value, String name) throws IOException{
		String div = this.getDivider(name, true);
		writer.write(div);
		writer.newLine();
		if (value == null) value = "null";
		writer.write(value);
		writer.newLine();
		div = this.getDivider(name, false);
		writer.write(div);
		writer.newLine();
	}
	
	
	/**
	 * Joins the items with newlines and adds no trailing newline; ["a","b"] gives "a\nb", an empty
	 * list gives "", and null gives "null".
	 */
	public static String listToString(List<String> list){
	    if(list == null) return "null";
	    StringBuilder sb = new StringBuilder();
	    for (int i = 0; i < list.size(); i++){
	            String str = list.get(i);
	            sb.append(str);
	            if(i+1 < list.size()) sb.append("\n");
	    }
	    return sb.toString();
	}

	
	/**
	 * Writes the key, a blank line, then the content decoded as UTF-8. The length is cast to int
	 * before the content is requested.
	 */
	public void flushResourceToFileSimple(String key, ResourceVersion res, BufferedWriter writer) throws IOException{
		
		writer.write(key);
		writer.newLine();
		writer.newLine();
		writer.write( new String(res.getContent((int) res.getLength()), "UTF-8"));
		
	}
	
	
	/**
	 * Sections always appear in the order URL, STATUS CODE, MIME, DETECTED MIME, OUTLINKS,
	 * followed by the feeds and then the baseline sections when those families exist.
	 */
	public void flushResourceToFile(String key, ResourceVersion res, BufferedWriter writer) throws IOException{
		
		this.writeValue(writer, key, "URL");
		this.writeValue(writer, res.getStatusCode(), "STATUS CODE");
		this.writeValue(writer, res.getMime(), "MIME");
		this.writeValue(writer, res.getDetectedMime(), "DETECTED MIME");
		
		this.writeValue(writer, FlushResources2File.listToString(res.getOutlinks()), "OUTLINKS");
							
		
		
		if (this.hasFeeds){
			// Concatenating with "" turns a missing qualifier value into the string "null" before
			// it reaches writeValue.
			this.writeValue(writer, ""+ res.getQualifierValue("feeds", "author"), "FEEDS ANALYSIS - AUTHOR");
			this.writeValue(writer, ""+ res.getQualifierValue("feeds", "title"), "FEEDS ANALYSIS - TITLE");
		}
				
		
		
		
		if (this.hasBaseline){
			this.writeValue(writer, ""+ res.getQualifierValue("baseline", "textTitle"), "PLAIN TEXT TITLE");
			this.writeValue(writer, ""+ res.getQualifierValue("baseline", "textContent"), "PLAIN TEXT CONTENT");
		}
		
		
	}
	
	
	
	/**
	 * In simple mode the name is the domain from getDomainName plus "_" plus the key's hashCode,
	 * falling back to the hash alone if the key does not parse as a URL. Otherwise it is the hash
	 * alone, so it may be negative, e.g. "-123.txt". Keys with equal hash codes produce the same
	 * file name.
	 */
	public String getOutFileName(String key){
		
		String ret = "";
		
		if (this.useSimpleHFormat){
			try {
				ret = HostNameReverser.getDomainName(key, false) + "_" + key.hashCode() + ".txt";
			} catch (MalformedURLException ex ) {
				ret = key.hashCode() + ".txt";
			}
			
		} else {
			ret = ret = key.hashCode() + ".txt";
		}
		return ret;
	}
	

	
	/**
	 * A null resource is ignored. Any exception raised while fetching the latest version or
	 * writing is printed and swallowed, so one bad row does not stop the loop in
	 * readResourcesAndFlush2TxtFiles.
	 */
	public void writeResourceToFileOnDisk(Resource resource) throws IOException{
		if (resource == null) return;
		String key = resource.getKey();
		System.out.println("Writing: " + key);
		try {
			ResourceVersion res = resource.getLatestRowVersion(ResourceVersion.class);
			File f = new File(this.dirPath, getOutFileName(key));
			
			BufferedWriter writer = new BufferedWriter( new FileWriter(f) );
			
			if (this.useSimpleHFormat){
				this.flushResourceToFileSimple(key, res, writer);
			} else {
				this.flushResourceToFile(key, res, writer);
			}
			
			
			writer.close();
		} catch (Exception ex ){
			System.out.println("PROBLEM: " + ex.getLocalizedMessage());
		}
	}
	
	
	public void readResourcesAndFlush2TxtFiles() throws Exception {
		
		List<String> urls = null;
		
		// seedFileName is "" when -i is absent, which selects the region-boundary keys instead.
		if (!this.seedFileName.isEmpty()){
			urls = this.readSeedsFromTxtFile();
		} else {
			urls = this.getURLSFromRegionBoundaries();
		}
		
		for (String url : urls){
			
			try {
				Resource res = this.coll.getRow(url);							
				writeResourceToFileOnDisk(res);				
			} catch (NotFoundException ex){
				// The reversed host form is tried only after a NotFoundException. Other exceptions
				// from getRow leave the method and end the whole run.
				System.out.println("url not found, trying reverse");
				try {
					Resource res = this.coll.getRow(HostNameReverser.reverse(url));				
					writeResourceToFileOnDisk(res);					
				} catch (NotFoundException ex2){
					System.out.println("url not found after reverse");
					System.out.println(ex2.getLocalizedMessage());
				} catch (MalformedURLException ex2){
					System.out.println("url cannot be reversed");
					System.out.println(ex2.getLocalizedMessage());
				}
			}		
			
			

		}
		
	}

	

	/**
	 * Must run before readResourcesAndFlush2TxtFiles, because it sets seedFileName, dirPath and
	 * the open table. -t and -o are required, and -help prints usage and exits with status 1.
	 */
	public void processInput(String[] args) throws Exception {
		Options options = new Options();
		
		//options
		
		options.addOption("t", true, "HBase table name to read");
		options.addOption("o", true, "directory to which the files are stored");
		options.addOption("i", true, "Text file containing seed urls");
		options.addOption("sh", false, "simple html output only");
		options.addOption("help", false, "option usage");
		
		
		CommandLineParser parser = new PosixParser();
		CommandLine cmd = parser.parse(options, args);

		if (cmd.hasOption("help")) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("FlushResources2File", options);
			System.exit(1);
		}

	
		
		this.tableName = cmd.getOptionValue("t", "");
		this.seedFileName = cmd.getOptionValue("i", "");
		String dirPathName = cmd.getOptionValue("o", "");
		this.useSimpleHFormat = cmd.hasOption("sh");
		
		if (this.tableName.isEmpty()){
			throw new Exception("Table name needs to be specified.");
		}
		if (dirPathName.isEmpty()){
			throw new Exception("Output dir needs to be specified.");
		}
		
		this.dirPath = new File(dirPathName);
		
		if (this.dirPath.exists()){
			throw new Exception("Output dir must not exist.");
		}
		
		// mkdir creates only the last path element, so the parent directory must already exist.
		boolean mkdir = this.dirPath.mkdir();
		
		if (!mkdir){
			throw new Exception("Some problem with output dir.");
		}
			
		
		
		// The table is opened only after every option check has passed.
		this.useTable(this.tableName);
		
		
		

	}

	/**
	 * Each line is added as given and, when it parses, also in reversed form. Two valid lines
	 * therefore give four seeds, and a line that cannot be reversed gives one. The printed count
	 * includes the reversed entries.
	 */
	public List<String> readSeedsFromTxtFile() throws FileNotFoundException, IOException {
		System.out.println("Reading the seeds from file: " + this.seedFileName);
		BufferedReader bf = new BufferedReader(new FileReader(new File(this.seedFileName)));
		List<String> seeds = new ArrayList<String>();
		String line = null;
		
		while ((line = bf.readLine()) != null) {	
			seeds.add(line);
			try {
				String reverse = HostNameReverser.reverse(line);
				seeds.add(reverse);				
			} catch(MalformedURLException ex ){
				
			}
		}
		bf.close();
		System.out.println("Read seed urls: " + seeds.size());
		return seeds;
	}

	/**
	 * The call order matters: the constructor connects, processInput validates and opens the
	 * table, then the export runs.
	 */
	public static void main(String[] args) throws MasterNotRunningException,
			ZooKeeperConnectionException, IOException, InstantiationException, IllegalAccessException, Exception {
		FlushResources2File f = new FlushResources2File();
		f.processInput(args);
		f.readResourcesAndFlush2TxtFiles();

	}

}
