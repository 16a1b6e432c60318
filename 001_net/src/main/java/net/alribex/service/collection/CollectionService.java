/*
 * Defines lookups of collection metadata keyed by a cluster name and a collection name. Callers
 * can list the collection names in a cluster, fetch collection and schema info, read index
 * settings as a HadoopConf for one index kind or for all of them, and get the searchable field
 * lists for resources, sources or items. It extends Service.
 */
package net.alribex.service.collection;

import java.util.List;

import net.alribex.service.Service;
import net.alribex.service.api.HadoopConf;
import net.alribex.service.collection.api.CollectionInfo;
import net.alribex.service.collection.api.SchemaInfo;
import net.alribex.service.lookup.api.IndexField;

public interface CollectionService extends Service {

  /**
   * Only this lookup takes a cluster name alone; every other method also needs a collection name.
   */
  public List<String> getCollectionNames(String clusterName);

  public CollectionInfo getCollectionInfo(String clusterName, String name);

  public SchemaInfo getSchemaInfo(String clusterName, String name);

  public HadoopConf getResourcesIndexSettings(String clusterName, String name);

  public HadoopConf getSourcesIndexSettings(String clusterName, String name);

  public HadoopConf getItemsIndexSettings(String clusterName, String name);

  public HadoopConf getLinksIndexSettings(String clusterName, String name);

  /**
   * Returns index settings for all indices.
   */
  public HadoopConf getIndexSettings(String clusterName, String name);

  public IndexField.IndexFieldList getResourcesSearchableFields(String clusterName, String name);

  public IndexField.IndexFieldList getSourcesSearchableFields(String clusterName, String name);

  public IndexField.IndexFieldList getItemsSearchableFields(String clusterName, String name);

}
