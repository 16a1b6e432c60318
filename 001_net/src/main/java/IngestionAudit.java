/*
 * Prints or moves the files recorded by one ingestion of a dataset on the distributed file system,
 * as chosen by command-line options. main calls processInput, which stores the dataset path, the
 * ingestion name and the chosen Command in static fields; a fresh instance's run then reads them.
 * run opens the file system, builds an IngestionTracker for that dataset and ingestion, and
 * switches on the Command. The files-* commands print the paths readLogFiles returns for a status,
 * and the list-* commands print those getLogFiles returns. move-completed renames each completed
 * file into a done subdirectory of the dataset.
 */
import java.io.IOException;
import java.util.List;

import net.alribex.IMConfiguration;
import net.alribex.utils.IngestionTracker;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;

/**
 * Display the different information about a dataset ingestion process.
 * 
 */
public class IngestionAudit {
	private static final Log LOG = LogFactory.getLog(IngestionAudit.class);
	
	/**
	 * Each constant carries the hyphenated spelling the user types after -opt.
	 */
	public static enum Command {

		FILES_COMPLETED("files-completed"), 
		FILES_INPROGRESS("files-inprogress"), 
		FILES_FAILED("files-failed"), 
		LIST_COMPLETED("list-completed"), 
		LIST_INPROGRESS("list-inprogress"),
		LIST_FAILED("list-failed"),
		MOVE_COMPLETED("move-completed");
		
		private String name;
		
		private Command(String name) {
			this.name = name;
		}
		
		/**
		 * Ignores case but compares against the hyphenated name. So "FILES-FAILED" gives
		 * FILES_FAILED, while "files_failed" gives null, which processInput rejects as an invalid
		 * command.
		 */
		public static Command getByName(String name) {
			for (Command command : values()) {
				if (command.name.equalsIgnoreCase(name)) {
					return command;
				}
			}
			
			return null;
		}
		
		/**
		 * Joins the names in declaration order with ", ", giving "files-completed,
		 * files-inprogress, ..., move-completed" for the -opt help text.
		 */
		public static String getCommands() {
			String list = null;
			for (Command command : values()) {
				if (list == null) {
					list = command.name;
				}
				else {
					list = list	+ ", " + command.name;
				}
			}
			
			return list;
		}
	}
	
	private static String dataset;
	private static String ingestion;
	private static Command optionCmd;
	private IngestionTracker tracker;
	private Configuration config;
	private FileSystem fs;
	private Path doneDirectory;
	
	/**
	 * Counts renames across every moveCompleted call; run logs the total once the move finishes.
	 */
	private int movedFiles = 0;
	
	private void run() throws IOException {
		Configuration config = IMConfiguration.create();
		FileSystem dfs = FileSystem.get(config);
		tracker = new IngestionTracker(new Path(dataset), dfs, ingestion, false);
		
		switch (optionCmd) {
		case FILES_FAILED:
			printPaths(tracker.readLogFiles("FAILED"));
			break;
		case FILES_INPROGRESS:
			printPaths(tracker.readLogFiles("INPROGRESS"));
			break;
		case FILES_COMPLETED:
			printPaths(tracker.readLogFiles("COMPLETED"));
			break;
		case LIST_COMPLETED:
			printPaths(tracker.getLogFiles("COMPLETED"));
			break;
		case LIST_INPROGRESS:
			printPaths(tracker.getLogFiles("INPROGRESS"));
			break;
		case LIST_FAILED:
			printPaths(tracker.getLogFiles("FAILED"));
			break;
		case MOVE_COMPLETED:
			moveCompleted(tracker.readLogFiles("COMPLETED"));
			LOG.info("Move " + movedFiles + " number of files");
			break;
		}
	}

	private void printPaths(List<Path> paths) {
		for (Path path : paths){
			System.out.println(path);				
		}
	}
	
	private void moveCompleted(List<Path> paths) {
		
		// Initialize the filesystem and the done directory. 
		// A single filesystem is used for all moves.
		if (config == null) {
			// The field config is still null on the first call because run uses a local of the
			// same name. That call opens the file system and creates dataset/done with rwxrwxr-x
			// if it is absent.
			config = IMConfiguration.create();
			doneDirectory = new Path(dataset, "done");
			
			try {
				fs = FileSystem.get(config);
			
				if (!fs.exists(doneDirectory)) {
					fs.mkdirs(doneDirectory);
					// The new directory is given full rights for owner and group, read for others.
					fs.setPermission(doneDirectory, 
							new FsPermission(FsAction.ALL, FsAction.ALL, FsAction.READ_EXECUTE));
				}
			} catch (IOException e) {
				throw new RuntimeException("Could not move", e);
			} 
		}
		
		for (Path path : paths) {
			// Only the file name of each logged path is kept and resolved inside the dataset
			// directory. A logged .../a.zip with dataset /data/ds moves /data/ds/a.zip to
			// /data/ds/done/a.zip.
			Path source = new Path(dataset, path.getName());			
			Path target = new Path(doneDirectory, source.getName());
			
			try {
				// Sources that no longer exist are skipped and not counted, so files moved by an
				// earlier run add nothing. Any IOException aborts the remaining moves.
				if (fs.exists(source)) {
					fs.rename(source, target);
					movedFiles++;
				}
			} catch (IOException e) {
				throw new RuntimeException("Could not move", e);
			}
		}
	}
	
	
	/**
	 * @param args Arguments to the program
	 * @throws Exception Any exception
	 */
	public static void main(String[] args) throws Exception {
		processInput(args);
		new IngestionAudit().run();
	}
	
	static void processInput(String[] args) throws Exception {
		OptionBuilder.withArgName("Dataset path");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Path of the dataset on the DFS");
		Option dataset = OptionBuilder.create("dataset");
		
		OptionBuilder.withArgName("Ingestion name");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Name of the ingestion");
		Option ingestion = OptionBuilder.create("ingestion");
	
		OptionBuilder.withArgName("Audit command");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Can be: " + Command.getCommands());
		Option cmdOption = OptionBuilder.create("opt");

		Option help = new Option("help", "print this message");

		Options options = new Options();
		options.addOption(dataset);
		options.addOption(ingestion);
		options.addOption(cmdOption);
		options.addOption(help);
		
		CommandLineParser parser = new GnuParser();
		CommandLine cmd = parser.parse(options, args);

		// Help, or any missing -dataset, -ingestion or -opt, prints usage and exits with status 1
		// before any field is set.
		if (cmd.hasOption("help") || !cmd.hasOption(dataset.getOpt())
				|| !cmd.hasOption(ingestion.getOpt())
				|| !cmd.hasOption(cmdOption.getOpt()) ) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("Ingestion Audit", options);
			System.exit(1);
		}

		IngestionAudit.dataset = cmd.getOptionValue(dataset.getOpt());
		IngestionAudit.ingestion = cmd.getOptionValue(ingestion.getOpt());
		String userCmd = cmd.getOptionValue(cmdOption.getOpt());

		optionCmd = Command.getByName(userCmd);
		
		if (optionCmd == null) {
			System.err.println("Invalid command given: " + userCmd);
			System.exit(1);
		}
	}

}
