/*
 * Defines the index document for tweet resources: its own flat mapping, a key built from the
 * version timestamp and the resource key, and accessors that split that key apart again. Loading
 * copies the inherited values, then adds the timestamp and a site field derived from the key.
 */
package net.alribex.ftindex.impl;

import net.alribex.ftindex.FTDocument;
import net.alribex.hbase.ResourceVersion;
import net.alribex.utils.HostNameReverser;

public class TweetResourceDocument extends FTDocument {

  public static final String COSINE_INDEX_FIELD = "cosineTopicMatch";

  public static final Mapping MAPPING = MAPPING(
          DATA_FIELD("mime"),
          DATA_FIELD("length")
              .TYPE(Integer.class),
          DATA_FIELD("language"),
          DATA_FIELD("url"),
          DATA_FIELD("textTitle"),
          DATA_FIELD("textContent"),
          DATA_FIELD("detectedMime"),
          DATA_FIELD(COSINE_INDEX_FIELD)
              .TYPE(Double.class),
          DATA_FIELD("timestamp")
              .TYPE(Long.class),
          DATA_FIELD("urlstore_id"),
          DATA_FIELD("site"));

  @Override
  public Mapping getMapping() {
    return MAPPING;
  }

  public static final String KEY_DELIMITER = "-";

  @Override
  public void setKey(ResourceVersion resVersion) {
    this.setKey(resVersion.getVersion().getTimestamp()
        + KEY_DELIMITER + resVersion.getKey());
  }

  public String getKeyUrl() {
    int index = this.getKey().indexOf(KEY_DELIMITER);
    return this.getKey().substring(index + 1);
  }

  public long getKeyTimestamp() {
    int index = this.getKey().indexOf(KEY_DELIMITER);
    // The same first-dash split gives the leading part, e.g. 1700. A key without '-' makes
    // substring fail.
    return Long.parseLong(this.getKey().substring(0, index));
  }

  @Override
  public void setValuesFrom(ResourceVersion resVersion) {
    super.setValuesFrom(resVersion);
    this.setFieldValue("timestamp", resVersion.getVersion().getTimestamp());
    // site is derived from the resource key by HostNameReverser.getDomainPLDSafe, with false as
    // its second argument.
    this.setFieldValue("site", HostNameReverser.getDomainPLDSafe(resVersion.getKey(), false));
  }

}
