/*
 * Runs a TextAnnotator class named on the command line over input files or directories and prints
 * or writes each annotation as a tab-separated line. main parses the options, loads and configures
 * the class by reflection and runs a warm-up call. start then walks the inputs, and processFile
 * reads each file and annotates it either on the calling thread or on a pooled task with a
 * per-file timeout. dumpResult updates the shared counters and writes the output. A semaphore with
 * numThreads permits caps the number of files in progress, and start waits by taking back all
 * permits.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import net.alribex.extraction.TextAnnotator;
import net.alribex.hbase.impl.AnnotationList;
import net.alribex.utils.TrackerNumber;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;

public class TextAnnotatorRunner {

    /**
     * Per-file timeout in minutes; it also scales the shutdown wait in start.
     */
    public static final int TIMEOUT_MIN = 1;

	private final boolean quietMode;
    private final TextAnnotator recognizer;
    private final ExecutorService executor;
    /**
     * One permit per file in progress: processFile takes one before reading a file, and it is
     * released when that file finishes or times out.
     */
    private final Semaphore semaphore;
    private final int numThreads;

    /**
     * try_count is changed only on the thread that calls start; success_count and entity_count are
     * changed inside the synchronized dumpResult.
     */
    private long try_count = 0;
    private long entity_count = 0;
    private long success_count = 0;

	public TextAnnotatorRunner(boolean quietMode, TextAnnotator recognizer, int numThreads) {
		this.quietMode = quietMode;
        this.recognizer = recognizer;
        this.executor = Executors.newCachedThreadPool();
        this.numThreads = numThreads;
        this.semaphore = new Semaphore(numThreads);

        // check availability of the recognizer
        recognizer.checkExtractorAvailability();
    }

	/**
	 * Exits with status 0 on -h and with status 1 when -c or -i is missing or the class is not a
	 * TextAnnotator.
	 */
	public static void main(String[] args) throws Exception {
		Options options = new Options();
		options.addOption(new Option("c", true, "fully-qualified name of a recognizer class to run"));
		options.addOption(new Option("i", true, "input text file (example: -i t1.txt -i t2.txt ...) or directory"));
		options.addOption(new Option("o", true, "output directory (optional)"));
		options.addOption(new Option("t", true, "number of threads"));
		options.addOption(new Option("p", true, "parameter values (example: -p param1=value1 -p param2=value2 ...)"));
		options.addOption(new Option("q", false, "quiet mode. output only extraction results"));
		options.addOption(new Option("h", false, "display this help message"));

		// parse arguments
		CommandLineParser parser = new GnuParser();
		CommandLine cmd = parser.parse(options, args);
		if (cmd.hasOption("h")) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("TextAnnotatorRunner", options);
			System.exit(0);
		}
		if (! cmd.hasOption("c")) {
			System.err.println("recognizer class is not specified.");
			System.exit(1);
		}
		if (! cmd.hasOption("i")) {
			System.err.println("input file is not specified.");
			System.exit(1);
		}
		boolean quietMode = cmd.hasOption("q");

		// create an instance of TextAnnotator to run
		String className = cmd.getOptionValue("c");
		@SuppressWarnings("rawtypes")
		Class klass = Class.forName(className);
		if (! (TextAnnotator.class.isAssignableFrom(klass))) {
			System.err.println("Class " + className + " is not a subclass of TextAnnotator.");
			System.exit(1);
		}
		@SuppressWarnings("unchecked")
		Constructor<? extends TextAnnotator> constructor = klass.getConstructor(String.class, Configuration.class);
		// The class must have a public (String, Configuration) constructor; the class name is
		// passed as the first argument.
		TextAnnotator recognizer = constructor.newInstance(className, new Configuration());
        recognizer.setTracker(new TrackerNumber());
		if (cmd.hasOption("p")) {
			for (String paramExp : cmd.getOptionValues("p")) {
				// "k=v" gives key "k" and value "v"; for "k=a=b" only "a" is kept as the value.
				String[] token = paramExp.trim().split("=");
				recognizer.setParameter(token[0], token[1]);
			}
		}
		if (!quietMode) {
			System.out.println("Finished initializing recognizer (" + className + ")");
		}
		
		// warm up
		recognizer.annotate("_dummy", "", null);

		// Defaults to one thread, which also means one semaphore permit.
		int numThreads = cmd.hasOption("t") ? Integer.valueOf(cmd.getOptionValue("t")) : 1;
		TextAnnotatorRunner runner = new TextAnnotatorRunner(quietMode, recognizer, numThreads);
		// Taken after the warm-up call, so the reported total time excludes it.
		long now = System.currentTimeMillis();
		runner.start(cmd.getOptionValues("i"), cmd.getOptionValue("o", null));
		if (! quietMode) {
			System.out.println("Input: " + runner.try_count);
			System.out.println("Output: " + runner.success_count);
			System.out.println("# of entities: " + runner.entity_count);
			System.out.println("Total time: " + (System.currentTimeMillis() - now));
		}
	}

    private void start(String[] fileNames, String outputDir) throws Exception {
        for (String fileName: fileNames) {
            processFile(new File(fileName), outputDir);
        }
        // Taking all permits blocks until every file has released its permit; then the pool is
        // shut down with a wait of TIMEOUT_MIN times numThreads minutes, for example 4 minutes
        // with 4 threads.
        semaphore.acquire(numThreads);
        executor.shutdown();
        executor.awaitTermination(TIMEOUT_MIN * numThreads, TimeUnit.MINUTES);
    }

	private void processFile(File file, String outputDir) throws Exception {
        if (file.isDirectory()) {
            // Recurses into subdirectories; only regular files reach the semaphore.
            for (String subfile: file.list()) {
                processFile(new File(file, subfile), outputDir);
            }
            return;
        }

        // Blocks while numThreads files are already in progress.
        semaphore.acquire();

        try_count++;
		FileInputStream in = new FileInputStream(file);
		FileChannel fc = in.getChannel();
		// Maps the whole file read-only and decodes it with the platform default charset before
		// the channel is closed.
		MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
		final String fileName = file.getName();
		final String text = Charset.defaultCharset().decode(bb).toString();
		fc.close();
		in.close();
		if (! quietMode) {
			System.out.println(String.valueOf(try_count) + ": " + file.getPath());
		}

        // The output path uses only the input's file name, so inputs with the same name from
        // different directories map to the same output file.
        final String outputFileName = (outputDir != null) ? new File(outputDir, file.getName()).getAbsolutePath() : null;

		// With one thread, annotation runs inline with no timeout, and any exception is printed
		// before the permit is released.
		if (numThreads == 1) {
            try {
                dumpResult(text,
                        recognizer.annotate(fileName, text, null),
                        outputFileName);
            } catch (Exception ex) {
                System.err.println(ex);
            }
            semaphore.release();
        } else {
            // execute with a timeout
            executor.execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            Future<?> task = null;
                            try {
                                task = executor.submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            dumpResult(text,
                                                    recognizer.annotate(fileName, text, null),
                                                    outputFileName);
                                        } catch (Exception ex) {
                                            System.err.println(ex);
                                        }
                                    }
                                });
                                task.get(TIMEOUT_MIN, TimeUnit.MINUTES);

                            } catch (Exception ex) {
                                System.err.println(ex);
                                if (task != null) {
                                    task.cancel(true);
                                }
                            }
                            System.out.print("\n");
                            semaphore.release();
                        }
                    }
            );
        }
	}

	/**
	 * Synchronized so that counter updates and output writing from worker threads do not
	 * interleave; success_count counts only results that reach this method.
	 */
	private synchronized void dumpResult(String context, AnnotationList result, String outputFileName) throws RuntimeException {
        success_count++;
        entity_count += result.size();
		if (! quietMode) {
			System.out.println("Finished extracting named entities: " + result.size() + "entities");
		}
		List<Object> line = new ArrayList<Object>();
        PrintStream out;
        if (outputFileName != null) {
            try {
                File outputFile = new File(outputFileName);
                // Each call opens a fresh PrintStream on the path, which truncates any existing
                // file; a FileNotFoundException is rethrown as a RuntimeException.
                out = new PrintStream(outputFile);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        } else {
            out = System.out;
        }
		int numFieldsToOutput = result.getSchema().numFields();
		// Each line holds begin, length, every schema field value and then the annotated substring
		// of the text, joined by tabs; begin 4, length 3 and one field "PER" start the line with
		// "4", "3", "PER".
		for (AnnotationList.Annotation annotation: result) {
			line.clear();
			line.add(annotation.getBegin());
			line.add(annotation.getLength());
			for (int i = 0; i < numFieldsToOutput; i++) {
				line.add(annotation.getValue(i));
			}
			line.add(annotation.getAnnotatedSubString(context));
			out.println(StringUtils.join(line, "\t"));
		}
        // System.out is left open; only a per-file stream is closed.
        if (outputFileName != null) {
            out.close();
        }
	}
}
