package net.alribex.views;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.alribex.extractor.AggregatesResultsOfVersions;
import net.alribex.extractor.AggregationKey;
import net.alribex.extractor.Aggregator;
import net.alribex.extractor.AggregatorWithCombiner;
import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.AggregationKeySchema;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.Resource;
import net.alribex.hbase.Version;
import net.alribex.views.outputpipe.AggregationOutputPipe;
import net.alribex.views.outputpipe.GroupByOutputPipe;
import net.alribex.views.outputpipe.OutputPipe;

import org.apache.hadoop.hbase.filter.Filter;

/**
 * Group resources by feature values and aggregates data at key level.
 *
 */
public class AggregationView extends AbstractView {

	/**
	 * Fixed version stamped on aggregated results, so they share one version rather than any
	 * source row's version.
	 */
	public static final Version AGGREGATION_RESULT_VERSION = new Version(1988L);

	public static final String AGGREGATION_KEY_FEATURE = "aggKey";

	private ExtractionView extractionView;
	private List<AggregationKeySchema> keySchemas;
	private List<List<Aggregator>> aggregatorLists;
	private List<Boolean> useCombinerList;

	private boolean hasExtractorsAggregatingResultsOfVersions;

	/**
	 * Constructor
	 */
	public AggregationView() {
		aggregateView = true;
		keySchemas = new ArrayList<AggregationKeySchema>();
		aggregatorLists = new ArrayList<List<Aggregator>>();
		useCombinerList = new ArrayList<Boolean>();
	}

	@Override
	public void processRow(Resource row) throws ClassNotFoundException, InstantiationException, IllegalAccessException, IOException {
		// Extraction must run first: the version pruning below works on the results this call
		// leaves in the extraction view's pipe.
		extractionView.processRow(row);

		// Extractors aggregrating results of all version of a feature
		// -> select only the last version and remove the other
		if (hasExtractorsAggregatingResultsOfVersions()) {
			Map<Version, ExtractionResult> er = extractionView.getOutputPipe().getExtractionResult();

			// Only when there are extraction results
			if (er.size() > 0) {
				// Get the last result
				Version latest = new Version(0L);
				// Starts from version 0, so "latest" is the highest key; for versions 3, 7 and 5
				// it ends at 7.
				for (Version v : er.keySet()) {
					if (latest.compareTo(v) < 0) latest = v;
				}

				// Save resut of latest version
				ExtractionResult latestResult = er.get(latest);
				// The map is cleared even if the latest version has no result, so older versions
				// are never grouped in its place.
				er.clear();

				// Edge : No result for latest version (due to error in extractor)
				if (latestResult != null) {
					er.put(latest, latestResult);
				}
			}
		}

		// Group results
		extractionView.getOutputPipe().flushResult();

		// Drops this row's results after flushing, so they do not leak into the next row's
		// grouping.
		extractionView.getOutputPipe().destroyExtractionResult();
	}

	/**
	 * Aggregators are shared per aggregation id, so groups with the same id must be processed one
	 * at a time.
	 */
	public void processGroup(AggregationKey key, Iterable<ExtractionResult> group) throws ExtractionException {
		// Aggregate features
		aggregate(key, group);

		// Get aggregated ExtractionResults to output to Pipeline
		List<ExtractionResult> result = getAggregatedResult(key);

		// Output
		outputResultToPipeline(key, result);
	}

	public void combineGroupResults(AggregationKey key, Iterable<List<ExtractionResult>> results) {
		// Combine aggregatable features
		combine(key, results);

		// Get aggregated ExtractionResults to output to Pipeline
		List<ExtractionResult> result = getAggregatedResult(key);

		// Output
		outputResultToPipeline(key, result);
	}

