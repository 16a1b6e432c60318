package net.alribex.extractor;

import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.ExtractionSchema;

import org.apache.hadoop.conf.Configuration;

public abstract class AggregatorWithCombiner extends Aggregator {

  public AggregatorWithCombiner(String name, Configuration config) {
    super(name, config);
  }

  /**
   * <p>Aggregate this result with the current result. Does not return
   * anything.</p>
   *
   * @param result
   */
  abstract public void combine(ExtractionResult result);

  /**
   * <p>Like <code>output()</code> it outputs the current results of
   * aggregation. Can be used in combination with <code>combine</code> method </p>
   *
   * @return
   */
  public ExtractionResult outputCombinerResult() {
    // By default the combiner result is the ordinary output.
    return output();
  }

  private boolean useDifferentSchemaForCombiner = true;
  //default combine-schema is the same as the output-schema
  protected ExtractionSchema combinerSchema;

  protected void addFeatureToCombinerSchema(String featureName, String featureType) {
    combinerSchema.addFeature(featureName, featureType);
  }

  public ExtractionSchema getCombinerSchema() {
    // Falls back to the output schema unless a subclass overrides createCombinerSchema without
    // calling this default.
    return useDifferentSchemaForCombiner ? combinerSchema : outputSchema;
  }

  protected void createCombinerSchema() {
    // The default declares that no separate combiner schema is used.
    useDifferentSchemaForCombiner = false;
  }

  @Override
  protected void initSchema() {
    super.initSchema();
    // Created before createCombinerSchema so overrides can add features to it.
    this.combinerSchema = new ExtractionSchema();
    createCombinerSchema();
  }
}
