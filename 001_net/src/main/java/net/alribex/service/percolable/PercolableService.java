package net.alribex.service.percolable;

import java.util.Collection;
import java.util.List;

import net.alribex.commons.searching.SearchOption;
import net.alribex.service.Service;
import net.alribex.service.percolable.api.ExpandedKeywords;
import net.alribex.service.percolable.api.Mention;
import net.alribex.service.percolable.api.SearchOnTopicResult;
import net.alribex.service.percolable.api.UrlScores;
import net.alribex.service.sourcedb.api.SourceInformation;

/**
 * Operations of the percolable REST service, scoped by cluster name and collection name.
 */
public interface PercolableService extends Service {

	/**
	 * Campaign id that means every campaign of the collection.
	 */
	String ALL_CAMPAIGNS = "_all";

	/**
	 * Returns terms related to the queries, drawn from sampled documents in the from/to range, at
	 * most maxTerms of them, and only those scoring above cutoffScore.
	 */
	List<ExpandedKeywords.TermWeight> expandKeywords(String clusterName,
			String collectionName, String campaignId, Collection<String> queries,
			Long from, Long to, Integer numSampleDocuments, Integer maxTerms,
			Double cutoffScore);

	/**
	 * The sampling arguments choose a different collection from which to draw the statistics used
	 * for scoring.
	 */
	SearchOnTopicResult searchPagesOnTopic(String clusterName,
			String collectionName, String campaignId, Collection<String> queries,
			Integer rowsToFetch, Integer pageToFecth, Collection<String> fields,
			List<SearchOption.SortOption> orderBy, Long from, Long to, String clusterNameForSampling, String collectionNameForSampling, String campaignIdForSampling, String scoringFunctionName, boolean debug);

	List<UrlScores.UrlWithScore> getUrlScores(String clusterName,
			String collectionName, String campaignId, Collection<String> queries,
			Long from, Long to, String clusterNameForSampling, String collectionNameForSampling, String campaignIdForSampling, List<String> urls);

	/**
	 * Returns true when the service accepts the mentions for crawling.
	 */
	boolean crawlPages(String clusterName, String collectionName,
			String campaignId, List<Mention> mentions);

	/**
	 * forceCrawl is passed through to the service unchanged.
	 */
	boolean crawlFeeds(String clusterName, String collectionName,
			List<String> feedsUrl, Boolean forceCrawl);

	SourceInformation getFeed(String clusterName, String collectionName,
			String feedUrl, Integer itemsNumber, Integer offset);

	/**
	 * Calls refresh on the associated linkdb. This lends some control to the caller as to when to 
	 * synchronize the linkdb.
	 * @param clusterName 
	 * @param collectionName 
	 * @param synchronous The call waits for the method to finish
	 */
	boolean refreshLinks(String clusterName, String collectionName, Boolean synchronous);
	/**
	 * Register a pair of redirection links to the linkdb associated with this service:
	 * the source URI will be added to the linkdb and redirect to the destination URI.
	 * @param clusterName 
	 * @param collectionName 
	 * @param sourceUri
	 * @param destinationUri
	 */
	boolean registerRedirects(String clusterName, String collectionName, String sourceUri, String destinationUri);

	/**
	 * Register a terminus page to the linkdb associated with this service
	 * @param clusterName
	 * @param collectionName 
	 * @param uri
	 */
	boolean registerTerminusPage(String clusterName, String collectionName, String uri);

}
