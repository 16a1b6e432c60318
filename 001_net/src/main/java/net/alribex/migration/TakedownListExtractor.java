/*
 * Compares the archive locations recorded in an HBase table with those in CDX files and writes out
 * every location that does not appear exactly twice. processInput fills the static fields, then
 * main builds one job that reads both the table and the CDX path through MultipleInputs.
 * TakedownMapper keys every resource version by archive name and offset and tags it with its
 * source, so versions from both inputs that point at the same archive record meet in one reduce
 * call. TakedownReducer counts the values per key and passes on only the unmatched ones as
 * tab-separated text.
 */
package net.alribex.migration;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.mapred.MapReduceTextOutSpec;
import net.alribex.mapred.reader.CDXFileInputFormat;
import net.alribex.mapred.reader.ResourceArcInputFormat;
import net.alribex.mapred.reader.ResourceTableInputFormat;
import net.alribex.utils.HdfsDir;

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
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Base64;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class TakedownListExtractor
	extends
	MapReduceTextOutSpec<Text, Resource, Text, Text, Text, Text, ResourceArcInputFormat>
{
	
	
	/**
	 * Set by processInput from the required options and read by main, so processInput must run
	 * before the job is built.
	 */
	private static String cdxInput;
	private static String table;
	private static String output;
	/**
	 * Used when no reducers option is given.
	 */
	private static Integer reducers = 1;
	
	/**
	 * Scanner caching from the caching option; 0, the value when the option is absent, is replaced
	 * with 25 in main.
	 */
	private static int cachingVal;
	
	
	
	@Override
	public Class<? extends org.apache.hadoop.mapreduce.Mapper<Text, Resource, Text, Text>> getMapperClass() throws ClassNotFoundException
	{
		return TakedownMapper.class;
	}

	@Override
	public Class<? extends org.apache.hadoop.mapreduce.Reducer<Text, Text, Text, Text>> getReducerClass() throws ClassNotFoundException
	{
		return TakedownReducer.class;
	}


	
	public static class TakedownMapper extends Mapper<Text, Resource, Text, Text>
	{	
		

		@Override
		protected void map(Text key, Resource value, Context ctx) throws IOException,
				InterruptedException
		{
			// Each version returned for the row yields one output record, so a row with three
			// versions contributes three records.
			for(ResourceVersion version : value.getRowVersions(ResourceVersion.class))
			{
				
				// versions with timestamp 1988 come from the CDX input
				String prefix;
				if(version.getVersion().getTimestamp() == 1988L) {
					prefix = "CDX";
				} else {
					prefix = "HBase";
				}
				
				// The key joins archiveName and archiveOffset with a colon, e.g. name a.arc and
				// offset 100 give a.arc:100, so a CDX version and a table version of the same
				// record share one reduce call.
				Text outKey = new Text((String) version.getQualifierValue("meta", "archiveName") + ":" + version.getQualifierValue("meta", "archiveOffset"));
				// The value holds timestamp, source tag and row key separated by tabs, e.g. 1988,
				// CDX and the row key, so each output line can be traced back to its resource.
				Text outValue = new Text(
						version.getVersion().getTimestamp() + "\t" +
								prefix + 
								"\t" +
						value.getKey());
				
				ctx.write(outKey, outValue);
			}
			
		}
		
	}
	
	public static class TakedownReducer extends Reducer<Text, Text, Text, Text>
	{

		
		@Override
		protected void reduce(Text key, Iterable<Text> values, Context ctx) throws IOException, InterruptedException
		{
	
			Iterator<Text> iter = values.iterator();
			
			List<Text> valueList = new ArrayList<Text>();
			
			while(iter.hasNext()) {
				// Hadoop reuses one Text instance across the values iterator, so each value is
				// copied; storing the reference would fill the list with the last value only.
				valueList.add(new Text(iter.next()));
			}
			
			// only records not matched by exactly one counterpart are written
			if(valueList.size() != 2) {
				// Matching is by count alone: one CDX and one table value suppress the key, and so
				// would two values from the same source; a single value, or three values, are all
				// written.
				for(Text wrongValue : valueList) {
					ctx.write(key, wrongValue);
				}
			}
		}
		
	}
	
	
	public static void main(String[] args) throws Exception {
		
		processInput(args);
		
		Configuration hConf = HBaseConfiguration.create();
		FileSystem hdfs = FileSystem.get(hConf);
		
		try
		{
			HBaseAdmin.checkHBaseAvailable(hConf);

			TakedownListExtractor spec = new TakedownListExtractor();
			
			// The job starts from the HBase configuration, so the settings used for the
			// availability check also reach the tasks.
			Job job = new Job(hConf);
			spec.setupJobBasic(job);
			// Turns off speculative map attempts so no split is processed by two concurrent
			// attempts.
			job.getConfiguration().setBoolean("mapred.map.tasks.speculative.execution", false);
			job.setNumReduceTasks(reducers);
			

			// configuring compression
			System.out.println("Setting up compression for intermediate results..");
			job.getConfiguration().set("mapred.compress.map.output", "true");
			job.getConfiguration().set("mapred.output.compression.type", "BLOCK");
			job.getConfiguration().set("mapred.map.output.compression.codec", "org.apache.hadoop.io.compress.SnappyCodec");

			// Only the two meta columns the mapper reads are requested, and all versions are kept
			// so every stored version reaches the mapper.
			Scan scan = new Scan();
			scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("archiveName"));
			scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("archiveOffset"));
			if (cachingVal == 0)
				cachingVal = 25;
			scan.setCaching(cachingVal);
			scan.setMaxVersions(Integer.MAX_VALUE);

			// The table name and the Base64-encoded scan go into the job configuration under
			// HBase's table input keys.
			job.getConfiguration().set("hbase.mapreduce.inputtable", table);
			job.getConfiguration().set("hbase.mapreduce.scan", convertScanToString(scan));


			// MultipleInputs takes a path for every input format it registers, so the table format
			// is added under a fixed path name while its table and scan come from the
			// configuration set above.
			MultipleInputs.addInputPath(job,
					new Path("doesNotExist"),
					ResourceTableInputFormat.class);
			MultipleInputs.addInputPath(job,
					new Path(cdxInput),
					CDXFileInputFormat.class);

			
			// An existing output directory is removed first because the output format refuses to
			// write into one that exists; a failed delete is only printed, and the job is still
			// started.
			try {
				HdfsDir dir = new HdfsDir(hdfs, new Path(output));
				dir.delete();
			} catch (IOException ex) {
				System.out.println("Error deleting output dir: " + ex.getLocalizedMessage());
			}

			TextOutputFormat.setOutputPath(job, new Path(output));

			System.out.println("Execute the Job. Output will be found in " + output);
			// The exit status is 0 when the job succeeds and 1 when it fails.
			System.exit(job.waitForCompletion(true) ? 0 : 1);
		} catch(Exception ex) {
			System.out.println("Error during Map Reduce evaluation: " + ex.getMessage() + " - " );
			ex.printStackTrace();
			System.exit(1);
		}
		
	}
	
	
	/**
	 * Serialises the scan with its Writable write method and Base64-encodes the bytes so the scan
	 * can be carried as a configuration string.
	 */
	static String convertScanToString(Scan scan) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		scan.write(dos);
		return Base64.encodeBytes(out.toByteArray());
	}
	
	
	/**
	 * Parses the arguments into the static fields; a parse error, such as a missing cdx, table or
	 * output option, or the help option prints usage and exits with status 1.
	 */
	static void processInput(String[] args) throws Exception {
		//Option Creation
		OptionBuilder.withArgName( "CDX directory" );
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "Path of CDX input files" );
		OptionBuilder.isRequired();
		// create builds the option from the settings gathered by the OptionBuilder calls above and
		// resets them, so each group of calls must end in create before the next starts.
		Option optInput = OptionBuilder.create("cdx");

		//Option Creation
		OptionBuilder.withArgName( "HBase Table" );
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "HBase table to compare to" );
		OptionBuilder.isRequired();
		Option optTable = OptionBuilder.create("table");
		
		OptionBuilder.withArgName( "Output file" );
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "Path of output file containing the file list" );
		OptionBuilder.isRequired();
		Option optOutput = OptionBuilder.create("output");

		
		//Option Creation
		OptionBuilder.withArgName( "NumReducers" );
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "Number of Reducers" );
		Option optReducers = OptionBuilder.create("reducers");
		
		Option help = new Option( "help", "print this message" );
		Option caching = new Option("caching", true, "scanner caching value");
		
		Options options = new Options();
		options.addOption(optInput);
		options.addOption(optTable);
		options.addOption(optOutput);
		options.addOption(optReducers);
		options.addOption(help);
		options.addOption(caching);

		CommandLineParser parser = new GnuParser();
		CommandLine cmd = null;
		try {
			cmd = parser.parse(options, args);
		} catch (ParseException ex) {
			System.out.println(ex);
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp( "TakedownList", options );
			System.exit(1);
		}
		
		if(cmd.hasOption(help.getOpt())) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp( "TakedownList", options );
			System.exit(1);
		}

		cdxInput 	= cmd.getOptionValue(optInput.getOpt());
		table 	= cmd.getOptionValue(optTable.getOpt());
		output	= cmd.getOptionValue(optOutput.getOpt());

		// A non-numeric reducers value makes Integer.valueOf throw NumberFormatException, which
		// leaves main because processInput runs before its try block.
		if(cmd.hasOption(optReducers.getOpt()))
			reducers = Integer.valueOf(cmd.getOptionValue(optReducers.getOpt()));


		// An absent caching option yields 0, which main turns into 25; a non-numeric value throws
		// NumberFormatException.
		cachingVal = Integer.parseInt(cmd.getOptionValue("caching", "0"));
	}
	
}
