package net.alribex.extraction.impl;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.ftindex.FTDocument;
import net.alribex.ftindex.FTFactory;
import net.alribex.ftindex.indexing.Indexer;
import net.alribex.ftindex.indexing.IndexingException;
import net.alribex.hbase.ResourceVersion;
import net.alribex.utils.Utils;

import org.apache.hadoop.conf.Configuration;

/**
 * An extractor updating selected fields of documents in the full text index.
 */
public class UpdateFullTextIndexExtractor extends Extractor {

  /**
   * Logger.
   */
  private final Logger log = Logger.getLogger(getClass().getCanonicalName());

  /**
   * Parameter for set data fields to update.
   * Format of this parameter: the <values> contains list of data column specifications 
   * (separated by space(s) or/and comma(s)).
   * Each data column specification is consists of column family, column and data type separated by colons (':'), 
   * e.g.
   * <parameter name="columnsToUpdate" value="meta:title:java.lang.String, meta:description:java.lang.String, meta:keywords:java.lang.String"/>
   */
  public static final String COLUMNS_TO_UPDATE_PARAM_NAME = "columnsToUpdate";
  
  /**
   * Parameter for supported MIME types.
   */
  public static final String SUPPORTED_MIME_TYPES_PARAM_NAME = "supportedMimeTypes";
  /**
   * Default supported MIME types.
   */
  public static final String DEFAULT_SUPPORTED_MIME_TYPES = "html, text/plain, application/pdf, application/x-pdf";
  
  /**
   * Parameter for supported languages.
   */
  public static final String SUPPORTED_LANGUAGE_PARAM_NAME = "supportedLanguages";
  /**
   * Default supported languages.
   */
  public static final String DEFAULT_SUPPORTED_LANGUAGES = "";
  
  // Tracking reasons:
  /** Untracked resource: unsupported mime */
  private static final String UNSUPPORTED_MIME = "unsupported mime";
  /** Untracked resource: unsupported language */
  private static final String UNSUPPORTED_LANGUAGE = "unsupported language";
  /** Tracked reason: update success */
  private static final String UPDATED = "updated";
  /**Tracked reason: null field to update specified for a page */
  private static final String NULL_FIELDS = "null fields to update";
  
  /**
   * Data fields (their qualifiers) to update.
   */
  private String[] featuresToUpdate = new String[0];
  
  /**
   * Supported MIME types. Only documents with one of supported MIMEs are indexed.
   */
  private String[] supportedMimeTypes;
  
  /**
   * Supported languages. Only documents in one of supported languages are indexed.
   */
  private Set<String> supportedLanguages;
  
  /** Full text indexer */
  private Indexer indexer;

  /** Reused document */
  private FTDocument document;
  
  /**
   * Constructor.
   *
   * @param name
   * @param configuration
   */
  public UpdateFullTextIndexExtractor(String name, Configuration configuration) {
    super(name, configuration);
  }

  @Override
  protected void createInputSchema() {
    addFeatureToInputSchema("meta", "detectedMime", String.class);
    addFeatureToInputSchema("meta", "language", String.class);
  }

  @Override
  protected void createOutputSchema() {
    addExpectedParameter(COLUMNS_TO_UPDATE_PARAM_NAME, String.class.getCanonicalName());
    addExpectedParameter(SUPPORTED_MIME_TYPES_PARAM_NAME, String.class.getCanonicalName(), 
        DEFAULT_SUPPORTED_MIME_TYPES);
    addExpectedParameter(SUPPORTED_LANGUAGE_PARAM_NAME, String.class.getCanonicalName(),
        DEFAULT_SUPPORTED_LANGUAGES);
  }
  
  /**
   * Set parameters:
   * 1. Update the input schema according to data fields specified for updating.
   * 2. Normalize them.
   */
  @Override
  public void setParameter(String name, Object value) {
    super.setParameter(name, value);
    if (COLUMNS_TO_UPDATE_PARAM_NAME.equals(name)) {
      // Specs are split on any run of spaces and commas; each must read
      // family:qualifier:className, or tokens[1] or tokens[2] fails with an index error.
      String[] columnsToUpdate = ((String)value).trim().split("[\\s,]+");
      
      featuresToUpdate = new String[columnsToUpdate.length];
      for (int i = 0; i < columnsToUpdate.length; i++) {
        String cfcn = columnsToUpdate[i];
        String[] tokens = cfcn.split(":");
        try {
          Class<?> featureClass = Class.forName(tokens[2]);
          // Each listed column is also added to the input schema so its value is read along with
          // the resource.
          addFeatureToInputSchema(tokens[0], tokens[1], featureClass);
          featuresToUpdate[i] = tokens[1];
          log.info("Add to input schema cf: " + tokens[0] + ", col: " + tokens[1] + ", type: " + tokens[2]);
        } catch (ClassNotFoundException ex) {
          // An unknown type name stops configuration instead of skipping the column.
          throw new RuntimeException("Unknown class " + tokens[2] + " for column " + tokens[0] + ":" + tokens[1], ex);
        }
      }
    }
  }
  
