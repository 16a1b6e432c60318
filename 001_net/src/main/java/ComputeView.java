/*
 * Runs extraction views over records read from web archive files, and prints progress, filter
 * counts and per-mime-type totals. main builds the instance; its constructor creates the Hadoop
 * configuration and the ResourceColl connection. processInput then parses the command line into
 * fields, checkInputFile turns the input path into a list of files, readView decodes one view
 * factory per JSON file, and computeAllPaths calls computeView once per file. computeView builds
 * fresh views for each file, reads each record through a reader class built by reflection, detects
 * its mime type and hands it to each view whose filter it passes. The row counters, the tracker
 * and the file list are instance state shared across these calls.
 */
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.IMConfiguration;
import net.alribex.extraction.impl.MimeTypeExtractor;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.ExtractorFactory;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.hbase.Collection;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;
import net.alribex.mapred.reader.ResourceArcReader;
import net.alribex.mapred.reader.ResourceWarcReader;
import net.alribex.service.APICredentials;
import net.alribex.utils.MimeDetection;
import net.alribex.utils.TrackerNumber;
import net.alribex.utils.Utils;
import net.alribex.views.ExtractionView;
import net.alribex.views.ExtractionViewFactory;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;

/**
 * Holds the configuration, the collection connection and the run settings parsed by processInput.
 * The methods read these fields rather than taking them as parameters, so processInput must set
 * them before checkInputFile and computeAllPaths run.
 */
public class ComputeView {

    /**
     * Path of the JSON view file that readView reads next; processInput sets it before each
     * readView call.
     */
    private String jsonFileName;
    private String sourceType;
    private Configuration conf;
    /**
     * Collection connection created in the constructor; computeAllPaths selects the table on it,
     * and each row read is attached to it.
     */
    ResourceColl coll;
    /**
     * Starts as the -input path; computeAllPaths overwrites it with each listed file in turn
     * before calling computeView, which reads it.
     */
    private String inputFile;

    /**
     * Static so that the static print helper can see it; set by -quiet, and it also suppresses
     * each view's extraction result display.
     */
    static boolean quiet = false;
    /**
     * Row limit from -maxRows; 0 means no limit.
     */
    private int maxRows;
    private String tableName;
    private String sourceDBServer;
    private String clusterId;
    private APICredentials credentials;

    /**
     * Shared by every view of every file and by the mime-type counting, so its totals accumulate
     * over the whole run.
     */
    private TrackerNumber tracker = new TrackerNumber();

    // index of the next file to read
    private int lastFileIndex;
    /**
     * Files to process. checkInputFile fills it from a directory listing; for a single file it
     * stays empty, and computeAllPaths then adds the input path itself.
     */
    private List<String> inputFiles = new ArrayList<>();

    // counter of processed rows
    private int counter; // counts the numbers of rows processed/analyzed in the table.
    private int passedFilter;// number of cases where a row passed filters.
    /**
     * Number of files to keep, from -howMany; 0 keeps all.
     */
    private int howMany;
    /**
     * Seed for the random file subset, from -seed; a negative value selects the unseeded variant.
     */
    private int seedNo;
    private String[] jsonFileNames;

    private boolean noMimeDetect;

    private Map<String,String> genericOpts;

    /**
     * Index of the first file to keep, from -offset; the default -1 disables offset selection and
     * leaves room for random selection instead.
     */
    private int offset;

    /**
     * Builds the configuration and opens the collection before any option is parsed, so
     * processInput can write the table name, source settings and generic options into this same
     * conf. Large records are directed to /tmp/too_large through Collection.
     */
    public ComputeView() throws MasterNotRunningException, ZooKeeperConnectionException, IOException {
        conf = IMConfiguration.create();
        coll = new ResourceColl(conf);
        System.out.println("Connection successful\n");

        Collection.setTooLargeDir(conf, "/tmp/too_large");
    }

