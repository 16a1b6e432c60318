/*
 * Implements the collection queries as HTTP GETs against paths under /meta/collections. Each
 * method picks one path template and passes its arguments in the order of that template's
 * placeholders. It also names the response class that doGetJson binds the JSON reply to. The base
 * class gets the JAXB context, built once in the static block, through getJAXBContext, and no
 * state is kept between calls.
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
	 * baseUri returns this prefix, and every template below is relative to it, so a schema request
	 * resolves to /meta/collections/{clusterName}/{collectionName}/schema.
	 */
	public static final String BASE_URI = "/meta/collections";
	public static final String COLLECTIONS_URI = "/{clusterName}";
	public static final String COLLECTION_URI = "/{clusterName}/{collectionName}";
	public static final String SCHEMA_INFO_URI = "/{clusterName}/{collectionName}/schema";
	public static final String INDEX_INFO_URI = "/{clusterName}/{collectionName}/index";
	public static final String RESOURCES_INDEX_INFO_URI = "/{clusterName}/{collectionName}/index/resources";
	public static final String SOURCES_INDEX_INFO_URI = "/{clusterName}/{collectionName}/index/sources";
	public static final String ITEMS_INDEX_INFO_URI = "/{clusterName}/{collectionName}/index/items";
	/**
	 * The resources searchable-fields path ends in /search/content, while the matching index path
	 * ends in /index/resources, so this constant and the server route have to change together.
	 */
	public static final String RESOURCES_SEARCH_INFO_URI = "/{clusterName}/{collectionName}/search/content";
	public static final String SOURCES_SEARCH_INFO_URI = "/{clusterName}/{collectionName}/search/sources";
	public static final String ITEMS_SEARCH_INFO_URI = "/{clusterName}/{collectionName}/search/items";

	
	public static final String PATH_PARAM_CLUSTER_NAME = "clusterName";
	public static final String PATH_PARAM_COLLECTION_NAME = "collectionName";

	protected static final JAXBContext JAXB_CONTEXT;

	static {
		// Lists each response class the methods below ask doGetJson for; keep it in step when a
		// method is added that returns a new type.
		JAXB_CONTEXT = USE(NameList.class, CollectionInfo.class, SchemaInfo.class, HadoopConf.class, IndexField.IndexFieldList.class);
	}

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
		// The server answers with a NameList wrapper, and only its list of names is handed back to
		// the caller.
		return doGetJson(NameList.class, COLLECTIONS_URI, clusterName).getNames();
	}
	
	@Override
	public CollectionInfo getCollectionInfo(String clusterName, String collectionName) {
		return doGetJson(CollectionInfo.class, COLLECTION_URI, clusterName, collectionName);
	}
	
	@Override
	public SchemaInfo getSchemaInfo(String clusterName, String collectionName) {
		return doGetJson(SchemaInfo.class, SCHEMA_INFO_URI, clusterName, collectionName);
	}
	
	@Override
	public HadoopConf getResourcesIndexSettings(String clusterName, String collectionName) {
		return doGetJson(HadoopConf.class, RESOURCES_INDEX_INFO_URI, clusterName, collectionName);
	}
	
	@Override
	public HadoopConf getSourcesIndexSettings(String clusterName, String collectionName) {
		return doGetJson(HadoopConf.class, SOURCES_INDEX_INFO_URI, clusterName, collectionName);
	}
	
	@Override
	public HadoopConf getIndexSettings(String clusterName, String collectionName) {
		return doGetJson(HadoopConf.class, INDEX_INFO_URI, clusterName, collectionName);
	}
	
	@Override
	public IndexField.IndexFieldList getResourcesSearchableFields(String clusterName, String collectionName) {
		// Resources, sources and items each have their own template, and each returns the
		// IndexFieldList wrapper rather than a plain list.
		return doGetJson(IndexField.IndexFieldList.class, RESOURCES_SEARCH_INFO_URI, clusterName, collectionName);
	}
	
	@Override
	public IndexField.IndexFieldList getSourcesSearchableFields(String clusterName, String collectionName) {
		return doGetJson(IndexField.IndexFieldList.class, SOURCES_SEARCH_INFO_URI, clusterName, collectionName);
	}
	
	@Override
	public HadoopConf getItemsIndexSettings(String clusterName, String collectionName) {
		return doGetJson(HadoopConf.class, ITEMS_INDEX_INFO_URI, clusterName, collectionName);
	}
	
	@Override
	public IndexField.IndexFieldList getItemsSearchableFields(String clusterName, String collectionName) {
		return doGetJson(IndexField.IndexFieldList.class, ITEMS_SEARCH_INFO_URI, clusterName, collectionName);
	}

}
