package net.alribex.service.percolable;

import java.util.Collection;
import java.util.List;

import net.alribex.commons.searching.AdaptedResponse;
import net.alribex.commons.searching.SearchOption;
import net.alribex.service.Service;
import net.alribex.service.gatekeeper.api.OnTopicInput;
import net.alribex.service.gatekeeper.api.OnTopicOutput;
import net.alribex.service.percolable.api.ExpandedKeywords;

public interface PercolableService extends Service {
    // campaignId value standing for all campaigns
    final String ALL_CAMPAIGNS = "_all";
    
    /**
     * Computes on-topic output for the given input within one campaign.
     */
    OnTopicOutput computeOnTopic(String clusterName, String collectionName, String campaignId, OnTopicInput input);

    /**
     * Return the list of keywords and their range associated to a list of seeds.
     * It is the keywords we can use in campaign "keywords" part
     * 
     * @param clusterName
     * @param collectionName
     * @param campaignId
     * @param keywords the seeds keywords phrases
     * @return the "weight" of the keywords in campaign "keywords"
     */
    List<ExpandedKeywords.TermWeight> expandKeywords(String clusterName, String collectionName, String campaignId, Collection<String> keywords);

    /**
     * Search the pages of a campaign matching the given keywords
     * @param clusterName
     * @param collectionName
     * @param campaignId
     * @param keywords
     * @param rowsToFetch
     * @param pageToFetch
     * @param fields
     * @param orderBy
     * @return the matching pages
     */
    AdaptedResponse searchPagesOnTopic(
    		String clusterName, String collectionName, String campaignId, 
    		Collection<String> keywords, 
    		Integer rowsToFetch, Integer pageToFetch, 
    		Collection<String> fields, List<SearchOption.SortOption> orderBy);

    /**
     * Force recrawl of some pages.
     * @param clusterName
     * @param collectionName
     * @param campaignId
     * @param pageUrls
     * @return whether the request succeeded
     */
    boolean crawlPages(String clusterName, String collectionName, String campaignId, List<String> pageUrls);

    /**
     * Ask memorybot to crawl feeds (forced or from now)
     * @param clusterName
     * @param collectionName
     * @param feedUrls
     * @param forceCrawl
     * @return whether the request succeeded
     */
    boolean crawlFeeds(String clusterName, String collectionName, List<String> feedUrls, Boolean forceCrawl);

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
