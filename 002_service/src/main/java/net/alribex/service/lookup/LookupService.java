/*
 * Declares searches over a cluster's collection, either its content or its sources. Each kind can
 * take a structured Query, a Query with SearchOption, or a raw query string with paging and field
 * selection.
 */
package net.alribex.service.lookup;

import java.util.List;

import net.alribex.commons.searching.AdaptedResponse;
import net.alribex.commons.searching.Query;
import net.alribex.commons.searching.SearchOption;
import net.alribex.service.Service;

public interface LookupService extends Service
{
	// contents
	AdaptedResponse searchContent(String clusterName, String collectionName, Query query);

	/**
	 * The options argument refines the Query; the three-argument form leaves it out.
	 */
	AdaptedResponse searchContent(String clusterName, String collectionName, Query query, SearchOption options);

	/**
	 * Paging and field selection here take the place of the Query object.
	 */
	AdaptedResponse searchContent(String clusterName, String collectionName, String queryString,
			Integer rowsToFetch, Integer pageToFetch, List<String> fields);

	// sources
	AdaptedResponse searchSources(String clusterName, String collectionName, Query query);

	AdaptedResponse searchSources(String clusterName, String collectionName, Query query, SearchOption options);

	AdaptedResponse searchSources(String clusterName, String collectionName, String queryString,
			Integer rowsToFetch, Integer pageToFetch, List<String> fields);
}
