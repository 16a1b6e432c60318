/*
 * Builds the Elasticsearch n-gram job with language-qualified keys. It reuses
 * ESNGramExtractionJob.create, then swaps in the language-aware mapper, map output key class and
 * reducer. The combiner and partitioner stay in place, since the key type extends Suffix.
 */
package net.alribex.ngram.mapred;

import java.io.IOException;

import net.alribex.commons.searching.Query;
import net.alribex.ftindex.FTFactory;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Job;

public class ESNGramWithLanguageExtractionJob extends
		ESNGramExtractionJob {

	@SuppressWarnings("deprecation")
	public static Job create(Configuration conf, String jobName,
			FTFactory factory, Query query, String analyzerClassName, int n,
			String outputPath, String outputFilePrefix, int numOfReduceTask,
			boolean compress, int minFreq, boolean variableLength) throws IOException {

		Job job = ESNGramExtractionJob.create(conf, jobName, factory,
				query, analyzerClassName, n, outputPath, outputFilePrefix,
				numOfReduceTask, compress, minFreq, variableLength);

		job.setJarByClass(ESNGramWithLanguageExtractionJob.class);

		job.setMapperClass(ESSuffixWithLanguageMapper.class);
		// Must match the key type the new mapper emits, replacing the Suffix class set by the base
		// setup.
		job.setMapOutputKeyClass(SuffixWithLanguage.class);

		job.setReducerClass(SuffixWithLanguageReducer.class);

		return job;
	}

}
