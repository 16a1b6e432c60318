/*
 * Parses command-line options into static fields, connects to HBase and HDFS, and then runs timed
 * bulk-load rounds of warc or arc archives into an existing table until ResourceColl reports no
 * input left. The benchmark mode decides which mapper and reducer the GenericArchiveFileBulkLoad
 * loader hands to ResourceColl.bulkLoadFromArchiveFile. processInput must run first, and main must
 * set hAdmin and dfs before repeatUntilDone reads them. A failed round deletes the output path,
 * lowers the per-round file limit and retries, up to a fixed number of failures.
 */
import java.io.IOException;

import net.alribex.benchmark.util.IdentityResourceMapper;
import net.alribex.benchmark.util.NullResourceMapper;
import net.alribex.benchmark.util.NullResourceReducer;
import net.alribex.benchmark.util.NullViewsMapper;
import net.alribex.benchmark.util.SerializingResourceMapper;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.mapred.ArchiveFileBulkLoad;
import net.alribex.mapred.ArchiveFileBulkLoadWithViews;
import net.alribex.mapred.IMPutSortReducer;
import net.alribex.mapred.IMWrappedPut;
import net.alribex.mapred.reader.ResourceArcInputFormat;
import net.alribex.mapred.reader.ResourceWarcInputFormat;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * Benchmarks bulk loading of warc or arc files into an HBase table.
 */
public class HBaseLoadBenchmark
{

    static ResourceColl coll;
    static BenchmarkMode mode;
    /**
     * Filled by processInput before main connects; inputDir and outputDir already carry their
     * /exchange/import/ and /mapred/ prefixes.
     */
    static String tableName;
    static String inputDir;
    static String outputDir;
    static String sourceType;   
 
    /**
     * Each mode carries the token accepted by the -bench option: processInput matches the given
     * value against toString, so -bench read_sort selects READ_SORT, and the same tokens make up
     * the help text.
     */
    private static enum BenchmarkMode
    {
    	READ_ONLY("read"),
    	READ_SER("read_ser"),
    	READ_SORT("read_sort"),
    	READ_WRITE("read_write"),
    	READ_EXTRACT("read_extr"),
    	READ_EXTRACT_WRITE("read_extract_write");
    
		private BenchmarkMode(String string) {
			this.name = string;
		}    	
		String name;
    	public String toString()
    	{
    		return name;
    	}
    }
    
    
    /**
     * Upper bound on the files passed to each bulk-load round; every failed round lowers it by
     * LIMIT_STEP, so 2000 becomes 1800 and then 1600.
     */
    static int nbFilesInBulkLoad = 2000;
    public static final int LIMIT_STEP = 200;
    
    /**
     * Set in main and used by repeatUntilDone for the output-path check and the cleanup after a
     * failed round.
     */
    static FileSystem dfs;
 

    static HBaseAdmin hAdmin;
    
    // parse args and init accordingly
    public static void main(String[] args) throws IOException, Exception {
    	// Must come first: it exits on missing or invalid options and stores the table name,
    	// source type and directories read below and in repeatUntilDone.
    	processInput(args);

        Configuration hConf = HBaseConfiguration.create();
        hAdmin = new HBaseAdmin(hConf);

        // init hdfs
        Configuration hdfsConf = new Configuration();
        dfs = FileSystem.get(hdfsConf);
        
        try {
            HBaseAdmin.checkHBaseAvailable(hConf);

            System.out.println("Connection successful");
            coll = new ResourceColl(hConf);

            // Only appends: a missing table ends the run with exit code 1 and is not created.
            if (!hAdmin.tableExists(tableName)) {
            	System.out.println("Table "+ tableName +"  does not exist");
            	System.exit(1);
            } else {
                System.out.println("Appending new content to " + tableName);
                coll.useTable(tableName);
            }

            if(sourceType.equals("warc")||(sourceType.equals("arc")))
            {
            	repeatUntilDone();
            	
            }
            else{
            	//warn invalid type
            	System.out.println("Invalid source type " + sourceType);
            	System.exit(1);
            }
        } catch (MasterNotRunningException ex) {
            System.out.println("Unable to connect to HBase: ");
        }        
    }


