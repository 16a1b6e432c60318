/*
 * Tracks the smallest numeric value of one argument feature per key, as an AggregatorWithCombiner.
 * Init resets the running minimum, aggregate folds in raw extraction results, and combine folds in
 * the "min" outputs of other instances. Output packages the current minimum as a Long feature
 * named "min". Init has to run for each key before aggregate or combine, or the previous key's
 * minimum carries over.
 */
package net.alribex.aggregation;

import net.alribex.extractor.Aggregator;
import net.alribex.extractor.AggregatorWithCombiner;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;

import org.apache.hadoop.conf.Configuration;

public class Min extends AggregatorWithCombiner {
	
	private static final Aggregator.Argument ARGUMENT = Aggregator.Argument.NUMERIC;
	private static final Aggregator.Argument[] ARGUMENTS = { ARGUMENT };
	
	public static final String RESULT_FEATURE_NAME = "min";
	
	private static final String RESULT_FEATURE_TYPE = "java.lang.Long";
	
	/**
	 * The running minimum starts at Long.MAX_VALUE, so the first value always replaces it; if
	 * nothing is seen, output reports Long.MAX_VALUE.
	 */
	private long min;
	
	
	public Min(String name, Configuration config) {
		super(name, config);
	}

	@Override
	public void createOutputSchema() {
		addFeatureToOutputSchema(RESULT_FEATURE_NAME, RESULT_FEATURE_TYPE);
	}

	@Override
	public Aggregator.Argument[] arguments() {
		return ARGUMENTS;
	}

	@Override
	public void init(Object key) {
		min = Long.MAX_VALUE;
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
		min = (value < min)? value : min;
	}

	@Override
	public void combine(ExtractionResult result) {
		long value = (Long) result.getFeature(RESULT_FEATURE_NAME).getValue();
		min = (value < min)? value : min;
	}

	@Override
	public ExtractionResult output() {
		ExtractionResult result = new ExtractionResult(getOutputSchema());
		result.addFeature(new Feature(RESULT_FEATURE_NAME, min));
		
		return result;
	}
}
