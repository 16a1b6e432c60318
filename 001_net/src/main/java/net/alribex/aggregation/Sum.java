/*
 * Adds up one numeric feature over each key group and outputs the total as the Long feature "sum".
 * init zeroes the total, aggregate adds raw feature values, and combine adds totals that output
 * produced at an earlier stage. init must run before each group.
 */
package net.alribex.aggregation;

import net.alribex.extractor.Aggregator;
import net.alribex.extractor.AggregatorWithCombiner;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;

import org.apache.hadoop.conf.Configuration;

public class Sum extends AggregatorWithCombiner
{
	// Parameters

	private static final Aggregator.Argument ARGUMENT = Aggregator.Argument.NUMERIC;
	private static final Aggregator.Argument[] ARGUMENTS = { ARGUMENT };

	public static final String RESULT_FEATURE_NAME = "sum";
	private static final String RESULT_FEATURE_TYPE = "java.lang.Long";

	private long sum;

	public Sum(String name, Configuration config)
	{
		super(name, config);
	}

	@Override
	public Aggregator.Argument[] arguments()
	{
		return ARGUMENTS;
	}

	@Override
	public void createOutputSchema()
	{
		addFeatureToOutputSchema(RESULT_FEATURE_NAME, RESULT_FEATURE_TYPE);
	}

	@Override
	public void init(Object key)
	{
		sum = 0; // reset sum for new key group
	}

	@Override
	public void aggregate(ExtractionResult result)
	{
		// extract feature value
		String argumentFeature = getArgumentFeatureName(ARGUMENT);
		Feature feature = result.getFeature(argumentFeature);
		if (feature == null)
		{
			// Results lacking the feature add nothing, so a group where none has it outputs 0.
			return;
		}
		Object valueObj = feature.getValue();
		// Integer values are widened to long; types other than Long or Integer throw
		// ClassCastException.
		long value = valueObj instanceof Long ? (Long) valueObj : (Integer) valueObj;

		sum += value;
	}

	@Override
	public void combine(ExtractionResult result)
	{
		// combine expects every partial result to hold a Long "sum" feature, as output writes it.
		long value = (Long) result.getFeature(RESULT_FEATURE_NAME).getValue();
		sum += value;
	}

	@Override
	public ExtractionResult output()
	{
		ExtractionResult result = new ExtractionResult(getOutputSchema());
		result.addFeature(new Feature(RESULT_FEATURE_NAME, sum));
		return result;
	}

}
