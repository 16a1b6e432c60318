/*
 * Runs content and source searches against the lookup REST resource for a given cluster and
 * collection. A structured Query, with optional SearchOption, is wrapped in a QueryRequest and
 * posted as JSON. A plain query string is sent in a GET as query parameters instead. Either way
 * the reply is taken as a raw String, and deserializeByJackson turns it into an AdaptedResponse
 * with the shared Jackson mapper.
 */
package net.alribex.service.lookup;

import java.util.List;

import javax.xml.bind.JAXBContext;

import net.alribex.commons.searching.AdaptedResponse;
import net.alribex.commons.searching.Query;
import net.alribex.commons.searching.ResultResponse;
import net.alribex.commons.searching.SearchOption;
import net.alribex.commons.searching.utils.QuerySerializationUtil;
import net.alribex.service.AbstractRestJAXBClient;
import net.alribex.service.api.NameList;
import net.alribex.service.lookup.api.QueryRequest;

import org.apache.commons.lang.ArrayUtils;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Client of REST service LookupResource.
 * <p/>
 * Responses are read as JSON and deserialized with Jackson.
 */
public class LookupServiceClient extends AbstractRestJAXBClient implements
		LookupService
{
	/**
	 * Types the JAXB context must know besides those in QuerySerializationUtil.CLASSES;
	 * ArrayUtils.addAll joins both arrays into one before USE builds the context.
	 */
	private static final Class<?>[] _CLASSES = {
			AdaptedResponse.class,
			ResultResponse.class,
			QueryRequest.class,
			NameList.class,
			SearchOption.class };
	public static final JAXBContext JAXB_CONTEXT = USE((Class[])ArrayUtils.addAll(_CLASSES,
			QuerySerializationUtil.CLASSES));

	public static final String BASE_URI = "/meta/lookup";

	/**
	 * The two templates differ only in their first segment; clusterName and collectionName fill
	 * the braces in that order.
	 */
	public static final String SEARCH_SOURCES_URI = "sources/{clusterName}/{collectionName}/search";
	public static final String SEARCH_CONTENT_URI = "content/{clusterName}/{collectionName}/search";
	public static final String PATH_CLUSTER_NAME = "clusterName";
	public static final String PATH_COLLECTION_NAME = "collectionName";
	public static final String PARAM_QUERY_NAME = "query";
	
	private static final ObjectMapper mapper = new ObjectMapper();

	@Override
	protected JAXBContext getJAXBContext() {
		return JAXB_CONTEXT;
	}

	@Override
	protected String baseUri() {
		return BASE_URI;
	}
	
	@Override
	public AdaptedResponse searchContent(String clusterName, String collectionName, Query query) {
		// Forwards with null options, so the posted QueryRequest carries the query alone.
		return searchContent(clusterName, collectionName, query, null);
	}

	@Override
	public AdaptedResponse searchContent(
			String clusterName, String collectionName, Query query, SearchOption options)
	{
		QueryRequest request = new QueryRequest(query, options);
		// The body is fetched as a String, not bound straight to AdaptedResponse, so that Jackson
		// does the binding.
		String body = doPostJsonAndGetJson(request, String.class, SEARCH_CONTENT_URI, clusterName, collectionName);
		return deserializeByJackson(body, AdaptedResponse.class);
	}

	@Override
	public AdaptedResponse searchContent(String clusterName, String collectionName,
			String queryString, Integer rowsToFetch,
			Integer pageToFetch, List<String> fields) {
		// Builds a GET with rowsToFetch, pageToFetch, every entry of fields under the name
		// "field", and the query string as query parameters.
		String body = doGetJson(String.class, SEARCH_CONTENT_URI, clusterName, collectionName,
				query("rowsToFetch", rowsToFetch),
				query("pageToFetch", pageToFetch),
				query("field", fields),
				query("query", queryString));
		return deserializeByJackson(body, AdaptedResponse.class);
	}

	@Override
	public AdaptedResponse searchSources(String clusterName, String collectionName, Query query) {
		return searchSources(clusterName, collectionName, query, null);
	}

	@Override
	public AdaptedResponse searchSources(
			String clusterName, String collectionName, Query query, SearchOption options)
	{
		QueryRequest request = new QueryRequest(query, options);
		// Same flow as the content search, aimed at the sources template.
		String body = doPostJsonAndGetJson(request, String.class, SEARCH_SOURCES_URI, clusterName, collectionName);
		return deserializeByJackson(body, AdaptedResponse.class);
	}

	@Override
	public AdaptedResponse searchSources(String clusterName, String collectionName,
			String queryString, Integer rowsToFetch,
			Integer pageToFetch, List<String> fields) {
		// Mirrors the string-based content search, against the sources path.
		String body = doGetJson(String.class, SEARCH_SOURCES_URI, clusterName, collectionName,
				query("rowsToFetch", rowsToFetch),
				query("pageToFetch", pageToFetch),
				query("field", fields),
				query("query", queryString));
		return deserializeByJackson(body, AdaptedResponse.class);
	}
	
	/**
	 * Returns null when no body came back. Any Jackson failure is rethrown as an unchecked
	 * RuntimeException that wraps the cause, so the search methods declare no checked exceptions.
	 */
	private <T> T deserializeByJackson(String body, Class<T> classToBound) {
		if(body == null){
			return null;
		}
		try {
			return (T) mapper.readValue(body, classToBound);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
