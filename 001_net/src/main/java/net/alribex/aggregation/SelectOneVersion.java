/*
 * Picks one ExtractionResult per key group: the one whose select-by feature holds the largest
 * value (MAX, the default) or the smallest (MIN), and outputs that result's projected features.
 * setParameter sets the select-by feature and the condition, and init resets the running winner
 * for a new key. aggregate compares raw inputs, while combine compares partial outputs of this
 * same class. So that those partial outputs can be compared again, output appends a hidden Long
 * feature carrying the winning value, and the output schema always declares it after the projected
 * features.
 */
package net.alribex.aggregation;

import java.util.HashMap;
import java.util.Map;

import net.alribex.extractor.Aggregator;
import net.alribex.extractor.AggregatorWithCombiner;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.ExtractionSchema;
import net.alribex.extractor.feature.Feature;

import org.apache.hadoop.conf.Configuration;

public class SelectOneVersion extends AggregatorWithCombiner {

	// Parameters

	private static final Aggregator.Argument ARGUMENT = Aggregator.Argument.NUMERIC("Select by",
			"selectBy");
	private static final Aggregator.Argument[] ARGUMENTS = { ARGUMENT };
	
	/**
	 * Hidden feature through which output passes the winning value on; combine reads it instead of
	 * the select-by feature.
	 */
	private static final String TEMP_SELECT_BY_FEATURE_NAME = "select_by";
	private static final String TEMP_SELECT_BY_FEATURE_TYPE = "java.lang.Long";

	/**
	 * Feature used to select the version.
	 */
	private String selectByFeatureName = "version";

	public static final String SELECT_CONDITION = "condition";

	private static enum Condition {
		MAX, MIN
	};

	/**
	 * Set by the "condition" parameter; it must be set before init, since init picks its starting
	 * sentinel from it.
	 */
	private Condition condition = Condition.MAX;

	private ExtractionResult best = null;
	private long bestValue;

	public SelectOneVersion(String name, Configuration config) {
		super(name, config);
	}

	@Override
	public Aggregator.Argument[] arguments() {
		return ARGUMENTS;
	}

	@Override
	public void createOutputSchema() {
		addExpectedParameter(SELECT_CONDITION, "java.lang.String");
		updateOutputSchema();
	}

	@Override
	public void setProjectedFeatures(HashMap<String, String> projFields) {
		super.setProjectedFeatures(projFields);
		updateOutputSchema();
	}

	/**
	 * Rebuilds the schema from scratch, so repeated calls from setProjectedFeatures or
	 * setParameter leave no stale entries; the hidden feature always goes last.
	 */
	private void updateOutputSchema() {
		outputSchema = new ExtractionSchema();
		for (Map.Entry<String, String> e : getProjectedFeatures().entrySet()) {
			addFeatureToOutputSchema(e.getKey(), e.getValue());
		}
		addFeatureToOutputSchema(TEMP_SELECT_BY_FEATURE_NAME, TEMP_SELECT_BY_FEATURE_TYPE);
	}

	@Override
	public void setParameter(String name, Object value) {
		super.setParameter(name, value);
		if (ARGUMENT.parameterName.equals(name)) {
			selectByFeatureName = getArgumentFeatureName(ARGUMENT);
			updateOutputSchema();
		} else if (SELECT_CONDITION.equals(name)) {
			// Condition.valueOf accepts only the exact names "MAX" and "MIN"; any other string,
			// such as "max", throws IllegalArgumentException.
			condition = Condition.valueOf((String) value);
		}
	}

	@Override
	public void init(Object key) {
		best = null;
		// Any real value beats this sentinel except one equal to it; under MAX, a value of
		// Long.MIN_VALUE never replaces it.
		bestValue = (condition == Condition.MAX) ? Long.MIN_VALUE : Long.MAX_VALUE;
	}

	@Override
	public void aggregate(ExtractionResult result) {
		// initialize with first result in key group
		if (best == null) {
			// The first result becomes the winner even if it lacks the feature, so a group where
			// no result has it still outputs its first result, paired with the sentinel value.
			best = result;
		}

		// select best
		Feature feature = result.getFeature(selectByFeatureName);
		if (feature == null) {
			return;
		}
		// Only Long or Integer values are accepted; other types throw ClassCastException.
		long value = feature.getValue() instanceof Long ? (Long) feature.getValue() : (Integer) feature.getValue();
		switch (condition) {
		case MAX:
			// The strict comparison keeps the earliest of tied results: under MAX, the values 3,
			// 7, 7 select the second result, with bestValue 7.
			if (value > bestValue) {
				best = result;
				bestValue = value;
			}
			break;
		case MIN:
			if (value < bestValue) {
				best = result;
				bestValue = value;
			}
			break;
		}
	}

	@Override
	public void combine(ExtractionResult result) {
		// initialize with first result in key group
		if (best == null) {
			best = result;
		}

		// select best
		Feature feature = result.getFeature(TEMP_SELECT_BY_FEATURE_NAME);
		if (feature == null) {
			return;
		}
		// Partial outputs carry select_by as a Long, as written by output below.
		long value = (Long) feature.getValue();
		switch (condition) {
		case MAX:
			if (value > bestValue) {
				best = result;
				bestValue = value;
			}
			break;
		case MIN:
			if (value < bestValue) {
				best = result;
				bestValue = value;
			}
			break;
		}
	}

	@Override
	public ExtractionResult output() {
		ExtractionResult result = new ExtractionResult(getOutputSchema());
		if (best == null) {
			return result; // result without features
		}
		for (String featureName : getProjectedFeatures().keySet()) {
			Feature feature = best.getFeature(featureName);
			// Projected features absent from the winner are skipped rather than added as nulls.
			if (feature != null) {
				result.addFeature(feature);
			}
		}
		// add temp hidden feature
		result.addFeature(new Feature(TEMP_SELECT_BY_FEATURE_NAME, bestValue));
		return result;
	}

}
