package net.alribex.utils.stats;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.utils.HdfsFile;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.mapred.TaskCompletionEvent;
import org.apache.hadoop.mapreduce.Job;

/**
 * Specialized off-line stats for job (map-reduce). Saves the result of each
 * task attempt of the job as a counter.
 * 
 */
public class JobOfflineStats extends OfflineStats {

	public static final String AGG_TASK_FILE_NAME =
			"aggregated_tasks.seq";
	public static final String AGG_TASK_FILE_NAME_TMP =
			"aggregated_tasks.seq_tmp";


	public static final String JOB_INTERNAL_PREFIX = "job_internal.";
	public static final String ITERATION_SUCCESSFUL = "iterationSuccessful";
	public static final String ITERATION_TIME = "iterationTime";
	public static final String JOB_TIME = "jobTime";

	public static final String JOB_SUCCESSFUL = "jobSuccessful";
	public static final String LOAD_SUCCESSFUL = "loadSuccessful";
	public static final String LOAD_TIME = "loadTime";

	public static final String COLLECTION_PREF = "collection.";
	public static final String FILE_SIZES = "fileSizes";

	public static final String INGEST_NAME_PREF = "ingestionName.";

	String jobName = "";
	long endJobTime;

	// stores, if loaded, the detailed per-task stats of the job
	OfflineStats detailedStats = null;


	/**
	 * materialize the stats
	 * 
	 * @param job
	 */
	public void materialize(Job job) {
		try {
			/*
			 * Nothing to materialize without a job id.
			 */
			if (job.getJobID() == null) {
				return;
			}

			// The output directories must be set before task results are written and before
			// materialize(conf, id) stores them.
			setBaseStatOutDirFromConfiguration(job.getConfiguration());
			setStatOutDir(job.getConfiguration(), job.getJobID().toString());

			writeOutTaskAttemptsResults(job);

			materialize(job.getConfiguration(), job.getJobID().toString());
		} catch (Exception ex) {
			Logger.getLogger(OfflineStats.class.getName())
					.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
		}
	}


