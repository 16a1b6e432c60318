package net.alribex.service.memorybot;

import java.util.List;

import net.alribex.service.Service;
import net.alribex.service.memorybot.api.CrawlAction;
import net.alribex.service.memorybot.api.CrawlDescription;
import net.alribex.service.memorybot.api.UrlStoreAction;
import net.alribex.service.memorybot.api.UrlStoreDescription;

/**
 * Each call takes the cluster name and crawl name to address the crawl; the boolean results report
 * success.
 */
public interface MemoryBotService extends Service {

	/* Crawl Management */

	boolean createCrawl(String crawlName, String user_agent, String organisation, String notificationUrl, String hadoop_config);

	/**
	 * @param clusterName
	 * @param crawlName
	 * @param action
	 * @return false on error true on success
	 */
	boolean controlCrawl(String clusterName, String crawlName, CrawlAction action);

	/**
	 * Returns the description of the named crawl.
	 */
	CrawlDescription getCrawlDetails(String clusterName, String crawlName);
	
	/**
	 * Returns the names of the crawls in the given cluster.
	 */
	String[] listCrawls(String clusterName);
	
	
	/* UrlStore Management */

	/**
	 * Adds the urlstore to the crawl's configuration, starts it if config is valid. Can be put in the paused state with {@link #controlUrlStore}
	 * @param clusterName
	 * @param crawlName
	 * @param urlStoreName
	 * @param priority
	 * @return false on error true on success
	 */
	boolean createUrlStore(String clusterName, String crawlName,
			String urlStoreName, Integer priority);

	/**
	 * @param clusterName
	 * @param crawlName
	 * @param urlStoreName
	 * @param priority
	 * @return false on error true on success
	 */
	boolean changeUrlStorePriority(String clusterName, String crawlName,
			String urlStoreName, Integer priority);

	/**
	 * @param clusterName
	 * @param crawlName
	 * @param urlStoreName
	 * @param action
	 * @return false on error true on success
	 */
	boolean controlUrlStore(String clusterName, String crawlName,
			String urlStoreName, UrlStoreAction action);

	/**
	 * Returns the description of one url store in a crawl.
	 */
	UrlStoreDescription getUrlStoreDetails(String clusterName, String crawlName, String urlStoreName);

	/**
	 * Returns the names of the url stores in the given crawl.
	 */
	String[] listUrlStores(String clusterName, String crawlName);


	/* Seed Management */

	/**
	 * @param clusterName
	 * @param crawlName
	 * @param urlStoreName
	 * @param batchId
	 * @param reinsert
	 * @param fileName
	 * @param data
	 * @param asFilePath
	 * @return false on error true on success
	 */
	boolean addSeeds(String clusterName, String crawlName,
                    String urlStoreName, String batchId, Boolean reinsert,
                    String fileName, String data, boolean asFilePath);


	/* Scoping Managment */

	/**
	 * @param clusterName
	 * @param crawlName
	 * @param urlStoreName
	 * @param action
	 * @param data a uri or a file depending on the next param
	 * @param asFilePath if data is a hdfs path
	 * @return false on error true on success
	 */
	boolean changeWhiteList(String clusterName, String crawlName,
			String urlStoreName, String action, String data, boolean asFilePath);

	/**
	 * @param clusterName
	 * @param crawlName
	 * @param urlStoreName
	 * @param action
	 * @param data a uri or a file depending on the next param
	 * @param asFilePath if data is a hdfs path
	 * @return false on error true on success
	 */
	boolean changeBlackList(String clusterName, String crawlName,
                            String urlStoreName, String action, String data,
                            boolean asFilePath);

    /**
     * @param clusterName
     * @param crawlName
     * @param urlStoreName
     * @param archivingFunction
     * @param arguments list of strings as arguments
     * @return false on error true on success
     */
    boolean changeArchivingFunction(String clusterName, String crawlName,
                                    String urlStoreName, String archivingFunction, List<String> arguments);

    /**
     * @param clusterName
     * @param crawlName
     * @param urlStoreName
     * @param scopingFunction
     * @param arguments list of strings as arguments
     * @return false on error true on success
     */
    boolean changeScopingFunction(String clusterName, String crawlName,
			String urlStoreName, String scopingFunction, List<String> arguments);

    /**
     * @param clusterName
     * @param crawlName
     * @param urlStoreName
     * @param arguments list of strings as arguments
     * @return false on error true on success
     */
    boolean changeDestinationUrlStore(String clusterName, String crawlName,
			String urlStoreName, List<String> arguments);

	/* Configuration */

	/**
	 * @param clusterName
	 * @param crawlName
	 * @param urlStoreName
	 * @param languages
	 *            list of ISO 639-2 codes: 2 char per argument, split by comma
	 * @return false on error true on success
	 */
	boolean configureAcceptedLanguages(String clusterName, String crawlName,
			String urlStoreName, String[] languages);

	/**
	 * @param clusterName
	 * @param crawlName
	 * @param urlStoreName
	 * @param protocols
	 *            separated by comma
	 * @return false on error true on success
	 */
	boolean configureAcceptedProtocols(String clusterName, String crawlName,
			String urlStoreName, String[] protocols);

	/**
	 * @param clusterName
	 * @param crawlName
	 * @param urlStoreName
	 * @param type a MIME type
	 * @return false on error true on success
	 */
	 boolean configureResourceType(String clusterName, String crawlName,
		    String urlStoreName, String type);


	 /**
	  * @param clusterName
	  * @param crawlName
	  * @param urlStoreName
	  * @param languages list of ISO 639-2 codes: 2 char per argument, split by comma
	  * @return false on error true on success
	  */
	 boolean configureArchivingLanguages(String clusterName, String crawlName,
                                         String urlStoreName, String[] languages);


	/**
	 * @param clusterName
	 * @param crawlName
	 * @param urlStoreName
	 * @param max_hops_from_seeds
	 * @param max_hops_in_pld
	 * @param max_hops_out_of_scope
	 * @param nrHopsAfterEmbed
	 * @param crawlEmbedsOutOfWhitelist
	 * @return false on error true on success
	 */
	 boolean configureMaxHops(String clusterName, String crawlName,
                              String urlStoreName, Integer max_hops_from_seeds,
                              Integer max_hops_in_pld, Integer max_hops_out_of_scope,
                              Integer nrHopsAfterEmbed, Boolean crawlEmbedsOutOfWhitelist);


	 /**
	  * @param clusterName
	  * @param crawlName
	  * @param pld
	  * @param buget
	  * @return false on error true on success
	  */
	 boolean addPldHostConfig(String clusterName, String crawlName, String pld, Integer buget);

	 /**
	  * @param clusterName
	  * @param crawlName
	  * @param budget
	  * @return false on error true on success
	  */
	 boolean addDefaultPldHostConfig(String clusterName, String crawlName, Integer budget);

	 /**
	  * @param clusterName
	  * @param crawlName
	  * @param pld
	  * @return false on error true on success
	  */
	 boolean removePld(String clusterName, String crawlName, String pld);
}
