/*
 * Builds an inlink table from the outlinks stored in a resource table, using a Hadoop job whose
 * output is bulk-loaded into HBase. main first has processInput fill the static fields, optionally
 * creates the output table with split points taken from the input table's regions, and then
 * runMapReduce scans the rows whose meta:statusCode matches 2[0-9][0-9]. OutlinkMapper turns every
 * non-image outlink into a Put keyed by the reversed target plus the reversed linker, with the
 * anchor text as the value. PutSortReducer and HFileOutputFormat write sorted HFiles to the output
 * directory. Those files are bulk-loaded into the output table, and the directory is deleted
 * whether the load succeeds or not.
 */
package net.alribex.mapred;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.utils.TableSplitLimits;
import net.alribex.utils.HBaseUtils;
import net.alribex.utils.HdfsDir;
import net.alribex.utils.HostNameReverser;
import net.alribex.views.filters.FilterFactory;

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
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HServerAddress;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.apache.hadoop.hbase.mapreduce.PutSortReducer;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class Outlinks2InlinksTable extends
		ResourceMapReduceHBaseInSpec<ImmutableBytesWritable, Put, ImmutableBytesWritable, KeyValue, HFileOutputFormat> {

	/**
	 * These static options are filled by processInput and read by main and runMapReduce, so
	 * processInput has to run before either of them; they are shared by the whole JVM, not held
	 * per instance.
	 */
	private static String startRow;
	private static String stopRow;
	private static String outputDir;
	private static final Log LOG = LogFactory.getLog(Outlinks2InlinksTable.class);
	private static String tableNameOut;
	private static String tableNameIn;
	/** The filter to apply */
	private Filter filter;
	/**
	 * Set when the -create flag is given; main then builds the output table before the job runs.
	 */
	private static boolean createTable;
	/**
	 * Lower-case extensions whose links are never turned into inlinks; initImgExtList fills the
	 * set lazily and every isImage call shares it.
	 */
	private static Set<String> imgExtList = new HashSet<>();

	@Override
	public String[] getRequiredColumnFamilies() {
		// The meta family carries the statusCode column that the scan filter in runMapReduce
		// tests.
		String fam[] = { "webgraph", "meta" };
		return fam;
	}

	@Override
	public Class<? extends Mapper<Text, Resource, ImmutableBytesWritable, Put>> getMapperClass() throws ClassNotFoundException {
		return OutlinkMapper.class;
	}

	@Override
	public Class<? extends Reducer<ImmutableBytesWritable, Put, ImmutableBytesWritable, KeyValue>> getReducerClass()
			throws ClassNotFoundException {
		// PutSortReducer turns the Puts of each row key into sorted KeyValues, which is the form
		// HFileOutputFormat writes.
		return PutSortReducer.class;
	}

	@Override
	public Scan getScanObject() {
		Scan scan = super.getScanObject();
		// Each scanner round trip fetches 50 rows.
		scan.setCaching(50);
		return scan;
	}

	/**
	 * Adds entries only while the set is empty, so calls after the first add nothing. Besides
	 * image formats the set holds .swf, .js and .css, so links to those are skipped as well.
	 */
	public static void initImgExtList() {
		if (imgExtList.isEmpty()) {
			imgExtList.add(".jpg");
			imgExtList.add(".jpeg");
			imgExtList.add(".gif");
			imgExtList.add(".png");
			imgExtList.add(".pnm");
			imgExtList.add(".pgm");
			imgExtList.add(".ppm");
			imgExtList.add(".pbm");
			imgExtList.add(".bmp");
			imgExtList.add(".webp");
			imgExtList.add(".pcx");
			imgExtList.add(".img");
			imgExtList.add(".fits");
			imgExtList.add(".tif");
			imgExtList.add(".tiff");
			imgExtList.add(".ico");
			imgExtList.add(".swf");
			imgExtList.add(".js");
			imgExtList.add(".css");
		}
	}

	/**
	 * Takes the extension that ExtensionsFromOutlinks reports for the link, lower-cases and trims
	 * it, and looks it up in the set; for example, an extension of ".JPG " becomes ".jpg" and
	 * counts as an image.
	 */
	public static boolean isImage(String outlink) {
		
		initImgExtList();

		String ext = ExtensionsFromOutlinks.getExtension(outlink);
		String extNorm = ext.toLowerCase().trim();
		return imgExtList.contains(extNorm);

	}

	/**
	 * Emits one Put for each URL/anchor pair of every version of a resource. The three counters
	 * belong to one mapper instance and only feed the task status string.
	 */
	public static class OutlinkMapper extends Mapper<Text, Resource, ImmutableBytesWritable, Put> {

		int numberOfResourcesProcessed = 0;
		int numberOfImagesProcessed = 0;
		int numberOfEmptyOutlinks = 0;

		protected void cleanup(Context context) throws IOException, InterruptedException {
			super.cleanup(context);
			context.setStatus("numberOfResourcesProcessed: " + numberOfResourcesProcessed + ", numberOfImagesProcessed: "
					+ numberOfImagesProcessed + ", numOE: " + numberOfEmptyOutlinks);
		}

		/**
		 * Joins target and linker with a newline, so T and L give T, a newline, then L; because
		 * the target comes first, all rows for one target share the prefix of the target plus a
		 * newline and sort next to each other.
		 */
		public byte[] getCompoundKey(String targetURL, String linkerURL) {

			StringBuilder sb = new StringBuilder(targetURL);
			sb.append("\n").append(linkerURL);
			return Bytes.toBytes(sb.toString());

		}

		@Override
		protected void map(Text key, Resource resource, Context context) throws IOException, InterruptedException {

			numberOfResourcesProcessed++;
			// The status is refreshed every 100 resources, so the counters are visible while the
			// task runs and not only at cleanup.
			if (numberOfResourcesProcessed % 100 == 0) {
				context.setStatus("numberOfResourcesProcessed: " + numberOfResourcesProcessed + ", numberOfImagesProcessed: "
						+ numberOfImagesProcessed + ", numOE: " + numberOfEmptyOutlinks);
			}

			for (ResourceVersion resVersion : resource.getRowVersions(ResourceVersion.class)) {

				List<String> outlinks = resVersion.getOutlinks();

				// A version with no outlink list counts as empty and is skipped; the resource's
				// other versions are still processed.
				if (outlinks == null) {
					numberOfEmptyOutlinks++;
					continue;
				}

				String originator = resource.getKey();
				String reversedOriginator = null;
				try {
					// If the resource key itself cannot be reversed, the MalformedURLException
					// skips this whole version through the outer catch.
					reversedOriginator = HostNameReverser.reverse(originator);
					// Every Put from this version carries the version's timestamp rather than the
					// time of the write.
					long ts = resVersion.getVersion().getTimestamp();
					// The list alternates URL and anchor text, hence the step of 2. A trailing URL
					// without a partner gets empty anchor text.
					for (int i = 0; i < outlinks.size(); i += 2) {
						String outlink = outlinks.get(i);
						String anchorText = (i + 1 < outlinks.size() ? outlinks.get(i + 1) : "");
						String reversedOutlink = null;
						try {
							// if outlink is an image, skip it
							if (Outlinks2InlinksTable.isImage(outlink))
								numberOfImagesProcessed++;

							else {
								// Only non-image links reach this point; a link that cannot be
								// reversed throws and drops just this one pair.
								reversedOutlink = HostNameReverser.reverse(outlink);
								byte[] compoundKey = getCompoundKey(reversedOutlink, reversedOriginator);
								Put put = new Put(compoundKey);
								// Family and qualifier are both "anchor", the only family
								// createInlinkTable gives the table; the anchor text is empty when
								// the list ended on a URL.
								put.add(Bytes.toBytes("anchor"), Bytes.toBytes("anchor"), ts, Bytes.toBytes(anchorText));
								context.write(new ImmutableBytesWritable(compoundKey), put);
							}

						} catch (MalformedURLException ex) {
							continue;
						}

					}
				} catch (MalformedURLException ex) {
					continue;
				}

			}
		}

		protected void setup(Context context) throws IOException, InterruptedException {
			super.setup(context);
		}

	};

	/**
	 * Only stores the filter on this instance; runMapReduce also passes the same filter directly
	 * to createJob.
	 */
	public void setFilter(Filter filter) {
		this.filter = filter;
	}

	/**
	 * Runs the job and loads its HFiles into collOut's table. configureIncrementalLoad takes the
	 * output table's region boundaries, so that table must already exist, and the output path is
	 * set before submission. outputDir is removed after a successful load, after a failed load and
	 * after a failed job.
	 */
	private static void runMapReduce(ResourceColl collIn, ResourceColl collOut, Configuration conf) throws Exception {

		Outlinks2InlinksTable specRuntime = new Outlinks2InlinksTable();
		// The regex filter is built on meta:statusCode with the pattern 2[0-9][0-9], which matches
		// codes such as 200 or 204.
		Filter scFilter = FilterFactory.buildRegexFilter("meta", "statusCode", "2[0-9][0-9]");
		String jobName = "outlinks2inlinks";
		specRuntime.setFilter(scFilter);
		// processInput supplies empty strings here when -start or -stop is absent.
		specRuntime.setStartStopRow(startRow, stopRow);
		Job job = collIn.createJob(specRuntime, jobName, scFilter);
		// set output format

		HFileOutputFormat.configureIncrementalLoad(job, collOut.getTable());

		// set the final output path for the region files (created by the reducers)
		FileOutputFormat.setOutputPath(job, new Path(outputDir));

		specRuntime.setupJobBasic(job, true);

		// 4 * 1024^3 = 4294967296 bytes (4 GiB); each factor is cast to long because the same
		// product in int arithmetic overflows to 0.
		long maxFileSize = (long) 4 * (long) 1024 * (long) 1024 * (long) 1024;
		job.getConfiguration().setLong("hbase.hregion.max.filesize", maxFileSize);

		// Map tasks run as single attempts, with no speculative duplicates.
		job.getConfiguration().setBoolean("mapred.map.tasks.speculative.execution", false);

		// setSortComparatorClass (ImmutableBytesWritable class)
		job.setSortComparatorClass(ImmutableBytesWritable.Comparator.class);

		System.out.println("Execute the Job.");
		FileSystem fs = FileSystem.get(conf);
		// Blocks until the job ends and prints progress; success leads to the bulk load, failure
		// leads to cleanup and an exception.
		if (job.waitForCompletion(true)) {

			// Optional, but recommended, load region files to HBase table using
			// LoadIncrementalHFiles
			LoadIncrementalHFiles l = new LoadIncrementalHFiles(conf);

			HdfsDir outputHdfsDir = new HdfsDir(fs, new Path(outputDir));
			// need to change permission to be able to manipulate files
			outputHdfsDir.setPermissionsRecursive(new FsPermission(FsAction.ALL, FsAction.ALL, FsAction.ALL));

			// bulk import hfiles
			try {
				l.doBulkLoad(new Path(outputDir), collOut.getTable());
			} catch (IOException e) {
				LOG.warn("Bulk import of HFiles failed!");
				// A failed load is retried once; if the retry throws too, the exception leaves the
				// method after finally has removed the directory.
				l.doBulkLoad(new Path(outputDir), collOut.getTable());
			} finally {
				// delete output directory recursively
				HdfsDir hFileDir = new HdfsDir(fs, new Path(outputDir));
				hFileDir.delete();
			}
		} else {
			LOG.info("Job failed");
			// deleting output directory
			HdfsDir hFileDir = new HdfsDir(fs, new Path(outputDir));
			hFileDir.delete();

			// exception if the job failed
			throw new Exception("Job failed.");
		}

	}

	/**
	 * Creates the output table with the single family anchor, split at the same keys as the input
	 * table, and throws TableExistsException instead of touching an existing table. The end key of
	 * every region entry except the last one visited becomes a boundary, so three regions give two
	 * boundaries.
	 */
	public static void createInlinkTable(ResourceColl coll, String tableName) throws Exception {

		// get the regions of the input table
		Map<HRegionInfo, HServerAddress> regionsInfo = coll.getTable().getRegionsInfo();

		// use the end keys of all regions but the last as split boundaries

		List<String> boundaries = new ArrayList<>();
		int counter = 1;
		for (Map.Entry<HRegionInfo, HServerAddress> ri : regionsInfo.entrySet()) {

			HRegionInfo regionInfo = ri.getKey();
			HServerAddress regionServer = ri.getValue();
			// counter starts at 1, so only the entry where counter equals the map size, the last
			// one visited, is left out.
			if (counter < regionsInfo.entrySet().size())
				boundaries.add(Bytes.toString(regionInfo.getEndKey()));
			counter++;
		}

		// create the table, failing if it already exists
		System.out.println("Creating table: " + tableName);
		HBaseAdmin hAdmin = new HBaseAdmin(coll.getConfiguration());

		if (hAdmin.tableExists(tableName)) {
			throw new TableExistsException("Table " + tableName + " already exists.");
		}

		HTableDescriptor tableDesc = new HTableDescriptor(tableName);
		HColumnDescriptor columnDescr = HBaseUtils.getDefaultColumnDescriptor("anchor");
		tableDesc.addFamily(columnDescr);

		byte[][] splitKeys = TableSplitLimits.getSplitKeys(boundaries);

		hAdmin.createTable(tableDesc, splitKeys);

	}

	/**
	 * Parses the command line into the static fields. -help, or a missing -tin or -output, prints
	 * usage and exits with status 1, and an empty -tin or -tout value also exits with status 1.
	 * -create takes no argument and only sets createTable.
	 */
	static void processInput(String args[]) throws Exception {

		OptionBuilder.withArgName("table in name");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Name of the HBase table to read");
		Option tableIn = OptionBuilder.create("tin");

		OptionBuilder.withArgName("table in name");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Name of the HBase table to write");
		Option tableOut = OptionBuilder.create("tout");

		OptionBuilder.withArgName("Output path");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Path where output files can be found");
		Option output = OptionBuilder.create("output");

		OptionBuilder.withArgName("create output table");
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Output table will be created with same regions are input table");
		Option create = OptionBuilder.create("create");

		Option help = new Option("help", "print this message");

		Option startR = new Option("start", true, "start row (reversed)");
		Option stopR = new Option("stop", true, "stop row (reversed)");
		Options options = new Options();
		options.addOption(tableIn);
		options.addOption(tableOut);
		options.addOption(output);
		options.addOption(help);
		options.addOption(create);
		options.addOption(startR);
		options.addOption(stopR);

		CommandLineParser parser = new GnuParser();
		CommandLine cmd = parser.parse(options, args);

		if (cmd.hasOption(help.getOpt()) || !cmd.hasOption(tableIn.getOpt()) || !cmd.hasOption(output.getOpt())) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("HBaseMapReduce", options);
			System.exit(1);
		}

		tableNameIn = cmd.getOptionValue(tableIn.getOpt());
		tableNameOut = cmd.getOptionValue(tableOut.getOpt());

		createTable = cmd.hasOption(create.getOpt());

		if (tableNameIn.isEmpty() || tableNameOut.isEmpty()) {
			System.out.println("Specify both table to read and table to write to.");
			System.exit(1);
		}

		outputDir = cmd.getOptionValue(output.getOpt());

		// An absent -start or -stop yields an empty string rather than null.
		startRow = cmd.getOptionValue(startR.getOpt(), "");
		stopRow = cmd.getOptionValue(stopR.getOpt(), "");

	}

	/**
	 * Runs in this order: options, cluster check, input table, optional table creation, then the
	 * job on the output table. Exceptions thrown inside the try are printed rather than rethrown.
	 */
	public static void main(String[] args) throws Exception {

		processInput((args));

		Configuration hConf = HBaseConfiguration.create();

		try {

			// Throws MasterNotRunningException when no master answers, which the first catch
			// handles.
			HBaseAdmin.checkHBaseAvailable(hConf);
			ResourceColl collIn = new ResourceColl(hConf);
			System.out.println("Connection successful\n");

			collIn.useTable(tableNameIn);

			if (createTable) {
				createInlinkTable(collIn, tableNameOut);
			}

			ResourceColl collOut = new ResourceColl(hConf);
			System.out.println("Connection successful\n");

			collOut.useTable(tableNameOut);
			runMapReduce(collIn, collOut, hConf);

		} catch (MasterNotRunningException ex) {
			System.out.println("Unable to connect to HBase: ");

		} catch (Exception e) {
			System.out.println("Error during HBase scan: " + e.getMessage());
			e.printStackTrace();
		}

	}

}
