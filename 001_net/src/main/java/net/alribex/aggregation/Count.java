/*
 * Counts the results seen for each key: init clears the total, aggregate adds one per result, and
 * combine adds partial counts read from the same count feature that output writes.
 */
package net.alribex.aggregation;

import net.alribex.extractor.AggregatorWithCombiner;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;

import org.apache.hadoop.conf.Configuration;

public class Count extends AggregatorWithCombiner {

	private static final String RESULT_FEATURE_NAME = "count";
	private static final String RESULT_FEATURE_TYPE = "java.lang.Integer";

	private int count;
	
	public Count(String name, Configuration config) {
		super(name, config);
	}
	
	@Override
	public void createOutputSchema() {
		addFeatureToOutputSchema(RESULT_FEATURE_NAME, RESULT_FEATURE_TYPE);
	}

	@Override
	public void init(Object key) {
		count = 0;
	}

	@Override
	public void aggregate(ExtractionResult result) {
		// Counts every result, whatever features it carries.
		count += 1;
	}

	@Override
	public void combine(ExtractionResult result) {
		count += (Integer)result.getFeature(RESULT_FEATURE_NAME).getValue();
	}

	@Override
	public ExtractionResult output() {
		ExtractionResult result = new ExtractionResult(getOutputSchema());
		result.addFeature(new Feature(RESULT_FEATURE_NAME, count));
		return result;
	}
}
