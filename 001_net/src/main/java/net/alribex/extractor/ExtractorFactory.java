package net.alribex.extractor;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.alribex.IMClassLoaderManager;
import net.alribex.utils.ThirdPartyUtils;
import net.alribex.views.filters.FilterFactory;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.filter.Filter;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.mortbay.log.Log;

/**
 * Provides <code>Extractor</code> instances.
 * 
 * <code>ExtractorFactory</code> provides a fast way to instantiate <code>Extractor</code>
 * objects.
 * 
 */
public class ExtractorFactory {

  /** The extractor name */
  private final String name;

  /** The fully qualified name of the extractor class. */
  private final String className;

  /** Path to the processing jar file */
  private String jarPath;

  /**
   * The rank is used to order views constructed from different extractors. It is used when intersecting views and also
   * when populating views.
   */
  private Long rank;

  /** The filter factory to get filters */
  private FilterFactory filterFactory;

  /** The projected fields. */
  private final HashMap<String, String> projectedFields;

  /** The extractor parameters */
  private final HashMap<String, String> extractorParams;

  /**
   * Instantiates a new extractor factory.
   * 
   * @param _name
   *          name
   * @param _className
   *          the fully qualified name of the factorized processor class.
   */
  public ExtractorFactory(String _name, String _className) {
    name = _name;
    className = _className;
    projectedFields = new HashMap<String, String>();
    // Default filter factory, used until setFilterFactory is called.
    filterFactory = new FilterFactory("dummy", "TautologicFilter.class");
    rank = new Long(1L);
    extractorParams = new HashMap<String, String>();
  }

  /**
   * getName
   * 
   * @return the processor unique name
   */
  public String getName() {
    return name;
  }

  /**
   * Gets the class name.
   * 
   * @return the class name
   */
  protected String getClassName() {
    return className;
  }

  public String getJarPath() {
    return jarPath;
  }

  /**
   * Get the fields projected from the extractedResult.
   * 
   * @return the projected fields
   */
  public Map<String, String> getProjectedFields() {
    // Read-only views; changes must go through addField and addParameter.
    return Collections.unmodifiableMap(projectedFields);
  }

  /**
   * SetFilterFactory.
   * 
   * @param f
   *          the filter factory
   */
  public void setFilterFactory(FilterFactory f) {
    filterFactory = f;
  }

  /**
   * Get the filter factory.
   * 
   * @return the filter factory
   */
  public FilterFactory getFilterFactory() {
    return filterFactory;
  }

  /**
   * Get the filter
   * 
   * @return the filter
   */
  public Filter getFilter() {
    return filterFactory.getFilter();
  }

  /**
   * The Rank is used to order views constructed from different extractors. It is used when intersecting views and also
   * when populating views.
   * 
   * @param theRank
   *          the rank
   */
  public void setRank(Long theRank) {
    rank = theRank;
  }

  /**
   * The rank
   * 
   * @return The rank
   */
  public Long getRank() {
    return rank;
  }

  protected void setJarPath(String jarPath) {
    this.jarPath = jarPath;
  }

  /**
   * Encode as a JSON node to be passed in the conf.
   * 
   * @return the JSON node
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  public JsonNode encode() throws IOException {
    ObjectMapper m = new ObjectMapper();

    ObjectNode extractorData = m.createObjectNode();
    extractorData.put("name", name);
    extractorData.put("className", className);
    // jarPath is written only when set, and decode treats its absence as null.
    if (jarPath != null) {
      extractorData.put("jarPath", jarPath);
    }
    extractorData.put("rank", rank.longValue());
    extractorData.put("filterFactory", filterFactory.encode());

    ArrayNode arrayJson = m.createArrayNode();
    // Each projected field is stored as a separate {fieldName, fieldClass} object.
    for (String fieldName : projectedFields.keySet()) {
      ObjectNode fieldNode = m.createObjectNode();
      fieldNode.put("fieldName", fieldName);
      fieldNode.put("fieldClass", projectedFields.get(fieldName));
      arrayJson.add(fieldNode);
    }
    extractorData.put("projectedFields", arrayJson);

    ArrayNode confArray = m.createArrayNode();
    for (Map.Entry<String, String> entry : extractorParams.entrySet()) {
      ObjectNode fieldNode = m.createObjectNode();
      fieldNode.put("key", entry.getKey());
      fieldNode.put("value", entry.getValue());
      confArray.add(fieldNode);
    }
    extractorData.put("extractorParams", confArray);

    return extractorData;
  }

  /**
   * Decode the conf JSON node and return a ExtractorFactory.
   * 
   * @param rootNode
   *          the conf
   * @return the extractor factory
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */

