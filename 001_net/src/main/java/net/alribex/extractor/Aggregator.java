package net.alribex.extractor;

import net.alribex.extractor.feature.ExtractionResult;

import org.apache.hadoop.conf.Configuration;

/**
 * Reduces many extraction results into one; init, aggregate and output may cycle several times on
 * one instance.
 */
public abstract class Aggregator extends Processor {

  public Aggregator(String name, Configuration config) {
    super(name, config);
  }

  /**
   * <p>Prepares the aggregator for a run. The methods
   * <code>aggregate</code> and <code>output</code> can be run successively
   * several times. This method is called before the first call to aggregate
   * after a call to output.</p>
   *
   * @param key
   */

  abstract public void init(Object key);

  /**
   * <p>Aggregate the given extraction result into this aggregator. See
   * <code>init</code> and <code>output</code> for how this method is exploited
   * withing the aggregation process.</p>
   *
   * @param result
   */
  abstract public void aggregate(ExtractionResult result);

  /**
   * <p>Output the results for the current instance. This method can be called
   * multiple times.</p>
   *
   * @return an extraction result
   */
  abstract public ExtractionResult output();

  /**
   * Type of features accepted as arguments by this aggregator.
   */
  public Argument[] arguments() {
    return Argument.NONE;
  }

  @Override
  protected void initSchema() {
    super.initSchema();
    // Each declared argument becomes a required String parameter holding the name of the feature
    // it reads.
    for (Argument argument : arguments()) {
      addExpectedParameter(argument.parameterName, "java.lang.String");
    }
  }

  protected String getArgumentFeatureName(Argument argument) {
    // Returns the configured feature name, not the feature value.
    return (String)getParameter(argument.parameterName);
  }

  public static class Argument {

    private static final String[] NUMERIC_TYPES = new String[]{
      Long.class.getName(),
      Integer.class.getName(),
      Double.class.getName(),
      Float.class.getName()
    };
    private static final String[] COMPARABLE_TYPES = new String[]{
      Long.class.getName(),
      Integer.class.getName(),
      Double.class.getName(),
      Float.class.getName(),
      String.class.getName()
    };
    /**
     * Empty on purpose of the compatible check: an empty list accepts every type.
     */
    private static final String[] COUNTABLE_TYPES = new String[]{

    };

    public static final String DEFAULT_NAME = "Input";
    public static final String DEFAULT_PARAM_NAME = "argumentFeature";
    public static final Argument[] NONE = new Argument[0];
    /** Numeric input argument (integers and floating point numbers). */
    public static final Argument NUMERIC = Argument.NUMERIC(DEFAULT_NAME, DEFAULT_PARAM_NAME);
    /** Sortable input argument. */
    public static final Argument COMPARABLE = Argument.COMPARABLE(DEFAULT_NAME, DEFAULT_PARAM_NAME);
    /**
     * COUNTABLE therefore accepts any feature type.
     */
    public static final Argument COUNTABLE = Argument.COUNTABLE(DEFAULT_NAME, DEFAULT_PARAM_NAME);
    public final String name;
    public final String parameterName;
    public final String[] acceptableTypes;

    public Argument(String name, String parameterName, String[] acceptableTypes) {
      this.name = name;
      this.parameterName = parameterName;
      this.acceptableTypes = acceptableTypes;
    }

    public boolean compatible(String type) {
      // No listed types means no restriction.
      if (acceptableTypes.length == 0) {
        return true;
      }
      for (String acceptable : acceptableTypes) {
        // Types are compared as fully qualified class names, e.g. "java.lang.Long".
        if (acceptable.equals(type)) {
          return true;
        }
      }
      return false;
    }

    /** Numeric input argument (integers and floating point numbers). */
    public static Argument NUMERIC(String name, String parameterName) {
      return new Argument(name, parameterName, NUMERIC_TYPES);
    }

    public static Argument COMPARABLE(String name, String parameterName) {
      return new Argument(name, parameterName, COMPARABLE_TYPES);
    }

    public static Argument COUNTABLE(String name, String parameterName) {
      return new Argument(name, parameterName, COUNTABLE_TYPES);
    }
  }
}
