/*
 * Declares the schema for an n-gram extractor: it reads baseline:textContent and meta:language and
 * takes four string parameters with defaults n=3, minFreq=10, dropStopWord=false and
 * partitionByLang=false. No output feature is declared, and extract produces no result object.
 */
package net.alribex.extraction.impl;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.conf.Configuration;

public class PipeNGramExtractor extends Extractor {

	/**
	 * Parameter names used as keys by setParameter and getParameter; their defaults are registered
	 * in createOutputSchema.
	 */
	public static final String PARAM_N = "n";
	public static final String PARAM_MIN_FREQ = "minFreq";
	public static final String PARAM_DROP_STOP_WORDS = "dropStopWord";
	public static final String PARAM_PARTITION_BY_LANG = "partitionByLang";

	public PipeNGramExtractor(String name, Configuration conf) {
		super(name, conf);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * net.alribex.extractor.Extractor#createInputSchema()
	 */
	@Override
	protected void createInputSchema() {
		addFeatureToInputSchema("baseline", "textContent",
				String.class);
		addFeatureToInputSchema("meta", "language", String.class);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * net.alribex.extractor.Extractor#createOutputSchema()
	 */
	@Override
	protected void createOutputSchema() {
		// Defaults are given as strings, matching the declared type String.
		addExpectedParameter(PARAM_N, String.class.getName(), "3");
		addExpectedParameter(PARAM_MIN_FREQ, String.class.getName(), "10");
		addExpectedParameter(PARAM_DROP_STOP_WORDS, String.class.getName(),
				"false");
		addExpectedParameter(PARAM_PARTITION_BY_LANG, String.class.getName(),
				"false");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * net.alribex.extractor.Extractor#extract(net.alribex.hbase
	 * .ResourceVersion)
	 */
	@Override
	public ExtractionResult extract(ResourceVersion resourceVersion)
			throws ExtractionException {
		return null;
	}

}
