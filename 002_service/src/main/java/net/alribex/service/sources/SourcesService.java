package net.alribex.service.sources;

import java.util.List;

import net.alribex.service.Service;
import net.alribex.service.sourcedb.api.SourceFeature;
import net.alribex.service.sourcedb.api.SourceInformation;
import net.alribex.service.sourcedb.api.SourceRegistration;

/**
 * Every method is scoped by cluster and collection, which fill the {cluster} and {collection}
 * placeholders of the REST paths in the client.
 */
public interface SourcesService extends Service {

	/**
	 * Check if the source database has been already created for a given
	 * collection
	 * 
	 * @param clusterName
	 *            The cluster name
	 * @param collectionName
	 *            The collection name
	 * @return True if a source database exists for the specified collection,
	 *         false otherwise
	 */
	boolean hasSourceDB(String clusterName,
			String collectionName);

	/**
	 * Creates a new source database for a given collection.
	 * 
	 * @param clusterName
	 *            The cluster name
	 * @param collectionName
	 *            The collection name
	 */
	void createSourceDB(String clusterName,
			String collectionName);

	/**
	 * Retrieve all the sources' URLs for a given collection
	 * 
	 * @param clusterName
	 *            The cluster name
	 * @param collectionName
	 *            The collection name
	 * @param startSourceUrl
	 *            the start URL
	 * @param limit
	 *            the maximum number of returned sources
	 * 
	 * @return a list containing source URLs
	 */
	List<String> getSources(String clusterName,
			String collectionName,
			String startSourceUrl, int limit);

	/**
	 * Retrieve info (last crawl & feeds) on a given source URL
	 * 
	 * @param clusterName
	 *            The cluster name
	 * @param collectionName
	 *            The collection name
	 * @param sourceUrl
	 *            the source URL
	 * @return an object containing additional info on the requested source
	 */
	SourceInformation getSourceInformation(String clusterName, String collectionName, String sourceUrl);

	/** Retrieve info (last crawl & feeds) on a given source URL
	 * 
	 * @param clusterName
	 *            The cluster name
	 * @param collectionName
	 *            The collection name
	 * @param sourceUrl
	 *            the source URL
	 * @param itemsNumber
	 *			  Maximum number of items retrieved
	 * @param offset
	 *            Offset in item list
	 * @return  an object containing additional info on the requested source
	 */
	SourceInformation getSourceInformation(String clusterName, String collectionName, String sourceUrl, Integer itemsNumber, Integer offset);

	/**
	 * Register a new source for a given collection
	 * 
	 * @param clusterName
	 *            The cluster name
	 * @param collectionName
	 *            The collection name
	 * @param detectedSource
	 *            the source to register
	 */
	void registerSource(String clusterName,
			String collectionName, SourceRegistration detectedSource);

	/**
	 * Notify the service that a page can potentially belong to a source
	 * 
	 * @param clusterName
	 *            The cluster name
	 * @param collectionName
	 *            The collection name
	 * @param contentUrl
	 *            the page candidate URL
	 * @param crawlTime
	 *            the time where the page has been crawled
	 * @param sourceUrl
	 *            the source parent of the page
	 */
	void registerContentCandidate(String clusterName,
			String collectionName, String contentUrl, long crawlTime,
			String sourceUrl);

	/**
	 * Remove a page from the pending list of pages
	 * 
	 * @param clusterName
	 *            The cluster name
	 * @param collectionName
	 *            The collection name
	 * @param contentUrl
	 *            the page URL to remove
	 * @param crawlTime
	 *            the crawl time of the page to remove
	 * @param sourceUrl
	 *            the previously registed page's source URL
	 * @see #registerContentCandidate(String, String, String, long, String)
	 */
	void removeContentCandidate(String clusterName,
			String collectionName, String contentUrl, long crawlTime,
			String sourceUrl);