	/**
	 * records the result of each map-reduce task attempt as a counter
	 * (1 = succeeded, 0 = otherwise)
	 * 
	 * @param job
	 */
	public void writeOutTaskAttemptsResults(Job job) {
		try {
			// Events are requested in batches from index 0 until none remain, so every attempt
			// reported by the job is recorded.
			int startFrom = 0;
			TaskCompletionEvent[] taskCompletionEvents;
			do {
			taskCompletionEvents =
					job.getTaskCompletionEvents(startFrom);
			startFrom += taskCompletionEvents.length;

			for (TaskCompletionEvent tce : taskCompletionEvents) {
				int resultState = 0;
				if (tce.getTaskStatus() == TaskCompletionEvent.Status.SUCCEEDED) {
					resultState = 1;
				}
				// save into stat
				setCounter(
						JOB_INTERNAL_PREFIX
								+ tce.getTaskAttemptId().toString(),
						resultState);
			}
			} while (taskCompletionEvents.length > 0);
		} catch (IOException ex) {
			Logger.getLogger(JobOfflineStats.class.getName())
					.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * get the job name
	 */
	public String getJobName() {
		return this.jobName;
	}


	/**
	 * set the job name
	 * 
	 * @param jobName
	 */
	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	/**
	 * checks if both the iteration and the job were successful
	 */
	public boolean isIterationSuccessful() {
		StatCounter counter = getCounter(ITERATION_SUCCESSFUL);
		StatCounter counter2 = getCounter(JOB_SUCCESSFUL);

		// Both counters must have a non-zero sum. Any non-zero sum counts as success, not only 1.
		if (counter.getSum() == 0) {
			return false;
		}
		if (counter2.getSum() == 0) {
			return false;
		}

		return true;
	}


	/**
	 * Checks if these stats are for a specific collection (true/false)
	 */
	public boolean isForCollection(String collection) {
		// select stats for a specific collection
		Map<String, StatCounter> counters = this.getCounters();

		if (counters.containsKey(COLLECTION_PREF + collection)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks if these stats are for a specific ingestion (true/false)
	 */
	public boolean isForIngestion(String ingestionId) {
		// select stats for this specific ingestion
		Map<String, StatCounter> counters = this.getCounters();

		if (counters.containsKey(INGEST_NAME_PREF + ingestionId)) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * returns the collection counter key these stats are for, or "Unknown ?"
	 * if none is found
	 */
	public String getCollectionName() {
		// select stats for a specific collection
		Map<String, StatCounter> counters = this.getCounters();

		// Returns the whole key with its prefix, such as "collection.x". If several such keys
		// exist, the first in the map's iteration order wins.
		for (String key : counters.keySet()) {
			if (key.startsWith(COLLECTION_PREF)) {
				return key;
			}
		}

		return "Unknown ?";
	}

	/**
	 * returns the ingestion counter key these stats are for, or "Unknown ?"
	 * if none is found
	 */
	public String getIngestionName() {
		// select stats for a specific ingestion
		Map<String, StatCounter> counters = this.getCounters();

		for (String key : counters.keySet()) {
			if (key.startsWith(INGEST_NAME_PREF)) {
				return key;
			}
		}

		return "Unknown ?";
	}


	/**
	 * checks if the iteration workload that is described by those stats takes
	 * place before, during or after a specified time interval
	 * 
	 * @param start
	 *            beginning of the interval
	 * @param end
	 *            end of the interval
	 * @return 0 if within the interval or covering it, 1 if it starts inside
	 *         and ends after the interval, -1 if it starts before and ends
	 *         inside the interval or if there is no iteration time counter
	 */
	public int isIterationInTimeInterval(long start, long end) {
		StartStopStatCounter counter = null;
		try {
			// A missing counter, or one that is not a StartStopStatCounter, ends up here and
			// yields -1.
			counter = (StartStopStatCounter) this.getCounter(ITERATION_TIME);
		} catch (Exception ex) {
			return -1;
		}
		// fully in interval
		if (counter.getStartMs() >= start && counter.getStopMs() <= end) {
			return 0;
		}
		// ends after the interval
		if (counter.getStartMs() >= start) {
			return 1;
		}
		// starts before the interval
		if (counter.getStopMs() <= end) {
			return -1;
		}

		return 0;
	}

	/**
	 * read the stats of the job from the stat file
	 * 
	 * @param conf
	 * @param statFileName
	 * @throws IOException 
	 */
	@Override
	public void readStatFromFile(Configuration conf, String statFileName)
			throws IOException {
		super.readStatFromFile(conf, statFileName);

		// add the modification time for the job
		HdfsFile f = new HdfsFile(FileSystem.get(conf), new Path(statFileName));

		endJobTime = f.getModificationTime();
	}


	/**
	 * Returns the timestamp of the end of the job
	 */
	public long getEndTime() {
		return endJobTime;
	}

	/**
	 * return the number of resources processed during this job. This requires
	 * the detailedStats to have been loaded.
	 */
	public long getNbOfResources() {
		// Returns 0 rather than loading the stats, because no Configuration is available here;
		// call getDetailedStats first.
		if (detailedStats == null) {
			Logger.getLogger(JobOfflineStats.class.getName())
					.log(Level.WARNING,
							"You must load the detailed stats to get the nb of resources");
			return 0;
		}
		// The summed counter is truncated to a long.
		return (long) detailedStats.getCounter(
				"numberOfResourcesProcessed").getSum();
	}


	/**
	 * return the detailed stats of this job. This will be loaded from file if
	 * not present already
	 */
	public OfflineStats getDetailedStats(Configuration conf) {

		// Loaded only once. Later calls return the cached stats and ignore conf. readTaskStats
		// receives this object, not the new instance.
		if (detailedStats == null) {
			detailedStats = new OfflineStats();
			OfflineStatUtil.readTaskStats(this, statDir, conf);
		}

		return detailedStats;
	}


	/**
	 * delete all files associated to those job statistics
	 * 
	 * @param conf
	 * @throws IOException 
	 */
	public void deleteStatFiles(Configuration conf) throws IOException {
		FileSystem fs = FileSystem.get(conf);

		System.out.println("Delete directory " + statDir);
		// Recursive delete of the whole stat directory, including the aggregated file.
		fs.delete(statDir, true);
	}


	/**
	 * delete all task files associated to those job statistics, except the
	 * aggregated stat file and the file named after the job
	 * 
	 * @param conf
	 * @throws IOException 
	 */
	public long deleteNonAggregateStatFiles(Configuration conf)
			throws IOException {

		FileSystem fs = FileSystem.get(conf);

		long count = 0;

		// Recursive listing. Only files are deleted, so subdirectories remain, and files in any of
		// them named like the aggregated file or the job are kept.
		RemoteIterator<LocatedFileStatus> iter = fs.listFiles(statDir, true);
		while (iter.hasNext()) {
			LocatedFileStatus file = iter.next();

			if (file.isFile()
					&& !file.getPath().getName().equals(AGG_TASK_FILE_NAME)
					&& !file.getPath().getName().equals(jobName)) {
				fs.delete(file.getPath(), false);

				++count;
			}
		}
		System.out.println("Deleted " + count + " in " + statDir);
		return count;
	}

}
