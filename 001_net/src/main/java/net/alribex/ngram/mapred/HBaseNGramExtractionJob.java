/*
 * Configures an n-gram job that scans an HBase table and maps its rows with HBaseSuffixMapper. The
 * scan is limited to the two columns the mapper reads, on top of the shared setup.
 */
package net.alribex.ngram.mapred;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.mapreduce.Job;

@SuppressWarnings("deprecation")
public class HBaseNGramExtractionJob extends
		AbstractNGramExtractionJob {

	public static Job create(Configuration conf, String jobName,
			String tableName, String analyzerClassName, int n,
			String outputPath, String outputFilePrefix, int numOfReduceTask,
			boolean compress, int minFreq, boolean variableLength) throws IOException {

		Job job = AbstractNGramExtractionJob.create(conf, jobName,
				analyzerClassName, n, outputPath, outputFilePrefix,
				numOfReduceTask, compress, minFreq, variableLength);

		job.setJarByClass(HBaseNGramExtractionJob.class);

		// Limiting the scan to these columns avoids shipping other row data to the mappers.
		Scan scan = new Scan();
		scan.addColumn(AbstractHBaseSuffixMapper.BASELINE_CF, AbstractHBaseSuffixMapper.TEXT_CONTENT_QN);
		scan.addColumn(AbstractHBaseSuffixMapper.META_CF, AbstractHBaseSuffixMapper.LANGUAGE_QN);
		// Fetches 100 rows per round trip. Block caching is turned off so a one-pass full scan
		// does not fill the region servers' cache.
		scan.setCaching(100);
		scan.setCacheBlocks(false);

		// Null output classes leave the map output key and value classes set by the base setup in
		// place.
		TableMapReduceUtil.initTableMapperJob(tableName, scan,
				HBaseSuffixMapper.class, null, null, job);
		
		return job;
	}

}
