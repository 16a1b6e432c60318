/*
 * Builds the job setup that every n-gram extraction job shares. Mappers emit Suffix keys with
 * TFandDF counts, a combiner sums them, a partitioner routes each key by its first term, and
 * SuffixReducer writes output. n, minFreq, variableLength and the analyzer class go into the job
 * configuration, where tasks read them back. Subclasses add the input format and mapper.
 */
package net.alribex.ngram.mapred;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.LazyOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.lucene.analysis.util.StopwordAnalyzerBase;

public class AbstractNGramExtractionJob {

	public static final String PARAM_N = "net.alribex.ngram.n";
	public static final int DEFAULT_N = 5;

	public static final String PARAM_MIN_FREQ = "net.alribex.ngram.minFreq";
	public static final int DEFAULT_MIN_FREQ = 1;

	public static final String PARAM_VARIABLE_LENGTH = "net.alribex.ngram.variableLength";
	public static final boolean DEFAULT_VARIABLE_LENGTH = false;

	public static final String PARAM_ANALYZER_CLASS = "net.alribex.ngram.analyzerClass";
	/**
	 * Used whenever create gets a null analyzer name, because then the key is left unset and the
	 * mapper's getClass call falls back to it.
	 */
	public static final Class<? extends StopwordAnalyzerBase> DEFAULT_PARAM_ANALYZER_CLASS = LuceneBasedTokenizer.CustomAnalyzer.class;

	/**
	 * Configuration key under which create stores the named-output name, so tasks can find it at
	 * run time.
	 */
	public static final String NGRAM_OUTPUT_NAME = "im.platform.pipe.evaluates.ngramoutput";

	@SuppressWarnings({ "deprecation", "unchecked" })
	static Job create(Configuration conf, String jobName,
			String analyzerClassName, int n, String outputPath,
			String outputFilePrefix, int numOfReduceTask, boolean compress,
			int minFreq, boolean variableLength) throws IOException {

		Job job = new Job(conf, jobName);
		// Job works on its own copy of the configuration, so every later setting must go to this
		// copy to reach the tasks.
		conf = job.getConfiguration();

		job.setMapOutputKeyClass(Suffix.class);
		job.setMapOutputValueClass(TFandDF.class);

		job.setCombinerClass(AbstractNGramExtractionJob.Combiner.class);

		job.setPartitionerClass(AbstractNGramExtractionJob.Partitioner.class);

		job.setReducerClass(SuffixReducer.class);

		job.setOutputKeyClass(NullWritable.class);
		job.setOutputValueClass(Writable.class);

		job.setNumReduceTasks(numOfReduceTask);

		FileOutputFormat.setOutputPath(job, new Path(outputPath));
		// Lazy output creates a part file only when a record is written to the default output,
		// avoiding empty files.
		job.setOutputFormatClass(LazyOutputFormat.class);
		LazyOutputFormat.setOutputFormatClass(job, TextOutputFormat.class);

		// For example, the prefix "en" gives "NGRAMen". MultipleOutputs accepts only letters and
		// digits in a name, so the prefix must follow the same rule.
		String namedOutputNGram = "NGRAM" + outputFilePrefix;

		MultipleOutputs.addNamedOutput(job, namedOutputNGram,
				TextOutputFormat.class, NullWritable.class, Writable.class);

		conf.set(NGRAM_OUTPUT_NAME, namedOutputNGram);

		if (compress) {
			FileOutputFormat.setCompressOutput(job, true);
			FileOutputFormat.setOutputCompressorClass(job, GzipCodec.class);
		}

		/*
		 * Disable speculative execution
		 */
		conf.setBoolean("mapred.map.tasks.speculative.execution", false);
		conf.setBoolean("mapred.reduce.tasks.speculative.execution", false);

		/*
		 * Set parameters
		 */

		conf.setInt(PARAM_N, n);
		conf.setInt(PARAM_MIN_FREQ, minFreq);
		conf.setBoolean(PARAM_VARIABLE_LENGTH, variableLength);

		// With a null name the key stays unset and the mapper uses DEFAULT_PARAM_ANALYZER_CLASS.
		if (analyzerClassName != null) {
			conf.set(PARAM_ANALYZER_CLASS, analyzerClassName);
		}

		return job;
	}

	/**
	 * Sums tf and df per key. Because addition is associative, running it zero or more times
	 * leaves the reducer's totals unchanged, e.g. (3,1) and (2,1) become (5,2).
	 */
	public static class Combiner extends
			Reducer<Suffix, TFandDF, Suffix, TFandDF> {

		@Override
		protected void reduce(Suffix key, Iterable<TFandDF> values,
				Context context) throws IOException, InterruptedException {
			TFandDF sum = new TFandDF();
			for (TFandDF value : values) {
				sum.tf += value.tf;
				sum.df += value.df;
			}
			context.write(key, sum);
		}

	}

	/**
	 * Sends every suffix that starts with the same first term to the same reducer.
	 */
	public static class Partitioner extends org.apache.hadoop.mapreduce.Partitioner<Suffix, TFandDF> {

		@Override
		public int getPartition(Suffix suffix, TFandDF tfAndDF,
				int numPartitions) {
			// The remainder lies strictly between -numPartitions and numPartitions, so abs gives a
			// valid index, e.g. a hash of -7 with 3 partitions gives abs(-1) = 1. An empty suffix
			// goes to partition 0.
			return suffix.get().length > 0 ? Math
					.abs(suffix.get()[0].hashCode() % numPartitions) : 0;
		}

	}

}
