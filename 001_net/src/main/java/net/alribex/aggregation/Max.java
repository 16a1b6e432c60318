/*
 * Tracks the largest numeric value of one argument feature per key, as an AggregatorWithCombiner.
 * Init resets the running maximum, aggregate folds in raw extraction results, and combine folds in
 * the "max" outputs of other instances. Output packages the current maximum as a Long feature
 * named "max". Init has to run for each key before aggregate or combine, or the previous key's
 * maximum carries over.
 */
package net.alribex.aggregation;

import net.alribex.extractor.Aggregator;
import net.alribex.extractor.AggregatorWithCombiner;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;

import org.apache.hadoop.conf.Configuration;

public class Max extends AggregatorWithCombiner {
	
	private static final Aggregator.Argument ARGUMENT = Aggregator.Argument.NUMERIC;
	private static final Aggregator.Argument[] ARGUMENTS = { ARGUMENT };
	
	public static final String RESULT_FEATURE_NAME = "max";
	
	private static final String RESULT_FEATURE_TYPE = "java.lang.Long";
	
	/**
	 * The running maximum starts at Long.MIN_VALUE, so the first value always replaces it; if
	 * nothing is seen, output reports Long.MIN_VALUE.
	 */
	private long max;
	
	
	public Max(String name, Configuration config) {
		super(name, config);
	}

	@Override
	public Aggregator.Argument[] arguments() {
		return ARGUMENTS;
	}

	@Override
	public void createOutputSchema() {
		addFeatureToOutputSchema(RESULT_FEATURE_NAME, RESULT_FEATURE_TYPE);
	}

	@Override
	public void init(Object key) {
		max = Long.MIN_VALUE;
	}

	@Override
	public void aggregate(ExtractionResult result) {
		String argumentFeature = getArgumentFeatureName(ARGUMENT);
		Feature feature = result.getFeature(argumentFeature);
		if (feature == null) {
			return;
		}
		Object valueObj = feature.getValue();
		long value = (valueObj instanceof Long)? (Long) valueObj : (Integer) valueObj;
		max = (value > max)? value : max;
	}

	@Override
	public void combine(ExtractionResult result) {
		long value = (Long) result.getFeature(RESULT_FEATURE_NAME).getValue();
		max = (value > max)? value : max;
	}

	@Override
	public ExtractionResult output() {
		ExtractionResult result = new ExtractionResult(getOutputSchema());
		result.addFeature(new Feature(RESULT_FEATURE_NAME, max));
		
		return result;
	}
}
