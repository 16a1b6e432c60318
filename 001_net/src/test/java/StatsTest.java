/*
 * Covers two command-line tools over data written by the same library classes. In the first test,
 * a one-mapper Hadoop job counts its input lines into offline stats, and job-level counters are
 * recorded around it. ShowStats then has to read both back, per job and as an ingestion curve. In
 * the second test, an IngestionTracker logs one successful and one failed batch, and
 * IngestionAudit lists, reports and moves the files of those batches. Both tests also check that
 * the folders the tools create are not writable by others.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;

import net.alribex.LocalHBase;
import net.alribex.utils.IngestionTracker;
import net.alribex.utils.stats.JobOfflineStats;
import net.alribex.utils.stats.OfflineStats;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.junit.Assume;
import org.junit.Test;

/** ShowStats over offline job statistics, IngestionAudit over an audit log. */
public class StatsTest {

	/** Counts its records in offline stats and writes them per task attempt, as the views mapper does. */
	public static class CountingMapper extends Mapper<LongWritable, Text, Text, Text> {
		/**
		 * A separate instance is created in each task attempt in setup(). It adds 1 per input
		 * record, and the total is written out in cleanup().
		 */
		private OfflineStats stats;

		protected void setup(Context context) throws IOException {
			stats = new OfflineStats(context.getConfiguration());
		}

		protected void map(LongWritable key, Text value, Context context) {
			stats.addToCounter("numberOfResourcesProcessed", 1);
		}

		protected void cleanup(Context context) {
			stats.materialize(context);
		}
	}

	@Test
	public void showStatsPrintsTheJobsAndCurveOfAnIngestion() throws Exception {
		Configuration conf = new Configuration(LocalHBase.conf());
		// Both the stats of the job's tasks and those of the job itself are written under this
		// folder, and ShowStats is pointed at it below.
		OfflineStats.setBaseStatOutDirToConfiguration(conf, "/offline_stats/st1");
		FileSystem fs = FileSystem.get(conf);
		// Three lines give three map records, and therefore "nb of resources 3" in the report.
		FSDataOutputStream in = fs.create(new Path("/user/st1/in.txt"));
		in.write("a\nb\nc\n".getBytes("UTF-8"));
		in.close();

		// the bulk load's stats around a job
		JobOfflineStats stats = new JobOfflineStats();
		stats.startCounter("iterationTime");
		// The success counters start at 0 and are raised to 1 only once waitForCompletion has
		// returned true.
		stats.addToCounter("iterationSuccessful", 0);
		stats.addToCounter("jobSuccessful", 0);
		// The collection and ingestion names are kept as counters. ShowStats finds this job by
		// "ing1" and prints "collection.coll1" for it.
		stats.addToCounter("collection.coll1", 1);
		stats.addToCounter("ingestionName.ing1", 1);
		Job job = Job.getInstance(conf);
		job.setMapperClass(CountingMapper.class);
		job.setNumReduceTasks(0);
		job.setOutputFormatClass(NullOutputFormat.class);
		FileInputFormat.addInputPath(job, new Path("/user/st1/in.txt"));
		assertTrue(job.waitForCompletion(false));
		stats.addToCounter("jobSuccessful", 1);
		stats.addToCounter("iterationSuccessful", 1);
		stats.stopCounter("iterationTime");
		// This is written after the job, so the job ID exists and the stat folder named after it
		// is created here.
		stats.materialize(job);
		String jobId = job.getJobID().toString();
		// the job's stat folder takes files from its group, not from everyone
		assertFalse(Files.getPosixFilePermissions(new File(LocalHBase.root(), "offline_stats/st1/" + jobId).toPath())
				.contains(PosixFilePermission.OTHERS_WRITE));

		// ShowStats also reads this file; the run here checks that it works without it
		Assume.assumeFalse(new File("/etc/hadoop/conf/core-site.xml").exists());
		LocalHBase.Run run = LocalHBase.run("ShowStats", "-sd", "/offline_stats/st1", "-ingestion", "ing1");
		assertTrue(run.out, run.out.contains("Job " + jobId + " for collection collection.coll1 finished at "));
		assertTrue(run.out, run.out.contains("nb of resources 3\n"));
		// The curve holds one point, with some key mapped to the 3 resources of the job.
		assertTrue(run.out, run.out.matches("(?s).*Ingestion curve : \\{\\d+=3\\}.*"));
		// ShowStats writes a stats file named after the ingestion into the stats folder.
		assertTrue(new File(LocalHBase.root(), "offline_stats/st1/ing1.stats").exists());

	}

	@Test
	public void ingestionAuditListsFailedAndMovesCompletedFiles() throws Exception {
		FileSystem fs = FileSystem.get(LocalHBase.conf());
		Path dataset = new Path("/datasets/audited");
		for (String name : new String[] { "a.warc", "b.warc", "c.warc" }) {
			fs.create(new Path(dataset, name)).close();
		}
		IngestionTracker tracker = new IngestionTracker(dataset, fs, "ing2");
		// Batch 0 holds a.warc and b.warc and succeeds. Batch 1 holds c.warc and fails.
		tracker.logBatchStart(0, Arrays.asList(new Path(dataset, "a.warc"), new Path(dataset, "b.warc")));
		tracker.logBatchSuccess(0);
		tracker.logBatchStart(1, Arrays.asList(new Path(dataset, "c.warc")));
		tracker.logBatchFailure(1);

		String ds = dataset.toString();
		String out = LocalHBase.run("IngestionAudit", "-dataset", ds, "-ingestion", "ing2", "-opt", "list-completed").out;
		// Only batch 0 is completed, so a single path is listed, ending in ing2_0_COMPLETED.
		assertTrue(out, out.endsWith("/datasets/audited/audit_log/ing2_0_COMPLETED\n") && out.split("\n").length == 1);
		out = LocalHBase.run("IngestionAudit", "-dataset", ds, "-ingestion", "ing2", "-opt", "files-failed").out;
		assertTrue(out, out.endsWith("/datasets/audited/c.warc\n") && out.split("\n").length == 1);

		// Moving the completed batches puts a.warc and b.warc under "done". c.warc, from the
		// failed batch, stays in the dataset folder.
		assertEquals(0, LocalHBase.run("IngestionAudit", "-dataset", ds, "-ingestion", "ing2", "-opt", "move-completed").status);
		File dir = new File(LocalHBase.root(), "datasets/audited");
		assertTrue(new File(dir, "done/a.warc").exists() && new File(dir, "done/b.warc").exists());
		for (String made : new String[] { "audit_log", "done" }) {
			assertFalse(made, Files.getPosixFilePermissions(new File(dir, made).toPath()).contains(PosixFilePermission.OTHERS_WRITE));
		}
		assertTrue(new File(dir, "c.warc").exists() && !new File(dir, "a.warc").exists());
	}
}