    /**
     * Prints only when quiet is off; output that must always appear goes straight to System.out
     * instead.
     */
    static void print(String info) {
        if (quiet) {
            return;
        }
        System.out.println(info);
    }

    /**
     * Returns a reader for the file at lastFileIndex and advances the index, or returns null once
     * all files are consumed. The split uses Long.MAX_VALUE as its length instead of the file's
     * real size. The reader class must expose a public constructor taking (TaskAttemptContext,
     * InputSplit). If lookup or construction fails, the error is logged, null is returned and the
     * index still advances to the next file.
     */
    RecordReader<Text, Resource> getNextReader(Class<? extends RecordReader<Text, Resource>> archiveFileReader) {

        if (lastFileIndex >= inputFiles.size()) {
            return null;
        }

        String inputFile = inputFiles.get(lastFileIndex);

        // Create an InputSplit that tells the RecordReader
        // what it needs to read: which file, starting and ending offsets
        Path p = new Path(inputFile);

        InputSplit is = new FileSplit(p, 0, Long.MAX_VALUE, new String[1]);

        RecordReader<Text, Resource> reader = null;
        try {
            Constructor<? extends RecordReader<Text, Resource>> c = null;

            c = archiveFileReader.getConstructor(
                    new Class[]{TaskAttemptContext.class, InputSplit.class});

            reader = c.newInstance(new TaskAttemptContextImpl(conf, new TaskAttemptID()), is);
        } catch (Throwable ex) {
            Logger.getLogger(ComputeView.class.getName()).log(Level.SEVERE, null, ex);
        }

        lastFileIndex++;

        return reader;
    }

    /**
     * Resets the row counters once, then runs computeView per file. Because counter and
     * passedFilter are not reset per file, the maxRows limit, the progress lines and the printed
     * totals are cumulative over all files processed so far.
     */
    public void computeAllPaths(Class<? extends RecordReader<Text, Resource>> archiveFileReader,
            List<ExtractionViewFactory> vFacts) throws Exception {


        counter = 0; // counts the numbers of rows processed/analyzed in the table.
        passedFilter = 0;// number of cases where a row passed filters.


        // input is not a directory: it is a single file
        if (inputFiles.isEmpty()) {
            inputFiles.add(inputFile);
        }

        // Selects the -table table once, before any file is read.
        coll.useTable(tableName);

        for (String inF : inputFiles) {

            System.out.println("input file: " + inF);
            inputFile = inF;

            computeView(archiveFileReader, vFacts);

        }

    }