	/** Use aggregator projections to rename features when writing result to file */
	private void outputResultToPipeline(AggregationKey key, List<ExtractionResult> result) {
		List<Aggregator> aggregators = getAggregators(key.getAggregationId());

		// Results are matched to aggregators by position; result must hold one entry per
		// aggregator, in the same order.
		for (int i = 0; i < aggregators.size(); i++) {
			Aggregator aggregator = aggregators.get(i);
			ExtractionResult er = result.get(i);
			Map<String, String> exportedFeatures = aggregator.getProjectedFeatures();

			for (String featureName : exportedFeatures.keySet()) {
				Feature feature = er.getFeature(featureName);

				if (feature == null) {
					//If the feature is "null", the projection task is done
					//by the outputpipe (using the key) but if the feature is
					//not "null" we have to change its location
					continue;
				}

				//The first arg of addToResult becomes the value of
				//the feature "AggregationView.AGGREGATION_KEY_FEATURE"
				((AggregationOutputPipe) outputPipe).addToResult(aggregator.getName(), feature);
			}
		}
	}


	/**
	 * Key schemas with equal extraction schemas share one aggregation id and one aggregator list;
	 * ids are list indexes, so 0, 1, 2 in order of first appearance.
	 */
	public void addAggregation(AggregationKeySchema keySchema, List<Aggregator> aggregators) {
		int aggregationId = -1;

		// Check if we already have the same key schema
		for (AggregationKeySchema s : keySchemas) {
			if (s.getExtractionSchema().equals(keySchema.getExtractionSchema())) {
				// Found keySchema identical!
				aggregationId = s.getAggregationId();
				break;
			}
		}

		if (aggregationId == -1) {
			// Add a new key schema if none already exist
			aggregationId = keySchemas.size();
			keySchemas.add(keySchema);
			// These three lists are indexed by aggregation id and must grow together.
			aggregatorLists.add(new ArrayList<Aggregator>(aggregators.size()));
			useCombinerList.add(false);
		}

		// Set key schema id
		keySchema.setAggregationId(aggregationId);

		// Add the aggregators
		aggregatorLists.get(aggregationId).addAll(aggregators);

		// Set combiner state
		aggregators = aggregatorLists.get(aggregationId);
		// Recomputed over the whole merged list, so one non-combiner aggregator added later turns
		// the combiner off for every aggregator under that id.
		boolean isCumulative = true;

		for (Aggregator aggregator : aggregators) {
			if ( ! (aggregator instanceof AggregatorWithCombiner) ) { // Not a cumulative aggregator
				isCumulative = false;
				break;
			}
		}

		useCombinerList.set(aggregationId, isCumulative);
	}


	public GroupByOutputPipe getGroupOutputPipe() {
		return (GroupByOutputPipe) extractionView.getOutputPipe();
	}

	@Override
	public Filter getFilter() {
		return this.extractionView.getFilter();
	}

	public void setExtractionView(ExtractionView extrView) {
		this.extractionView = extrView;

		// Reset first so a replaced extraction view does not keep the previous view's flag.
		this.hasExtractorsAggregatingResultsOfVersions = false;
		// Check if there is an extractor aggregating results of versions
		for (Extractor e : extractionView.getExtractors()) {
			if (e instanceof AggregatesResultsOfVersions) {
				this.hasExtractorsAggregatingResultsOfVersions = true;
				return;
			}
		}
	}

	public ExtractionView getExtractionView() {
		return extractionView;
	}


	public boolean hasExtractorsAggregatingResultsOfVersions() {
		return hasExtractorsAggregatingResultsOfVersions;
	}


	public int numAggregations() {
		return keySchemas.size();
	}

	public List<AggregationKeySchema> getKeySchemas() {
		return keySchemas;
	}

	public AggregationKeySchema getKeySchema(int aggregationId) {
		return keySchemas.get(aggregationId);
	}

	public List<Aggregator> getAggregators(int aggregationId) {
		return aggregatorLists.get(aggregationId);
	}

	public List<Aggregator> getAggregators(AggregationKeySchema keySchema) {
		return getAggregators(keySchema.getAggregationId());
	}


	public boolean useCombiner(int aggregationId) {
		return useCombinerList.get(aggregationId);
	}

