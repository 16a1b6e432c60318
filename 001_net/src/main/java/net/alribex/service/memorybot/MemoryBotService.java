package net.alribex.service.memorybot;

import java.util.List;
import java.util.Map;

import net.alribex.service.Service;
import net.alribex.service.memorybot.api.CrawlAction;
import net.alribex.service.memorybot.api.CrawlDescription;
import net.alribex.service.memorybot.api.UrlStoreAction;
import net.alribex.service.memorybot.api.UrlStoreDescription;

/**
 * Crawl and UrlStore management operations; the boolean results report whether the service
 * accepted each request.
 */
public interface MemoryBotService extends Service {

	/**
	 * create a crawl
	 * 
	 */
	boolean createCrawl(String crawlName, String userAgent,
			String organisation, String notificationUrl, String hadoopConfig);

	/**
	 * Controls the MEMORYBOT crawl instance ; refer to {@link CrawlAction}.
	 * 
	 */
	boolean controlCrawl(String clusterName, String crawlName,
			CrawlAction action);

	/**
	 * Returns the description of one crawl within the named cluster.
	 */
	CrawlDescription getCrawlDetails(String clusterName, String crawlName);

	String[] listCrawls(String clusterName);

	/**
	 * Creates a UrlStore under an existing crawl with the given priority, changeable later through
	 * changeUrlStorePriority.
	 */
	boolean createUrlStore(String clusterName, String crawlName,
			String urlStoreName, Integer priority);

	/**
	 * Allow to change the UrlStore priority.
	 * 
	 */
	boolean changeUrlStorePriority(String clusterName, String crawlName,
			String urlStoreName, Integer priority);

	/**
	 * Applies a UrlStoreAction to one UrlStore, as controlCrawl does for the whole crawl.
	 */
	boolean controlUrlStore(String clusterName, String crawlName,
			String urlStoreName, UrlStoreAction action);

	UrlStoreDescription getUrlStoreDetails(String clusterName,
			String crawlName, String urlStoreName);

	String[] listUrlStores(String clusterName, String crawlName);

	/**
	 * Adds seeds to a UrlStore tagged with batchId; data is content or, when asFilePath is true, a
	 * file path.
	 */
	boolean addSeeds(String clusterName, String crawlName, String urlStoreName,
			String batchId, Boolean reinsert, String fileName, String data,
			boolean asFilePath);

	/**
	 * Changes the white-list of the selected UrlStore according to
	 * <i>action</i>; <i>data</i> is given either directly or as a file path.
	 * 
	 */
	boolean changeWhiteList(String clusterName, String crawlName,
			String urlStoreName, String action, String data, boolean asFilePath);

	/**
	 * Changes the black-list of the selected UrlStore according to
	 * <i>action</i>; <i>data</i> is given either directly or as a file path.
	 * 
	 */
	boolean changeBlackList(String clusterName, String crawlName,
			String urlStoreName, String action, String data, boolean asFilePath);

	/**
	 * Changes the archiving function to apply to the selected UrlStore, with
	 * its parameters
	 * 
	 */
	boolean changeArchivingFunction(String clusterName, String crawlName,
			String urlStoreName, String archivingFunction,
			List<String> arguments);

	/**
	 * Changes the scoping function to apply to the selected UrlStore, with its
	 * parameters
	 * 
	 */
	boolean changeScopingFunction(String clusterName, String crawlName,
			String urlStoreName, String scopingFunction, List<String> arguments);

	/**
	 * Changes the destination UrlStore of the selected UrlStore, with its
	 * parameters
	 * 
	 */
	boolean changeDestinationUrlStore(String clusterName, String crawlName,
			String urlStoreName, List<String> arguments);

	/**
	 * Restricts which languages the UrlStore accepts; archiving languages are set separately
	 * below.
	 */
	boolean configureAcceptedLanguages(String clusterName, String crawlName,
			String urlStoreName, String[] languages);

	boolean configureAcceptedProtocols(String clusterName, String crawlName,
			String urlStoreName, String[] protocols);

	boolean configureResourceType(String clusterName, String crawlName,
			String urlStoreName, String type);

	boolean configureArchivingLanguages(String clusterName, String crawlName,
			String urlStoreName, String[] languages);

	/**
	 * Hop limits per category for one UrlStore; boxed parameters allow null to be passed.
	 */
	boolean configureMaxHops(String clusterName, String crawlName,
			String urlStoreName, Integer maxHopsFromSeeds,
			Integer maxHopsInPld, Integer maxHopsOutOfScope, Integer maxLHops,
			Integer maxRHops, Integer maxXHops, Integer nrHopsAfterEmbed,
			Boolean crawlEmbedsOutOfWhitelist);

	/**
	 * Sets budget, crawl delay, headers, cookies and robots handling for one pld of a crawl.
	 */
	boolean addPldHostConfig(String clusterName, String crawlName, String pld,
			Integer budget, Integer crawlDelay,
			Map<String, String> customHeaders, String cookies, Boolean useRobots);

	boolean addDefaultPldHostConfig(String clusterName, String crawlName,
			Integer budget, Integer crawlDelay,
			Map<String, String> customHeaders, String cookies, Boolean useRobots);

	/**
	 * Removes the host configuration of one pld from the crawl.
	 */
	boolean removePld(String clusterName, String crawlName, String pld);

}