    /**
     * Processes one file, inputFile, with a fresh set of views built from the factories, so view
     * state does not carry over between files. Each record becomes a Resource row that is
     * mime-detected, then offered to every view in factory order. The views and the mime detector
     * are destroyed in the finally block even when reading fails.
     */
    public void computeView(Class<? extends RecordReader<Text, Resource>> archiveFileReader,
            List<ExtractionViewFactory> vFacts)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException,
            NoSuchMethodException, IOException, IllegalArgumentException, InvocationTargetException,
            Exception {


        List<ExtractionView> views = new ArrayList<>();
        ExtractionView view1 = null;

        boolean firstView = true;
        for (ExtractionViewFactory vFact : vFacts) {

            for (ExtractorFactory extractor : vFact.getExtractorFactories()) {
            }

            // install view
            ExtractionView view = vFact.instantiateView(conf);
            view.setTracker(tracker);

            // register row schema if necessary
            RowSchema viewSchema = view.getSchema();
            // Every view schema gets a String qualifier structFingerprint under baseline before it
            // is registered.
            viewSchema.addQualifier("structFingerprint", "baseline", String.class);

            RowSchema inputSchema = view.getInputFields();

            // The view's input fields and its output schema are both registered with the
            // collection before any row is read.
            coll.registerRowSchema(inputSchema);
            coll.registerRowSchema(viewSchema);

            views.add(view);
        }

        System.out.println("views to compute: " + views);
        Path p = new Path(inputFile);
        // The reader is built by reflection as in getNextReader, but the split here uses the
        // file's real length from the file system.
        long length = FileSystem.get(conf).getFileStatus(p).getLen();

        InputSplit is = new FileSplit(p, 0, length, new String[1]);

        RecordReader<Text, Resource> reader = null;
        try {
            Constructor<? extends RecordReader<Text, Resource>> c = null;

            c = archiveFileReader.getConstructor(
                    new Class[]{TaskAttemptContext.class, InputSplit.class});

            reader = c.newInstance(new TaskAttemptContextImpl(conf, new TaskAttemptID()), is);
        } catch (Throwable ex) {
            Logger.getLogger(ComputeView.class.getName()).log(Level.SEVERE, null, ex);
        }

        MimeDetection mimeDetect = new MimeDetection(conf);

        Extractor mimeEx = new MimeTypeExtractor("mimeDetection", conf);

        boolean first = true;

        try {
            System.out.println("views to compute: " + views);

            while (reader.nextKeyValue()) {

                // read an input row
                Resource row = reader.getCurrentValue();
                // Each record is attached to the shared collection before any view sees it.
                row.setCollection(coll);

                // counter is incremented for every record read before processing, so inside the
                // block it already counts the current row.
                if ((counter++) % 1 == 0) {

                    // Mime detection, the filter messages and the mime tracking all work on the
                    // row's latest ResourceVersion.
                    ResourceVersion resVersion = row.getLatestRowVersion(ResourceVersion.class);

                    // add mime detection on the fly.
                    if (!noMimeDetect) {

                        ExtractionResult extract = mimeEx.extract(resVersion);
                        String detectedMime = extract.getFeature("detectedMime").getValue().toString();
                        // A null or empty detection keeps the version's existing mime.
                        if (detectedMime != null && !detectedMime.isEmpty()) {
                            resVersion.setDetectedMime(detectedMime);
                        }
                    }

                    print("Rows : " + row.getKey() + " (count:" + counter + "). Detected mime = " + resVersion.getDetectedMime());
                    try {
                        // Becomes true if at least one view's filter accepts the row, so
                        // passedFilter counts rows rather than row-view pairs: a row accepted by
                        // two views adds 1.
                        boolean passedFilterBool = false;
                        for (ExtractionView ev : views) {
                            System.out.println("v: " + ev);

                            // add the view's input and output schemas to the row: the reader gives a new row for each record
                            row.addToSchema(ev.getInputFields(), true);
                            row.addToSchema(ev.getSchema(), true);

                            if (row.passFilter(ev.getFilter())) {
                                passedFilterBool = true;
                                print("The row passed the filter. Process it.");
                                try {
                                    ev.processRow(row);
                                    if (!quiet) {
                                        ev.getOutputPipe().showExtractionResult();
                                    }
                                } finally {
                                    ev.getOutputPipe().flushResult();
                                    ev.getOutputPipe().destroyExtractionResult();

                                }
                            } else {
                                print("The row (detectedMime =" + resVersion.getDetectedMime() + ") did not pass the filter.");
                            }
                        }
                        first = false;
                        if (passedFilterBool) {
                            passedFilter++;
                        }
                    } catch (Exception ex) {
                        print("Exception raised when trying to process a row: " + ex.getMessage());
                    }
                    print("");
                }
                // Checked after the row is handled, so the loop stops once the cumulative counter
                // exceeds maxRows; maxRows 0 disables the limit.
                if (counter > maxRows && maxRows != 0) {
                    break;
                }
                // Progress is printed every 100 rows of the cumulative counter.
                if (counter % 100 == 0) {
                    System.out.println("Rows processed " + tableName + " : " + counter);
                    System.out.println("Number of rows which pass filter:" + passedFilter);
                }
                // Counts each record under its mime, for example "mimeType: text/html" incremented
                // by 1, including rows that no view accepted; with -nomimedetect it is whatever
                // mime the version already carried.
                String detectedMime = row.getLatestRowVersion(ResourceVersion.class).getDetectedMime();
                tracker.addSingleValue("mimeType: " + detectedMime, 1);
            }

            reader.close();
        } finally {
            //close all views
            for (ExtractionView ev : views) {
                ev.destroy();
            }
            // close the mime detector
            mimeDetect.destroy();
        }


        System.out.println("Totals rows processed " + tableName + " : " + counter);
        System.out.println("Number of rows which pass the filter:" + passedFilter);

        // Prints the tracker's accumulated values after each file.
        tracker.outProgressAll(true);

    }

