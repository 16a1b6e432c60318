/*
 * Exposes crawl and UrlStore operations of a MEMORYBOT REST service with the cluster name fixed to
 * "crawls", so callers pass only crawl and store names. Most methods forward to an inner
 * MemoryBotServiceClient, which is built with this object as its first argument and whose base URI
 * is overridden to "/". The exception is createCrawl, which sends its own JSON PUT through an
 * inherited helper. Because requests go out through both objects, the setRestApiRootUri overrides
 * update both, and close is passed to the inner client.
 */
package net.alribex.service.memorybot;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;

import net.alribex.service.AbstractRestJAXBClient;
import net.alribex.service.memorybot.api.CrawlAction;
import net.alribex.service.memorybot.api.CrawlCreateRequest;
import net.alribex.service.memorybot.api.CrawlDescription;
import net.alribex.service.memorybot.api.MemoryBotStatusResponse;
import net.alribex.service.memorybot.api.UrlStoreAction;
import net.alribex.service.memorybot.api.UrlStoreDescription;

/**
 * Specific MEMORYBOT client, delegating to a {@link MemoryBotServiceClient}
 * with a fixed cluster name.
 * 
 */
public class MemoryBotClient extends AbstractRestJAXBClient {

	/**
	 * Both this class and the inner anonymous client return this value as their base URI, so both
	 * build request paths from the same base.
	 */
	private static final String DUMMY_BASE_URL = "/";
	/**
	 * This value fills the {clusterName} path segment in createCrawl and is the first argument of
	 * every delegated call.
	 */
	private static final String DUMMY_CLUSTER_NAME = "crawls";
	private final MemoryBotServiceClient client;

	public MemoryBotClient() {
		super();
		// The anonymous subclass overrides baseUri so that the inner client uses the same "/" base
		// as this object.
		client = new MemoryBotServiceClient(this, true) {
			@Override
			protected String baseUri() {
				return DUMMY_BASE_URL;
			}
		};
	}

	@Override
	protected String baseUri() {
		return DUMMY_BASE_URL;
	}

	@Override
	protected JAXBContext getJAXBContext() {
		// The JAXB context comes from the inner client, so this object's inherited request
		// helpers, including the one used by createCrawl, share that context.
		return client.getJAXBContext();
	}

	@Override
	public void setRestApiRootUri(URI restApiBaseUri) {
		// Both objects must be updated, because createCrawl sends through this object and every
		// other call goes through the inner client. Updating only one would leave the two sides
		// pointing at different roots.
		super.setRestApiRootUri(restApiBaseUri);
		client.setRestApiRootUri(restApiBaseUri);
	}

	@Override
	public void setRestApiRootUri(String restApiBaseUri)
			throws URISyntaxException {
		// If the super call throws URISyntaxException, the exception leaves before the inner
		// client is touched, so neither side changes its root.
		super.setRestApiRootUri(restApiBaseUri);
		client.setRestApiRootUri(restApiBaseUri);
	}

	@Override
	public void close() {
		// This delegates only to the inner client and does not call super.close().
		client.close();
	}

	/**
	 * create a crawl in the fixed cluster
	 * 
	 */
	public boolean createCrawl(String crawlName, String user_agent,
			String organisation, String notificationUrl, String hadoop_config) {
		// The snake_case parameters are copied into the camelCase fields of the request body; the
		// body carries no crawl name, because that travels in the path.
		CrawlCreateRequest request = new CrawlCreateRequest();
		request.userAgent = user_agent;
		request.organisation = organisation;
		request.notificationUrl = notificationUrl;
		request.hadoopConfig = hadoop_config;
		// The template is filled in order with "crawls" and crawlName, so a crawl named "news" is
		// PUT to "/crawls/news". The result is true only when a response arrives with status
		// exactly "ok"; a null response or any other status gives false.
		MemoryBotStatusResponse res = doPutJsonAndGetJson(request,
				MemoryBotStatusResponse.class, "/{clusterName}/{crawlName}",
				DUMMY_CLUSTER_NAME, crawlName);
		return res != null && "ok".equals(res.status);
	}

	/**
	 * This method and every one after it pass their arguments unchanged to the inner client,
	 * inserting the fixed cluster name first, and return its result as is.
	 */
	public CrawlDescription getCrawlDetails(String crawlName) {
		return client.getCrawlDetails(DUMMY_CLUSTER_NAME, crawlName);
	}

	public String[] listCrawls() {
		return client.listCrawls(DUMMY_CLUSTER_NAME);
	}

	public boolean controlCrawl(String crawlName, CrawlAction action) {
		return client.controlCrawl(DUMMY_CLUSTER_NAME, crawlName, action);
	}

	public boolean createUrlStore(String crawlName, String urlStoreName,
			Integer priority) {
		return client.createUrlStore(DUMMY_CLUSTER_NAME, crawlName,
				urlStoreName, priority);
	}

	public boolean changeUrlStorePriority(String crawlName,
			String urlStoreName, Integer priority) {
		return client.changeUrlStorePriority(DUMMY_CLUSTER_NAME, crawlName,
				urlStoreName, priority);
	}

