/*
 * Reads command-line options into static fields, connects to HBase, and either creates a new table
 * or reuses an existing one, then loads plain files or ARC/WARC archives into it. processInput
 * must run before anything else, because main and repeatUntilDone read only the static fields it
 * fills. Archive loading normally runs in rounds through repeatUntilDone. Each round builds a
 * fresh ResourceColl, registers extraction views in its configuration and checks that the schemas
 * they need are available. It then runs one bulk-load job over at most nbFilesInBulkLoad files.
 * Rounds continue until no input is left, the failure limit is passed or the round cap is hit. The
 * batch size shrinks after each failed round.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.alribex.IMConfiguration;
import net.alribex.extraction.ContentDeletionExtractor;
import net.alribex.extractor.ExtractorFactory;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.RowSchema;
import net.alribex.mapred.ArcBulkLoadWithViews;
import net.alribex.mapred.ArcBulkLoadWithViewsAndCoProcessor;
import net.alribex.mapred.WarcBulkLoadWithViews;
import net.alribex.mapred.WarcBulkLoadWithViewsAndCoProcessor;
import net.alribex.utils.HdfsDir;
import net.alribex.utils.LoadRelatedUtils;
import net.alribex.utils.Utils;
import net.alribex.utils.stats.JobOfflineStats;
import net.alribex.views.ExtractionViewFactory;
import net.alribex.views.outputpipe.OutputPipeFactory;
import net.alribex.views.outputpipe.PrintOutputPipe;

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
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.mapreduce.Job;

/**
 * This is the load-to-HBase program. The input flow is either a file or
 * (W)arcs. If the name of already existing table is given, this program will
 * add the content to this table
 */
public class HBaseLoad
{
    private static final Log LOG = LogFactory.getLog(HBaseLoad.class);
    /**
     * Set by -exconerror. Once repeatUntilDone passes its failure limit, this decides whether it
     * rethrows the last exception or just returns.
     */
    private static boolean throwExcOnError;

    /**
     * Maps the -storage value to a root directory; processInput puts that root in front of the
     * -input path to form inputDir.
     */
    public enum Storage
    {
        ARCHIVE("archive", "/datasets/"), DATAMINING("datamining",
                "/exchange/import/");

        private String name;
        private String storagePath;

        Storage(String name, String storagePath)
        {
            this.name = name;
            this.storagePath = storagePath;
        }

        /**
         * Matches the short name ignoring case, so "Archive" gives ARCHIVE. It returns null when
         * nothing matches, and processInput treats that as an invalid option.
         */
        public static Storage getByName(String name)
        {
            for (Storage storage : Storage.values())
            {
                if (storage.name.equalsIgnoreCase(name))
                    return storage;
            }
            return null;
        }

        public String getStoragePath()
        {
            return storagePath;
        }
    }

    /**
     * Built in main on the HBase configuration and used there to create or open the table.
     * repeatUntilDone also passes it to getExtractionFactories in every round.
     */
    static ResourceColl coll;
    static String tableName;
    static boolean newTable = false;
    static String inputDir;
    static String outputDir;
    static String sourceType;
    /**
     * Files taken per bulk-load round. The default is 2000 and -batchsize overrides it. After a
     * failed round it drops by LIMIT_STEP but not below MINIMUM_BATCH_SIZE.
     */
    static int nbFilesInBulkLoad = 2000;
    static boolean ignoreTooLarge = false;
    private static final int LIMIT_STEP = 200;
    private static final int MINIMUM_BATCH_SIZE = 200;
    static FileSystem dfs;
    static HBaseAdmin hAdmin;
    /**
     * Cleared by -simpleload, which makes main call loadFromWarcs once instead of running
     * bulk-load rounds.
     */
    static boolean bulkload = true;
    /**
     * Loaded by name from -coprocessor; null selects the job classes without a coprocessor.
     */
    static Class<?> coProcessor;
    /**
     * Filled only when -views is given, after splitting on semicolons; with -noviews it stays
     * null.
     */
    static String[] vNames = null;
    private static Storage storage;
    static boolean noViews = false;
    private static String ingestionName;
    /**
     * Each entry is added as an extra view in every round. Its name must not clash with a view
     * already configured, and its extractors' input schemas feed requiredSchema.
     */
    private static List<ExtractionViewFactory> addonViews = new ArrayList<ExtractionViewFactory>();
    /**
     * Static, so the input schemas collected from addon extractors carry over from one round to
     * the next.
     */
    private static RowSchema requiredSchema = new RowSchema();
    static Map<String, String> genericOpts = new HashMap<String, String>();