    /**
     * Reads the file named by jsonFileName, joins its lines into one JSON string and decodes it
     * into a factory named testView. Line breaks in the file are dropped, not turned into spaces.
     */
    public ExtractionViewFactory readView() throws FileNotFoundException, IOException, ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException {


        // read JSON encoded  view
        BufferedReader in = new BufferedReader(new FileReader(jsonFileName));

        String viewSpec = "";

        String str;
        while ((str = in.readLine()) != null) {
            viewSpec += str;
        }
        System.out.println("Read view: " + viewSpec);

        in.close();

        ExtractionViewFactory vFact = new ExtractionViewFactory("testView");

        vFact.decode(viewSpec);

        return vFact;

    }

    /**
     * Expands a directory input into the files it directly contains whose names end in
     * .<source>.gz; for example, -source warc keeps crawl.warc.gz, and subdirectories are not
     * descended. It then narrows the list: a valid -offset keeps a contiguous slice; otherwise a
     * -howMany smaller than the list keeps a random subset. A plain file input leaves the list
     * empty, so neither branch applies.
     */
    public void checkInputFile() throws IOException {

        // check input file
        FileSystem fs = FileSystem.get(conf);
        if (fs.isDirectory(new Path(inputFile))) {
            for (FileStatus fileStatus : fs.listStatus(new Path(inputFile))) {
                if (fileStatus.isFile() && fileStatus.getPath().getName().endsWith("." + sourceType + ".gz")) {
                    inputFiles.add(fileStatus.getPath().toString());
                    System.out.println("Adding file: " + fileStatus.getPath().toString());
                }
            }
        }

        System.out.println("Eliminating: -------------------------------");
        if (offset >= 0 && offset < inputFiles.size()) {
            // With 10 files, offset 2 and howMany 3 keep indices 2 to 4. Offset 8 with howMany 5
            // would overrun, so it keeps indices 8 and 9. howMany 0 keeps everything from the
            // offset. Copying detaches the result from the subList view of the old list.
            inputFiles = new ArrayList<>(inputFiles.subList(offset, (howMany != 0 && howMany + offset <= inputFiles.size()) ? (offset + howMany) : inputFiles.size()));
            System.out.println("Keeping from offset: " + offset + ", files: " + inputFiles.size());
        } else if (howMany > 0 && howMany < inputFiles.size()) {  //howMany=0 means no limitation.

            // Indices come from Utils.initRandomRows for howMany out of the list size; a
            // non-negative seed is passed along, and a negative one selects the unseeded overload.
            Set<Integer> initRandomRows = null;
            if (seedNo >= 0) {
                initRandomRows = Utils.initRandomRows(howMany, inputFiles.size(), seedNo);
            } else {
                initRandomRows = Utils.initRandomRows(howMany, inputFiles.size());
            }
            List<String> newFiles = new ArrayList<>();
            for (int index : initRandomRows) {
                newFiles.add(inputFiles.get(index));
                System.out.println("Keeping: " + inputFiles.get(index));
            }
            inputFiles = newFiles;
        }
    }

