package net.alribex.hbase;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.alribex.mapred.ArchiveFileBulkLoad;
import net.alribex.mapred.WarcBulkLoad;
import net.alribex.utils.HdfsDir;
import net.alribex.utils.HdfsFile;
import net.alribex.utils.IngestionTracker;
import net.alribex.utils.LoadRelatedUtils;
import net.alribex.utils.Utils;
import net.alribex.utils.stats.JobOfflineStats;
import net.alribex.views.ExtractionViewFactory;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.RetriesExhaustedException;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.CounterGroup;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collection of crawled resources keyed by string, whose rows are Resource objects with
 * ResourceVersion versions; the main entry point is the MapReduce bulk load of archive files into
 * the table.
 */
public class ResourceColl extends Collection<String, Resource> {

	public static final String TABLE_NAME_PARAM="tableName";
	public static final String COPROCESSOR_STUB_CLASS = "im.coprocessor.class";

	public static String CONTENT_CF = "content";
	public static String METADATA_CF = "meta";


	/**
	 * If we have no more input files... (or only invalid files)
	 */
	public boolean doneBecauseNoInputLeft = false;
	
	private static final Logger LOG = LoggerFactory.getLogger(ResourceColl.class);


	/**
	 * Configuration key holding a human readable ingestion name used in the stats.
	 */
	public static String INGESTION_NAME_REF = "imf.ingestion.name";

	/**
	 * Configuration key for a file listing the input paths to process in bulkLoadFromArchiveFile()
	 */
	public static String INPUT_FILE_LIST_REF = "imf.ingestion.input_file";

	public ResourceColl(Configuration conf) throws MasterNotRunningException,
			ZooKeeperConnectionException, IOException {
		super(conf);
	}

	public ResourceColl(HBaseAdmin theAdmin) throws MasterNotRunningException,
			ZooKeeperConnectionException, IOException {
		super(theAdmin);
	}

	@Override
	public Class<? extends Resource> setRowClass() {
		return Resource.class;
	}


	/**
	 * 
	 * gets hold of the specified view factories from a collection or raises an exception
	 */
	public static Map<String, ExtractionViewFactory> getExtractionFactories(Collection<?,?> collection, java.util.Collection<String> viewNames)
		throws NotFoundException {
		Schema schema = collection.getSchema();
		Map<String, ExtractionViewFactory> views = schema.getExtractionViews();
		Map<String, ExtractionViewFactory> factories = new HashMap<String, ExtractionViewFactory>();

		// make sure the views all exist
		for (String viewName: viewNames) {
			if (!views.containsKey(viewName))
				throw new NotFoundException("Unable to find view " + viewName);

			ExtractionViewFactory viewFactory = views.get(viewName);
			factories.put(viewName, viewFactory);
		}

		return factories;
	}

	public void loadFilesAsResources(HdfsDir hdfsDir) throws IOException, InstantiationException, IllegalAccessException { 
		List<HdfsFile> files = hdfsDir.getListOfFiles();

		for (HdfsFile file : files) {
			if (!file.isDir()) {
				System.out.println("Found file " + file.getPath());
				long currentTs = System.currentTimeMillis();

 				Resource res = new Resource();
 				res.setKey(file.getPath().toString());

				ResourceVersion version = res.createRowVersion(currentTs);
				version.setLength(file.getSize());
				version.setIP("Local disk");
				version.setContent(file.getContent());

				putRow(res);
			}
		}
	}

	/**
	 * Bulk load a set of warcs to the collection
	 * @throws Exception: likely from job initialization
	 */
	public void loadFromWarcs(String inputDir, String outputDir)
			throws ClassNotFoundException,
			Exception {
		bulkLoadFromArchiveFile(inputDir, outputDir, Integer.MAX_VALUE, new WarcBulkLoad(), null);
	}