    /**
     * The default -1 is never reached by the success counter, which counts up from 0. Without
     * -maxiters, rounds therefore stop only on exhausted input or too many failures.
     */
    private static int maxIters = -1;

    /**
     * Main procedure
     * 
     * @param args
     *            the list of arguments described in processInput
     * @throws Exception
     */
    public static void main(String[] args) throws IOException, Exception
    {
        // Must come first: it fills every static field read below, and it may end the JVM with
        // status 1 on bad options.
        processInput(args);

        IMConfiguration.logPlatformInformation();

        Configuration hConf = HBaseConfiguration.create();
        // Makes reducers wait until every map task has completed, because the fraction of finished
        // maps required is 1.
        hConf.set("mapred.reduce.slowstart.completed.maps", "1");
        hConf.setBoolean(ResourceColl.TOO_LARGE_IGNORE_REF, ignoreTooLarge);
        ResourceColl.setIngestionNameToConfiguration(hConf, ingestionName);
        hAdmin = new HBaseAdmin(hConf);
        dfs = FileSystem.get(hConf);

        try
        {
            // Fails with MasterNotRunningException when no HBase master is reachable, which the
            // catch at the end only reports.
            HBaseAdmin.checkHBaseAvailable(hConf);
            System.out.println("Connection successful");

            coll = new ResourceColl(hConf);

            // either create a new table or append to an existing one
            if (newTable)
            {
                // With -create the table must not exist yet; without it the table must already
                // exist. Either mismatch exits with status 1 before any data is read.
                if (hAdmin.tableExists(tableName))
                {
                    System.out.println("Table "
                            + tableName
                            + "  already exists. Please remove the -create option if you want to append");
                    System.exit(1);
                }
                else
                {
                    System.out.println("Table " + tableName
                            + " does not exist. I am creating it. ");

                    coll.createTable(tableName);
                }
            }
            else
            {

                if (!hAdmin.tableExists(tableName))
                {
                    System.out.println("Table " + tableName
                            + "  does not exist");
                    System.exit(1);
                }
                else
                {
                    System.out.println("Appending new content to " + tableName);
                    coll.useTable(tableName);
                }
            }

            // The "file" source loads the whole directory in one call; bulk loading and output
            // directories play no part here.
            if (sourceType.equals("file"))
            {
                System.out.println("Load files from directory " + inputDir);
                coll.loadFilesAsResources(new HdfsDir(dfs, new Path(inputDir)));
                // This check runs only after loadFilesAsResources has returned.
                if (coProcessor != null)
                {
                    System.out.println("CoProcessor not supported with files");
                    System.exit(1);
                }
            }
            else if (sourceType.equals("warc") || sourceType.equals("arc"))
            {
                // Bulk loading runs in rounds with retries; the one-by-one path makes a single
                // loadFromWarcs call with no retry.
                if (bulkload)
                {
                    System.out.println("Insertion option: bulkload");
                    repeatUntilDone();
                }
                else
                {
                    System.out.println("Insertion option: one by one");
                    coll.loadFromWarcs(inputDir, outputDir);
                    if (coProcessor != null)
                    {
                        System.out
                                .println("CoProcessor not supported with files");
                        System.exit(1);
                    }
                }
                System.out.println(" (W)arcs inserted");

                // Waits one second before the explicit exit with status 0.
                Thread.sleep(1000);
                System.exit(0);
            }

        }
        catch (MasterNotRunningException ex)
        {
            System.out.println("Unable to connect to HBase: ");
        }
    }

    /**
     * Uses the ingestionName argument as the configuration key and stores the current static
     * tableName under it.
     */
    public static void setIngestionName(Configuration conf, String ingestionName)
    {
        conf.set(ingestionName, tableName);
    }