    /**
     * Parses the arguments into fields and the shared conf, builds the file list and the view
     * factories, then starts processing. The order matters: conf receives the table, source and
     * generic settings before views are instantiated, and checkInputFile needs inputFile,
     * sourceType, offset, howMany and seedNo already set.
     */
    public void processInput(String args[]) throws ParseException, FileNotFoundException, ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, Exception {


        // OptionBuilder keeps its settings in static state that create() consumes and resets, so
        // each option's calls must end with create before the next option begins.
        OptionBuilder.withArgName("JSON file name");
        OptionBuilder.hasArgs();
        OptionBuilder.withDescription("Names of the JSON files, in order");
        Option json = OptionBuilder.create("json");

        OptionBuilder.withArgName("input");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Input file name");
        Option inputOpt = OptionBuilder.create("input");

        OptionBuilder.withArgName("warc|arc|file");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("the source type ");
        Option source = OptionBuilder.create("source");

        OptionBuilder.withArgName("max rows");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("max rows to process");
        Option maxRowsOpt = OptionBuilder.create("maxRows");

        OptionBuilder.withArgName("table name");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Name of the HBase table");
        Option tableOpt = OptionBuilder.create("table");

        OptionBuilder.withArgName("SourceDB Server");
        OptionBuilder.withDescription("Activate source detection and processing during ingestion");
        OptionBuilder.hasArg();
        Option sourceDetectOpt = OptionBuilder.create("sourceDetect");

        OptionBuilder.withArgName("ClusterId");
        OptionBuilder.withDescription("Id under which the cluster is registered in the dashboard");
        OptionBuilder.hasArg();
        Option clusterOpt = OptionBuilder.create("clusterId");

        OptionBuilder.withArgName("<apiKey>:<secret>");
        OptionBuilder.withDescription("Credentials that should be used to communicate with REST servers");
        OptionBuilder.hasArg();
        Option credentialsOpt = OptionBuilder.create("credentials");

        OptionBuilder.withArgName("howMany");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("how many files to process");
        Option howManyOpt = OptionBuilder.create("howMany");

        OptionBuilder.withArgName("offset");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("how many files to skip");
        Option offsetOpt = OptionBuilder.create("offset");

        OptionBuilder.withArgName("quiet");
        OptionBuilder.withDescription("if quiet dont print extraction results");
        Option quietOpt = OptionBuilder.create("quiet");

        OptionBuilder.withArgName("seed");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("seed number for subset selection");
        Option seedOpt = OptionBuilder.create("seed");

        OptionBuilder.withArgName("nomimedetect");
        OptionBuilder.withDescription("no itnernal mime type detection");
        Option mimeOpt = OptionBuilder.create("nomimedetect");

        OptionBuilder.withArgName("Generic configuration opts");
        OptionBuilder.withDescription("Sets parameters to configuration object, i.e. -Pim.example=value");
        // Two values plus a value separator let -Pkey=value split into a key and a value, which
        // are read back below as properties.
        OptionBuilder.hasArgs(2);
        OptionBuilder.withValueSeparator();
        Option genericOpt = OptionBuilder.create("P");

        Option help = new Option("help", "print this message");

        Options options = new Options();
        options.addOption(json);
        options.addOption(help);
        options.addOption(inputOpt);
        options.addOption(source);
        options.addOption(maxRowsOpt);
        options.addOption(tableOpt);
        options.addOption(howManyOpt);
        options.addOption(offsetOpt);
        options.addOption(quietOpt);
        options.addOption(seedOpt);
        options.addOption(mimeOpt);
        options.addOption(clusterOpt);
        options.addOption(sourceDetectOpt);
        options.addOption(credentialsOpt);
        options.addOption(genericOpt);

        final CommandLineParser parser = new GnuParser();

        // parse the command line arguments
        final CommandLine cmd = parser.parse(options, args);


        // has the help argument been passed?
        if (cmd.hasOption("help")) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("ComputeViews", options);
            // Printing help ends the program with status 1 before anything is processed.
            System.exit(1);
        }
        // get table name        
        this.tableName = cmd.getOptionValue("table");
        // The table name is also written into conf, so code reading conf sees the same table.
        IMConfiguration.setTableName(conf, tableName);

