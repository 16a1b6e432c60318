/*
 * Runs a MapReduce post-processing pass over an HBase table and bulk-loads its output back into
 * the same table. main parses the command line into static fields, builds an HBase configuration,
 * checks that HBase is reachable, and hands the table and the factories for the requested views to
 * runMapReduce. runMapReduce instantiates each view once to merge its filter and input columns,
 * and builds a job whose scan reads those columns. It ships the factories and view names to the
 * tasks through the job configuration and writes HFiles to the output directory. On success the
 * HFiles are bulk-loaded and the directory is deleted; on failure the directory is deleted and an
 * exception ends the run with exit code 1.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.alribex.IMConfiguration;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.RowSchema;
import net.alribex.mapred.views.PostprocessingViewComputation;
import net.alribex.utils.HdfsDir;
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
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class HBasePostProcess {

	private static final String HBASE_CLIENT_SCANNER_CACHING = "hbase.client.scanner.caching";
	/**
	 * Set by processInput, which main calls first; runMapReduce reads these static fields
	 * afterwards.
	 */
	private static String tableName;
	private static List<String> viewNames;
	private static String outputDir;
	private static final Log LOG = LogFactory.getLog(HBasePostProcess.class);
	/**
	 * This is the empty string, not null, when -raf is absent; runMapReduce tests isEmpty to
	 * decide whether a random access file is used as job input.
	 */
	private static String raFileName;

	/**
	 * Empty strings when -start or -stop are absent; both are passed unchanged to setStartStopRow.
	 */
	private static String startRow;
	private static String stopRow;
	private static Map<String, String> hadoopConf = null;

	private static List<String> libPathList = null;

	/**
	 * Value of -caching, or 0 when absent; 0 means fall back to hbase.client.scanner.caching from
	 * the configuration.
	 */
	private static int cachingVal;

	/**
	 * Key/value pairs from -Pkey=value options after Utils.processGenericOpts; they are applied to
	 * the configuration at the start of runMapReduce.
	 */
	private static Map<String,String> genericOpts;
	
	public static void main(String[] args) throws Exception {
		processInput(args);

		// Log platform info
		IMConfiguration.logPlatformInformation();

    	// Create config object
        Configuration hConf = HBaseConfiguration.create();
        // Each entry overrides the value HBaseConfiguration.create() loaded for the same key.
        if (hadoopConf != null) {
        	for (Map.Entry<String, String> e : hadoopConf.entrySet()) {
        		hConf.set(e.getKey(), e.getValue());
        	}
        }


        try {
            // Throws MasterNotRunningException when the master cannot be reached; that case is
            // reported and exits with code 1 before any job is built.
            HBaseAdmin.checkHBaseAvailable(hConf);
            ResourceColl coll=new ResourceColl(hConf);

            System.out.println("HBase connection successful\n");
            
            coll.useTable(tableName);
            
            // The map is keyed by view name; runMapReduce later stores each factory under that
            // name in the job configuration.
            Map<String,ExtractionViewFactory> factories=ResourceColl.getExtractionFactories(coll,viewNames);
            
            
            runMapReduce(coll,tableName,viewNames,factories,hConf);
                        
    	} catch (MasterNotRunningException ex) {
    		System.out.println("Unable to connect to HBase: ");
    		System.exit(1);
    	} catch (Exception e) { 
    		// Any other failure, including the "Job failed." exception thrown by runMapReduce, is
    		// printed with its stack trace and exits with code 1.
    		System.out.println("Error during Post Processing: "+e.getMessage()); 
    		e.printStackTrace();
    		System.exit(1);
    	} 
    	
    	
	}
	

	
	
	/**
	 * Generic options go into conf first, the merged filter and schema are built before the
	 * anonymous runtime that reads them, and HFiles are bulk-loaded only after the job completes
	 * successfully.
	 */
	private static void runMapReduce(ResourceColl coll,String tableName,List<String> viewNames, Map<String,ExtractionViewFactory> factories, Configuration conf) throws Exception {
		Utils.setGenericOpts(conf, genericOpts);

    	// MUST_PASS_ONE ORs the views' filters, so a row reaches the tasks when at least one
    	// view's filter accepts it.
    	FilterList fl=new FilterList(FilterList.Operator.MUST_PASS_ONE);
    	
    	// Grows to each factory name followed by a colon; for example, views a and b give "a:b:".
    	// It is used only in the job name.
    	String jobName="";
    	
    	// Union of every view's input fields; it is final so the anonymous runtime below can read
    	// it.
    	final RowSchema inputSchema=new RowSchema();
    	
		for (ExtractionViewFactory factory:factories.values()) {	
			
			ExtractionView view=factory.instantiateView(conf);	
			view.initializeExtractors();
			fl.addFilter(view.getFilter());
			inputSchema.addToSchema(view.getInputFields());
			jobName+=factory.getName()+":";
			// the tasks make views of their own: this one's extractors let go of what they opened
			view.destroy();

		}		
		
    	PostprocessingViewComputation viewRuntime=new PostprocessingViewComputation(){
	    	    
    		@Override
    		public RowSchema getAddOnSchema() {
    			// When the base runtime has no add-on schema, the merged input schema itself is
    			// returned.
    			RowSchema addOnSchema=super.getAddOnSchema();
    			if (addOnSchema!=null) {
    				addOnSchema.addToSchema(inputSchema);
    			} else {
    				addOnSchema=inputSchema;
    			}
    			return addOnSchema;
    		}

			@Override
			public RowSchema getScanInputSchema() {
				RowSchema schema= super.getScanInputSchema();
				schema.addToSchema(inputSchema);
				return schema;
			}
    		   		
    		@Override
    		public Scan getScanObject() {
    			Scan scan = super.getScanObject();
    			// The metadata, baseline and content families are always read whole, and each view
    			// input column is then added on top, except in a family read whole, which addColumn
    			// would narrow to the named columns.
    			scan.addFamily(Bytes.toBytes(ResourceColl.METADATA_CF));
    			scan.addFamily(Bytes.toBytes("baseline"));
    			scan.addFamily(Bytes.toBytes("content"));
    			for (String cf:inputSchema.getFamilyNames())
    				for (String qn:inputSchema.getQualifierNames(cf)){
    					if (scan.getFamilyMap().containsKey(Bytes.toBytes(cf)) && scan.getFamilyMap().get(Bytes.toBytes(cf)) == null)
    						continue;
    					scan.addColumn(Bytes.toBytes(cf), Bytes.toBytes(qn));
    					LOG.info("adding ... columnFamily=" +  cf+", qualifierName=" + qn);
    				}
    			return scan;
    		}
	    };
	    
    	// A nonzero -caching value wins; otherwise a nonzero hbase.client.scanner.caching from the
    	// configuration is used; when both are 0 no caching is set on the runtime. For example,
    	// -caching 500 with a configured 100 gives 500.
    	if (cachingVal != 0){
    		viewRuntime.setScannerCaching(cachingVal); // from cmd 
    	} else {
    		int scannerCaching = conf.getInt(HBASE_CLIENT_SCANNER_CACHING, 0);
    		if (scannerCaching != 0){
    			viewRuntime.setScannerCaching(scannerCaching);
    		}
    	}
	    
	    viewRuntime.setFilter(fl);
	    
	    if (!raFileName.isEmpty())
	    	viewRuntime.setRandomAccessFileName(raFileName);
	    viewRuntime.setStartStopRow(startRow, stopRow);
	    Job job=coll.createJob(viewRuntime, "Postprocessing View: "+jobName);
	    
    	if (!raFileName.isEmpty()) {
	        // Caps each split of the random access file at 100000 bytes, so a 1,000,000-byte file
	        // yields at least 10 splits and therefore at least 10 map tasks.
	        TextInputFormat.setMaxInputSplitSize(job, 100000);
	        TextInputFormat.addInputPath(job,new Path(raFileName));
    	}
    	
    	// Sets the job up to write HFiles partitioned along the table's current regions, which is
    	// the layout doBulkLoad below consumes.
    	HFileOutputFormat.configureIncrementalLoad(job, coll.getTable());
    	FileOutputFormat.setOutputPath(job, new Path(outputDir));

	    
	    viewRuntime.setupJobBasic(job, true);
	    
	    // The 4L keeps the product in long arithmetic: 4*1024*1024*1024 is 4294967296, which in
	    // int arithmetic would wrap to 0.
	    long maxFileSize = 4L * 1024*1024*1024; // 4Gb
	    job.getConfiguration().setLong("hbase.hregion.max.filesize", maxFileSize);
	    
	    // Disable speculative execution mode
	    job.getConfiguration().setBoolean("mapred.map.tasks.speculative.execution", false);
	    
        // Map output keys are row keys and are sorted by their raw bytes.
        job.setSortComparatorClass(ImmutableBytesWritable.Comparator.class);

	    // The table name, view names and factories travel in the job configuration so that each
	    // task can rebuild its views.
	    job.getConfiguration().set("im.mapreduce.postprocess.table.name", tableName);
	    	    
	    // Propagate view names as parameter of the job
	    IMConfiguration.setViews(job.getConfiguration(), viewNames.toArray(new String[viewNames.size()]));
	    
	    // Store the factories in the job configuration
	    for (Map.Entry<String, ExtractionViewFactory> entry : factories.entrySet()) {
	    	String viewName = entry.getKey();
	    	ExtractionViewFactory factory = entry.getValue();
	    	IMConfiguration.setExtractionViewFactory(job.getConfiguration(), tableName, viewName, factory);
	    }
	    
	    System.out.println("Execute the Job.");

	    // Include .jars on the job run
		FileSystem fs = FileSystem.get(conf);
		// A file path is added as is; a directory contributes only its direct child files, and
		// nested directories are skipped. getFileStatus throws for a path that does not exist.
		if(libPathList != null) {
			for(String libPath : libPathList) {
				FileStatus status = fs.getFileStatus(new Path(libPath));
				if(status.isFile()) {
					DistributedCache.addFileToClassPath(status.getPath(), job.getConfiguration());
				} else if(status.isDirectory()) {
					for(FileStatus childStatus : fs.listStatus(status.getPath())) {
						if(childStatus.isFile()) {
							DistributedCache.addFileToClassPath(childStatus.getPath(), job.getConfiguration());
						}
					}
				}
			}
		}
	    
	    //accomplish the job
	    if(job.waitForCompletion(true)) {
			// Reached only when the job reported success; the HFiles in outputDir are then loaded
			// into the table.
			LoadIncrementalHFiles loader = new LoadIncrementalHFiles(conf);
			
			// Grant all permissions to everyone on the output HFiles
			HdfsDir outputHdfsDir = new HdfsDir(fs, new Path(outputDir));
			outputHdfsDir.setPermissionsRecursive(new FsPermission(FsAction.ALL, FsAction.ALL, FsAction.ALL));
			
			// Bulk-load the results of the M/R process
			
			try {
				// If the retry also fails, its exception propagates out of runMapReduce; either
				// way, the finally block deletes outputDir.
				loader.doBulkLoad(new Path(outputDir), coll.getTable());
			} catch (IOException e) {
				// Retry the import operation once
				LOG.warn("Bulk import of HFiles failed!");
				loader.doBulkLoad(new Path(outputDir), coll.getTable());
			} finally {
				// Delete temporary HFile storage
				HdfsDir hFileDir = new HdfsDir(fs, new Path(outputDir));
			    hFileDir.delete();
			}
		} else {
	    	LOG.info("Job failed");
			// Removing the output directory before throwing means a rerun with the same -output
			// does not find it already present.
			HdfsDir hFileDir = new HdfsDir(fs, new Path(outputDir));
		    hFileDir.delete();
		    throw new Exception("Job failed.");
	    }
	}

	/**
	 * Builds the option set, prints usage and exits with code 1 on -help or when -table, -view or
	 * -output is missing, then fills the static fields.
	 */
	@SuppressWarnings("static-access")
	static void processInput(String[] args) throws Exception {
		
		OptionBuilder.withArgName("table name");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Name of the HBase table");
		Option table = OptionBuilder.create("table"); 
		
		OptionBuilder.withArgName("view name ");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Name of the view to be executed");
		Option view = OptionBuilder.create("view"); 
		
		OptionBuilder.withArgName("Output path");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Path (relative to /mapred/ subdir) where output files can be found");
		Option output = OptionBuilder.create("output");
		Option help = new Option( "help", "print this message");
		Option raf = new Option( "raf", true, "random access file");
		Option startR = new Option ("start",true,"start row (reversed)");
		Option stopR = new Option ("stop",true,"stop row (reversed)");
		OptionBuilder.withArgName("Generic configuration opts");
		OptionBuilder.withDescription("Sets parameters to configuration object, i.e. -Pim.example=value");
		// Two values with the default '=' separator turn -Pkey=value into a property key and
		// value, which getOptionProperties reads back.
		OptionBuilder.hasArgs(2);
		OptionBuilder.withValueSeparator();
		Option genericOpt = OptionBuilder.create("P");
		Option lib = new Option( "lib", true, "Additional .jar file or path of jar file directory in HDFS (example: -lib /user/foo/bar.jar -lib /user/foo/lib/)");
		Option caching = new Option( "caching", true, "scanner caching value");

		Options options = new Options();

		options.addOption(table);
		options.addOption(view);
		options.addOption(output);
		options.addOption(help);
		options.addOption(raf);
		options.addOption(startR);
		options.addOption(stopR);
		options.addOption(genericOpt);
		options.addOption(lib);
		options.addOption(caching);
		
		CommandLineParser parser = new GnuParser();
		CommandLine cmd = parser.parse( options, args);
		
		if (cmd.hasOption(help.getOpt()) || !cmd.hasOption(table.getOpt()) || ! cmd.hasOption(view.getOpt()) || ! cmd.hasOption(output.getOpt())){
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp( "HBaseMapReduce", options );
			System.exit(1);
		}
   
		genericOpts = Utils.processGenericOpts(cmd.getOptionProperties(genericOpt.getOpt()));
		
		// process jars for mrjob
		if (cmd.hasOption(lib.getOpt())) {
			// -lib may be repeated; each value is one HDFS file or directory.
			libPathList = Arrays.asList(cmd.getOptionValues(lib.getOpt()));
		}
		
		viewNames=new ArrayList<String>();
		tableName=cmd.getOptionValue(table.getOpt());
		
		// Repeated -view values are deduplicated in first-seen order; for example, -view a -view b
		// -view a gives [a, b].
		String[] optViewNames = cmd.getOptionValues(view.getOpt());
		for (String viewName:optViewNames){
			if (!viewNames.contains(viewName))
				viewNames.add(viewName);
		}	

		outputDir=cmd.getOptionValue(output.getOpt());
		raFileName=cmd.getOptionValue(raf.getOpt(),"");

		startRow=cmd.getOptionValue(startR.getOpt(), "");
		stopRow=cmd.getOptionValue(stopR.getOpt(), "");
		// A non-numeric -caching value makes parseInt throw NumberFormatException out of
		// processInput.
		cachingVal = Integer.parseInt(cmd.getOptionValue(caching.getOpt(),"0"));
	}
}
