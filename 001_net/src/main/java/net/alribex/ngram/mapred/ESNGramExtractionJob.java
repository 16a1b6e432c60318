/*
 * Configures an n-gram job that reads documents from an Elasticsearch index through EsInputFormat
 * and maps them with ESSuffixMapper. It applies the shared setup first, then sets the host, the
 * resource and an optional query.
 */
package net.alribex.ngram.mapred;

import java.io.IOException;

import net.alribex.commons.searching.Query;
import net.alribex.ftindex.FTFactory;
import net.alribex.ftindex.impl.elastic.ElasticSearchUtil;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Job;
import org.elasticsearch.hadoop.mr.EsInputFormat;

public class ESNGramExtractionJob extends AbstractNGramExtractionJob {

	@SuppressWarnings("deprecation")
	public static Job create(Configuration conf, String jobName,
			FTFactory factory, Query query, String analyzerClassName, int n,
			String outputPath, String outputFilePrefix, int numOfReduceTask,
			boolean compress, int minFreq, boolean variableLength) throws IOException {

		Job job = AbstractNGramExtractionJob.create(conf, jobName,
				analyzerClassName, n, outputPath, outputFilePrefix,
				numOfReduceTask, compress, minFreq, variableLength);
		// Reread because the base create copied the configuration into the job.
		conf = job.getConfiguration();

		job.setJarByClass(ESNGramExtractionJob.class);

		job.setInputFormatClass(EsInputFormat.class);

		// Only the factory's first host is used.
		conf.set("es.host", factory.getHosts()[0]);
		// Forms "index/type", e.g. index "docs" and type "page" give "docs/page".
		String resource = factory.getReadIndexName() + "/"
				+ factory.getIndexType();
		if (query != null) {
			// The translated query is wrapped as the value of a "query" field. With a null query
			// es.query is left unset.
			String queryJson = "{\"query\": " + ElasticSearchUtil.translateQuery(query).toString() + "}";
			conf.set("es.query", queryJson);
		}

		conf.set("es.resource", resource);

		job.setMapperClass(ESSuffixMapper.class);

		return job;
	}

}
