/*
 * Runs an aggregation view as a MapReduce job over HBase rows: the job object builds the scan from
 * the view's extraction filter and input columns, the mapper turns each row into (AggregationKey,
 * result list) pairs, and the reducer folds each group into one text line. Both task types rebuild
 * their own view from the JSON held in the job configuration under VIEW_CONFIG_KEY, and their
 * setup fails if it cannot be decoded. With in-mapper combining on, the mapper buffers partial
 * results per aggregation and key and writes them in batches, and the reducer merges those lists
 * for cumulative key schemas.
 */
package net.alribex.mapred.aggregation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.alribex.extractor.AggregationKey;
import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.feature.AggregationKeySchema;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.FeatureGroup;
import net.alribex.hbase.Resource;
import net.alribex.hbase.RowSchema;
import net.alribex.mapred.ImrReducerGeneric;
import net.alribex.mapred.ResourceMapReduceHBaseInSpec;
import net.alribex.views.AggregationView;
import net.alribex.views.AggregationViewFactory;
import net.alribex.views.ExtractionView;
import net.alribex.views.outputpipe.AggregationOutputPipe;
import net.alribex.views.outputpipe.GroupByOutputPipe;
import net.alribex.views.outputpipe.OutputPipeFactory;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.Reducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HBase MapReduce Job using the {@link AggregationView}. The Mapper generates
 * {@link AggregationKey} objects, associated with lifted
 * {@link ExtractionResult} objects.
 * <p>
 * The {@link Reducer} gathers all {@link ExtractionResult}s of the same group
 * and apply the aggregation.
 */