	public static void repeatUntilDone() throws Exception {
		// With a limit of 0 the post-increment test lets the first failure pass (0 > 0 is false)
		// and breaks on the second (1 > 0), so at most two rounds fail before the loop ends.
		int maxAllowedFailures=0;
		int nbFailures=0;
		Path hfilePath = new Path("/mapred/", outputDir);
		
		//checks that path does not exists
		if(dfs.exists(hfilePath))
		{
			System.out.println("Path " +outputDir+ " must not exist in " +"/mapred/");
			return;
		}
		boolean done = false;
		int counter=0;
		while (!done) {
			
			System.out.println("Round: " + ++counter);
		    // A fresh ResourceColl per round; its doneBecauseNoInputLeft flag, read after the
		    // load, decides whether another round follows.
		    ResourceColl r = new ResourceColl(hAdmin);
		    r.useTable(tableName);
		    try 
		    {
		    	
		    	
		    	GenericArchiveFileBulkLoad loader = getGenericArchiveFileBulkLoad(sourceType);
				// Each mode pairs one mapper with one reducer; only READ_WRITE and
				// READ_EXTRACT_WRITE use IMPutSortReducer, the others use NullResourceReducer. The
				// raw (Class) casts let these classes reach the typed setters without the compiler
				// checking their type parameters.
				if(mode==BenchmarkMode.READ_ONLY)
				{
					loader.setMapperClass((Class) NullResourceMapper.class);
					loader.setReducerClass((Class) NullResourceReducer.class);
				}
				else if (mode==BenchmarkMode.READ_SER)
				{
					loader.setMapperClass((Class) SerializingResourceMapper.class);
					loader.setReducerClass((Class) NullResourceReducer.class);
				}
				else if (mode==BenchmarkMode.READ_SORT)
				{
					loader.setMapperClass((Class) IdentityResourceMapper.class);
					loader.setReducerClass((Class) NullResourceReducer.class);
				}
				else if (mode==BenchmarkMode.READ_WRITE)
				{
					loader.setMapperClass((Class) IdentityResourceMapper.class);
					loader.setReducerClass((Class) IMPutSortReducer.class);
				}
				else if (mode==BenchmarkMode.READ_EXTRACT)
				{
					loader.setMapperClass((Class) NullViewsMapper.class);
					loader.setReducerClass((Class) NullResourceReducer.class);
				}
				else if (mode==BenchmarkMode.READ_EXTRACT_WRITE)
				{
					loader.setMapperClass((Class) ArchiveFileBulkLoadWithViews.ImrMapper2.class);
					loader.setReducerClass((Class) IMPutSortReducer.class);
				}
				else 
				{
					System.out.println("Mode is not supported yet");
					System.exit(1);
				}
				System.out.println("Starting");
				// The printed time is in nanoseconds and covers only the bulk-load call, not the
				// loader setup above.
				long start = System.nanoTime();
		    	r.bulkLoadFromArchiveFile(inputDir,
		    			outputDir, nbFilesInBulkLoad,
		    			loader,null);
		    	
				long end = System.nanoTime();
		    	System.out.println("Finished in "+ (end -start));
				done = r.doneBecauseNoInputLeft;
			} catch (Exception e) {
				// Removes any partial output so the next round can reuse the same path, then
				// shrinks the file limit so the retry loads fewer files.
				dfs.delete(hfilePath, true);
				System.out.println("Something failed:" + e.getMessage());
				e.printStackTrace();
				nbFilesInBulkLoad -= LIMIT_STEP;
				if(nbFailures++>maxAllowedFailures) break;
			}
		}
	}
	
	/**
	 * Maps the source type to the archive suffix given to the loader and to the matching input
	 * format; any other value throws, though main and processInput already reject other types.
	 */
	private static GenericArchiveFileBulkLoad getGenericArchiveFileBulkLoad(String sourceType) {
		GenericArchiveFileBulkLoad load;
		if (sourceType.equals("warc"))
		{
			load = new GenericArchiveFileBulkLoad("warc.gz");
			load.setInputFormatClass(ResourceWarcInputFormat.class);
		}
		
		else if (sourceType.equals("arc")){
			load = new GenericArchiveFileBulkLoad("arc.gz");
			load.setInputFormatClass(ResourceArcInputFormat.class);
		}
		else throw new RuntimeException( "Internal error invalid source type "+ sourceType);
		return load;
	}
	
