import java.io.IOException;
import java.util.List;

import net.alribex.utils.HdfsDir;
import net.alribex.utils.HdfsFile;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Do some management task on the HDFS
 * For now, it creates import directories under /exchange/import/
 * and loads Zip files into them.
 * 
 */
public class HDFS {
	/**
	 * All actions which can be performed with this module
	 */
	enum ACTIONS {
		/** Make an import directory */
		MK_IMPORT_DIR,
		
		/** Import aZip file in the directory */
		IMPORT_ZIP,
		
		/** List the files in the directory */
		LS_DIR
	};
	
	/** Which action do we have to perform ? */
	static ACTIONS choice;
	
	/** Path of the zip file */
	static String zipPath;
	
	/** Directory name */
	static String dirName;

	/**
	 * Main function
	 * 
	 * @param args input arguments
	 * @throws IOException Any files related exception thrown by Hadoop
	 * @throws Exception Any generic exception
	 */
	public static void main(String[] args) throws IOException, Exception {
		// Parsing fills the static fields read below; it exits the process on bad input, so no
		// action runs with an unset choice.
		processInput(args);
		Configuration conf = new Configuration();
		FileSystem fs = FileSystem.get(conf);

		if (choice == ACTIONS.MK_IMPORT_DIR) {
			System.out.println("Create an import directory " + dirName + " in "
					+ "/exchange/import/");
			// An invalid name only prints a message; the run still ends with "Done" and a zero
			// exit status.
			if (isValidDirName(dirName)) {
				try {
					// The empty braces make an anonymous subclass of HdfsDir rather than a plain
					// instance.
					HdfsDir dir = new HdfsDir(fs,
							new Path("/exchange/import/")) {
					};
					dir.createSubdir(dirName);
				} catch (Exception ex) {
					System.out.println("Problem: " + ex.getMessage());
					// Only this action exits with status 1 on failure; the other two actions print
					// the problem and fall through to "Done".
					System.exit(1);
				}
			}
		} else if (choice == ACTIONS.LS_DIR) {
			try {
				System.out.println("Inspect directory " + dirName);
				HdfsDir dir = new HdfsDir(fs, new Path(dirName));
				List<HdfsFile> listF = dir.getListOfFiles();
				for (HdfsFile p : listF)
					System.out.println("Found file " + p.getPath());
			} catch (Exception e) {
				System.out.println("Problem: " + e.getMessage());
			}
		} else if (choice == ACTIONS.IMPORT_ZIP) {
			try {
				System.out.println("Load zip file " + zipPath + " into "
						+ "/exchange/import/" + "/" + dirName);
				// Path(parent, child) resolves dirName under the import root; dirName is not
				// checked here the way it is for mkimportdir.
				HdfsDir dir = new HdfsDir(fs, new Path(
						"/exchange/import/", dirName));
				dir.loadZipFile(zipPath);
			} catch (Exception e) {
				System.out.println("Problem: " + e.getMessage());
			}
		}
		System.out.println("Done");
	}

	/**
	 * Check the arguments given to the program
	 * 
	 * Allowed values of -action for the moment are:<ul>
	 * <li>mkimportdir: create a new import directory
	 * <li>importzip: import a Zip file to an existing directory</ul>
	 * @param args input arguments as received by the main module start
	 * @throws Exception Any generic exception
	 */
	static void processInput(String[] args) throws Exception {
		// OptionBuilder keeps its settings in static state until create() is called, so each
		// builder chain must end in create() before the next one starts.
		OptionBuilder.withArgName("mkimportdir|importzip");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Action which must be executed");
		Option action = OptionBuilder.create("action");

		OptionBuilder.withArgName("HDFS directory name");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("a valid directory name ");
		Option hdfsdir = OptionBuilder.create("hdfsdir");

		OptionBuilder.withArgName("Local directory name");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("a local path ");
		Option localdir = OptionBuilder.create("localdir");

		OptionBuilder.withArgName("zip file path");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("path to the zip file ");
		Option zip = OptionBuilder.create("zip");
		
		Option help = new Option("help", "print this message");

		Options options = new Options();
		options.addOption(action);
		options.addOption(hdfsdir);
		options.addOption(localdir);
		options.addOption(zip);
		options.addOption(help);

		CommandLineParser parser = new GnuParser();
		try {
			CommandLine cmd = parser.parse(options, args);
			// Without -action there is nothing to run, so the usage text is printed and the
			// process exits.
			if (cmd.hasOption("help") || !cmd.hasOption("action")) {
				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp("HDFS", options);
				System.exit(1);
			}

			String actionValue = cmd.getOptionValue("action");
			// Action names match case-sensitively, so "MkImportDir" is rejected as unknown.
			if (actionValue.equals("mkimportdir")) {
				choice = ACTIONS.MK_IMPORT_DIR;
				if (!cmd.hasOption("hdfsdir")) {
					System.out
							.println("You must provide the HDFS directory name");
					System.exit(1);
				}
				dirName = cmd.getOptionValue("hdfsdir");
			} else if (actionValue.equals("importzip")) {
				choice = ACTIONS.IMPORT_ZIP;
				if (!cmd.hasOption("hdfsdir") || !cmd.hasOption("zip")) {
					System.out
							.println("You must provide the directory name and the Zip path");
					System.exit(1);
				}
				dirName =cmd.getOptionValue("hdfsdir");
				zipPath = cmd.getOptionValue("zip");
			} else {
				System.out.println("Unknown action: " + actionValue);
				System.exit(1);
			}

			// "l" is never registered in options, so this check is always false and loadZip keeps
			// its default.
			if (cmd.hasOption("l")) {
				zipPath = cmd.getOptionValue("l");
				loadZip = true;
			}
		} catch (ParseException exp) {
			// oops, something went wrong
			System.out.println("Parsing failed.  Reason: " + exp.getMessage());
			System.exit(1);
		}
	}

	/**
	 * Accepts only a single path segment with no spaces, so "a/b", "/a" and "a b" are rejected; an
	 * empty string passes.
	 */
	static boolean isValidDirName(String dirName) {
		// The leading '/' case is tested first so it gets its own message; the general '/' test
		// below would also catch it.
		if (dirName.startsWith("/")) {
			System.out.println("Invalid directory name: " + dirName
					+ " must not begin with '/'");
			return false;
		}
		if (dirName.contains("/")) {
			System.out.println("Invalid directory name: " + dirName
					+ " must not contain a '/'");
			return false;
		}
		if (dirName.contains(" ")) {
			System.out.println("Invalid directory name: " + dirName
					+ " cannot contain white space");
			return false;
		}
		return true;
	}

	static boolean loadZip = false;

	static final int BUFFER = 2048;

}