        if (cmd.hasOption("json")) {
            this.jsonFileNames = cmd.getOptionValues("json");
        } else {
            System.out.println("You must provide the JSON file name with the -json option");
            System.exit(1);
        }

        // get input file name
        this.inputFile = cmd.getOptionValue(inputOpt.getOpt());

       
        this.sourceType = cmd.getOptionValue("source");
        
        if (!this.sourceType.equals("file") && !this.sourceType.equals("warc") && !this.sourceType.equals("arc")) {
            System.out.println("Source must be one of arc, warc, or file");
            System.exit(1);
        }

        // Chooses by source type the reader class that computeView builds by reflection.
        Class recordReader = null;
        
         if (this.sourceType.equals("warc")) {
             recordReader = ResourceWarcReader.class;
        
         } else if (this.sourceType.equals("arc")) {
            recordReader = ResourceArcReader.class;
        }
        
        
        

        // A missing -maxRows gives 0, meaning no limit; a non-numeric value makes Integer.parseInt
        // throw.
        this.maxRows = Integer.parseInt(cmd.getOptionValue(maxRowsOpt.getOpt(), "0"));

        // Source processing applies only when -sourceDetect is given; its server, the cluster id
        // and the parsed credentials are then written into conf under the sourcedb keys.
        this.sourceDBServer = cmd.getOptionValue(sourceDetectOpt.getOpt(), null);
        if (sourceDBServer != null) {
            this.clusterId = cmd.getOptionValue(clusterOpt.getOpt(), null);
            if (this.clusterId == null) {
                System.out.println("Cluster ID parameter has to be set when using source processing");
            }

            String credentialsValue = cmd.getOptionValue(credentialsOpt.getOpt(), null);
            if (credentialsValue == null) {
                System.out.println("Credentials have to be set when using source processing");
            }

            credentials = APICredentials.fromString(credentialsValue);
            conf.set("sourcedbCluster", clusterId);
            conf.set("sourcedbUrl", sourceDBServer);
            conf.set("sourcedbCredentials", credentials.toString());
        }


        // Each -P pair is applied to conf after the source settings.
        genericOpts = Utils.processGenericOpts(cmd.getOptionProperties(genericOpt.getOpt()));
        Utils.setGenericOpts(conf, genericOpts);

        // The defaults disable these options: howMany 0 means no limit, while offset -1 and seed
        // -1 mean unset.
        this.howMany = Integer.parseInt(cmd.getOptionValue(howManyOpt.getOpt(), "0"));
        this.offset = Integer.parseInt(cmd.getOptionValue(offsetOpt.getOpt(), "-1"));
        this.seedNo = Integer.parseInt(cmd.getOptionValue(seedOpt.getOpt(), "-1"));
        this.noMimeDetect = cmd.hasOption(mimeOpt.getOpt());

        if (cmd.hasOption(quietOpt.getOpt())) {
            quiet = true;
        }
        checkInputFile();

        // Read extractor views

        List<ExtractionViewFactory> vFacts = new ArrayList<>();

        // readView reads the jsonFileName field, so the field is set before each call; the
        // factories keep the order the files were given on the command line.
        for (String jsName : jsonFileNames) {
            this.jsonFileName = jsName;
            vFacts.add(readView());
        }
        System.out.println("extrctor factories: " + vFacts);

        // run
        computeAllPaths(recordReader, vFacts);

    }

    public void test() throws IOException {
        getClass().getClassLoader().getResources("");
    }

    /**
     * Connects first, then hands all argument handling to processInput.
     */
    public static void main(String args[]) throws MasterNotRunningException, ZooKeeperConnectionException, IOException, ParseException, Exception {

        ComputeView cw = new ComputeView();

        cw.processInput(args);

    }
}
