/*
 * Configures an HBase n-gram job whose keys include the document language. It uses the shared
 * setup, switches the map output key class and reducer to the language-aware types, and scans only
 * the text and language columns with HBaseSuffixWithLanguageMapper.
 */
package net.alribex.ngram.mapred;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.mapreduce.Job;

public class HBaseNGramWithLanguageExtractionJob extends
		AbstractNGramExtractionJob {

	public static Job create(Configuration conf, String jobName,
			String tableName, String analyzerClassName, int n,
			String outputPath, String outputFilePrefix, int numOfReduceTask,
			boolean compress, int minFreq, boolean variableLength) throws IOException {

		Job job = AbstractNGramExtractionJob.create(conf, jobName,
				analyzerClassName, n, outputPath, outputFilePrefix,
				numOfReduceTask, compress, minFreq, variableLength);

		job.setJarByClass(HBaseNGramWithLanguageExtractionJob.class);		
		// Replaces the Suffix key class from the base setup to match what the mapper emits. The
		// combiner and partitioner still apply, because the key type extends Suffix.
		job.setMapOutputKeyClass(SuffixWithLanguage.class);
		job.setReducerClass(SuffixWithLanguageReducer.class);

		Scan scan = new Scan();
		scan.addColumn(AbstractHBaseSuffixMapper.BASELINE_CF, AbstractHBaseSuffixMapper.TEXT_CONTENT_QN);
		scan.addColumn(AbstractHBaseSuffixMapper.META_CF, AbstractHBaseSuffixMapper.LANGUAGE_QN);
		// Fetches 100 rows per round trip, with block caching off for the full scan.
		scan.setCaching(100);
		scan.setCacheBlocks(false);

		// Null output classes keep the map output classes set above.
		TableMapReduceUtil.initTableMapperJob(tableName, scan,
				HBaseSuffixWithLanguageMapper.class, null, null, job);
		
		return job;
	}

}
