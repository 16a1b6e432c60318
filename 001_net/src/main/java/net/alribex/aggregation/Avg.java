/*
 * Computes the mean of a numeric argument feature per key, keeping a running long sum and int
 * count. Partial results pass between stages as temp_sum and temp_count features, and combine adds
 * them back in, so partial averages are never averaged. output divides the totals.
 */
package net.alribex.aggregation;

import net.alribex.extractor.Aggregator;
import net.alribex.extractor.AggregatorWithCombiner;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;

import org.apache.hadoop.conf.Configuration;

public class Avg extends AggregatorWithCombiner {

	private static final Aggregator.Argument ARGUMENT = Aggregator.Argument.NUMERIC;
	private static final Aggregator.Argument[] ARGUMENTS = new Aggregator.Argument[] {ARGUMENT};
	
	private static final String TEMP_SUM_FEATURE_NAME = "temp_sum";
	private static final String TEMP_SUM_FEATURE_TYPE = "java.lang.Long";

	private static final String TEMP_COUNT_FEATURE_NAME = "temp_count";
	private static final String TEMP_COUNT_FEATURE_TYPE = "java.lang.Integer";
	
	public static final String RESULT_FEATURE_NAME = "avg";
	private static final String RESULT_FEATURE_TYPE = "java.lang.Double";

	private long sum = 0;
	private int count = 0;
	
	public Avg(String name, Configuration config) {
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
	protected void createCombinerSchema() {
		addFeatureToCombinerSchema(TEMP_SUM_FEATURE_NAME, TEMP_SUM_FEATURE_TYPE);
		addFeatureToCombinerSchema(TEMP_COUNT_FEATURE_NAME, TEMP_COUNT_FEATURE_TYPE);
	}

	@Override
	public void init(Object key) {
		// Clears the totals left from the previous key.
		sum = 0;
		count = 0;
	}

	@Override
	public void aggregate(ExtractionResult result) {
		String argumentFeature = getArgumentFeatureName(ARGUMENT);
		Feature feature = result.getFeature(argumentFeature);
		// Results lacking the argument feature are skipped and do not raise the count.
		if (feature == null) {
			return;
		}
		Object valueObj = feature.getValue();
		// Only Long or Integer values are accepted; any other type fails the cast.
		long value = (valueObj instanceof Long) ? (Long)valueObj : (Integer)valueObj;
		sum += value;
		count += 1;
	}

	@Override
	public void combine(ExtractionResult result) {
		Feature tempSumFeature = result.getFeature(TEMP_SUM_FEATURE_NAME);
		Feature tempCountFeature = result.getFeature(TEMP_COUNT_FEATURE_NAME);
		// Adds a partial sum and count produced by outputCombinerResult; e.g. totals 7 over 2 plus
		// a partial of 5 over 1 give 12 over 3, so output reports 4.0.
		sum += (Long)tempSumFeature.getValue();
		count += (Integer)tempCountFeature.getValue();
	}

	@Override
	public ExtractionResult outputCombinerResult() {
		ExtractionResult intermediate = new ExtractionResult(getCombinerSchema());
		intermediate.addFeature(new Feature(TEMP_SUM_FEATURE_NAME, sum));
		intermediate.addFeature(new Feature(TEMP_COUNT_FEATURE_NAME, count));
		return intermediate;
	}

	@Override
	public ExtractionResult output() {
		// A key with no counted values reports 0 instead of dividing by zero.
		double avg = (count > 0) ? ((double)sum)/(double)count : 0;
		ExtractionResult result = new ExtractionResult(getOutputSchema());
		result.addFeature(new Feature(RESULT_FEATURE_NAME, avg));
		return result;
	}
}
