package net.alribex.extractor;

import java.util.ArrayList;
import java.util.List;

import net.alribex.extractor.feature.ExtractionResult;

import org.apache.hadoop.conf.Configuration;

public abstract class AggregatorWithoutCombiner extends Aggregator {

  private Object key;
  /**
   * Holds every result since the last init in memory until output.
   */
  private final List<ExtractionResult> extractionResults = new ArrayList();

  public AggregatorWithoutCombiner(String name, Configuration config) {
    super(name, config);
  }

  @Override
  public void init(Object key) {
    this.key = key;
    // Clearing here keeps results of one key out of the next.
    extractionResults.clear();
  }

  @Override
  public void aggregate(ExtractionResult result) {
    extractionResults.add(result);
  }

  @Override
  public ExtractionResult output() {
    // Output can be repeated; the collected results stay until the next init.
    return aggregate(key, extractionResults);
  }

  /**
   * <p>
   * Aggregates all results collected since the last call to
   * <code>init</code> for the given key.
   * </p>
   *
   * @param results
   * @return
   */
  public abstract ExtractionResult aggregate(Object key, Iterable<ExtractionResult> results);
}
