/*
 * Command-line tool that reads a feature-annotation text file, turns it into a list of sources,
 * builds one common view from them and writes it as commonView.json into an existing directory.
 * main calls processInput first, which parses the -input and -output options with Commons CLI and
 * ends the JVM on a parse error or on -help. Only then does run check both paths, parse the file
 * with ParseAnnotationData and pass the sources to ViewCreation. The two path fields are set by
 * the two-argument constructor and read only by run.
 */
package net.alribex.wrappers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import net.alribex.extractor.ExtractionException;
import net.alribex.wrappers.structure.Source;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class has the purpose of processing as input the feature annotations,
 * construct the views and write them to the given output path.
 */
public class AnnotationsToView {

	private String inputFileName;
	private String outputDir;
	private static final String DEFAULT_ENCODING = "UTF-8";
	private static final Log LOG = LogFactory.getLog(AnnotationsToView.class);

	public AnnotationsToView() {

	}

	public AnnotationsToView(String infile, String outfile) {

		this.inputFileName = infile;
		this.outputDir = outfile;

	}

	/**
	 * OptionBuilder keeps its settings in static state, so each group of withArgName, hasArg,
	 * withDescription and isRequired calls must end in its own create call before the next option
	 * starts; create returns the option and resets the builder.
	 */
	public static AnnotationsToView processInput(String[] args) {

		// create the options
		OptionBuilder.withArgName("Views path");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("Path of the directory where the view filesshould be created");
		// A required option that is absent makes parse throw a ParseException, which leads to the
		// usage text and exit status 1 below.
		OptionBuilder.isRequired();
		final Option optView = OptionBuilder.create("output");

		OptionBuilder.withArgName("XPath input");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("Input file containing the data for a site / list of sites");
		OptionBuilder.isRequired();
		final Option optInput = OptionBuilder.create("input");

		final Option help = new Option("help", "print this message");

		final Options options = new Options();
		options.addOption(optView);
		options.addOption(optInput);
		options.addOption(help);

		CommandLineParser parser = new GnuParser();
		CommandLine cmd = null;

		// parse the command line arguments
		try {
			// When parse fails the process exits inside the catch, so cmd is never dereferenced
			// while still null.
			cmd = parser.parse(options, args);
		} catch (final ParseException ex) {
			System.out.println(ex);
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("AnnotationsToView", options);
			System.exit(1);
		}

		// Because -input and -output are required, a bare -help already fails parsing and prints
		// usage from the catch block; this branch runs only when -help comes with both required
		// options.
		if (cmd.hasOption(help.getOpt())) {
			// automatically generate the help statement and exit
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("AnnotationsToView", options);
			System.exit(1);
		}

		return new AnnotationsToView(cmd.getOptionValue(optInput.getOpt()), cmd.getOptionValue(optView.getOpt()));
	}

	private void run() throws IOException {

		File inputFile = new File(inputFileName);
		// Both paths are checked before any reading, so a bad path ends run with
		// IllegalArgumentException before any view is built.
		if (!inputFile.canRead()) {
			throw new IllegalArgumentException("Can't read input file: "
					+ inputFile.getAbsolutePath());
		}
		File outputPathFile = new File(outputDir);
		if (!outputPathFile.isDirectory()) {
			throw new IllegalArgumentException(
					"Output path has to be directory and has to exist: "
							+ outputPathFile.getAbsolutePath());
		}

		// The annotation file is decoded as UTF-8, the same encoding used for the written view.
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(inputFile), DEFAULT_ENCODING));

		List<Source> sources = ParseAnnotationData.parseAnnotationData(reader);
		reader.close();
		
		try {
			// Extraction and write failures are logged and printed here rather than rethrown, so
			// main still reaches its timing output.
			String commonView = ViewCreation.createCommonView(sources, false);
			// A null or empty view writes no file; otherwise writeStringToFile replaces any
			// existing commonView.json in the directory.
			if (commonView != null && !commonView.isEmpty()) {
				LOG.info("\n\nCOMMON VIEW= " + commonView);
				// Store the common view into the file directory specified.
				try {
					FileUtils.writeStringToFile(new File(outputDir, "commonView.json"), commonView, DEFAULT_ENCODING);
				} catch (IOException e) {
					LOG.info("Output path is not valid or has not been found.");
					e.printStackTrace();
				}
			}

		} catch (ExtractionException e) {
			LOG.info("View cannot be created.");
			e.printStackTrace();
		}
		

	}

	public static void main(String[] args) {
		
		long now = System.currentTimeMillis();
		AnnotationsToView tool = processInput(args);
		try {
			tool.run();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Elapsed milliseconds, counted from before argument parsing, so the time spent parsing
		// options is included.
		long later = System.currentTimeMillis() - now;
		System.out.println("took time = " + later);

	}

}
