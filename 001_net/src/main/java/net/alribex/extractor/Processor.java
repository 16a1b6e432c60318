package net.alribex.extractor;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import net.alribex.extractor.feature.ExtractionSchema;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;
import net.alribex.utils.TrackerNumber;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class for input data processors.
 * 
 * A processor is designed to operate on some data on a per document version
 * basis. In other words, processing can be done on complete slices of data.
 */
public abstract class Processor {

  /** The log for this processor. */
  protected final Logger log = LoggerFactory.getLogger(getClass());

  /** The name of this Processor object. */
  private String name;

  /** The data schema we expect in the input table */
  protected RowSchema inputSchema;

  /** The schema of the processing output. */
  protected ExtractionSchema outputSchema;

  /** The current value for the timeout (can be changed in the configuration) */
  protected int timeout = 20; // in seconds

  /** Indicate that we will manage a timeout for this processor. */
  private boolean extractWithTimeout = true;

  /** The Constant TIMEOUT_REF_PREFIX. */
  private final static String TIMEOUT_REF_PREFIX = "timeout.";
  /**
   * A single timeout key shared by all processor classes; only the enable flag is per class.
   */
  private final static String TIMEOUT_REF = TIMEOUT_REF_PREFIX + "timeout";

  /** Used for the timeout. */
  private ExecutorService executor;

  /**
   * Indicate whether the processing succeeded.
   */
  private boolean success;

  /** The hadoop config. */
  protected Configuration config;

  /** Indicate that no input schema was specified. */
  private boolean noSpecifiedInputSchema = false;

  /** Generic parameters. */
  private HashMap<String, Object> parameters = new HashMap<String, Object>();

  /** Stored the projected features to its class-name */
  private HashMap<String, String> projectedFeatures = new HashMap<String, String>();

  /** The tracker associated with the processor (LOG is not sufficient here) */
  protected TrackerNumber tracker;

  /**
   * Instantiates a new processor.
   * 
   * @param name
   *          The name of the processor
   * @param config
   *          the config
   */
  public Processor(String name, Configuration config) {
    // init calls the overridable initSchema, so subclass schema hooks run before subclass fields
    // are initialised.
    init(name, config);

  }

  /**
   * Instantiates a new processor with default naming (class name)
   * 
   * @param config
   *          the config
   */
  public Processor(Configuration config) {
    init(getClass().getCanonicalName(), config);
  }

  /**
   * Initializes the processor.
   * 
   * @param name
   *          the name
   * @param config
   *          the config
   */
  private void init(String name, Configuration config) {
    this.name = name;
    this.config = config;
    this.success = true;

    // The timeout must be read before the executor and schema are created so the configured values
    // apply from the start.
    readTimeOutFromConfiguration();

    executor = createExecutorService();

    initSchema();
  }

  /**
   * Init the data which may be overriden by subclasses.
   */
  protected void initSchema() {
    this.inputSchema = new RowSchema();
    this.outputSchema = new ExtractionSchema();

    // Initialize processor's Schema
    createInputSchema();
    createOutputSchema();
  }

  /**
   * Configure the data schema of stored data that can be consumed.
   */
  protected void createInputSchema() {
    noSpecifiedInputSchema = true;
  }

  /**
   * Configure the schema of the data returned by the processors of this
   * factory. In order to specify the produced schema, you should call
   * addFeatureToOutputSchema(feature, <b>type</b>) in createOutputSchema().
   */
  protected abstract void createOutputSchema();

  // ** Helper methods for inputSchema definition **//

  /**
   * Exports the information that this extractor consumes the specified
   * qualifier in the specified family.
   * 
   * @param family
   *          family of qualifier
   * @param qualifier
   *          the qualifier name
   * @param type
   *          the expected object class corresponding to the specified qualifier
   */
  protected void addFeatureToInputSchema(String family, String qualifier, Class<?> type) {
    inputSchema.addQualifier(qualifier, family, type);
  }

  // ** Helper methods for outputSchema definition **//

  /**
   * Exports the information that this processor produces the specified feature
   * with the specified type. The feature type may be:
   * <ul>
   * <li>from basic java types. (Ex: xsd:string, xsd:date, xsd:boolean)
   * <li>or use a 3rd party class type, in that case you should do all the link
   * for the feature to be projected on the view.
   * </ul>
   * For Extractors, this method adds the feature to the object schema.
   * 
   * @param featureName
   *          name of the produced feature
   * @param featureType
   *          type of the produced feature
   */
  protected void addFeatureToOutputSchema(String featureName, String featureType) {
    outputSchema.addFeature(featureName, featureType);
  }

  /**
   * Gets the input schema.
   * 
   * @return Returns the input schema.
   */
  public RowSchema getInputSchema() {
    return inputSchema;
  }

  /**
   * Gets the output schema.
   * 
   * @return Returns the output schema.
   */
  public ExtractionSchema getOutputSchema() {
    return outputSchema;
  }

  /** Set a simple parameter to a processor */
  public void setParameter(String name, Object value) {
    // Parameters must first be declared through addExpectedParameter, normally in
    // createOutputSchema.
    if (outputSchema.isKnownParameter(name)) {
      parameters.put(name, value);
    } else {
      throw new IllegalArgumentException("Parameter " + name + " is not defined for " + "this processor "
          + this.getClass().getName());
    }
  }

