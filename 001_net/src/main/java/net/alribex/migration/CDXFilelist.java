/*
 * Reads a CDX file and writes each distinct file name it references, sorted, one per line in
 * UTF-8. main first fills the input and output paths from the command line through processInput,
 * then calls run. The CDX entries are read in a single pass.
 */
package net.alribex.migration;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.TreeSet;

import net.alribex.io.CDXReader;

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
 * Create the list of files mentionned in an input CDX file.
 * These files are later stored in a single text file that is later used
 * for the migration.
 */
public class CDXFilelist {
	private static final Log LOG = LogFactory.getLog(CDXFilelist.class);
	
	private static final String TOOL_NAME = "CDXFilelist";
	
	/**
	 * Both paths are set by processInput from the required -cdx and -output options before run
	 * uses them.
	 */
	private String input;
	private String output;
	
	public static void main(String[] args) throws Exception { 
		CDXFilelist app = new CDXFilelist();
		processInput(args, app);
		app.run();
	}
	
	private void run() throws IOException {
		
		// Check input file and output files
		File inputFile = new File(input);
		// canRead is false both for a missing file and for an unreadable one; the process exits
		// with status 1 before the output is opened.
		if (!inputFile.canRead()){
			LOG.error("File does not exist or can't be read: " + inputFile);
			System.exit(1);
		}
		File outputFile = new File(output);
		// Writability is checked only when the file already exists. FileOutputStream then
		// truncates it.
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
		
		// Removes duplicates and sorts. Entries naming b.warc, a.warc, b.warc give two lines,
		// a.warc then b.warc.
		TreeSet<String> files = new TreeSet<String>();
		
		CDXReader.CDXEntry entry;
		while ((entry = reader.next()) != null) {
			files.add(entry.getFile());
			numRecords ++;
		}
		reader.close();
		// numRecords counts every entry, while files.size() counts only the distinct names
		// written.
		LOG.info("Number of cdx entries: " + numRecords);
		LOG.info("Number of files: " + files.size());
		
		for (String fileName : files) {
			writer.write(fileName);
			writer.write('\n');
		}
		writer.close();
	}
	
	
	/**
	 * OptionBuilder keeps static state that each create call consumes, so every option's settings
	 * must come right before its create. With -help alone, the required-option check fails and
	 * help is printed through the ParseException branch; both branches exit with status 1.
	 */
	@SuppressWarnings("static-access")
	private static void processInput(String[] args, CDXFilelist app) throws Exception{
		
		OptionBuilder.withArgName("CDX file");
	  OptionBuilder.hasArg();
	  OptionBuilder.withDescription("Path of CDX input file");
	  OptionBuilder.isRequired();
	  Option optInput = OptionBuilder.create("cdx");
	  
	  OptionBuilder.withArgName("Output file");
	  OptionBuilder.hasArg();
	  OptionBuilder.withDescription("Path of output file containing the file list");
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