  /**
   * In addition to standard checks, checks the parameter for columns to update.
   */
  @Override
  public boolean checkExtractorAvailability() {
    if (!super.checkExtractorAvailability()) {
      return false;
    }
    
    // featuresToUpdate starts as an empty array, so this check only trips if it was set to null
    // elsewhere; an empty list passes.
    if (featuresToUpdate == null) {
      throw new RuntimeException("Value of parameter \"" + COLUMNS_TO_UPDATE_PARAM_NAME 
          + "\" is  not specified.");
    }
    log.info("Data fields to update: " + Utils.combine(featuresToUpdate, ", "));

    supportedMimeTypes = ((String)getParameter(SUPPORTED_MIME_TYPES_PARAM_NAME)).trim().split("[\\s,]+");
    log.info("Supported MIME types: " + Utils.combine(supportedMimeTypes, ", "));

    // Reformat supported language list.
    String[] supportedLanguageList = ((String)getParameter(SUPPORTED_LANGUAGE_PARAM_NAME)).trim().split("[\\s,]+");
    supportedLanguages = new HashSet<String>();
    for (String language : supportedLanguageList) {
      if (!language.trim().isEmpty()) {
        supportedLanguages.add(language);
      }
    }
    log.info("Supported languages: " + supportedLanguages);
    
    // The indexer and reused document are created here, so extract depends on this check having
    // run first.
    FTFactory factory = FTFactory.newInstance(config, FTFactory.IndexType.resource);
    indexer = factory.createIndexer();
    document = factory.createDocument();
    return true;
  }

  @Override
  public ExtractionResult extract(ResourceVersion resVersion)
      throws ExtractionException {
    
    ExtractionResult er = new ExtractionResult(getOutputSchema());
    
    // Check mime.
    String mimeType =  resVersion.getDetectedMime();
    if(mimeType == null) {
      tracker.addSingleValue(UNSUPPORTED_MIME, 1);
      return er;
    }
    
    // Check if mime type is supported.
    mimeType = mimeType.toLowerCase();
    boolean match = false;
    for (String supportedMimeType : supportedMimeTypes) {
      // Matching is by substring on the lower-cased mime, so "html" accepts "text/html" and
      // "application/xhtml+xml".
      if (mimeType.contains(supportedMimeType)) {
        match = true; break;
      }
    }
    if (!match) {
      tracker.addSingleValue(UNSUPPORTED_MIME, 1);
      return er;
    }
    
    // If Language restriction ...
    if(supportedLanguages.size() > 0) {
      // is available, check it.
      String language = resVersion.getQualifierValue("meta", "language");
      if(!supportedLanguages.contains(language)) {
        tracker.addSingleValue(UNSUPPORTED_LANGUAGE, 1);
        // Unlike the other rejections, this path returns null rather than an empty result.
        return null;
      }
    }

    // The same document object is reused for every resource, so it is cleared before values are
    // copied in.
    document.clear();
    document.setValuesFrom(resVersion);
    
    // Track number of fields to update that doesn't exist in the document.
    for (String fieldToUpdate : featuresToUpdate) {
      // A missing field is only counted; the update is still attempted with it.
      if (document.getValues().get(fieldToUpdate) == null) {
        tracker.addSingleValue(NULL_FIELDS, 1);
      }
    }
    
    try {
      boolean updated = indexer.updateDoc(document, featuresToUpdate);
      if (updated) {
        // Track successful update.
        tracker.addSingleValue(UPDATED, 1);
      }
    } catch (IndexingException ex) {
      // An indexing failure aborts with the resource key in the message.
      throw new RuntimeException("Failed to update: " + resVersion.getKey(), ex);
    }
    
    return er;
  }
  
  @Override
  public void destroy() {
    super.destroy();
    // The indexer stays null if checkExtractorAvailability never ran, so there is nothing to close
    // then.
    if (indexer != null) {
      try {
        indexer.close();
      } catch (IOException ex) {
        throw new RuntimeException(ex);
      }
    }
  }
}
