/*
 * Declares the standard resource document: the shared resource mapping extended with a textContent
 * field analyzed by the text analyzer.
 */
package net.alribex.ftindex.impl;

public class StandardResourceDocument extends AbstractResourceDocument {

  public static final String TEXT_CONTENT = "textContent";

  public static final Mapping MAPPING = EXTEND_MAPPING(
          AbstractResourceDocument.MAPPING,
          DATA_FIELD(TEXT_CONTENT).ANALYZER(TEXT)
          );

  @Override
  public Mapping getMapping() {
    return MAPPING;
  }

}
