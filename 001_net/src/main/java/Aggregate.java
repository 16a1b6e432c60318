/*
 * Command-line tool that works on the aggregation views stored in the schema of one HBase table:
 * it lists them, imports a view definition from a JSON file, exports one view's definition to a
 * file, or runs a view over the table's rows. processInput must run first, because it fills the
 * static fields that main reads: table, view, file, flags and operation. A run happens either
 * locally, where runLocal scans rows and then emits per-key groups, or through runMapReduce as a
 * Hadoop job writing text files. Each finishing branch ends the JVM with System.exit instead of
 * returning.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import net.alribex.extractor.AggregationKey;
import net.alribex.extractor.feature.AggregationKeySchema;
import net.alribex.extractor.feature.FeatureGroup;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.RowScanner;
import net.alribex.hbase.Schema;
import net.alribex.hbase.SchemaColl;
import net.alribex.mapred.aggregation.AggregationViewComputation;
import net.alribex.utils.HdfsDir;
import net.alribex.views.AggregationView;
import net.alribex.views.AggregationViewFactory;
import net.alribex.views.outputpipe.AggregationOutputPipe;
import net.alribex.views.outputpipe.GroupByOutputPipe;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class Aggregate {

	/**
	 * Cap on scanned rows in runLocal; the counter also includes rows rejected by the view's
	 * filter.
	 */
	public static final int maxRows = 20000;
	public static final int numReducers = 1;
	public static String tableName;
	public static String viewName;
	public static String jsonFileName;
	private static boolean printResults = false;
	private static boolean runWithMapReduce = false;
	private static String outputPath = null;
	/**
	 * Holds one of the Views.OPERATIONS constants or stays null, and null means the named view is
	 * executed; main compares it by reference.
	 */
	private static Object operation;


	public static void main(String[] args) throws IOException, Exception {
		processInput(args);
		Configuration hConf = HBaseConfiguration.create();
		try {
			HBaseAdmin.checkHBaseAvailable(hConf);
			ResourceColl coll = new ResourceColl(hConf);
			System.out.println("Connection successful\n");

			coll.useTable(tableName);
			Schema schema = coll.getSchema();
			Map<String, AggregationViewFactory> views = schema.getAggregationViews();
			// Listing needs no view name, so it is handled before viewName is looked up below.
			if (operation == Views.OPERATIONS.LIST_VIEWS ) {
				for (String viewName: views.keySet()){

					System.out.println("View: "+viewName);
				}

				System.exit(0);
			}else if (operation == Views.OPERATIONS.IMPORT_DEFINITION) {
				//First we read the JSON file content into a String.
				BufferedReader in = new BufferedReader(new FileReader(jsonFileName));
				String str;
				String viewSpec = "";
				// readLine drops line terminators, so a multi-line JSON file is joined into one
				// string with no separators before decode.
				while( (str=in.readLine())!=null){
					viewSpec = viewSpec +str;
				}
				System.out.println("Read view: "+viewSpec);
				in.close();

				//Save the view in schema and then persist in HBase
				SchemaColl schemaColl = new SchemaColl(hConf);
				
				// The factory is named after the -v value and decoded from the JSON, then attached
				// to the table's schema, and the whole schema row is written back through
				// SchemaColl.
				AggregationViewFactory vFact = new AggregationViewFactory(viewName);
				vFact.decode(viewSpec);
				schema.addAggregationView(viewName, vFact);
				schemaColl.putRow(schema);
				System.out.println("View: "+viewName+" has been added to the schema of "+tableName);
				System.exit(0);
			}
			
			// Reached only for export or execution; an unknown view name ends the process with
			// status 1.
			if (views.containsKey(viewName) == false){
				System.out.println("Unable to find  aggregation view "+viewName+ " on collection "+ tableName);
				System.exit(1);

			}
			AggregationViewFactory aggFact = views.get(viewName);
			AggregationView aggView = aggFact.instantiateView(hConf);
			
			if (operation == Views.OPERATIONS.EXPORT_DEFINITION){
				FileWriter jsonFile = new FileWriter(new File(jsonFileName));
				jsonFile.append(aggFact.encode());
				jsonFile.close();
				System.out.println("View definition has been written in "+jsonFileName);
				System.exit(0);
			}

			// The printing flag affects only the local path, and the pipe installed here is what
			// runLocal casts to AggregationOutputPipe when printing.
			if (runWithMapReduce) {
				runMapReduce(coll, aggFact, aggView, hConf);
			} else {
				if (printResults) {
					aggView.setOutputPipe(new AggregationOutputPipe("debugOutput", hConf));
				}
				runLocal(coll, aggView);
			}
		} catch (MasterNotRunningException ex) {
			System.out.println("Unable to connect to HBase: ");
		} catch (Exception e) {
			System.out.println("Error during HBase scan: " + e.getMessage());

			e.printStackTrace();
		}


	}

	/**
	 * Runs the view as a Hadoop job that the collection builds around an
	 * AggregationViewComputation, and exits with 0 on success and 1 otherwise.
	 */
	private static void runMapReduce(ResourceColl coll,
      AggregationViewFactory factory,  AggregationView view, Configuration conf) throws IOException, ClassNotFoundException, InterruptedException{
      AggregationViewComputation viewRuntime = new AggregationViewComputation(view);
      Job job = coll.createJob(viewRuntime, "Aggregation View: "+factory.getName());
      job.setOutputFormatClass(TextOutputFormat.class);
      
      // we delete the output dir
      FileSystem hdfs = FileSystem.get(conf);
      try{
    	    HdfsDir dir = new HdfsDir(hdfs, new Path(outputPath));
    	    dir.delete();
      } catch(IOException ex){
              System.out.println("Error deleting output dir: "+ ex.getLocalizedMessage());      
      }
      
      TextOutputFormat.setOutputPath(job, new Path(outputPath));
      // The factory's encoded definition travels in the job configuration under the key
      // aggregation.view.
      job.getConfiguration().set("aggregation.view", factory.encode());
      
      System.out.println("Execute the Job. Output will be found in "+outputPath);
      System.exit(job.waitForCompletion(true) ? 0 : 1);

   }

	/**
	 * Works in two phases: every scanned row that passes the view's filter goes to processRow,
	 * then each key gathered by the group-by pipe is finished with processGroup. A row that throws
	 * is reported and skipped, so the scan goes on.
	 */
	private static void runLocal(ResourceColl coll, AggregationView aggView) throws InstantiationException, IllegalAccessException, IOException, Exception{
		Scan scan = new Scan();
          	// All stored versions are fetched only when some extractor aggregates across versions;
          	// otherwise only the newest cell of each column is read.
          	if (aggView.hasExtractorsAggregatingResultsOfVersions()){
                    scan.setMaxVersions();
         	}
		else{
                    scan.setMaxVersions(1);
                }
               
		RowScanner<String, Resource> scanner = coll.getScanner(scan);
		Resource row;
		int counter = 0;
		while ((row = scanner.next()) != null) {
                    if(row.passFilter(aggView.getFilter())){
                        try {

                                aggView.processRow(row);

                        } catch (Throwable ex) {
                                System.out.println("Exception raised when trying to process a row: "+ ex.getMessage());
                                ex.printStackTrace();
                        }
                        
                    }
                    // The counter grows after each row, so with maxRows at 20000 the loop breaks
                    // when it reaches 20001, after the 20001st scanned row.
                    if (++counter >maxRows) {
                        break;
                    } 
                   
		}
		scanner.close();

		System.out.println("Totals rows processed "+tableName+" : "+counter);
		GroupByOutputPipe pipe = aggView.getGroupOutputPipe();
		// Keys are walked per key schema; each key's feature group goes to processGroup and is
		// optionally printed, and the extraction result is destroyed before the next key.
		for(AggregationKeySchema keySchema: aggView.getKeySchemas()) {

			Set<AggregationKey> keys = pipe.getKeys(keySchema);
			for(AggregationKey key: keys) {

				FeatureGroup group = pipe.getKeyFeatureGroup(keySchema, key);
				aggView.processGroup(key, group.getGroup());

				// Print results if we are on debug mode
				if (printResults) {
					((AggregationOutputPipe)aggView.getOutputPipe()).setAggregationKey(key);
					// The cast holds only because main installed an AggregationOutputPipe whenever
					// printResults is set.
					System.out.println(((AggregationOutputPipe)aggView.getOutputPipe()).getText());
				}

				aggView.getOutputPipe().destroyExtractionResult();
			}
		}
		System.out.println("Totals rows processed "+tableName+" : "+counter);


	}


	/**
	 * Process input arguments and initialize corresponding variables
	 */

	private static void processInput(String args[]) throws Exception {
		Options options = new Options();
		options.addOption("t", true, "table name");
		options.addOption("l", false, "list views");
		options.addOption("p",false,"print results on console");
		options.addOption("v",true,"aggregation view name");
		options.addOption("l",false,"list views");
		options.addOption("m",false, "run with Map/Reduce");
		options.addOption("o",true, "Output path (only required for Map/Reduce)");
		options.addOption("i",true, "import the aggregation view (JSON) from a file");
		options.addOption("e",true, "export the aggregation view as JSON in a file");

		CommandLineParser parser = new PosixParser();
		CommandLine cmd = parser.parse(options, args);
		
		// -t is mandatory; without it the usage is printed and the process exits with 1.
		if (cmd.hasOption("help") ||  !cmd.hasOption("t")){
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("Aggregate", options);
			System.exit(1);
		}

		tableName = cmd.getOptionValue("t");


		if(cmd.hasOption("v")){
			viewName = cmd.getOptionValue("v");
		}
		
		// Later checks overwrite operation, so when several flags are given -l wins over -i, which
		// wins over -e; -e and -i both need -v, or the option list is printed and the process
		// exits with 1.
		if (cmd.hasOption("e")){
			operation = Views.OPERATIONS.EXPORT_DEFINITION;
			jsonFileName = cmd.getOptionValue("e");
			if (viewName == null){
				System.out.println(options.getOptions().toString());
				System.exit(1);
			}
		}
		if (cmd.hasOption("i")) {
			operation = Views.OPERATIONS.IMPORT_DEFINITION;
			jsonFileName = cmd.getOptionValue("i");
			if (viewName == null){
				System.out.println(options.getOptions().toString());
				System.exit(1);
			}
		}

		if(cmd.hasOption("l")){
			operation = Views.OPERATIONS.LIST_VIEWS;
		}

		if(cmd.hasOption("p")){
			printResults = true;
		}

		// Map/Reduce mode needs -o, which becomes the job's output directory; without it the
		// option list is printed and the process exits with 1.
		if(cmd.hasOption("m")){
			if (cmd.hasOption("o") == false) {
				System.out.println(options.getOptions().toString());
				System.exit(1);
			}

			runWithMapReduce = true;
			outputPath = cmd.getOptionValue("o");
		}


	}

}