	/**
	 * Loader whose mapper, reducer and input format are plain fields, so one loader type serves
	 * every mode and source; the getters return null until the matching setter runs, which
	 * getGenericArchiveFileBulkLoad and repeatUntilDone do before the load starts.
	 */
	private static class GenericArchiveFileBulkLoad extends
			ArchiveFileBulkLoad<InputFormat<Text, Resource>> {
		

		/**
		 * The string is the archive suffix, warc.gz or arc.gz, passed on to ArchiveFileBulkLoad.
		 */
		public GenericArchiveFileBulkLoad(String string) {
			super(string);	
		}

		Class<? extends Mapper<Text, Resource, ImmutableBytesWritable, IMWrappedPut>> mapperClass;

		Class<? extends Reducer<ImmutableBytesWritable, IMWrappedPut, ImmutableBytesWritable, KeyValue>> reducerClass;
		
		Class<? extends InputFormat<Text,Resource>> inputFormatClass;
		
		

		@Override
		public Class<? extends Mapper<Text, Resource, ImmutableBytesWritable, IMWrappedPut>> getMapperClass() {
			return mapperClass;
		}


		public void setMapperClass(
				Class<? extends Mapper<Text, Resource, ImmutableBytesWritable, IMWrappedPut>> cl) {
			this.mapperClass = cl;
		}


		@Override
		public Class<? extends Reducer<ImmutableBytesWritable, IMWrappedPut, ImmutableBytesWritable, KeyValue>>
				getReducerClass() throws ClassNotFoundException {
			return reducerClass;
		}
		
		public void setReducerClass(
				Class<? extends Reducer<ImmutableBytesWritable, IMWrappedPut, ImmutableBytesWritable, KeyValue>> c)
		{
			this.reducerClass=c;		
		}

		
		@Override
		public Class<InputFormat<Text, Resource>> getInputFormatClass() {
			// Unchecked cast from the stored wildcard type to the exact type the superclass getter
			// declares.
			return (Class<InputFormat<Text, Resource>>) inputFormatClass;
		}
		
		

		public void setInputFormatClass(
				Class<? extends InputFormat<Text, Resource>> inputFormatClass) {
			this.inputFormatClass=inputFormatClass;
		}


		 
	}
	static void processInput(String[] args) throws Exception
	{
		//options
		String benchmarkOptions= "";
		// Builds the token list " read read_ser read_sort read_write read_extr read_extract_write
		// ", shown as the -bench argument name in the help output.
		for(BenchmarkMode mode:BenchmarkMode.values())
		{
			benchmarkOptions+=" "+mode.toString(); 
		}
		benchmarkOptions+=" ";
		
		Option table, source, inputOpt, modeOpt,outputOpt, help = null;		
		
		// OptionBuilder keeps its settings in static state until create consumes them, so each
		// option's withArgName, hasArg and withDescription calls must stay grouped directly before
		// its own create.
		OptionBuilder.withArgName("table name");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Name of the HBase table");
		table = OptionBuilder.create("table");
		
		  
		OptionBuilder.withArgName("warc|arc");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("the source type ");
		source = OptionBuilder.create("source");

		help = new Option("help", "print this message");		


		OptionBuilder.withArgName("Input path");
		OptionBuilder.hasArg();
		OptionBuilder
		.withDescription("Path (relative to /exchange/import/ subdir) where input files can be found");
		inputOpt = OptionBuilder.create("input");
		
		OptionBuilder.withArgName("Output path");
		OptionBuilder.hasArg();
		OptionBuilder
			.withDescription("Path (relative to /mapred/ subdir) where output files can be found");
		outputOpt = OptionBuilder.create("output");
		

		OptionBuilder.withArgName(benchmarkOptions);
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Benchmark mode");
		modeOpt = OptionBuilder.create("bench");


		// create the command line parser
		Options options = new Options();
		options.addOption(table);
		options.addOption(source);
		options.addOption(inputOpt);
		options.addOption(outputOpt);
		options.addOption(modeOpt);
		options.addOption(help);


		CommandLineParser parser = new GnuParser();
		CommandLine cmd;

		cmd = parser.parse(options, args);
		// Help or a missing table, input, source or bench option prints usage and exits with 1;
		// -output is enforced separately below.
		if (cmd.hasOption("help") || !cmd.hasOption("table")
				|| !cmd.hasOption("input")|| !cmd.hasOption("source") || !cmd.hasOption("bench")) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("HBaseLoadBenchmark", options);
			System.exit(1);
		}
	
 
		tableName = cmd.getOptionValue("table");
		sourceType = cmd.getOptionValue("source");
		if (!(sourceType.equals("warc") || sourceType.equals("arc"))) {
			System.out.println("Source must be one of arc, warc, or file");
			System.exit(1);
		}
		
		// For example, -input batch1 becomes /exchange/import/batch1.
		inputDir = "/exchange/import/" + cmd.getOptionValue("input");

		if (sourceType.equals("arc") || sourceType.equals("warc")) {
			// For example, -output run1 becomes /mapred/run1; both accepted source types require
			// it.
			if (cmd.hasOption("output"))
				outputDir = "/mapred/" + cmd.getOptionValue("output");
			else {
				System.out
						.println("In MapReduce mode, you must give the output dir name");
				System.exit(1);
			}
		}


	
		// The loop variable shadows the static mode field, hence the qualified assignment; if no
		// token matches, the field stays null and the run exits below.
		for(BenchmarkMode mode:BenchmarkMode.values())
		{
			if(mode.toString().equals(cmd.getOptionValue(modeOpt.getOpt())))
			{
				HBaseLoadBenchmark.mode = mode;
			}
		}
		if(HBaseLoadBenchmark.mode==null)
		{
			System.out.println("Invalid benchmark mode " + cmd.getOptionValue(modeOpt.getOpt()));
			System.exit(1);
		}
		
	}
  
   
}
