/*
 * Sorts a number read from one column of a resource version into a numbered range and gives that
 * range's label. The value comes from the family and qualifier set by the argument column
 * parameter, meta:length by default, and only Long or Integer values are used. The index counts
 * how many separators the value reaches, and that index then picks a label from the labels array.
 * setParameter can replace the separators, the labels or the argument column before extract runs;
 * changing the column also rebuilds the input schema.
 */
package net.alribex.extraction.impl;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;

import org.apache.hadoop.conf.Configuration;

public class NumberRangeIndexExtractor extends Extractor {
  // Output Keys
  public static final String RANGE_INDEX = "rangeIndex";

  public static final String RANGE_LABEL = "rangeLabel";
  //parameter number range separators
  public static final String RANGE_SEPARATORS = "rangeSeparators";

  /**
   * Default boundaries; the loop in extract can return an index up to rangeSeparators.length, so
   * the labels need one more entry than there are separators (4 here, 5 labels).
   */
  private long[] rangeSeparators = new long[] { 1000, 10000, 100000, 1000000 };

  //range separators delimiter
  public static final String RANGE_SEPARATORS_DELIMITER = "[\\s,]+";

  //parameter range labels for separated number ranges
  public static final String RANGE_LABELS = "rangeLabels";

  private String[] rangeLabels = new String[] { "< 1KB", "1KB - 10KB",
      "10KB - 100KB", "100KB - 1MB", "> 1MB" };

  //range labels delimiter
  public static final String RANGE_LABELS_DELIMITER = ",";

  static final String UNKNOWN = "(unknown)";

  public static final String ARGUMENT_COLUMN = "argumentColumn";

  private String argumentCF = "meta";

  private String argumentQName = "length";

  private Class<?> argumentClass = Long.class;

  public NumberRangeIndexExtractor(String name, Configuration config) {
    super(name, config);
  }

  @Override
  protected void createInputSchema() {
    addFeatureToInputSchema("meta", "length", Long.class);
  }

  private void updateInputSchema() {
    // A fresh schema drops the previous column (meta:length at first) instead of adding a second
    // one beside it.
    inputSchema = new RowSchema();
    addFeatureToInputSchema(this.argumentCF, this.argumentQName,
                            this.argumentClass);
  }

  @Override
  protected void createOutputSchema() {
    addFeatureToOutputSchema(RANGE_INDEX, Integer.class.getName());
    addFeatureToOutputSchema(RANGE_LABEL, String.class.getName());
    addExpectedParameter(RANGE_SEPARATORS, String.class.getName());
    addExpectedParameter(RANGE_LABELS, String.class.getName());
  }

  @Override
  public boolean withTimeOut() {
    return false;
  }

  @Override
  public void setParameter(String name, Object value) {
    super.setParameter(name, value);

    if (RANGE_SEPARATORS.equals(name) && (value instanceof String)) {
      // Splits on any run of whitespace or commas, so "1000, 5000 20000" becomes three boundaries;
      // a part that is not a whole number makes Long.valueOf throw NumberFormatException.
      String[] separatorExpList = ((String) value)
          .split(RANGE_SEPARATORS_DELIMITER);
      rangeSeparators = new long[separatorExpList.length];
      for (int i = 0; i < rangeSeparators.length; i++) {
        this.rangeSeparators[i] = Long.valueOf(separatorExpList[i].trim());
      }
    } else if (RANGE_LABELS.equals(name)) {
      // Labels split only on commas, so they may contain spaces, as the defaults do.
      this.rangeLabels = ((String) value).split(RANGE_LABELS_DELIMITER);
      for (int i = 0; i < rangeLabels.length; i++) {
        this.rangeLabels[i] = rangeLabels[i].trim();
      }
    } else if (ARGUMENT_COLUMN.equals(name)) {
      // expected form: family:qualifier:className
      String[] argumenColumnExp = ((String) value).split(":");
      // A value without exactly three colon-separated parts is ignored, and the previous column
      // and schema stay in use.
      if (argumenColumnExp.length == 3) {
        argumentCF = argumenColumnExp[0];
        argumentQName = argumenColumnExp[1];

        try {
          argumentClass = Class.forName(argumenColumnExp[2]);
        } catch (ClassNotFoundException ex) {
          throw new RuntimeException("Class " + argumenColumnExp[2]
                                     + " is not found", ex);
        }

        updateInputSchema();
      }
    }
  }

  @Override
  public ExtractionResult extract(ResourceVersion resource)
  		throws ExtractionException {
  	ExtractionResult result = new ExtractionResult(getOutputSchema());

  	Object rawValue = resource.getQualifierValue(argumentCF, argumentQName);

  	Long value = null;
  	// Any other type, including null when the qualifier is absent, leaves value null and takes the
  	// unknown branch.
  	if(rawValue instanceof Long) {
  		value = (Long) rawValue;
  	} else if (rawValue instanceof Integer) {
  		value = ((Integer) rawValue).longValue();
  	} 

  	if (value != null) {
  		// Index is the count of leading separators the value is at least. With the defaults, 5000
  		// passes 1000, stops at 10000, and gives index 1 and "1KB - 10KB". 2000000 passes all
  		// four, giving index 4 and "> 1MB". This matches ranges only when the separators ascend.
  		int index = 0;
  		while (index < rangeSeparators.length
  				&& value >= rangeSeparators[index]) {
  			index++;
  		}
  		result.addFeature(new Feature(RANGE_INDEX, index));
  		result.addFeature(new Feature(RANGE_LABEL, rangeLabels[index]));
  	} else {
  		// -1 with "(unknown)" marks a missing or non-integer value, so every result carries both
  		// features.
  		result.addFeature(new Feature(RANGE_INDEX, -1));
  		result.addFeature(new Feature(RANGE_LABEL, UNKNOWN));
  	}

  	return result;
  }
}