  public static ExtractorFactory decode(JsonNode rootNode) throws IOException {
    JsonNode extractorFactories = rootNode;
    String name = extractorFactories.path("name").getTextValue();
    String className = extractorFactories.path("className").getTextValue();
    // A missing node returns null from getTextValue, so jarPath stays unset.
    String jarPath = extractorFactories.path("jarPath").getTextValue();
    // A missing rank reads as 0 through getLongValue, not as the constructor default of 1.
    Long rank = new Long(extractorFactories.path("rank").getLongValue());
    ExtractorFactory fact = new ExtractorFactory(name, className);
    fact.setRank(rank);
    if (jarPath != null) {
      fact.setJarPath(jarPath);
    }
    fact.setFilterFactory(FilterFactory.decode(extractorFactories.path("filterFactory")));

    // This cast throws ClassCastException if projectedFields is absent; only extractorParams is
    // treated as optional.
    ArrayNode arrayJson = (ArrayNode) extractorFactories.path("projectedFields");
    for (JsonNode fieldNode : arrayJson) {
      fact.addField(fieldNode.path("fieldName").getTextValue(), fieldNode.path("fieldClass").getTextValue());
    }

    JsonNode extractorNode = extractorFactories.path("extractorParams");
    if (!extractorNode.isMissingNode()) {
      ArrayNode extractorConfig = (ArrayNode) extractorNode;
      for (JsonNode fieldNode : extractorConfig) {
        // A null value is logged and skipped by addParameter.
        fact.addParameter(fieldNode.path("key").getTextValue(), fieldNode.path("value").getTextValue());
      }
    }

    return fact;
  }

  /**
   * Add a field to project it as a new feature
   * 
   * @param fieldName
   *          the name of the field
   * @param className
   *          the class of the projected field: only basic typesare allowed
   */
  public void addField(String fieldName, String className) {
    projectedFields.put(fieldName, className);
  }

  /**
   * Add a parameter for the extractor. Null values are ignored.
   * 
   * @param paramName
   *          the name of the parameter
   * @param value
   *          the value of the parameter, only strings are supported
   */
  public void addParameter(String paramName, Object value) {
    if (value == null) {
      Log.info("Trying to add a null parameter values");
      return;
    }
    if (!(value instanceof String)) {
      // Restricted to strings so that encode can write every parameter as JSON text.
      throw new IllegalArgumentException("Only strings are supported currently, not " + value.getClass());
    }

    extractorParams.put(paramName, (String) value);
  }

  public Map<String, String> getParameters() {
    return Collections.unmodifiableMap(extractorParams);
  }

  /**
   * Return new instance of <code>Extractor</code> with properly set parameters.
   * 
   * @param config
   *          the config
   * @return the extractor
   * @throws ClassNotFoundException
   *           the class not found exception
   * @throws InstantiationException
   *           the instantiation exception
   * @throws IllegalAccessException
   *           the illegal access exception
   * @throws NoSuchMethodException
   *           the no such method exception
   * @throws IllegalArgumentException
   *           the illegal argument exception
   * @throws InvocationTargetException
   *           the invocation target exception
   * @throws URISyntaxException
   *           the URI syntax exception
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  public Extractor getExtractor(Configuration config) throws ClassNotFoundException, InstantiationException,
      IllegalAccessException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException,
      URISyntaxException, IOException {
    return getExtractor(null, config);
  }

  /**
   * Return new instance of <code>Extractor</code> with properly set parameters.
   * viewName allows thirdParty view jars
   * 
   * @param viewName
   *          the view name
   * @param config
   *          the config
   * @return the extractor
   * @throws ClassNotFoundException
   *           the class not found exception
   * @throws InstantiationException
   *           the instantiation exception
   * @throws IllegalAccessException
   *           the illegal access exception
   * @throws NoSuchMethodException
   *           the no such method exception
   * @throws IllegalArgumentException
   *           the illegal argument exception
   * @throws InvocationTargetException
   *           the invocation target exception
   * @throws URISyntaxException
   *           the URI syntax exception
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  @SuppressWarnings("unchecked")
  public Extractor getExtractor(String viewName, Configuration config) throws ClassNotFoundException,
      InstantiationException, IllegalAccessException, NoSuchMethodException, IllegalArgumentException,
      InvocationTargetException, URISyntaxException, IOException {
    Class<Extractor> extractorClass = null;
    // Without a jar path the class is loaded by the shared loader; otherwise the third-party jars
    // registered for viewName are used.
    if (jarPath == null) {
      extractorClass = (Class<Extractor>) IMClassLoaderManager.getInstance().loadClass(className);
    } else {
      List<URL> jarsURLs = ThirdPartyUtils.get3rdPartyJarFiles(viewName, jarPath, config);
      extractorClass = (Class<Extractor>) IMClassLoaderManager.getInstance().loadClass(className, viewName, jarsURLs);
    }
    // Every extractor class must declare a public (String, Configuration) constructor.
    Constructor<Extractor> extrConstructor = extractorClass.getConstructor(String.class, Configuration.class);
    Extractor extr = extrConstructor.newInstance(name, config);
    extr.setProjectedFeatures(projectedFields);
    // The factory's filter is built fresh on each call and given to the new instance.
    extr.setFilter(getFilter());
    for (Map.Entry<String, String> param : extractorParams.entrySet()) {
      // setParameter throws for names the extractor's schema does not declare, which makes this
      // method fail.
      extr.setParameter(param.getKey(), param.getValue());
    }
    return extr;
  }

}