	/**
	 * Bulk load a set of warcs to the collection
	 * @param inputPath: the input data set path
	 * @param outputDir: put the files here
	 * @param limit: The number of files to read in one run.
	 * @param archiveLoad Interface to the format specific classes.
	 * @param coProcessor Hbase coProcessor class to be registered in the mr-job config.
	 * @throws Exception: likely from job initialization
	 * @return the pair of the bulk load job and its offline stats, or null if there was nothing to load
	 */
	public Pair<Job,JobOfflineStats> bulkLoadFromArchiveFile(String inputPath, String outputDir, int
		limit,
			ArchiveFileBulkLoad<?> archiveLoad, Class<?> coProcessor)
		throws Exception {

		FileSystem fs = FileSystem.get(hConf);
		Path datasetPath = new Path(inputPath);
		Path outputPath = new Path(outputDir);

		LOG.info("Dataset path: " + datasetPath);
		//Calculation the current batch.
		
		String ingestionName = getIngestionNameFromConfiguration(hConf);

		IngestionTracker ingestionTracker = new IngestionTracker(datasetPath,fs, ingestionName);
		int batchNumber = ingestionTracker.getBatchNumber();
		
		//Starting Stats. 
		JobOfflineStats jobOfflineStats = new JobOfflineStats();
		JobOfflineStats.setBaseStatOutDirToConfiguration(hConf, "/offline_stats");
		jobOfflineStats.startCounter("iterationTime");
		jobOfflineStats.startCounter("jobTime");
		jobOfflineStats.addToCounter("iterationSuccessful",0);
		jobOfflineStats.addToCounter("jobSuccessful",0);
		jobOfflineStats.addToCounter("loadSuccessful",0);
		jobOfflineStats.addToCounter("collection." + this.tableName,1);
		jobOfflineStats.addToCounter("ingestionName." + ingestionName,1);

		Job job = new Job(hConf);
		job.setJobName("ImportArchiveBulkLoad-" + this.tableName + "- " + batchNumber);

		// Configure the bulk loader
		List<Path> batchFiles = null;
		
		try {

			LOG.info("Set the table name to " + this.tableName);
			job.getConfiguration().set(TABLE_NAME_PARAM,  this.tableName);

			String collectionTooLargeFileDir = "/too_large/" + this.tableName;

			HdfsDir dir = new HdfsDir(fs, new Path("/too_large/"));
			dir.createDir(this.tableName);
			Collection.setTooLargeDir(job.getConfiguration(), collectionTooLargeFileDir);
			HFileOutputFormat.configureIncrementalLoad(job, getTable());

			// invoke warc specific init on the job.
			archiveLoad.setupJobBasic(job, true);
			if (coProcessor != null) {
				job.getConfiguration().set(COPROCESSOR_STUB_CLASS,  coProcessor.getName());
			}

			// Raise the region max file size if it is not set
			String hbaseMaxFileSize = "hbase.hregion.max.filesize";
			// -10 is a sentinel for "unset"; only then the region max file size is raised to 4 GiB
			// (4 * 1024^3 = 4294967296 bytes), so an explicit setting is kept.
			if (job.getConfiguration().getLong(hbaseMaxFileSize, -10) == -10) {
				long maxFileSize = 4L*1024*1024*1024;
				job.getConfiguration().setLong(hbaseMaxFileSize, maxFileSize);
			}

			// no speculative execution
			job.getConfiguration()
			.setBoolean("mapred.map.tasks.speculative.execution", false);

			job.setSortComparatorClass(ImmutableBytesWritable.Comparator.class);


			/* 
			 * Get input paths
			 */
			String fileWithList = hConf.get(INPUT_FILE_LIST_REF, "");
			IngestionTracker.BatchList batchList = null;
			// With no list file configured, the tracker picks the next batch itself; if only
			// invalid files remain, the loop driving this method is told to stop through
			// doneBecauseNoInputLeft and null is returned.
			if(fileWithList.isEmpty()){
				try {
					batchList = ingestionTracker.getBatchFiles(archiveLoad.getPathFilter(), limit);
				} catch(IngestionTracker.OnlyIllegalFilesExceptions e) {
					doneBecauseNoInputLeft = true;
					LOG.error("Only invalid/corrupt files left can't progress");
					return null;
				}
			} else {
				batchList = ingestionTracker.getBatchFiles(archiveLoad.getPathFilter(),fileWithList, limit);
			}
			batchFiles = batchList.getBatchFiles();

			//If there are no files, let the caller know
			if (batchFiles.size() == 0) {
				this.doneBecauseNoInputLeft = true;
				LOG.info("Finished as there is nothing to do.");
				return null;
			}

			//Add jobOfflineStats.
			if(batchList.getFileSizes() != null){
				for(Long fileSize: batchList.getFileSizes()){
					jobOfflineStats.addToCounter("fileSizes", fileSize);
				}
			}
			
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			// Paths are joined into one comma separated string, and braces and dollar signs are
			// escaped so that file names holding them are not read as glob patterns by
			// setInputPaths.
			for (Path file : batchFiles) {
				// escape input file parameter include glob chars
				String escapedPath = file.getFileSystem(job.getConfiguration())
						.makeQualified(file).toString().replace("{", "\\{")
						.replace("}", "\\}").replace("$", "\\$");
				if (!first) {
					sb.append(',');
				}else {
					first = false;
				}
				sb.append(escapedPath);
			}

			FileInputFormat.setInputPaths(job, sb.toString());

			LOG.info("Total batch size in bytes: " + Utils.numberInGB(batchList.getTotalSize(),true));
			FileOutputFormat.setOutputPath(job, outputPath);
			
			// The check runs after the job is configured but before anything is logged as started,
			// so an existing output dir fails initialization rather than mixing old HFiles into
			// the load.
			if (fs.exists(outputPath)) {
				throw new RuntimeException("Output dir already exists");
			}
			
		} catch(Exception e) {
			throw new Exception("Could not initialize job", e);
		}

		LOG.info("Now execute the job ");
		
		// The batch is recorded as started only once setup succeeded, so the tracker sees a start
		// for every batch that reaches submission.
		ingestionTracker.logBatchStart(batchNumber, batchFiles);

		// Decides whether the output deletes and the incremental load go through a proxy user
		boolean canImpersonateHbaseAndHdfs = LoadRelatedUtils.canDoSomethingAsProxyUser();

		try {
			try {
				job.submit();
				LoadRelatedUtils.reportRestResults(hConf, new Pair(job, null));

				// On failure the output dir is deleted before throwing; the outer catch below then
				// logs the failure and deletes again.
				if (!job.waitForCompletion(true)) {
					jobOfflineStats.stopCounter("jobTime");
					LOG.error("Job failed");
					ingestionTracker.logBatchFailure(batchNumber);

					// Delete the failed output dir
					LoadRelatedUtils.doDeleteOfOutputDir(fs, outputPath, canImpersonateHbaseAndHdfs);
					throw new Exception("Job failed during execution.");
				}
				
				jobOfflineStats.stopCounter("jobTime");
				jobOfflineStats.addToCounter("jobSuccessful", 1);
				
				// give everyone full access to the job output
				HdfsDir outputHdfsDir = new HdfsDir(fs, new Path(outputDir));
				// Output permissions are opened up before the load, presumably so the HBase side,
				// possibly under another user, can move the HFiles.
				outputHdfsDir.setPermissionsRecursive(new FsPermission(
						FsAction.ALL, FsAction.ALL, FsAction.ALL));

				jobOfflineStats.startCounter("loadTime");
				
				try {
					// RetriesExhaustedException is retried up to 5 attempts in total; other
					// exceptions end the load at once.
					boolean notLoaded = true;
					int tries = 5;
					
					while (notLoaded) {
						try {
							if (!canImpersonateHbaseAndHdfs) {
								LoadIncrementalHFiles l = new LoadIncrementalHFiles(hConf);
								l.doBulkLoad(new Path(outputDir), this.getTable());
							} else {
								LoadRelatedUtils.doHBaseIncrementalLoadUsingProxyUser(hConf, new Path(outputDir), this.getTable());
							}
							notLoaded = false;
						} catch (RetriesExhaustedException ex) {
							LOG.error("Problem while bulk loading, tries: " + tries, ex);
							--tries;
							if (tries <= 0) {
								throw ex;
							}
						}
					} // Not loaded end 
					
					jobOfflineStats.addToCounter("loadSuccessful", 1);
				} finally {
					LoadRelatedUtils.doDeleteOfOutputDir(fs, outputPath, canImpersonateHbaseAndHdfs);
					jobOfflineStats.stopCounter("loadTime");
					LOG.info("Incremental load finished");
				
					LOG.info("Start copying hadoop counters");
					for ( CounterGroup counterGroup: job.getCounters()){
						for(Counter counter: counterGroup) {
							jobOfflineStats.addToCounter("hadoop_"+counter.getName(), counter.getValue());
						}
					}
					LOG.info("End copying hadoop counters");
				}

				LOG.info("Log job completition.");
				
				//Log completion with stats. 
				jobOfflineStats.addToCounter("iterationSuccessful", 1);
				ingestionTracker.logBatchSuccess(batchNumber);

				LOG.info("Finished bulk load from Warcs");
			} catch(Exception e) {
				LOG.error("Job failed");
				ingestionTracker.logBatchFailure(batchNumber);

				// Delete the failed output dir
				LoadRelatedUtils.doDeleteOfOutputDir(fs, outputPath, canImpersonateHbaseAndHdfs);
				throw new Exception("Job failed.");
			}

		}catch(Throwable e) {
			jobOfflineStats.stopCounter("iterationTime");
			jobOfflineStats.materialize(job);
			throw e;
		}

		jobOfflineStats.stopCounter("iterationTime");
		jobOfflineStats.materialize(job);
		return new Pair<Job, JobOfflineStats>(job, jobOfflineStats);
	}
	
	public static void setIngestionNameToConfiguration(
			Configuration conf, String ingestionName) {
		conf.set(INGESTION_NAME_REF, ingestionName);
	}

	/**
	 * Returns an empty string when no name is set, which then appears in the "ingestionName."
	 * counter as is.
	 */
	public static String getIngestionNameFromConfiguration(
			Configuration conf) {
		return conf.get(INGESTION_NAME_REF, "");
	}
	
}
