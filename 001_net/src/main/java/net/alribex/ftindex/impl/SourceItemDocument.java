/*
 * Describes the index document for a feed item that belongs to a source. It defines the field
 * mapping, with "source" as the parent type, and a map-based loader. The loader lets the
 * superclass copy the raw values, then derives the key, the parent link, a timestamp and an
 * ordering key from them. Loading from a ResourceVersion is rejected.
 */
package net.alribex.ftindex.impl;

import java.util.Map;

import net.alribex.ftindex.FTDocument;
import net.alribex.hbase.ResourceVersion;

public class SourceItemDocument extends FTDocument {

  public static final String SOURCE_ITEM_INDEX_TYPE = "source_item";

  private static final String RESOURCE_NAME_ROOT     = "im.platform.item.";

  public static final String HOSTS_REF               = RESOURCE_NAME_ROOT + "ft.hosts";
  public static final String CLUSTER_NAME_REF        = RESOURCE_NAME_ROOT + "ft.clustername";
  public static final String ENGINE_TYPE_REF         = RESOURCE_NAME_ROOT + "ft.engine";
  public static final String INDEXER_CLASS_NAME_REF  = RESOURCE_NAME_ROOT + "ft.indexerclass";
  public static final String SEARCHER_CLASS_NAME_REF = RESOURCE_NAME_ROOT + "ft.sercherclass";
  public static final String INDEX_WRITE_NAME_REF    = RESOURCE_NAME_ROOT + "ft.indexname.write";
  public static final String INDEX_READ_NAME_REF     = RESOURCE_NAME_ROOT + "ft.indexname.read";
  public static final String INDEX_TYPE_REF          = RESOURCE_NAME_ROOT + "ft.indextype";
  public static final String DOC_CLASS_NAME_REF      = RESOURCE_NAME_ROOT + "ft.docclass";

  /**
   * url, source_url and item_order_key are not analyzed, so each matches only as a whole string.
   * image_urls is stored but not indexed. Title and description use the shared text analyzer.
   */
  public static final Mapping MAPPING = MAPPING(
          "source",
          DATA_FIELD("url")
              .NOT_ANALYZED(),
          DATA_FIELD("source_url")
              .NOT_ANALYZED(),
          DATA_FIELD("timestamp")
              .TYPE(Long.class),
          // item_order_key is the concatenation of source_url and inv_timestamp
          DATA_FIELD("item_order_key")
              .NOT_ANALYZED(),
          DATA_FIELD("image_urls")
              .NOT_INDEX(),
          DATA_FIELD("published")
              .TYPE(Long.class),
          DATA_FIELD("updated")
              .TYPE(Long.class),
          DATA_FIELD("crawled")
              .TYPE(Long.class),
          DATA_FIELD("shingle")
              .TYPE(Long.class),
          DATA_FIELD("title")
              .ANALYZER(ResourceDocument.TEXT),
          DATA_FIELD("author"),
          DATA_FIELD("description")
              .ANALYZER(ResourceDocument.TEXT),
          DATA_FIELD("categories")
          );

  @Override
  public Mapping getMapping() {
    return MAPPING;
  }

  /**
   * The same space delimiter joins both the document key and item_order_key.
   */
  public static final String KEY_DELIMITER = " ";

  @Override
  public void setValuesFrom(Map<String, Object> keyValues) {
    super.setValuesFrom(keyValues);

    String itemUrl = (String) keyValues.get("url");
    String sourceUrl = (String) keyValues.get("source_url");
    // Example: source "s" and item "u" give key "s u", so one item URL listed under two sources
    // yields two distinct documents.
    this.setKey(sourceUrl + KEY_DELIMITER + itemUrl);
    // the mapping names "source" as the parent type: an item's parent is its source, keyed by its url
    this.setParent(sourceUrl);
    // The timestamp falls back from updated to published to crawled. crawled is divided by 1000,
    // so 5000 becomes 5.
    Long timestamp = (Long) keyValues.get("updated");
    if (timestamp == null) {
      timestamp = (Long) keyValues.get("published");
    }
    if (timestamp == null) {
      timestamp = (Long) keyValues.get("crawled") / 1000;
    }
    this.setFieldValue("timestamp", timestamp);
    // Subtracting from a fixed constant reverses the order: timestamps 100 and 200 give 9999999900
    // and 9999999800. The newer item therefore sorts first when the keys are compared as strings,
    // as long as the inverted values have the same number of digits.
    final long inv_timestamp = 10000000000L - timestamp;
    this.setFieldValue("item_order_key", sourceUrl + KEY_DELIMITER + inv_timestamp);
  }

  @Override
  public void setValuesFrom(ResourceVersion resVersion) {
    // These documents can only be built from key/value maps.
    throw new UnsupportedOperationException("Not supported");
  }

}