	/**
	 * Notify the service that a source has received a forced crawl at a given
	 * time
	 * 
	 * @param clusterName
	 *            The cluster name
	 * @param collectionName
	 *            The collection name
	 * @param sourceUrl
	 *            the source URL to notify
	 * @param forcedCrawlTs
	 *            the forced crawl timestamp
	 */
	void notifyForcedCrawl(String clusterName, String collectionName,
			String sourceUrl, long forcedCrawlTs);

	/**
	 * Notify the service that a new crawl has been performed for this source
	 * 
	 * @param clusterName
	 *            The cluster name
	 * @param collectionName
	 *            The collection name
	 * @param sourceUrl
	 *            the source URL to notify
	 */
	void notifyCrawl(String clusterName, String collectionName, String sourceUrl);

	/**
	 * Retrieve the wrapper of the given source URL
	 * 
	 * @param clusterName
	 *            The cluster name
	 * @param collectionName
	 *            The collection name
	 * @param sourceUrl
	 *            the source URL
	 * @return the wrapper in JSON of the source or null if none
	 */
	String getWrapper(String clusterName, String collectionName,
			String sourceUrl);

	/**
	 * Set the new wrapper of the source URL
	 * 
	 * @param clusterName
	 *            The cluster name
	 * @param collectionName
	 *            The collection name
	 * @param sourceUrl
	 *            the source URL
	 * @param wrapper
	 *            the wrapper in JSON to set.
	 */
	void setWrapper(String clusterName, String collectionName,
			String sourceUrl, String wrapper);

	/**
	 * Retrieve the comment wrapper of the given source URL
	 * 
	 * @param clusterName
	 *            The cluster name
	 * @param collectionName
	 *            The collection name
	 * @param sourceUrl
	 *            the source URL
	 * @return the comment wrapper in JSON of the source or null if none
	 */
	String getCommentWrapper(String clusterName, String collectionName,
			String sourceUrl);

	/**
	 * Set the new comment wrapper of the source URL
	 * 
	 * @param clusterName
	 *            The cluster name
	 * @param collectionName
	 *            The collection name
	 * @param sourceUrl
	 *            the source URL
	 * @param wrapper
	 *            the comment wrapper in JSON to set.
	 */
	void setCommentWrapper(String clusterName, String collectionName,
			String sourceUrl, String wrapper);

	/**
	 * Retrieve all the extracted features for the given source
	 * 
	 * @param clusterName
	 *            The cluster name
	 * @param collectionName
	 *            The collection name
	 * @param sourceUrl
	 *            the source URL
	 * @return all the extracted features for this source
	 */
	List<SourceFeature> getFeatures(String clusterName,
			String collectionName, String sourceUrl);

	/**
	 * Retrieve the extracted features of a given type for the given source
	 * 
	 * @param clusterName
	 *            The cluster name
	 * @param collectionName
	 *            The collection name
	 * @param sourceUrl
	 *            the source URL
	 * @param feature
	 *            the feature type to retrieve
	 * @return all the extracted features of the given type for this source
	 */
	String getFeature(String clusterName, String collectionName,
			String sourceUrl, String feature);

	/**
	 * Set the new features of a given type for the given source
	 * 
	 * @param clusterName
	 *            The cluster name
	 * @param collectionName
	 *            The collection name
	 * @param sourceUrl
	 *            the source URL
	 * @param feature
	 *            the feature type to set
	 * @param value
	 *            the feature value to set in JSON
	 */
	void setFeature(String clusterName, String collectionName,
			String sourceUrl, String feature, String value);
	
	/**
	 * Set the new features of a given type for the given source
	 * 
	 * @param clusterName
	 *            The cluster name
	 * @param collectionName
	 *            The collection name
	 * @param sourceUrl
	 *            the source URL
	 * @param feature
	 *            the feature type to set
	 * @param value
	 *            the feature value to set in JSON
	 * @param onlyFTIndex
	 * 			  only index this source into the full text index          
	 */	
	void setFeature(String clusterName, String collectionName,
			String sourceUrl, String feature, String value, Boolean onlyFTIndex);

}
