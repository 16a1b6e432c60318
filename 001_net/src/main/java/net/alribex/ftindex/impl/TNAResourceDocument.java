/*
 * Extends the shared resource mapping with a stored, text-analyzed textContent field and a url
 * field indexed with the URL analyzer. After the inherited loader runs, url is filled from the
 * resource version's key.
 */
package net.alribex.ftindex.impl;

import net.alribex.hbase.ResourceVersion;

public class TNAResourceDocument extends AbstractResourceDocument {

  public static final Mapping MAPPING = EXTEND_MAPPING(
          AbstractResourceDocument.MAPPING,
          DATA_FIELD("textContent").ANALYZER(TEXT).STORE(),
          DATA_FIELD("url").ANALYZER(URL).INDEX()
          );

  @Override
  public Mapping getMapping() {
    return MAPPING;
  }

  @Override
  public void setValuesFrom(ResourceVersion resVersion) {
    super.setValuesFrom(resVersion);
    setFieldValue("url", resVersion.getKey());
  }

}
