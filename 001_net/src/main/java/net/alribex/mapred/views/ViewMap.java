package net.alribex.mapred.views;

import java.util.TreeMap;

import net.alribex.hbase.RowSchema;
import net.alribex.views.ExtractionView;

import org.apache.hadoop.hbase.util.Pair;

/**
 * The views of a mapper by name, each with its output schema. Iteration follows the sorted view
 * names, which is the order the views run in.
 */
public class ViewMap extends TreeMap<String, Pair<ExtractionView, RowSchema>> {

  private static final long serialVersionUID = 1L;

  /**
   * A second view under the same name replaces the first one.
   */
  public void putView(String viewName, ExtractionView view, RowSchema schema) {
    put(viewName, new Pair<ExtractionView, RowSchema>(view, schema));
  }

  /**
   * The view registered under the name, or null.
   */
  public ExtractionView getView(String viewName) {
    // Missing names give null rather than failing.
    Pair<ExtractionView, RowSchema> entry = get(viewName);
    return entry == null ? null : entry.getFirst();
  }
}