public class AggregationViewComputation
        extends
        ResourceMapReduceHBaseInSpec<AggregationKey, ExtractionResultListWritable, Text, Text, OutputFormat<Text, Text>> {
    private static final Logger LOG = LoggerFactory.getLogger(AggregationViewComputation.class);
    /**
     * Number of mapped records between two status updates; progress is reported at 1000, 2000 and
     * so on.
     */
    private static final int CONTEXT_UPDATE_INTERVAL = 1000;
    /**
     * Rows fetched per scanner call, passed to Scan.setCaching.
     */
    private static final int SCAN_CACHE_SIZE = 20;

    // the configuration key used to store the json representation of the
    // aggregation view
    public static final String VIEW_CONFIG_KEY = "aggregation.view";
    /**
     * View held by the job-side instance; only the scan and schema methods use it, while the tasks
     * decode their own copy.
     */
    private AggregationView aggView;
    /**
     * Boolean switch read by both mapper and reducer, defaulting to true in each; the two must
     * agree, since it decides whether values are partial lists or single results.
     */
    public static final String IN_MAPPER_COMBINE_ENABLE_KEY = "aggregation.inmappercombine.enable";
    /**
     * Integer bound on distinct buffered keys before the mapper flushes; falls back to
     * DEFAULT_MAX_IN_MAPPER_COMBINE_SIZE.
     */
    public static final String IN_MAPPER_COMBINE_SIZE_KEY = "aggregation.inmappercombine.size";
    private static final int DEFAULT_MAX_IN_MAPPER_COMBINE_SIZE = 2048;

    /**
     * Constructor
     * 
     * @param aggView
     *            the aggregation view to compute
     */
    public AggregationViewComputation(AggregationView aggView) {
        this.aggView = aggView;
    }

    @Override
    public String[] getRequiredColumnFamilies() {
        // No whole families are requested; getScanObject instead adds each needed column one by
        // one.
        return new String[]{};
    }

    @Override
    public Class<? extends Mapper<Text, Resource, AggregationKey, ExtractionResultListWritable>> getMapperClass()
            throws ClassNotFoundException {
        return AggregationMapper.class;
    }

    @Override
    public Class<? extends Reducer<AggregationKey, ExtractionResultListWritable, Text, Text>> getReducerClass()
            throws ClassNotFoundException {
        return AggregationReducer.class;
    }

    @Override
    public Scan getScanObject() {
        Scan scan = super.getScanObject();

        // set the filter to the scan object
        scan.setFilter(aggView.getExtractionView().getFilter());

        // add the required columns
        RowSchema schema = getInputSchema();
        // Every family and qualifier of the view's input schema becomes an explicit column, so
        // only those cells are shipped to the mapper.
        for (String family : schema.getFamilyNames())
            for (String qualifier : schema.getQualifierNames(family))
                scan.addColumn(Bytes.toBytes(family), Bytes.toBytes(qualifier));

        // number of rows fetched per scanner call
        scan.setCaching(SCAN_CACHE_SIZE);

        // Reading all cell versions is needed only when some extractor aggregates across versions;
        // otherwise one version keeps the scan smaller.
        if (aggView.hasExtractorsAggregatingResultsOfVersions())
            // we need all versions
            scan.setMaxVersions();
        else
            // no need for older versions
            scan.setMaxVersions(1);

        return scan;
    }

    /**
     * The view's input fields serve both as the scanned columns and as the add-on schema, so both
     * stay in step.
     */
    private RowSchema getInputSchema() {
        ExtractionView view = aggView.getExtractionView();
        return view.getInputFields();
    }

    @Override
    public RowSchema getAddOnSchema() {
        return getInputSchema();
    }

    /**
     * A mapper that filter the resource records and generate
     * {@link ExtractionResultListWritable} associated with arbitrary
     * {@link AggregationKey}. The pairs ({@link AggregationKey},
     * {@link ExtractionResultListWritable}) are output by the mapper in order
     * to be grouped by key.
     *
     */
    public static class AggregationMapper
            extends Mapper<Text, Resource, AggregationKey, ExtractionResultListWritable> {
        private AggregationViewFactory aggFactory;
        private AggregationView aggView;
        private long recordsProcessed = 0;
        private long recordsNullEmit = 0;
        /**
         * Combine buffer, one map per aggregation indexed by aggregationId, from key to its
         * partially combined results; created only when combining is enabled.
         */
        private List<Map<AggregationKey, List<ExtractionResult>>> inMapperCombined;
        private int maxInMapperCombineSize;
        private boolean inMapperCombineEnable;
        /**
         * Count of distinct keys added across all maps since the last flush; updates to keys
         * already buffered do not raise it.
         */
        private int inMapperCombineSize;

        /**
         * Initializes the object from the job configuration
         */
        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            String viewJson = context.getConfiguration().get(VIEW_CONFIG_KEY);

            aggFactory = new AggregationViewFactory("Aggregation - Map");
            try {
                // The configuration value must have been set by the job submitter; a null or
                // malformed value ends here and fails the task.
                aggFactory.decode(viewJson);
                aggView = aggFactory.instantiateView(context.getConfiguration());
            }
            catch (Exception e) {
                throw new RuntimeException("Could not decode view", e);
            }

            Configuration conf = context.getConfiguration();

            // Combining is on unless the configuration sets it to false.
            inMapperCombineEnable = conf.getBoolean(IN_MAPPER_COMBINE_ENABLE_KEY, true);
            if (inMapperCombineEnable) {
                // init combine buffer
                maxInMapperCombineSize = conf.getInt(IN_MAPPER_COMBINE_SIZE_KEY,
                        DEFAULT_MAX_IN_MAPPER_COMBINE_SIZE);
                initInMapperCombinerBuffer();
            }
        }

        /**
         * Reuses the list after a flush but always fills it with fresh maps, one per aggregation,
         * so the maps already written out are not touched again.
         */
        private void initInMapperCombinerBuffer() {
            if (inMapperCombined == null)
                inMapperCombined = new ArrayList<Map<AggregationKey, List<ExtractionResult>>>(aggView.numAggregations());
            else
                inMapperCombined.clear();

            for (int i = 0; i < aggView.numAggregations(); i++)
                inMapperCombined.add(new HashMap<AggregationKey, List<ExtractionResult>>());

            inMapperCombineSize = 0;
        }

        /**
         * Call the aggregation view on the record, and store all emitted pair
         * (key, result) in the HBase context.
         */
        @Override
        protected void map(Text key, Resource value, Context context)
                throws IOException, InterruptedException {
            try {
                // The row's results land in the view's group output pipe, which the loop below
                // reads. Reflection errors are only logged, so the row is still counted and
                // whatever the pipe holds is still emitted.
                aggView.processRow(value);
            }
            catch (ClassNotFoundException e) {
                LOG.error("Could not process aggregation view", e);
            }
            catch (InstantiationException e) {
                LOG.error("Could not process aggregation view", e);
            }
            catch (IllegalAccessException e) {
                LOG.error("Could not process aggregation view", e);
            }

            recordsProcessed++;

            // write output

            GroupByOutputPipe pipe = aggView.getGroupOutputPipe();

            for (int aggregationId = 0; aggregationId < aggView.numAggregations(); aggregationId++) {
                AggregationKeySchema keySchema = aggView.getKeySchema(aggregationId);
                Set<AggregationKey> keys = pipe.getKeys(keySchema);
                // Counted once per aggregation that yields no key, so with 3 aggregations and keys
                // for only one of them a row adds 2.
                if (keys.isEmpty())
                    recordsNullEmit++;
                for (AggregationKey aggregationKey : keys) {
                    FeatureGroup group = pipe.getKeyFeatureGroup(keySchema, aggregationKey);

                    // Combining applies only where both the job switch and the aggregation allow
                    // it; other aggregations send each result as its own one-element writable.
                    if (inMapperCombineEnable && aggView.useCombiner(aggregationId)) {

                        // The group is first aggregated on its own, then merged with any list
                        // already buffered for the same key.
                        aggView.aggregate(aggregationKey, group.getGroup());
                        List<ExtractionResult> intermediate = aggView.getCombinerResult(aggregationKey);
                        List<ExtractionResult> stored = inMapperCombined.get(aggregationId).get(aggregationKey);

                        if (stored != null) {
                            stored = aggView.combine(aggregationKey, intermediate, stored);
                        }
                        else {
                            // A flush happens only when a new key arrives and the counter already
                            // exceeds the limit: with 2048, keys 1 to 2049 are buffered, the
                            // 2050th triggers the flush and starts the new batch at 1.
                            if (inMapperCombineSize > maxInMapperCombineSize)
                                flushInMapperCombineResult(context);
                            inMapperCombineSize++;
                            stored = intermediate;
                        }

                        // After a flush the get returns the newly created map, so the new key goes
                        // into the fresh buffer.
                        inMapperCombined.get(aggregationId).put(aggregationKey, stored);
                    }
                    else
                        for (ExtractionResult feature : group.getGroup()) {
                            context.write(aggregationKey, new ExtractionResultListWritable(feature));
                        }

                }
            }

            // Key groups must be cleared so this row's results are not emitted again with the next
            // row.
            pipe.clearKeyGroups();

            if (recordsProcessed % CONTEXT_UPDATE_INTERVAL == 0) {
                logProgress(context);
            }
        }

        protected void flushInMapperCombineResult(Context context)
                throws IOException, InterruptedException {
            // Without combining the buffer was never created, so there is nothing to write.
            if (!inMapperCombineEnable) return;

            LOG.info("In mapper combiner: size=" + inMapperCombineSize + ". flush buffer");
            for (Map<AggregationKey, List<ExtractionResult>> combined : inMapperCombined) {
                for (Map.Entry<AggregationKey, List<ExtractionResult>> e : combined.entrySet()) {
                    // Each buffered key is written once with its whole list of partial results.
                    context.write(e.getKey(), new ExtractionResultListWritable(e.getValue()));
                }
            }

            initInMapperCombinerBuffer();

        }

        @Override
        protected void cleanup(Context context) throws IOException, InterruptedException {
            // Keys buffered since the last flush would be lost if they were not written before the
            // task ends.
            flushInMapperCombineResult(context);

            super.cleanup(context);

            logProgress(context);
        }

        private void logProgress(Context ctx) {
            ctx.setStatus("recordsProcessed: " + recordsProcessed + ", recordsNullEmit: "
                    + recordsNullEmit);
            LOG.info("recordsProcessed: " + recordsProcessed + ", recordsNullEmit: "
                    + recordsNullEmit);
        }
    }

    /**
     * The reducer applies the {@link AggregationView} to the iterable list of
     * {@link ExtractionResult} of a group, and emits the text of the
     * aggregated result with an empty key.
     */
    public static class AggregationReducer
            extends ImrReducerGeneric<AggregationKey, ExtractionResultListWritable, Text, Text> {
        private AggregationViewFactory aggFactory;
        private AggregationView aggView;
        private boolean inMapperCombineEnable;

        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            String viewJson = context.getConfiguration().get(VIEW_CONFIG_KEY);

            // The view's output pipe is built as an AggregationOutputPipe, which reduce relies on
            // when it casts getOutputPipe.
            OutputPipeFactory pipeFactory = new OutputPipeFactory("test",
                    AggregationOutputPipe.class.getName());

            aggFactory = new AggregationViewFactory("Aggregation - Map");
            try {
                aggFactory.decode(viewJson);
                aggFactory.setOutputPipeFactory(pipeFactory);
                aggView = aggFactory.instantiateView(context.getConfiguration());
            }
            catch (Exception e) {
                throw new RuntimeException("Could not decode view", e);
            }

            Configuration conf = context.getConfiguration();

            inMapperCombineEnable = conf.getBoolean(IN_MAPPER_COMBINE_ENABLE_KEY, true);
        }

        @Override
        protected void reduce(AggregationKey key, Iterable<ExtractionResultListWritable> iter,
                Context ctx) throws IOException, InterruptedException {

            // The aggregation id carried in the key picks which key schema, and so which
            // aggregation, applies to this group.
            AggregationKeySchema keySchema = aggView.getKeySchema(key.getAggregationId());

            // gives the output key to the aggregation view

            AggregationOutputPipe out = (AggregationOutputPipe) aggView.getOutputPipe();
            // The pipe must know the current key before the group is processed so that the
            // rendered text belongs to it.
            out.setAggregationKey(key);

            try {
                // For cumulative schemas with combining on, each value is read as a list of
                // partial results; otherwise each value is read as a single result.
                boolean doCombine = inMapperCombineEnable && aggView.isCumulative(keySchema);

                if (doCombine) {
                    Iterable<List<ExtractionResult>> results = ExtractionResultListWritable
                            .getExtractionResultListIterable(iter);
                    aggView.combineGroupResults(key, results);

                }
                else {
                    Iterable<ExtractionResult> results = ExtractionResultListWritable
                            .getExtractionResultIterable(iter);
                    aggView.processGroup(key, results);

                }
            }
            catch (ExtractionException e) {
                // Processing errors are logged and the pipe's current text is still written for
                // this key.
                LOG.error("Error during processing", e);
            }

            // get and release the extraction result
            String result = out.getText();
            // The result is released after reading its text so the next key starts from an empty
            // pipe.
            out.destroyExtractionResult();

            // Every group yields exactly one line, written under an empty key.
            ctx.write(new Text(), new Text(result));
        }

        @Override
        protected void cleanup(Context context) throws IOException, InterruptedException {
            super.cleanup(context);
        }

    }

}
