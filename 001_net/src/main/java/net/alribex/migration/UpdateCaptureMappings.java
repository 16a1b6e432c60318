/*
 * Registers archive files in a capture-ID mapping stored on HDFS. processInput fills the mapping
 * path, the archive directory and the create flag; run then checks those paths, loads the mapping,
 * or starts an empty one when create is set. It adds the capture string of each file directly
 * under the archive directory that yields one not yet present. When at least one was added, the
 * mapping is written to a _temp file, which then replaces the old file.
 */
package net.alribex.migration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.alribex.utils.migration.CaptureIdMap;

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
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;

public class UpdateCaptureMappings {
	
	private static final Log LOG = LogFactory.getLog(UpdateCaptureMappings.class);
	
	
	private static final String TOOL_NAME = "UpdateCaptureMappings";
	
	/**
	 * Filled by processInput before run reads them.
	 */
	private String mappingFile;
	private String archives;
	/**
	 * True when the create option is present; then the mapping file must not exist yet, otherwise
	 * it must already exist.
	 */
	private boolean create;
	
	
	public static void main(String[] args) throws Exception {
		UpdateCaptureMappings app = new UpdateCaptureMappings();
		processInput(args, app);
		app.run();
	}
	
	
	private void run() throws IOException {
		Configuration hdfsConf = new Configuration();
		FileSystem dfs = FileSystem.get(hdfsConf);
		
		Path mappingsPath = new Path(mappingFile);
		boolean mappingExists = dfs.exists(mappingsPath);
		
		// Any failed check ends the process with status 1 before the mapping is loaded or changed.
		if(create && mappingExists) {
			LOG.error("Mapping " + mappingsPath + " does exist but create " +
					"flag is set");
			System.exit(1);
		} else if(!create && !mappingExists) {
			LOG.error("Mapping " + mappingsPath + " does not exist");
			System.exit(1);
		} else if(mappingExists) {
			FileStatus status = dfs.getFileStatus(mappingsPath);
			if(!status.isFile()) {
				LOG.error("Mapping " + mappingsPath + " is not a file");
				System.exit(1);
			}
		}
		
		Path archivesPath = new Path(archives);
		if(!dfs.exists(archivesPath)) {
			LOG.error("Path " + archivesPath + " does not exist");
			System.exit(1);
		}
		
		FileStatus status = dfs.getFileStatus(archivesPath);
		if(!status.isDirectory()) {
			LOG.error(archivesPath + " is not a directory");
			System.exit(1);
		}
		
	
		CaptureIdMap mapping;
		
		if(!create) {
			InputStream is = dfs.open(mappingsPath);
			mapping = CaptureIdMap.loadFromStream(is);
			is.close();
		} else {
			mapping = new CaptureIdMap();
		}
		
		int counter = 0;
		
		// false lists only the files directly under the archive directory, not those in its
		// subdirectories.
		RemoteIterator<LocatedFileStatus> iter = dfs.listFiles(archivesPath, false);
		while(iter.hasNext()) {
			LocatedFileStatus fileStatus = iter.next();
			
			String name = fileStatus.getPath().getName();
			String captureString = CaptureIdMap.getCaptureString(name);
			// Names for which getCaptureString returns null are skipped, and counter rises only
			// for capture strings not yet in the mapping, so a second run over the same directory
			// adds 0.
			if(captureString != null && !mapping.containsKey(captureString)) {
				++counter;
				mapping.put(captureString);
			}
			
		}
		
		// With nothing new nothing is written; in create mode with no matching files no mapping
		// file is created, though the message still reports 0.
		if(counter > 0) {
			
			// write to a temporary file first, then replace the old mapping
			Path tmpPath = new Path(mappingsPath + "_temp");
			// Removes a _temp file left by an earlier run, because create with overwrite set to
			// false would throw if it still existed.
			dfs.delete(tmpPath, false);
			
			OutputStream os = dfs.create(tmpPath, false);
			mapping.writeToStream(os);
			os.close();
			
			
			// The old mapping is deleted before the rename; if the rename then fails, the new
			// mapping exists only in the _temp file.
			dfs.delete(mappingsPath, false);
			if(!dfs.rename(tmpPath, mappingsPath)) {
				LOG.error(tmpPath + " to " + mappingsPath + " renaming failed");
				System.exit(1);
			}
		}
		
		System.out.println("Successfully updated " + counter + " new mappings.");
		
	}
	
	
	/**
	 * Parses the arguments into app; mappings and archives are required, and a parse error or the
	 * help option prints usage and exits with status 1.
	 */
	private static void processInput(String[] args, UpdateCaptureMappings app) throws Exception {
		//Option Creation
		OptionBuilder.withArgName( "Mappings file" );
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "Path of Mappings file" );
		OptionBuilder.isRequired();
		Option optMapping = OptionBuilder.create("mappings");
		
		//Option Creation
		OptionBuilder.withArgName( "Archive files path" );
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "Path to the arc files which should be registered with " +
				"their mappings" );
		OptionBuilder.isRequired();
		Option optArchives = OptionBuilder.create("archives");

		
		OptionBuilder.withArgName( "Create file" );
		OptionBuilder.withDescription( "Use this to create an initial mapping" );
		// create takes no argument, so only its presence matters.
		Option optCreate = OptionBuilder.create("create");
		
		
		Option help = new Option( "help", "print this message" );
		

		Options options = new Options();
		options.addOption(optMapping);
		options.addOption(optArchives);
		options.addOption(optCreate);
		options.addOption(help);
		
		CommandLineParser parser = new GnuParser();
		CommandLine cmd = null;
		try {
			cmd = parser.parse(options, args);
		} catch (ParseException ex) {
			System.out.println(ex);
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp( TOOL_NAME, options );
			System.exit(1);
		}
		
		if(cmd.hasOption(help.getOpt())) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp(TOOL_NAME, options );
			System.exit(1);
		}

		app.mappingFile 	= cmd.getOptionValue(optMapping.getOpt());
		app.archives 	= cmd.getOptionValue(optArchives.getOpt());
		app.create 		= cmd.hasOption(optCreate.getOpt());
	}


}