    /**
     * Runs bulk-load rounds until the input is used up. Each round rebuilds its configuration, so
     * view factories and schema checks are redone per round. A failed round deletes the partial
     * output at hfilePath, shrinks the batch and tries again, until the failure limit or maxIters
     * stops the loop.
     */
    public static void repeatUntilDone() throws Exception
    {

        // The failure count is never reset by a success. With the limit of 1 and the
        // post-increment test below, the first and second failures retry (0>1 and 1>1 are false),
        // and the third failure ends the loop (2>1).
        int maxAllowedFailures = 1;
        int nbFailures = 0;

        Path hfilePath = new Path("/mapred/", outputDir);

        // The output location must not exist before the first round; otherwise the method throws
        // before any job runs.
        if (dfs.exists(hfilePath))
        {
            throw new IOException("Path " + outputDir
                    + " must not exist in " + "/mapred/");
        }

        int originalLimit = nbFilesInBulkLoad;
        boolean done = false;
        int counter = 0;
        int succCounter = 0;
        while (!done)
        {
            System.out.println("Round: " + (++counter));
            // Gives each round a fresh configuration, so views, generic options and schemas from
            // an earlier round do not stack up in it.
            ResourceColl r = new ResourceColl(hAdmin);

            Utils.setGenericOpts(r.getConfiguration(), genericOpts);
            r.useTable(tableName);
            Pair<Job, JobOfflineStats> pair = null;

            // this recomputes the view factories
            if (!noViews)
            {
                IMConfiguration.setViews(r.getConfiguration(), vNames);
                // The set drops duplicate names, so a view given twice is registered once. Each
                // factory's encoded form is printed, then stored under the table and view name.
                Set<String> viewNames = new HashSet<String>(
                        Arrays.asList(vNames));
                Map<String, ExtractionViewFactory> factories = ResourceColl
                        .getExtractionFactories(coll, viewNames);
                for (String viewName : viewNames)
                {
                    System.out.println(factories.get(viewName).encode());
                    IMConfiguration.setExtractionViewFactory(
                            r.getConfiguration(), tableName, viewName,
                            factories.get(viewName));
                }
            }
            else
            {
                // With -noviews, the view list is set without any names passed.
                IMConfiguration.setViews(r.getConfiguration());
            }

            // Archive storage adds one more view, registered as "zzzDelete", after the requested
            // ones; it carries the content-deletion extractor.
            if (storage == Storage.ARCHIVE)
            {
                /*
                 * add Delete view to configuration
                 */
                String deleteViewName = "zzzDelete";
                List<String> views = IMConfiguration.getViewNames(r
                        .getConfiguration());
                views.add(deleteViewName);
                IMConfiguration.setViews(r.getConfiguration(), views);
                IMConfiguration
                        .setExtractionViewFactory(r.getConfiguration(),
                                tableName, deleteViewName,
                                createContentDeleteFactory());
            }

            // adding addon views
            if (!addonViews.isEmpty())
            {
                List<String> views = IMConfiguration.getViewNames(r
                        .getConfiguration());
                for (ExtractionViewFactory addonView : addonViews)
                {
                    String viewName = addonView.getName();
                    if (views.contains(viewName))
                    {
                        // This throw happens outside the try below, so a name clash escapes the
                        // retry loop and ends the method at once.
                        throw new RuntimeException("Colliding view names "
                                + viewName);
                    }
                    else
                    {
                        views.add(viewName);
                    }
                    IMConfiguration.setExtractionViewFactory(
                            r.getConfiguration(), tableName, viewName,
                            addonView);
                    for (ExtractorFactory extractor : addonView
                            .getExtractorFactories())
                    {
                        requiredSchema.addToSchema(extractor.getExtractor(
                                r.getConfiguration()).getInputSchema());
                    }
                }
                IMConfiguration.setViews(r.getConfiguration(), views);
            }

            // obtaining resulting schema
            RowSchema availableSchema = new RowSchema();
            availableSchema.addToSchema((new Resource()).getSchema());
            for (String viewName : IMConfiguration.getViewNames(r
                    .getConfiguration()))
            {
                ExtractionViewFactory view = IMConfiguration
                        .getExtractionViewFactory(r.getConfiguration(),
                                tableName, viewName);
                RowSchema resultSchema = view.instantiateView(
                        r.getConfiguration()).getOutputPipe().getSchema();
                availableSchema.addToSchema(resultSchema);
            }
            System.out.println(availableSchema.convertToString());

            LOG.info("Checking required schemas");
            for (String family : requiredSchema.getFamilyNames())
            {
                for (String qualifier : requiredSchema
                        .getQualifierNames(family))
                {
                    LOG.info("Checking " + family + "::" + qualifier);
                    // The returned class is discarded; the call is made only as the check for each
                    // required family::qualifier pair.
                    availableSchema.getQualifierClass(family, qualifier);
                }
            }

            try
            {
                // The job class is chosen by source type and by whether a coprocessor class was
                // loaded. Only the coprocessor variants receive that class.
                if (sourceType.equals("warc"))
                {
                    if (coProcessor == null)
                        pair = r.bulkLoadFromArchiveFile(inputDir, outputDir,
                                nbFilesInBulkLoad, new WarcBulkLoadWithViews(),
                                null);
                    else
                        pair = r.bulkLoadFromArchiveFile(inputDir, outputDir,
                                nbFilesInBulkLoad,
                                new WarcBulkLoadWithViewsAndCoProcessor(),
                                coProcessor);
                }
                else if (sourceType.equals("arc"))
                {

                    if (coProcessor == null)
                    {
                        System.out.println("Not using CoProcessor");
                        pair = r.bulkLoadFromArchiveFile(inputDir, outputDir,
                                nbFilesInBulkLoad, new ArcBulkLoadWithViews(),
                                null);
                    }
                    else
                    {
                        System.out.println("Using CoProcessor");
                        pair = r.bulkLoadFromArchiveFile(inputDir, outputDir,
                                nbFilesInBulkLoad,
                                new ArcBulkLoadWithViewsAndCoProcessor(),
                                coProcessor);
                    }
                }
                // The bulk-load call sets this flag when the round found no input left, which ends
                // the loop.
                done = r.doneBecauseNoInputLeft;
                succCounter++;
            }
            catch (Exception e)
            {
                // Deletes the partial output so the next round can write the same path. It tries
                // with the flag true first and falls back to false if that call throws.
                try
                {
                    LoadRelatedUtils.doDeleteOfOutputDir(dfs, hfilePath, true);
                }
                catch (Exception ex)
                {
                    LoadRelatedUtils
                            .doDeleteOfOutputDir(dfs, hfilePath, false);
                }
                System.out.println("Something failed:" + e.getMessage());
                e.printStackTrace();
                // Shrinks the batch for the next attempt. For example 2000 becomes 1800, and 300
                // would become 100, which is raised to the floor of 200. A size already at or
                // below 200 is left unchanged.
                if (nbFilesInBulkLoad > MINIMUM_BATCH_SIZE)
                {
                    int adjustedSize = nbFilesInBulkLoad - LIMIT_STEP;
                    if (adjustedSize < MINIMUM_BATCH_SIZE)
                    {
                        adjustedSize = MINIMUM_BATCH_SIZE;
                    }
                    nbFilesInBulkLoad = adjustedSize;
                }

                if ((nbFailures++) > maxAllowedFailures)
                {
                    // re-throw the exception
                    if (throwExcOnError)
                    {
                        throw e;
                    }
                    else
                    {
                        return;
                    }
                }
                // else continue in a new round
            }

            // Checked after every round, failed ones included, but the counter it compares rises
            // only on success. So -maxiters 3 stops after the third successful round.
            if (maxIters == succCounter)
            {
                System.out
                        .println("Maximum number of iterations reached: " + maxIters);
                break;
            }
        }

    }

