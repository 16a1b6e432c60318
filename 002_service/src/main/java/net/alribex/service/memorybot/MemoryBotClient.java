/*
 * Offers the crawl and URL-store operations of the MemoryBot REST service with the cluster always
 * fixed to "crawls". Every call except createCrawl is delegated to an inner
 * MemoryBotServiceClient. Its base path is overridden to the same "/" this class uses, and its
 * JAXB context is reused here. createCrawl instead issues its own PUT through this class's base
 * methods. Both clients therefore need the same root URI, which is why the root URI setters update
 * both; closing closes the inner client.
 */
package net.alribex.service.memorybot;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.xml.bind.JAXBContext;

import net.alribex.service.AbstractRestJAXBClient;
import net.alribex.service.memorybot.api.CrawlAction;
import net.alribex.service.memorybot.api.CrawlCreateRequest;
import net.alribex.service.memorybot.api.CrawlDescription;
import net.alribex.service.memorybot.api.MemoryBotStatusResponse;
import net.alribex.service.memorybot.api.UrlStoreAction;
import net.alribex.service.memorybot.api.UrlStoreDescription;

public class MemoryBotClient extends AbstractRestJAXBClient {

	/**
	 * Base path returned by both this client and the inner one.
	 */
	private static final String DUMMY_BASE_URL="/";
	/**
	 * Passed as the cluster name on every call, so callers of this class never choose a cluster.
	 */
	private static final String DUMMY_CLUSTER_NAME="crawls";

	/**
	 * The anonymous subclass replaces the inner client's base path with DUMMY_BASE_URL, so both
	 * clients build requests from the same base.
	 */
	private final MemoryBotServiceClient client = new MemoryBotServiceClient(this, true) {
		@Override
		protected String baseUri() {
            return DUMMY_BASE_URL;
        }
	};

	@Override
	protected String baseUri() {
        return DUMMY_BASE_URL;
    }
	
	@Override
    protected JAXBContext getJAXBContext() {
        // Borrowing the inner client's context lets createCrawl marshal the same api types the
        // inner client uses.
        return client.getJAXBContext();
    }
    
	// overriding setters, delegate to client
    @Override
    public void setRestApiRootUri(URI restApiBaseUri) {
        // Both clients need the root: this one for createCrawl, the inner one for every other
        // call. Setting only one would point those calls elsewhere.
        super.setRestApiRootUri(restApiBaseUri);
        client.setRestApiRootUri(restApiBaseUri);
    }

    @Override
    public void setRestApiRootUri(String restApiBaseUri)
            throws URISyntaxException {
        // Same double update for the String form.
        super.setRestApiRootUri(restApiBaseUri);
        client.setRestApiRootUri(restApiBaseUri);
    }

    @Override
    public void close() {
        // The inner client carries all calls but createCrawl.
        client.close();
    };

    // api
    
	public boolean createCrawl(String crawlName, String user_agent, String organisation,
			String notificationUrl, String hadoop_config) {
		// The caller's values are copied onto the request unchanged; crawlName travels in the path
		// instead.
		CrawlCreateRequest request = new CrawlCreateRequest();
		request.userAgent = user_agent;
		request.organisation = organisation;
		request.notificationUrl = notificationUrl;
		request.hadoopConfig = hadoop_config;
		
		// For crawlName "news" the template /{clusterName}/{crawlName} becomes /crawls/news, sent
		// as a JSON PUT with a JSON status reply.
		MemoryBotStatusResponse res = doPutJsonAndGetJson(request, MemoryBotStatusResponse.class, "/{clusterName}/{crawlName}", DUMMY_CLUSTER_NAME, crawlName);
		// True only when a reply came back and its status is exactly "ok". Putting the literal
		// first avoids a null check on res.status.
		return res != null && "ok".equals(res.status);
	}

	public CrawlDescription getCrawlDetails(String crawlName) {
		// This and each method below pass DUMMY_CLUSTER_NAME ahead of the caller's arguments and
		// return the inner client's result unchanged.
		return client.getCrawlDetails(DUMMY_CLUSTER_NAME, crawlName);
	}

	public String[] listCrawls() {
		return client.listCrawls(DUMMY_CLUSTER_NAME);
	}

	public boolean controlCrawl(String crawlName, CrawlAction action) {
		return client.controlCrawl(DUMMY_CLUSTER_NAME, crawlName, action);
	}

	public boolean createUrlStore(String crawlName, String urlStoreName, Integer priority) {
		return client.createUrlStore(DUMMY_CLUSTER_NAME, crawlName, urlStoreName, priority);
	}