	public boolean isCumulative(AggregationKeySchema keySchema) {
		return useCombiner(keySchema.getAggregationId());
	}

	public void setOutputPipe(OutputPipe outputPipe) {
		// outputResultToPipeline casts outputPipe to AggregationOutputPipe, so other pipe types
		// are rejected here.
		if (!(outputPipe instanceof AggregationOutputPipe)) {
			throw new IllegalArgumentException("Only classes extending " + AggregationOutputPipe.class.getSimpleName() + " are allowed");
		}
		this.outputPipe = outputPipe;
	}


	/*
	 * Aggregation is done in here
	 */
	public void aggregate(AggregationKey key, Iterable<ExtractionResult> group) {
		int aggregationId = key.getAggregationId();
		List<Aggregator> aggregators = getAggregators(aggregationId);

		// Init aggregators with key features
		for (Aggregator aggregator : aggregators) {
			// init resets each aggregator to this key before use, since the same instances serve
			// every group of this id.
			aggregator.init(key);
		}

		// ExtractionResults in group have same key
		for (ExtractionResult er : group) {
			for (Aggregator aggregator : aggregators) {
				aggregator.aggregate(er);
			}
		}
	}


	/**
	 * Only valid when useCombiner is true for this id: every aggregator is cast to
	 * AggregatorWithCombiner. Each list in results holds one entry per aggregator, in aggregator
	 * order.
	 */
	public void combine(AggregationKey key, Iterable<List<ExtractionResult>> results) {
		int aggregationId = key.getAggregationId();
		List<Aggregator> aggregators = getAggregators(aggregationId);

		// Init aggregators with key features
		for (Aggregator aggregator : aggregators) {
			aggregator.init(key);
		}

		// Combine results of different versions or shards of resources
		for (List<ExtractionResult> combined : results) {
			for (int i = 0; i < aggregators.size(); i++) {
				ExtractionResult er = combined.get(i);
				AggregatorWithCombiner ca = (AggregatorWithCombiner) aggregators.get(i);
				ca.combine(er);
			}
		}
	}

	/**
	 * Merges two partial results position by position; r1 and r2 must each hold one entry per
	 * aggregator. Each aggregator is re-initialised, so its earlier state is lost.
	 */
	public List<ExtractionResult> combine(AggregationKey key, List<ExtractionResult> r1, List<ExtractionResult> r2) {
		int aggregationId = key.getAggregationId();
		List<Aggregator> aggregators = getAggregators(aggregationId);
		List<ExtractionResult> intermediate = new ArrayList<ExtractionResult>(aggregators.size());

		for (int i = 0; i < aggregators.size(); i++) {
			AggregatorWithCombiner ca = (AggregatorWithCombiner) aggregators.get(i);
			ca.init(key);
			ca.combine(r1.get(i));
			ca.combine(r2.get(i));
			intermediate.add(ca.outputCombinerResult());
		}

		return intermediate;
	}

	/**
	 * Reads the current combiner state; call after combine or aggregate on the same key.
	 */
	public List<ExtractionResult> getCombinerResult(AggregationKey key) {
		int aggregationId = key.getAggregationId();
		List<Aggregator> aggregators = getAggregators(aggregationId);
		List<ExtractionResult> intermediate = new ArrayList<ExtractionResult>(aggregators.size());

		for (Aggregator aggregator : aggregators) {
			intermediate.add(((AggregatorWithCombiner) aggregator).outputCombinerResult());
		}

		return intermediate;
	}

	public List<ExtractionResult> getAggregatedResult(AggregationKey key) {
		int aggregationId = key.getAggregationId();
		List<Aggregator> aggregators = getAggregators(aggregationId);
		List<ExtractionResult> aggregated = new ArrayList<ExtractionResult>(aggregators.size());

		for (Aggregator aggregator : aggregators) {
			aggregated.add(aggregator.output());
		}

		return aggregated;
	}
}