    /**
     * Builds a view whose single extractor is ContentDeletionExtractor and whose output pipe is
     * PrintOutputPipe. The view is named "Delete" here, though repeatUntilDone registers it as
     * "zzzDelete".
     */
    private static ExtractionViewFactory createContentDeleteFactory()
    {
        ExtractionViewFactory viewFactory = new ExtractionViewFactory("Delete");
        ExtractorFactory extractorFactory = new ExtractorFactory("Delete",
                ContentDeletionExtractor.class.getName());
        viewFactory.addExtractorFactory(extractorFactory);
        OutputPipeFactory outputPipe = new OutputPipeFactory("Dummy Pipe",
                PrintOutputPipe.class.getName());
        viewFactory.setOutputPipeFactory(outputPipe);
        return viewFactory;
    }

    /**
     * Splits every value on semicolons, trims each piece and drops empty ones. For example
     * ["baseline; feeds", " ;x"] gives ["baseline", "feeds", "x"].
     */
    public static String[] parseViewNames(String[] viewNames)
    {
        String divider = ";";
        List<String> newViewNames = new ArrayList<String>();
        for (String viewName : viewNames)
        {
            String[] splits = viewName.split(divider);
            for (String split : splits)
            {
                if (!split.trim().isEmpty())
                {
                    newViewNames.add(split.trim());
                }
            }
        }
        return newViewNames.toArray(new String[0]);
    }

