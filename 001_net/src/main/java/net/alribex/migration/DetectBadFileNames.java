/*
 * Reads a list of file names, one per line, and sorts each into a clean or a bad output file. A
 * name is bad when it fails Hadoop's HDFS name check. main fills the three paths through
 * processInput, then calls run, which logs how many names were read and how many were bad. All
 * three files use UTF-8.
 */
package net.alribex.migration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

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
import org.apache.hadoop.hdfs.DFSUtil;

/**
 * Split a list of file names into the names that are valid HDFS names
 * and the names that are not, each written to its own text file.
 */
public class DetectBadFileNames {
	private static final Log LOG = LogFactory.getLog(DetectBadFileNames.class);
	
	private static final String TOOL_NAME = "DetectBadFileNames";
	
	/**
	 * Set from -listFile; outputClean and outputBad come from -clean and -bad, all three required.
	 */
	private String input;
	private String outputClean;
	private String outputBad;
	
	public static void main(String[] args) throws Exception { 
		DetectBadFileNames app = new DetectBadFileNames();
		processInput(args, app);
		app.run();
	}
	
	private void run() throws IOException {
		
		// Check input file
		File inputFile = new File(input);
		// Only the input is checked. Both output files are created or truncated without checks
		// when they are opened below.
		if (!inputFile.canRead()){
			LOG.error("File does not exist or can't be read: " + inputFile);
			System.exit(1);
		}

		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile), "UTF-8"));
		OutputStreamWriter cleanWriter = new OutputStreamWriter(new FileOutputStream(outputClean), "UTF-8");
		OutputStreamWriter badWriter = new OutputStreamWriter(new FileOutputStream(outputBad), "UTF-8");
		
		LOG.info("Start reading");

		int numNames = 0;
		int badNames = 0;
		String name;
		// readLine strips line terminators, and every line, including an empty one, goes to
		// exactly one of the two outputs.
		while ((name = reader.readLine()) != null) {
			if (isValidHDFSName(name)) {
				cleanWriter.write(name);
				cleanWriter.write('\n');
			}
			else { 
				badWriter.write(name);
				badWriter.write('\n');
				// Only bad names are counted separately, so the clean count is numNames minus
				// badNames, e.g. 10 names with 3 bad leaves 7 clean.
				badNames++;
			}
			numNames ++;
		}
		reader.close();
		cleanWriter.close();
		badWriter.close();
		
		LOG.info("Number of files: " + numNames);
		LOG.info("Number of bad files: " + badNames);
	}
	
	/**
	 * DFSUtil.isValidName checks absolute paths, so a relative name such as "dir/a.warc" is
	 * checked as "/dir/a.warc". A name that already starts with "/" is checked as is.
	 */
	public boolean isValidHDFSName(String name) {
		
		if (!name.startsWith("/")) {
			name = "/" + name;
		}
		return DFSUtil.isValidName(name);
	}
	
	
	/**
	 * OptionBuilder keeps static state, so each option's settings must come right before its
	 * create call. A parse error, a missing required option, or -help prints usage and exits with
	 * status 1.
	 */
	@SuppressWarnings("static-access")
	private static void processInput(String[] args, DetectBadFileNames app) throws Exception{
		
		OptionBuilder.withArgName("File list file");
	  OptionBuilder.hasArg();
	  OptionBuilder.withDescription("Path of file list input file");
	  OptionBuilder.isRequired();
	  Option optInput = OptionBuilder.create("listFile");
	  
	  OptionBuilder.withArgName("Bad file list");
	  OptionBuilder.hasArg();
	  OptionBuilder.withDescription("File name where the bad files should be stored");
	  OptionBuilder.isRequired();
	  Option optBad = OptionBuilder.create("bad");
	  
	  OptionBuilder.withArgName("Clean file list");
	  OptionBuilder.hasArg();
	  OptionBuilder.withDescription("File name where the clean files should be stored");
	  OptionBuilder.isRequired();
	  Option optClean = OptionBuilder.create("clean");
	  
	  Option help = new Option("help" , "print this message");
	     
		Options options = new Options();
	  
	  options.addOption(optInput);
	  options.addOption(optBad);
	  options.addOption(optClean);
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
	  
	  // The option for each path is read by name, so the -clean value goes to outputClean and the
	  // -bad value to outputBad whatever their order on the command line.
	  app.input = cmd.getOptionValue(optInput.getOpt());
	  app.outputClean = cmd.getOptionValue(optClean.getOpt());
	  app.outputBad = cmd.getOptionValue(optBad.getOpt());
	}
	
}