  /** Retrieve a parameter of a processor */
  public Object getParameter(String name) {
    if (outputSchema.isKnownParameter(name)) {
      Object result = parameters.get(name);
      // a tool may give a parameter in the configuration under its name (ComputeView -sourceDetect)
      return result != null || config == null ? result : config.get(name);
    } else {
      throw new IllegalArgumentException("Parameter " + name + " is not defined for" + "this processor");
    }
  }

  /**
   * Exports the information that this processor has a parameter called name with
   * a particular class.
   * 
   * 
   * @param name
   *          the parameter name
   * @param type
   *          the class name of the parameter stored as String for the moment
   */
  protected void addExpectedParameter(String name, String type) {
    if (outputSchema.isKnownParameter(name)) {
      throw new IllegalArgumentException("Expected parameter " + name + " already exists");
    } else {
      outputSchema.addParameter(name, type);
    }
  }

  /**
   * Exports the information that this processor has a parameter called name with
   * a particular class and also set the default value
   * 
   * 
   * @param name
   *          the parameter name
   * @param type
   *          the class name of the parameter stored as String for the moment
   * @param defaultValue
   *          the default value
   */
  protected void addExpectedParameter(String name, String type, Object defaultValue) {
    this.addExpectedParameter(name, type);
    // The default is set only after the declaration, because setParameter rejects undeclared
    // names.
    this.setParameter(name, defaultValue);
  }

  /**
   * Gets the executor.
   * 
   * @see java.util.concurrent.ExecutorService
   * @return the executor
   */
  protected ExecutorService getExecutor() {
    return executor;
  }

  /**
   * Reset executor.
   */
  protected void resetExecutor() {
    executor = createExecutorService();
  }

  /**
   * The unique name of this processor.
   * 
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * Retrieve the timeout value for this processor.
   * 
   * Only effective if withTimeOut is true otherwise the processor could be wait
   * forever if extraction take too much time/hangs.
   * 
   * @see Processor.withTimeOut()
   * 
   * @return the timeout value, return by default 20 or 20s
   */
  public int getTimeout() {
    return timeout;
  }

  /**
   * Stores the projected features
   * 
   * @param projFields
   */
  public void setProjectedFeatures(HashMap<String, String> projFields) {
    // Entries are merged into the existing map, so earlier projections are never removed by this
    // call.
    projectedFeatures.putAll(projFields);
  }

  /**
   * Get the projected features
   * 
   * @return the projected features
   */
  public HashMap<String, String> getProjectedFeatures() {
    return projectedFeatures;
  }

  /**
   * Be sure to destroy the threadpool if possible.
   */
  public void destroy() {
    executor.shutdownNow();
  }

  /**
   * Return the status
   * 
   * @return true if the factory execution failed
   */
  protected boolean failed() {
    return !success;
  }

  /**
   * Export information whether this processor specified an input schema.
   * 
   * @return true if an input schema was specified
   */
  public boolean hasSpecifiedInputSchema() {
    return !noSpecifiedInputSchema;
  }

  /**
   * Indicate if the extraction process if managed with a timeout
   */
  public boolean withTimeOut() {
    return extractWithTimeout;
  }

  /**
   * Indicate to the framework that an error is detected on this resource
   * 
   * @param message
   *          the message for this error
   * @param resource
   *          the current resource resource that is impacted
   */
  protected void setError(String message, ResourceVersion resource) {
    success = false;
    log.error("Resource: " + resource.getKey() + " failed. " + message);
  }

  /**
   * Creates the executor service. It creates a daemon SingleThreadScheduledExecutor with a special thread factory.
   * 
   * @return the executor service
   */
  private ExecutorService createExecutorService() {
    // A single worker thread means only one extraction runs at a time per processor.
    return Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {

      @Override
      public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "IM ProcessingPool Thread");
        // Daemon threads keep an abandoned, hung extraction from preventing JVM exit.
        t.setDaemon(true);
        return t;
      }

    });

  }

  // PART FOR ALL CONFIGURATION ADJUSTEMENT OF THE PROCESSOR/EXTRACTOR

  /**
   * Sets the time out to configuration.
   * 
   * @param config
   *          the config
   * @param clazz
   *          the class of the processor
   * @param doTimeout
   *          flag for activating the timeout management
   * @param timeout
   *          the timeout value (in seconds)
   */
  public static void setTimeOutToConfiguration(Configuration config, Class<? extends Processor> clazz,
      boolean doTimeout, int timeout) {
    config.setBoolean(TIMEOUT_REF_PREFIX + clazz.getName(), doTimeout);
    // This sets the timeout globally for every processor sharing the configuration, not only for
    // clazz.
    config.setInt(TIMEOUT_REF, timeout);
  }

  /**
   * Read time out from configuration.
   */
  public final void readTimeOutFromConfiguration() {
    String refName = TIMEOUT_REF_PREFIX + getClass().getName();
    extractWithTimeout = config.getBoolean(refName, extractWithTimeout);

    timeout = config.getInt(TIMEOUT_REF, timeout);
  }

  /**
   * Set the hadoop tracker of the processor. it is used to track various
   * stuff
   * 
   * @param tracker
   *          the tracker
   */
  public void setTracker(TrackerNumber tracker) {
    this.tracker = tracker;
  }

}
