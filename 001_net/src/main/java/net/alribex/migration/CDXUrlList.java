/*
 * Reads a CDX file and writes one line per entry: the entry's URL turned into a reversed-host key,
 * a tab, and the fixed text "20000". Lines keep the input order and duplicates are not removed.
 * main fills the paths with processInput, then calls run.
 */
package net.alribex.migration;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;

import net.alribex.io.CDXReader;
import net.alribex.utils.HostNameReverser;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Create the list of url and timestamp in an input CDX file.
 * This list is then used to retrieve resources found in the cdx file.
 */
public class CDXUrlList {
	private static final Log LOG = LogFactory.getLog(CDXUrlList.class);
	
	/**
	 * The name shown in the usage text that HelpFormatter prints.
	 */
	private static final String TOOL_NAME = "CDXUrllist";
	
	/**
	 * Both paths come from the required -cdx and -output options.
	 */
	private String input;
	private String output;
	
	public static void main(String[] args) throws Exception { 
		CDXUrlList app = new CDXUrlList();
		processInput(args, app);
		app.run();
	}
	
	private void run() throws IOException {
		
		// Check input file and output files
		File inputFile = new File(input);
		// A missing or unreadable input exits with status 1 before the output file is created.
		if (!inputFile.canRead()){
			LOG.error("File does not exist or can't be read: " + inputFile);
			System.exit(1);
		}
		File outputFile = new File(output);
		// An existing output is overwritten if it is writable. Writability is not checked for a
		// new file.
		if (outputFile.exists()){
			LOG.info("Output exists, will overwrite: " + outputFile);
			if (!outputFile.canWrite()){
				LOG.error("Can't write to file: " + outputFile);
				System.exit(1);
			}
		}
		

		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8"));
		
		CDXReader reader = new CDXReader();
		reader.init(new FileInputStream(inputFile));
		
		LOG.info("Start reading");
		int numRecords = 0;
		
		CDXReader.CDXEntry entry;
		while ((entry = reader.next()) != null) {  
			String key = entry.getUrl();
			
			try {
				key = HostNameReverser.reverse(key);
			} catch (MalformedURLException ex) {
				try {
					key = HostNameReverser.reverse("http://" + key);
				} catch (MalformedURLException e) {
					LOG.warn("Bad url " + key);
				}
			}
			writer.write(key);
			// The key and the constant second column are separated by a tab.
			writer.write('	');
			writer.write("20000");
			writer.write('\n');
			numRecords ++;
		}
		reader.close();
		// Equals the number of lines written, since every entry produces exactly one line.
		LOG.info("Number of cdx entries: " + numRecords);

		writer.close();
	}
	
	
	/**
	 * Relies on OptionBuilder's static state, so each option's settings must come right before its
	 * create call. Parse errors, missing required options and -help all print usage and exit with
	 * status 1.
	 */
	@SuppressWarnings("static-access")
	private static void processInput(String[] args, CDXUrlList app) throws Exception{
		
		OptionBuilder.withArgName("CDX file");
	  OptionBuilder.hasArg();
	  OptionBuilder.withDescription("Path of CDX input file");
	  OptionBuilder.isRequired();
	  Option optInput = OptionBuilder.create("cdx");
	  
	  OptionBuilder.withArgName("Output file");
	  OptionBuilder.hasArg();
	  OptionBuilder.withDescription("Path of output file containing the Url list");
	  OptionBuilder.isRequired();
	  Option optOutput = OptionBuilder.create("output");
	  
	  Option help = new Option("help" , "print this message");
	     
		Options options = new Options();
	  
	  options.addOption(optInput);
	  options.addOption(optOutput);
	  options.addOption(help);
	  

	  CommandLineParser parser = new GnuParser();
	  CommandLine cmd = null;
	  try{
	      cmd = parser.parse( options, args);
	  } catch (ParseException ex) {
	  	System.out.println(ex);
	  	HelpFormatter formatter = new HelpFormatter();
	  	formatter.printHelp(TOOL_NAME, options );
	      
	  	System.exit(1);
	  }
	  
	  if (cmd.hasOption( help.getOpt()) ){
	      HelpFormatter formatter = new HelpFormatter();
	      formatter.printHelp(TOOL_NAME, options );
	      
	      System.exit(1);
	  }
	  
	  app.input = cmd.getOptionValue(optInput.getOpt());
	  app.output = cmd.getOptionValue(optOutput.getOpt());
	}
	
}