    /**
     * Dealing with arguments, help, etc.
     * 
     * @param args
     */

    static void processInput(String[] args) throws Exception
    {
        // OptionBuilder keeps static builder state that create() uses and then resets, so each
        // option's with/has calls must come directly before its own create().
        OptionBuilder.withArgName("table name");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Name of the HBase table");
        Option table = OptionBuilder.create("table");

        OptionBuilder.withArgName("warc|arc|file");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("the source type ");
        Option source = OptionBuilder.create("source");

        Option help = new Option("help", "print this message");
        Option create = new Option("create", "Create the table if not exists");
        Option simpleLoad = new Option("simpleload",
                "Loads data without pre-partitioning");

        OptionBuilder.withArgName("Input path");
        OptionBuilder.hasArg();
        OptionBuilder
                .withDescription("Path (relative to /exchange/import/ subdir) where input files can be found");
        Option inputOpt = OptionBuilder.create("input");

        OptionBuilder.withArgName("Output path");
        OptionBuilder.hasArg();
        OptionBuilder
                .withDescription("Path (relative to /mapred/ subdir) where output files can be found");
        Option outputOpt = OptionBuilder.create("output");

        OptionBuilder.withArgName("batch size ");
        OptionBuilder.hasArg();
        OptionBuilder
                .withDescription("Number of files taken in a a round of insertion batch");
        Option batchSize = OptionBuilder.create("batchsize");

        OptionBuilder.withArgName("CoProcessor class ");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Class name of the CoProcessor");
        Option coProcessorOpt = OptionBuilder.create("coprocessor");

        OptionBuilder.withArgName("View Names ");
        OptionBuilder.hasArg();
        OptionBuilder
                .withDescription("views to compute, e.g. -views baseline -views feeds");
        Option viewNames = OptionBuilder.create("views");

        OptionBuilder.withArgName("No Views");
        OptionBuilder
                .withDescription("This flag has to be set when no views should be processed");
        Option notViewOpt = OptionBuilder.create("noviews");

        OptionBuilder.withArgName("Ingestion name");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Give ingestion a name");
        Option ingestName = OptionBuilder.create("ingestion");

        OptionBuilder.withArgName("Discard too large content");
        OptionBuilder.withDescription("If set discards too large content");
        Option tooLarge = OptionBuilder.create("ignoreTooLarge");

        OptionBuilder.withArgName("Storage option");
        OptionBuilder
                .withDescription("Specify the desired storage option (archive | datamining)");
        OptionBuilder.hasArg();
        // Because -storage is required, parse throws when it is missing, even if only -help was
        // given.
        OptionBuilder.isRequired();
        Option storageOpt = OptionBuilder.create("storage");

        OptionBuilder.withArgName("Generic configuration opts");
        OptionBuilder
                .withDescription("Sets parameters to configuration object, i.e. -Dim.example=value");
        // Two values with a value separator let -Pkey=value be read as properties, which
        // getOptionProperties collects below.
        OptionBuilder.hasArgs(2);
        OptionBuilder.withValueSeparator();
        Option genericOpt = OptionBuilder.create("P");

        OptionBuilder.withArgName("max iterations");
        OptionBuilder.withDescription("Maximum number of iterations");
        // hasArgs allows several values, but only the first is read when maxIters is parsed.
        OptionBuilder.hasArgs();
        Option maxIts = OptionBuilder.create("maxiters");
        
        OptionBuilder.withArgName("Exception on error");
        OptionBuilder.withDescription("if set, throws exception on error (when max number of failures reached)");
        Option excOpt = OptionBuilder.create("exconerror");

        Options options = new Options();
        options.addOption(table);
        options.addOption(source);
        options.addOption(inputOpt);
        options.addOption(outputOpt);
        options.addOption(simpleLoad);
        options.addOption(batchSize);
        options.addOption(create);
        options.addOption(notViewOpt);
        options.addOption(help);
        options.addOption(coProcessorOpt);
        options.addOption(viewNames);
        options.addOption(notViewOpt);
        options.addOption(ingestName);
        options.addOption(tooLarge);
        options.addOption(storageOpt);
        options.addOption(genericOpt);
        options.addOption(maxIts);
        options.addOption(excOpt);

        CommandLineParser parser = new GnuParser();

        CommandLine cmd = parser.parse(options, args);
        genericOpts = Utils.processGenericOpts(cmd.getOptionProperties(genericOpt
                .getOpt()));

        // Prints usage and exits when help is asked for or any of -table, -input or -source is
        // missing.
        if (cmd.hasOption("help") || !cmd.hasOption("table")
                || !cmd.hasOption("input") || !cmd.hasOption("source"))
        {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("HBaseLoad", options);
            System.exit(1);
        }

        tableName = cmd.getOptionValue("table");
        sourceType = cmd.getOptionValue("source");

        if (!sourceType.equals("file") && !sourceType.equals("warc")
                && !sourceType.equals("arc"))
        {
            System.out.println("Source must be one of arc, warc, or file");
            System.exit(1);
        }
        if (sourceType.equals("arc") || sourceType.equals("warc"))
        {
            // Only archive sources need an output directory; it is always placed under /mapred/.
            // For a file source outputDir stays null.
            if (cmd.hasOption("output"))
                outputDir = "/mapred/" + cmd.getOptionValue("output");
            else
            {
                System.out
                        .println("In MapReduce mode, you must give the output dir name");
                System.exit(1);
            }
        }

        if (cmd.hasOption("simpleload"))
            bulkload = false;
        if (cmd.hasOption("create"))
            newTable = true;
        else
            newTable = false;

        // A non-numeric value throws NumberFormatException out of processInput.
        if (cmd.hasOption("batchsize"))
            nbFilesInBulkLoad = Integer.parseInt(cmd.getOptionValue("batchsize"));
        if (cmd.hasOption("coprocessor"))
        {
            String clsName = cmd.getOptionValue("coprocessor");
            try
            {

                // Loads the class through this class's loader. A failure becomes a
                // RuntimeException that stops the program before it connects to HBase.
                coProcessor = HBaseLoad.class.getClassLoader().loadClass(clsName);
            }
            catch (Exception e)
            {
                System.out.println("Could not load CoProcessor");
                throw new RuntimeException("Could not load CoProcessor", e);
            }
        }
        // Exactly one of -noviews and -views must be given; both or neither exits with status 1.
        if (cmd.hasOption(notViewOpt.getOpt()))
        {
            noViews = true;
            if (cmd.hasOption(viewNames.getOpt()))
            {
                System.out
                        .println("The flags -noviews and -views cant be used together");
                System.exit(1);
            }
        }
        else
        {
            if (cmd.hasOption(viewNames.getOpt()))
            {
                vNames = cmd.getOptionValues(viewNames.getOpt());
                vNames = parseViewNames(vNames);
                System.out.print("view names: ");
                Utils.outArray(vNames);
            }
            else
            {
                System.out.println("Either -noviews or -views have to be set");
                System.exit(1);
            }
        }

        ignoreTooLarge = cmd.hasOption(tooLarge.getOpt());
        storage = Storage.getByName(cmd.getOptionValue(storageOpt.getOpt()));
        if (storage == null)
        {
            System.out.println("Invalid storage option: "
                    + cmd.getOptionValue(storageOpt.getOpt()));
            System.exit(1);
        }
        else if (storage == Storage.ARCHIVE)
        {
            ignoreTooLarge = true;
        }
        // For example -storage archive -input x gives /datasets/x, and -storage datamining gives
        // /exchange/import/x.
        inputDir = storage.getStoragePath() + cmd.getOptionValue("input");

        ingestionName = cmd.getOptionValue(ingestName.getOpt(), "default");
        
        // Without -maxiters this parses "-1", which leaves the rounds without a cap.
        maxIters =  Integer.parseInt(cmd.getOptionValue(maxIts.getOpt(), "-1"));
        
        throwExcOnError = cmd.hasOption(excOpt.getOpt());
    }

}
