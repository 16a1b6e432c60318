/*
 * Loads the per-job statistics that MapReduce jobs leave under a base HDFS directory, filters them
 * by time range, job-name range, collection or ingestion, and merges them into one OfflineStats.
 * Job names come from listing the base directory, and each job is then loaded through readJobStat,
 * with per-task detail added only when a caller needs it. The aggregate methods cache their merged
 * result as "<name>.stats" in the base directory and rebuild it once it is REFRESH_PERIOD hours
 * old. readTaskStats merges a job's per-attempt files in parallel and saves the merge to one
 * sequence file, which later calls read instead. Timings of each phase go to the shared tracker.
 */
package net.alribex.utils.stats;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.utils.HdfsDir;
import net.alribex.utils.HdfsFile;
import net.alribex.utils.TrackerNumber;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public class OfflineStatUtil {

   Configuration conf = new Configuration();

   /**
    * Set from the configuration in the constructor; the aggregate methods use it for existence
    * checks, modification times and file paths.
    */
   FileSystem fs;

   /**
    * Accumulates millisecond timings under keys such as "offline.namerange.readjob" across calls
    * on this instance; it is public, so callers can read the timings afterwards.
    */
   public TrackerNumber tracker = new TrackerNumber();

   /**
    * The directory containing the statistics saved by MapReduce jobs
    */
   Path baseDirPath;

   public static final String AGG_TASK_FILE_NAME = "aggregated_tasks.seq";
   /**
    * readTaskStats writes here and renames to AGG_TASK_FILE_NAME only after the writer is closed,
    * so the final name never points at a half-written file.
    */
   public static final String AGG_TASK_FILE_NAME_TMP = AGG_TASK_FILE_NAME + "_tmp";

   /**
    * Compared with a truncated hour count: a cache file modified 5h59m ago gives 5 and is reused,
    * while one modified 6h ago gives 6 and is rebuilt.
    */
   public static final long REFRESH_PERIOD = 6; //hours

   public enum CommonCounters {hadoop_MAP_INPUT_RECORDS};

   public OfflineStatUtil(Configuration conf) throws IOException {
      this.conf = conf;       
      fs = FileSystem.get(conf);
      // The cached "<name>.stats" aggregate files are placed directly in this directory, next to
      // the job directories.
      baseDirPath = new Path(OfflineStats.getBaseStatOutDirFromConfiguration(conf));
   }

   /**
    * Read statistics about a given job
    * @param jobName The name of the Hadoop job
    * @param withDetails If true, load also the detailed statistics per task
    * @return JobOfflineStats The read statistics
    * @throws IOException
    */
   public JobOfflineStats readJobStat(String jobName, boolean withDetails) throws IOException {
      // Stats for job J live in <base>/J, with the main file at <base>/J/J; the output dir is set
      // before reading, and per-task detail is loaded only after the main file.
      JobOfflineStats jos = new JobOfflineStats();
      jos.setJobName(jobName);
      jos.setBaseStatOutDirFromConfiguration(conf);
      jos.setStatOutDir(conf,new Path(jos.getBaseDir(), jobName).toString(),false);
      Path jobPath = new Path(jos.getBaseDir(), jobName + "/" + jobName);
      jos.readStatFromFile(conf, jobPath.toString());
      if (withDetails) {
         jos.getDetailedStats(conf);
      }
      return jos;
   }

   /**
    * Loads only the main job file, with no per-task detail.
    */
   public JobOfflineStats readJobStat(String jobName) throws IOException {
      return readJobStat(jobName, false);
   }

    /**
     * Read the list of jobs of those sessions a run on HDFS
     * @return
     */
   public List<String> getListOfJobNames() throws IOException {
      // Each listed entry's last path component is taken as a job name, in the order HdfsDir
      // returns them.
      HdfsDir dir = new HdfsDir(FileSystem.get(conf),
                                new Path(OfflineStats.getBaseStatOutDirFromConfiguration(conf)));
      List<HdfsFile> listOfFiles = dir.getListOfFiles();
      List<String> jobNames = new ArrayList();
      for (HdfsFile file:listOfFiles){
         jobNames.add(file.getPath().getName());
      }
      return jobNames;
   }

   /**
    * Retrieve the list of sessions called within a given time range and for a given ingestion
    * @param ingestion The name of the ingestion
    * @param tsStart The left timestamp of the time range
    * @param tsEnd The right timestamp of the time range
    * @return The list of JobOfflineStats for the given sessions
    * @throws IOException
    */
   public List<JobOfflineStats> getOfflineStatsFromTo(String ingestion, long tsStart, long tsEnd) throws IOException{
      List<JobOfflineStats> result = new ArrayList();
      List<String> jobNames = getListOfJobNames();
      for (String jobName:jobNames){
         try{
            JobOfflineStats jobStat = readJobStat(jobName);
            // A result of 0 means the job falls inside [tsStart, tsEnd]; a positive result ends
            // the whole loop, so later entries are never read, which relies on the listing order.
            // Other results just skip the job.
            int iterationInTimeInterval = jobStat.isIterationInTimeInterval(tsStart, tsEnd);
            if (iterationInTimeInterval==0 && jobStat.isIterationSuccessful() && jobStat.isForIngestion(ingestion))
               result.add(jobStat);
            else if (iterationInTimeInterval > 0) break;
         }
         catch(Exception ex){
            // A job that cannot be read is logged and skipped, so one bad entry does not stop the
            // scan.
            Logger.getLogger(OfflineStatUtil.class.getName()).log(Level.SEVERE,ex.getLocalizedMessage(), ex);
         }
      }
      return result;
   }

   /**
    * Retrieve the list of sessions called between two job indexes (ex "job_201204030556_7061")
    * @param jStartName
    * @param jEndName
    * @return
    * @throws IOException
    */
   public List<JobOfflineStats> getOfflineStatsForNameRange(String jStartName, String jEndName) throws IOException{
      List<JobOfflineStats> result = new ArrayList();
      tracker.startTrackerMilis("offline.namerange.listdir");
      List<String> jobNames = getListOfJobNames();
      // Sorting is by string, not by number: "job_X_999" sorts after "job_X_1000" because '9' >
      // '1', so a range can cover a different set of jobs than the numeric order suggests.
      Collections.sort(jobNames);
      tracker.endTrackerMilis("offline.namerange.listdir");
      for (String jobName:jobNames){
         try{
            tracker.startTrackerMilis("offline.namerange.readjob");
            JobOfflineStats jobStat = readJobStat(jobName);
            tracker.endTrackerMilis("offline.namerange.readjob");
            // Unsuccessful jobs are skipped before both bound checks. If the job named jEndName
            // failed, the loop goes on to the next successful job at or after it, adds that job,
            // and only then stops.
            if (!jobStat.isIterationSuccessful()){
               continue;
            }
            // Both bounds are inclusive: a job equal to jEndName is added, and the check below
            // then ends the loop. Per-task detail is loaded only for jobs inside the range.
            if (jobName.compareTo(jStartName)>=0) {
               tracker.startTrackerMilis("offline.namerange.readAggregate");
               jobStat.getDetailedStats(conf);
               tracker.endTrackerMilis("offline.namerange.readAggregate");
               tracker.startTrackerMilis("offline.namerange.combineResult");
               result.add(jobStat);
               tracker.endTrackerMilis("offline.namerange.combineResult");
            }
            if (jobName.compareTo(jEndName)>=0) break;
         }
         catch(Exception ex){
            // Any failure on one job is printed and the job skipped; the scan continues.
            System.out.println("Unable to read Job file " + jobName+". Does it exist?");
         }
      }
      return result;
   }

   @Deprecated
   public List<JobOfflineStats> getStatsForCollection(String collection) throws IOException{
      List<JobOfflineStats> result = new ArrayList();
      List<String> jobNames = getListOfJobNames();
      for (String jobName:jobNames){
         try{
            JobOfflineStats jobStat = readJobStat(jobName, false);
            // Only the main file is loaded here; detail is added later when aggregateStats calls
            // getDetailedStats.
            if (jobStat.isForCollection(collection) && jobStat.isIterationSuccessful()){
               System.out.println("Process job file " + jobName);
               result.add(jobStat);
            }
         }
         catch (IOException ex){
            Logger.getLogger(OfflineStatUtil.class.getName()).log(Level.WARNING, "Unable to read Job file " + jobName+". Does it exist?");
         }
      }
      return result;
   }
   /**
    * Read all the statistics files matching the given ingestion and return all of them as an array
    * @param ingestion
    * @return A list of JobOfflineStats
    * @throws IOException
    */
   public List<JobOfflineStats> getStatsForIngestion(String ingestion) throws IOException{
      List<JobOfflineStats> result = new ArrayList();
      List<String> jobNames = getListOfJobNames();
      for (String jobName:jobNames){
         try{
            JobOfflineStats jobStat = readJobStat(jobName, false);
            if (jobStat.isForIngestion(ingestion) && jobStat.isIterationSuccessful()){
               System.out.println("Process job file " + jobName);
               // Unlike the collection variant, per-task detail is loaded for every matching job
               // before it is returned.
               jobStat.getDetailedStats(conf);
               result.add(jobStat);
            }
         }
         catch (IOException ex){
            Logger.getLogger(OfflineStatUtil.class.getName()).log(Level.WARNING, "Unable to read Job file " + jobName+". Does it exist?");
         }
      }
      return result;
   }

   @Deprecated
   public OfflineStats aggregateStatsForCollection(String collection) throws IOException{
      OfflineStats globalStat = new OfflineStats(conf);

      // Look for the file
      String aggCollectionFileName = collection + ".stats";
      Path aggFilePath = new Path(baseDirPath, aggCollectionFileName);

      // Compute the last modification of the aggregated file
      long diffHours = 0L;
      if (fs.exists(aggFilePath)){
         HdfsFile aggFile = new HdfsFile(fs, aggFilePath);
         Date modif = new Date(aggFile.getModificationTime());
         Date today = new Date(System.currentTimeMillis());
         // Milliseconds divided by 3,600,000 with integer division, so partial hours are dropped:
         // 7,199,999 ms gives 1.
         diffHours = (today.getTime() - modif.getTime())/3600000;
      }

      // A missing or stale cache is rebuilt from every matching job and written back to the same
      // path, replacing the old file.
      if (!fs.exists(aggFilePath) || diffHours >= REFRESH_PERIOD){
         List<JobOfflineStats> jobStats = getStatsForCollection(collection);
         globalStat = aggregateStats(jobStats);
         // Write the aggregated statistics file
         System.out.println("Create the aggregated file " + aggFilePath);
         globalStat.setStatOutDir(conf, ".", false);
         globalStat.materialize(conf, aggFilePath.toString());
      }

      else {
         System.out.println("Read from the aggregated file " + aggFilePath);
         // The job list is not read on this path, so jobs added after the cache was written only
         // show up once it ages past REFRESH_PERIOD.
         globalStat.readStatFromFile(conf, aggFilePath.toString());
         System.out.println("Aggregated file loaded");
      }
      return globalStat;
   }

    /**
     * Create an offline statistics object from all the sessions matching the given ingestion
     * @param ingestion The name of the ingestion, eg "dataslim"
     * @return
     * @throws IOException
     */
   public OfflineStats aggregateStatsForIngestion(String ingestion) throws IOException{
      OfflineStats globalStat = new OfflineStats(conf);

      // Look for the file
      String aggIngestionFileName = ingestion + ".stats";
      // Same cache scheme as the collection variant, keyed by ingestion name; a file named for an
      // ingestion and one named for a collection share the base directory.
      Path aggFilePath = new Path(baseDirPath, aggIngestionFileName);

      // Compute the last modification of the aggregated file
      long diffHours = 0L;
      if (fs.exists(aggFilePath)){
         HdfsFile aggFile = new HdfsFile(fs, aggFilePath);
         Date modif = new Date(aggFile.getModificationTime());
         Date today = new Date(System.currentTimeMillis());
         diffHours = (today.getTime() - modif.getTime())/3600000;
      }

      if (!fs.exists(aggFilePath) || diffHours >= REFRESH_PERIOD){
         List<JobOfflineStats> jobStats = getStatsForIngestion(ingestion);
         globalStat = aggregateStats(jobStats);
         // Write the aggregated statistics file
         System.out.println("Create the aggregated file " + aggFilePath);
         globalStat.setStatOutDir(conf, ".", false);
         globalStat.materialize(conf, aggFilePath.toString());
      }

      else {
         System.out.println("Read from the aggregated file " + aggFilePath);
         globalStat.readStatFromFile(conf, aggFilePath.toString());
         System.out.println("Aggregated file loaded");
      }
      return globalStat;
   }

   /**
    * Builds a fresh OfflineStats, folds in each job's detailed stats, then stores the cumulative
    * ingestion curve as JSON inside a counter name with value 0. With steps {1000:5, 2000:12} the
    * counter is ingestionCurve.{"dates":["1000","2000"],"numbers":["5","12"]}. An empty list
    * yields only that counter, with two empty arrays.
    */
   public OfflineStats aggregateStats(List<JobOfflineStats> statsList) throws IOException{
      
      OfflineStats globalStat = new OfflineStats(conf);
      
      for (JobOfflineStats jobStat:statsList){
         tracker.startTrackerMilis("offline.aggregate.readDetail");
         OfflineStats detail = jobStat.getDetailedStats(conf);
         tracker.endTrackerMilis("offline.aggregate.readDetail");
         tracker.startTrackerMilis("offline.aggregate.aggregateDetail");
         globalStat.addWholeStat(detail);
         tracker.endTrackerMilis("offline.aggregate.aggregateDetail");
      }

      tracker.startTrackerMilis("offline.aggregate.ingestionSteps");
      // Get the data to draw the ingestion curve for all the stats
      Map<Long,Long> steps = getIngestionSteps(statsList);
      tracker.endTrackerMilis("offline.aggregate.ingestionSteps");
      tracker.startTrackerMilis("offline.aggregate.curve");

      ObjectMapper m = new ObjectMapper();
      ObjectNode stepsData = m.createObjectNode();
      ArrayNode jsonDates = m.createArrayNode();
      // steps is a TreeMap, so keySet and values iterate in the same ascending key order; dates[i]
      // therefore pairs with numbers[i]. Both are written as strings.
      for (Long date:steps.keySet()){
         jsonDates.add(date.toString());
      }
      stepsData.put("dates", jsonDates);
      ArrayNode jsonNumbers = m.createArrayNode();
      for (Long number:steps.values()){
         jsonNumbers.add(number.toString());
      }
      stepsData.put("numbers", jsonNumbers);
      globalStat.addToCounter("ingestionCurve." + m.writeValueAsString(stepsData), 0);
      tracker.endTrackerMilis("offline.aggregate.curve");
      return globalStat;
   }
   
   /**
    * Orders jobs by end time and records a running total of resources at each end time. End times
    * 30, 10, 20 with 4, 1, 2 resources give {10:1, 20:3, 30:7}.
    */
   public Map<Long,Long> getIngestionSteps(List<JobOfflineStats> statsList){
      Map<Long,Long> steps = new TreeMap();
      long totalNbResources = 0L;
      Map<Long, JobOfflineStats> sortedJobs = new TreeMap(); 
      for (JobOfflineStats jobStat:statsList){
         // Jobs sharing an end time collide here; only the last one in the list is kept and
         // counted.
         sortedJobs.put(jobStat.getEndTime(), jobStat);
      }
      for (Long date:sortedJobs.keySet()){
         JobOfflineStats jobStat = sortedJobs.get(date);
         totalNbResources += jobStat.getNbOfResources();
         System.out.println("Find the nb of resources for " + jobStat.getJobName() + " = " + jobStat.getNbOfResources() +
             " total = " + totalNbResources );
         steps.put(date, new Long(totalNbResources));
      }
      return steps;
   }

    /**
     * If the aggregated file exists, its records are merged into stats.detailedStats and the
     * method returns. Otherwise every "attempt_" file in statDir is read in parallel, merged, and
     * saved to the aggregated file for the next call.
     */
    static void readTaskStats(JobOfflineStats stats, Path statDir, Configuration conf) {
        try {
        FileSystem fs = FileSystem.get(conf);
           try {
               Path aggregatedFile = new Path(statDir,AGG_TASK_FILE_NAME);
               if (fs.exists(aggregatedFile)){
                  SequenceFile.Reader reader;
                  reader = new SequenceFile.Reader(fs,aggregatedFile,conf);
                  OfflineStats stat = new OfflineStats(conf);
                  Text key = new Text();
                  // reader.next fills the same key and stat objects for each record; each record
                  // is merged into detailedStats as it is read.
                  while (reader.next(key, stat)){
                     stats.detailedStats.addWholeStat(stat);
                  }
                  reader.close();
                  return;
               }
           }
           catch (Exception ex){
              // A failed read of the aggregated file is logged and control falls through to the
              // rebuild below.
              Logger.getLogger(OfflineStatUtil.class.getName()).log(Level.SEVERE, ex.getLocalizedMessage(), ex);
           }
            Path tmpFilePath = new Path(statDir,AGG_TASK_FILE_NAME_TMP);
            SequenceFile.Writer writer = null;
            try {
                // A leftover temp file is deleted so the writer starts empty. If creating the
                // writer fails, the merge still runs and is simply not saved, since writer stays
                // null.
                if (fs.exists(tmpFilePath)) {
                    fs.delete(tmpFilePath,true);
                }
                writer = SequenceFile.createWriter(fs,conf,tmpFilePath, Text.class, OfflineStats.class);
            } catch (IOException ex) {
                Logger.getLogger(OfflineStatUtil.class.getName()).log(Level.SEVERE, ex.getLocalizedMessage(), ex);
            }
            // Fixed pool of 10 threads with an unbounded queue, so any number of attempt files can
            // be submitted without rejection.
            ExecutorService executorService =
                new ThreadPoolExecutor(10, // core thread pool size
                                       10, // maximum thread pool size
                                       60, // time to wait before resizing pool
                                       TimeUnit.SECONDS,
                                       new LinkedBlockingQueue());

            HdfsDir dir = new HdfsDir(fs, statDir);
            List<HdfsFile> listOfFiles = dir.getListOfFiles();
            List<Future<OfflineStats>> futures = new ArrayList<Future<OfflineStats>>(listOfFiles.size());
            for (HdfsFile file: listOfFiles) {
                // Only entries named "attempt_*" are task stats; the aggregated and temp files in
                // the same directory are ignored.
                if (file.getPath().getName().startsWith("attempt_")) {
                    futures.add(scheduleReading(executorService,
                        conf, file.getPath()));
                }
            }

            // Futures are taken in submission order, and get blocks until each read ends. A failed
            // read is rethrown as a RuntimeException, which the IOException handler below does not
            // catch, so it reaches the caller.
            for (Future<OfflineStats> result : futures) {
                try {
                    stats.detailedStats.addWholeStat(result.get());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            // All futures have completed by this point, so shutdown just lets the idle threads
            // end.
            executorService.shutdown();
            if (writer != null) {
                // The whole merge is stored as a single record under key "detailedStats"; the fast
                // path above reads it back with addWholeStat.
                writer.append(new Text("detailedStats"),stats.detailedStats);
                writer.close();
                fs.rename(tmpFilePath,new Path(statDir,AGG_TASK_FILE_NAME));
            }
        } catch (IOException ex) {
            Logger.getLogger(OfflineStatUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Each task builds its own OfflineStats, so the threads share only the configuration; merging
     * happens on the calling thread in readTaskStats.
     */
    private static Future<OfflineStats> scheduleReading(ExecutorService executorService, final Configuration config,
                                           final Path path) {
        return executorService.submit(new Callable<OfflineStats>() {
            @Override
            public OfflineStats call() throws Exception {
                OfflineStats stat = new OfflineStats();
                stat.readStatFromFile(config, path.toString());
                return stat;
            }
        });
    }

    /**
     * Removes any existing file at path first, then opens a writer with the same Text/OfflineStats
     * key and value types that readTaskStats uses.
     */
    private SequenceFile.Writer getAggregatedSeqFileWriter(Path path) throws IOException {
        if (fs.exists(path)) {
            fs.delete(path,true);
        }
        return SequenceFile.createWriter(fs,conf,path, Text.class, OfflineStats.class);
    }

   /**
    * Points the base directory and default filesystem at fixed values, loads one job's main stats
    * without detail, and prints its counters.
    */
   public static void main(String[] args) throws IOException{
      Configuration conf = new Configuration();
      OfflineStats.setBaseStatOutDirToConfiguration(conf, "/offline_stats");
      conf.set("fs.defaultFS", "hdfs://stats-cluster.example:9300");
      OfflineStatUtil u = new OfflineStatUtil(conf);
      JobOfflineStats jobStat = u.readJobStat("job_201302271033_2626");
      jobStat.outCounters();
   }
}