	public boolean changeUrlStorePriority(String crawlName, String urlStoreName,
			Integer priority) {
		return client.changeUrlStorePriority(DUMMY_CLUSTER_NAME, crawlName, urlStoreName, priority);
	}

	public boolean controlUrlStore(String crawlName, String urlStoreName, UrlStoreAction action) {
		return client.controlUrlStore(DUMMY_CLUSTER_NAME, crawlName, urlStoreName, action);
	}

	public UrlStoreDescription getUrlStoreDetails(String crawlName, String urlStoreName) {
		return client.getUrlStoreDetails(DUMMY_CLUSTER_NAME, crawlName, urlStoreName);
	}

	public String[] listUrlStores(String crawlName) {
		return client.listUrlStores(DUMMY_CLUSTER_NAME, crawlName);
	}

	public boolean addSeeds(String crawlName, String urlStoreName, String batchId,
			Boolean reinsert, String fileName, String data, boolean asFilePath) {
		// asFilePath is passed as given; this class does not read data or fileName.
		return client.addSeeds(DUMMY_CLUSTER_NAME, crawlName, urlStoreName, batchId, reinsert, fileName, data, asFilePath);
	}

	public boolean changeArchivingFunction(String crawlName, String urlStoreName,
			String archivingFunction, List<String> arguments) {
		return client.changeArchivingFunction(DUMMY_CLUSTER_NAME, crawlName, urlStoreName, archivingFunction, arguments);
	}

	public boolean changeScopingFunction(String crawlName, String urlStoreName,
			String scopingFunction, List<String> arguments) {
		return client.changeScopingFunction(DUMMY_CLUSTER_NAME, crawlName, urlStoreName, scopingFunction, arguments);
	}

	public boolean changeDestinationUrlStore(String crawlName, String urlStoreName,
			List<String> arguments) {
		return client.changeDestinationUrlStore(DUMMY_CLUSTER_NAME, crawlName, urlStoreName, arguments);
	}

	public boolean configureAcceptedLanguages(String crawlName, String urlStoreName,
			String[] languages) {
		return client.configureAcceptedLanguages(DUMMY_CLUSTER_NAME, crawlName, urlStoreName, languages);
	}

	public boolean configureAcceptedProtocols(String crawlName, String urlStoreName,
			String[] protocols) {
		return client.configureAcceptedProtocols(DUMMY_CLUSTER_NAME, crawlName, urlStoreName, protocols);
	}

	public boolean configureMaxHops(String crawlName, String urlStoreName,
			Integer max_hops_from_seeds, Integer max_hops_in_pld,
			Integer max_hops_out_of_scope, Integer nrHopsAfterEmbed, Boolean crawlEmbedsOutOfWhitelist) {
		// The five limits are forwarded in the same order as declared here.
		return client.configureMaxHops(DUMMY_CLUSTER_NAME, crawlName, urlStoreName, max_hops_from_seeds, max_hops_in_pld, max_hops_out_of_scope, nrHopsAfterEmbed, crawlEmbedsOutOfWhitelist);
	}

	public boolean changeWhiteList(String crawlName, String urlStoreName, String action,
			String data, boolean asFilePath) {
		return client.changeWhiteList(DUMMY_CLUSTER_NAME, crawlName, urlStoreName, action, data, asFilePath);
	}

	public boolean changeBlackList(String crawlName, String urlStoreName, String action,
			String data, boolean asFilePath) {
		return client.changeBlackList(DUMMY_CLUSTER_NAME, crawlName, urlStoreName, action, data, asFilePath);
	}

	public boolean configureArchivingLanguages(String crawlName, String urlStoreName,
			String[] languages) {
		return client.configureArchivingLanguages(DUMMY_CLUSTER_NAME, crawlName, urlStoreName, languages);
	}

	public boolean configureResourceType(String crawlName, String urlStoreName, String type) {
		return client.configureResourceType(DUMMY_CLUSTER_NAME, crawlName, urlStoreName, type);
	}

	public boolean addPldHostConfig(String crawlName, String pld, Integer buget) {
		// The pld and budget values go through unchecked.
		return client.addPldHostConfig(DUMMY_CLUSTER_NAME, crawlName, pld, buget);
	}

	public boolean addDefaultPldHostConfig(String crawlName, Integer budget) {
		return client.addDefaultPldHostConfig(DUMMY_CLUSTER_NAME, crawlName, budget);
	}

	public boolean removePld(String crawlName, String pld) {
		// Removal is delegated like the rest; the boolean comes from the inner client.
		return client.removePld(DUMMY_CLUSTER_NAME, crawlName, pld);
	}

}
