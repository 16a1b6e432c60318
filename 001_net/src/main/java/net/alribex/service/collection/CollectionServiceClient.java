/*
 * Implements the collection lookups as REST GET calls that return JSON. Each method delegates to
 * the inherited doGetJson with a result class, a path template and the cluster and collection
 * names, in the order their placeholders appear. Templates are relative to the prefix returned by
 * baseUri, and getJAXBContext gives the base class one static context that registers every result
 * class used here. The templates nest, so each collection path extends the cluster path and is
 * filled as {clusterName}, then {collectionName}.
 */
package net.alribex.service.collection;

import java.util.List;

import javax.xml.bind.JAXBContext;

import net.alribex.service.AbstractRestJAXBClient;
import net.alribex.service.api.HadoopConf;
import net.alribex.service.api.NameList;
import net.alribex.service.collection.api.CollectionInfo;
import net.alribex.service.collection.api.SchemaInfo;
import net.alribex.service.lookup.api.IndexField;

public class CollectionServiceClient extends AbstractRestJAXBClient implements CollectionService {

  /**
   * Prefix for every template below; baseUri returns it.
   */
  public static final String BASE_URI = "/meta/collections";

  public static final String COLLECTIONS_URI = "/{clusterName}";
  /**
   * The templates build on each other: SCHEMA_INFO_URI expands to
   * /{clusterName}/{collectionName}/schema, so cluster c1 and collection news give
   * /c1/news/schema.
   */
  public static final String COLLECTION_URI = COLLECTIONS_URI + "/{collectionName}";
  public static final String SCHEMA_INFO_URI = COLLECTION_URI + "/schema";
  public static final String INDEX_INFO_URI = COLLECTION_URI + "/index";
  public static final String RESOURCES_INDEX_INFO_URI = COLLECTION_URI + "/index/resources";
  public static final String SOURCES_INDEX_INFO_URI = COLLECTION_URI + "/index/sources";
  public static final String ITEMS_INDEX_INFO_URI = COLLECTION_URI + "/index/items";
  public static final String LINKS_INDEX_INFO_URI = COLLECTION_URI + "/index/links";
  /**
   * Resource search fields map to a /search/content segment, not /search/resources.
   */
  public static final String RESOURCES_SEARCH_INFO_URI = COLLECTION_URI + "/search/content";
  public static final String SOURCES_SEARCH_INFO_URI = COLLECTION_URI + "/search/sources";
  public static final String ITEMS_SEARCH_INFO_URI = COLLECTION_URI + "/search/items";

  /**
   * These strings match the placeholder names used in the templates above.
   */
  public static final String PATH_PARAM_CLUSTER_NAME = "clusterName";
  public static final String PATH_PARAM_COLLECTION_NAME = "collectionName";

  /**
   * Lists the result types of every doGetJson call in this class: NameList, CollectionInfo,
   * SchemaInfo, HadoopConf and IndexFieldList.
   */
  protected static final JAXBContext JAXB_CONTEXT = USE(
      NameList.class,
      CollectionInfo.class,
      SchemaInfo.class,
      HadoopConf.class,
      IndexField.IndexFieldList.class);


  @Override
  protected JAXBContext getJAXBContext() {
    return JAXB_CONTEXT;
  }

  @Override
  protected String baseUri() {
    return BASE_URI;
  }

  @Override
  public List<String> getCollectionNames(String clusterName) {
    // The NameList is unwrapped to its names with no null check.
    return doGetJson(NameList.class, COLLECTIONS_URI, clusterName).getNames();
  }

  @Override
  public CollectionInfo getCollectionInfo(String clusterName, String collecionName) {
    return doGetJson(CollectionInfo.class, COLLECTION_URI, clusterName, collecionName);
  }

  @Override
  public SchemaInfo getSchemaInfo(String clusterName, String collecionName) {
    return doGetJson(SchemaInfo.class, SCHEMA_INFO_URI, clusterName, collecionName);
  }

  @Override
  public HadoopConf getResourcesIndexSettings(String clusterName, String collecionName) {
    return doGetJson(HadoopConf.class, RESOURCES_INDEX_INFO_URI, clusterName, collecionName);
  }

  @Override
  public HadoopConf getSourcesIndexSettings(String clusterName, String collecionName) {
    return doGetJson(HadoopConf.class, SOURCES_INDEX_INFO_URI, clusterName, collecionName);
  }

  @Override
  public HadoopConf getIndexSettings(String clusterName, String collecionName) {
    // INDEX_INFO_URI is the bare /index path; the per-index variants append resources, sources,
    // items or links to it.
    return doGetJson(HadoopConf.class, INDEX_INFO_URI, clusterName, collecionName);
  }

  @Override
  public IndexField.IndexFieldList getResourcesSearchableFields(String clusterName, String name) {
    return doGetJson(IndexField.IndexFieldList.class, RESOURCES_SEARCH_INFO_URI, clusterName, name);
  }

  @Override
  public IndexField.IndexFieldList getSourcesSearchableFields(String clusterName, String name) {
    return doGetJson(IndexField.IndexFieldList.class, SOURCES_SEARCH_INFO_URI, clusterName, name);
  }

  @Override
  public HadoopConf getItemsIndexSettings(String clusterName, String name) {
    return doGetJson(HadoopConf.class, ITEMS_INDEX_INFO_URI, clusterName, name);
  }

  @Override
  public HadoopConf getLinksIndexSettings(String clusterName, String name) {
    return doGetJson(HadoopConf.class, LINKS_INDEX_INFO_URI, clusterName, name);
  }

  @Override
  public IndexField.IndexFieldList getItemsSearchableFields(String clusterName, String name) {
    return doGetJson(IndexField.IndexFieldList.class, ITEMS_SEARCH_INFO_URI, clusterName, name);
  }
}
