/*
 * Declares the read-only queries for collection metadata. Each is keyed by a cluster name and,
 * except for the name listing, by a collection name. The results cover the collection's info and
 * schema and its Hadoop index settings, both for the whole collection and separately for
 * resources, sources and items. They also cover the searchable index fields for those same three
 * parts.
 */
package net.alribex.service.collection;

import java.util.List;

import net.alribex.service.Service;
import net.alribex.service.api.HadoopConf;
import net.alribex.service.collection.api.CollectionInfo;
import net.alribex.service.collection.api.SchemaInfo;
import net.alribex.service.lookup.api.IndexField;

public interface CollectionService extends Service {
	
	List<String> getCollectionNames(String clusterName);
	
	CollectionInfo getCollectionInfo(String clusterName, String collectionName);
	
	SchemaInfo getSchemaInfo(String clusterName, String collectionName);
	
	HadoopConf getResourcesIndexSettings(String clusterName, String collectionName);
	
	HadoopConf getSourcesIndexSettings(String clusterName, String collectionName);
	
	HadoopConf getItemsIndexSettings(String clusterName, String collectionName);
	
	HadoopConf getIndexSettings(String clusterName, String collectionName);
	
	IndexField.IndexFieldList getResourcesSearchableFields(String clusterName, String collectionName);
	
	IndexField.IndexFieldList getSourcesSearchableFields(String clusterName, String collectionName);
	
	IndexField.IndexFieldList getItemsSearchableFields(String clusterName, String collectionName);
}
