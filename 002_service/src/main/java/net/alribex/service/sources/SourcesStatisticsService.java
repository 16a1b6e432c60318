package net.alribex.service.sources;

import java.util.Date;
import java.util.Map;
import java.util.SortedMap;

import net.alribex.service.Service;
import net.alribex.service.sourcedb.api.SourceState;

/**
 * Statistics for one collection; every histogram key and count comes as the server computes it.
 */
public interface SourcesStatisticsService extends Service {

	/**
	 * Total number of sources in a collection
	 * 
	 * @param clusterName
	 *            The cluster name
	 * @param collectionName
	 *            The collection name
	 * @return Total number of sources
	 */
	long getTotalCount(String clusterName, String collectionName);
	
	/**
	 * Total number of sources in a collection with wrapper 
	 * 
	 * @param clusterName
	 *            The cluster name
	 * @param collectionName
	 *            The collection name
	 * @return Total number of sources with wrapper
	 */
	long getTotalCountWithWrapper(String clusterName, String collectionName);

	/**
	 * Number of sources for each state in the lifecycle in a collection
	 * 
	 * @param clusterName
	 *            The cluster name
	 * @param collectionName
	 *            The collection name
	 * @return HashMap with Number of Sources for each possible state
	 */
	Map<SourceState, Long> getNumberByCycle(String clusterName, String collectionName);

	/**
	 * Number of sources for each discovery date.
	 * 
	 * @param clusterName
	 *            The cluster name
	 * @param collectionName
	 *            The collection name
	 * @return Number of sources discovered for each date
	 */
	SortedMap<Long, Long> getDiscoveryTimeHistogram(String clusterName, String collectionName);

	/**
	 * Number of sources that have the same refresh rate.
	 * 
	 * @param clusterName
	 *            The cluster name
	 * @param collectionName
	 *            The collection name
	 */
	SortedMap<Long, Long> getRefreshRateHistogram(String clusterName, String collectionName);

	/**
	 * Number of sources with at least one forced crawl for each date.
	 * 
	 * @param clusterName
	 *            The cluster name
	 * @param collectionName
	 *            The collection name
	 * @return Number of sources with a forced crawl for each date
	 */
	SortedMap<Long, Long> getForcedCrawlDates(String clusterName, String collectionName);

	/**
	 * Time at which the statistics was last updated
	 * 
	 * @param clusterName
	 *            The cluster name
	 * @param collectionName
	 *            The collection name
	 * @return Time at which the statistics was last updated
	 */
	Date getStatisticsUpdateDate(String clusterName, String collectionName);

	/**
	 * Number of sources with a certain history window size
	 * 
	 * @param clusterName
	 *            The cluster name
	 * @param collectionName
	 *            The collection name
	 */
	Map<Integer, Long> getWindowSizeHistogram(String clusterName, String collectionName);
}