	public boolean controlUrlStore(String crawlName, String urlStoreName,
			UrlStoreAction action) {
		return client.controlUrlStore(DUMMY_CLUSTER_NAME, crawlName,
				urlStoreName, action);
	}

	public UrlStoreDescription getUrlStoreDetails(String crawlName,
			String urlStoreName) {
		return client.getUrlStoreDetails(DUMMY_CLUSTER_NAME, crawlName,
				urlStoreName);
	}

	public String[] listUrlStores(String crawlName) {
		return client.listUrlStores(DUMMY_CLUSTER_NAME, crawlName);
	}

	/**
	 * The reinsert, fileName, data and asFilePath arguments are not checked here, so their
	 * handling, including nulls, depends entirely on the inner client.
	 */
	public boolean addSeeds(String crawlName, String urlStoreName,
			String batchId, Boolean reinsert, String fileName, String data,
			boolean asFilePath) {
		return client.addSeeds(DUMMY_CLUSTER_NAME, crawlName, urlStoreName,
				batchId, reinsert, fileName, data, asFilePath);
	}

	public boolean changeArchivingFunction(String crawlName,
			String urlStoreName, String archivingFunction, List<String> arguments) {
		return client.changeArchivingFunction(DUMMY_CLUSTER_NAME, crawlName,
				urlStoreName, archivingFunction, arguments);
	}

	public boolean changeScopingFunction(String crawlName, String urlStoreName,
			String scopingFunction, List<String> arguments) {
		return client.changeScopingFunction(DUMMY_CLUSTER_NAME, crawlName,
				urlStoreName, scopingFunction, arguments);
	}

	public boolean changeDestinationUrlStore(String crawlName,
			String urlStoreName, List<String> arguments) {
		return client.changeDestinationUrlStore(DUMMY_CLUSTER_NAME, crawlName,
				urlStoreName, arguments);
	}

	public boolean configureAcceptedLanguages(String crawlName,
			String urlStoreName, String[] languages) {
		return client.configureAcceptedLanguages(DUMMY_CLUSTER_NAME, crawlName,
				urlStoreName, languages);
	}

	public boolean configureAcceptedProtocols(String crawlName,
			String urlStoreName, String[] protocols) {
		return client.configureAcceptedProtocols(DUMMY_CLUSTER_NAME, crawlName,
				urlStoreName, protocols);
	}

	public boolean configureMaxHops(String crawlName, String urlStoreName,
			Integer max_hops_from_seeds, Integer max_hops_in_pld,
			Integer max_hops_out_of_scope, Integer max_l_hops,
			Integer max_r_hops, Integer max_x_hops, Integer nrHopsAfterEmbed,
			Boolean crawlEmbedsOutOfWhitelist) {
		return client.configureMaxHops(DUMMY_CLUSTER_NAME, crawlName,
				urlStoreName, max_hops_from_seeds, max_hops_in_pld,
				max_hops_out_of_scope, max_l_hops, max_r_hops, max_x_hops,
				nrHopsAfterEmbed, crawlEmbedsOutOfWhitelist);
	}

	public boolean changeWhiteList(String crawlName, String urlStoreName,
			String action, String data, boolean asFilePath) {
		return client.changeWhiteList(DUMMY_CLUSTER_NAME, crawlName,
				urlStoreName, action, data, asFilePath);
	}

	public boolean changeBlackList(String crawlName, String urlStoreName,
			String action, String data, boolean asFilePath) {
		return client.changeBlackList(DUMMY_CLUSTER_NAME, crawlName,
				urlStoreName, action, data, asFilePath);
	}

	public boolean configureArchivingLanguages(String crawlName,
			String urlStoreName, String[] languages) {
		return client.configureArchivingLanguages(DUMMY_CLUSTER_NAME,
				crawlName, urlStoreName, languages);
	}

	public boolean configureResourceType(String crawlName, String urlStoreName,
			String type) {
		return client.configureResourceType(DUMMY_CLUSTER_NAME, crawlName,
				urlStoreName, type);
	}

	/**
	 * Unlike the UrlStore methods, the PLD methods take no UrlStore name; the pld string selects
	 * the entry within the crawl.
	 */
	public boolean addPldHostConfig(String crawlName, String pld,
			Integer budget, Integer crawlDelay,
			Map<String, String> customHeaders, String cookies, Boolean useRobots) {
		return client.addPldHostConfig(DUMMY_CLUSTER_NAME, crawlName, pld,
				budget, crawlDelay, customHeaders, cookies, useRobots);
	}

	/**
	 * This is the same as addPldHostConfig but with no pld argument, so the settings target the
	 * crawl's default entry.
	 */
	public boolean addDefaultPldHostConfig(String crawlName, Integer budget,
			Integer crawlDelay, Map<String, String> customHeaders,
			String cookies, Boolean useRobots) {
		return client.addDefaultPldHostConfig(DUMMY_CLUSTER_NAME, crawlName,
				budget, crawlDelay, customHeaders, cookies, useRobots);
	}

	public boolean removePld(String crawlName, String pld) {
		return client.removePld(DUMMY_CLUSTER_NAME, crawlName, pld);
	}
}
