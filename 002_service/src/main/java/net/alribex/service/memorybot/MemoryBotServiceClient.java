/*
 * Wraps a remote crawl management service behind the MemoryBotService methods, turning each call
 * into one HTTP request on a URI template under /meta/memorybot. Most methods build a request
 * object, send it as JSON with PUT or POST and read back a MemoryBotStatusResponse whose status
 * must equal "ok" for the method to return true. The list methods read a names array and the
 * detail methods return a parsed description object. Seeds and white or black lists go out as form
 * data, carrying either a file location or the text itself as an uploaded file. Every call shares
 * the JAXB context and base URI returned by the two overrides, and handleError stops 400 responses
 * from reaching the base error handling.
 */
package net.alribex.service.memorybot;

import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.xml.bind.JAXBContext;

import net.alribex.service.AbstractRestClient;
import net.alribex.service.AbstractRestJAXBClient;
import net.alribex.service.memorybot.api.AcceptedLanguagesControlRequest;
import net.alribex.service.memorybot.api.AcceptedProtocolsControlRequest;
import net.alribex.service.memorybot.api.CrawlAction;
import net.alribex.service.memorybot.api.CrawlControlRequest;
import net.alribex.service.memorybot.api.CrawlCreateRequest;
import net.alribex.service.memorybot.api.CrawlDescription;
import net.alribex.service.memorybot.api.MaxHopsControlRequest;
import net.alribex.service.memorybot.api.MemoryBotStatusResponse;
import net.alribex.service.memorybot.api.MemoryBotStatusResponseList;
import net.alribex.service.memorybot.api.PldConfigRequest;
import net.alribex.service.memorybot.api.ResourceTypeRequest;
import net.alribex.service.memorybot.api.ScopeOperationControlRequest;
import net.alribex.service.memorybot.api.UrlStoreAction;
import net.alribex.service.memorybot.api.UrlStoreControlRequest;
import net.alribex.service.memorybot.api.UrlStoreCreateRequest;
import net.alribex.service.memorybot.api.UrlStoreDescription;

/**
 * The do*Json and do*AndGetJson helpers used below are inherited from AbstractRestJAXBClient; this
 * class supplies the type context, base URI, path templates and payload objects.
 */
public class MemoryBotServiceClient extends AbstractRestJAXBClient implements
		MemoryBotService {

    /**
     * Built once when the class loads, from every request and response type this client sends or
     * reads. getJAXBContext hands out this single instance, so a new payload class has to be added
     * to this list to be part of it.
     */
    public static final JAXBContext JAXB_CONTEXT = USE(
		CrawlCreateRequest.class,
		UrlStoreCreateRequest.class,
		CrawlControlRequest.class,
		UrlStoreControlRequest.class,
		MemoryBotStatusResponse.class,
		MemoryBotStatusResponseList.class,
		AcceptedLanguagesControlRequest.class,
		AcceptedProtocolsControlRequest.class,
		MaxHopsControlRequest.class,
		ScopeOperationControlRequest.class,
		CrawlDescription.class,
		UrlStoreDescription.class,
		PldConfigRequest.class,
		ResourceTypeRequest.class
    );

	// config objects REST URI's
	public static final String BASE_URI = "/meta/memorybot";
	/**
	 * Each template below is passed to a helper with the name values listed after it, in the same
	 * order as its placeholders. For example, CRAWL_URI is called with (cluterName, crawlName) for
	 * {clusterName} and {crawlName}.
	 */
	public static final String CRAWLS_URI = "/{clusterName}";
	public static final String CRAWL_URI = "/{clusterName}/{crawlName}";
	public static final String CRAWL_STATUS_URI = "/{clusterName}/{crawlName}/status";
	public static final String URLSTORES_URI = "/{clusterName}/{crawlName}/urlstores";
	public static final String URLSTORE_URI = "/{clusterName}/{crawlName}/urlstores/{urlStoreName}";
	public static final String URLSTORE_STATUS_URI = "/{clusterName}/{crawlName}/urlstores/{urlStoreName}/status";
	public static final String PRIORITY_URI = "/{clusterName}/{crawlName}/urlstores/{urlStoreName}/priority";
	public static final String SEEDS_URI = "/{clusterName}/{crawlName}/urlstores/{urlStoreName}/seeds";
	public static final String WHITELIST_URI = "/{clusterName}/{crawlName}/urlstores/{urlStoreName}/whitelist";
	public static final String BLACKLIST_URI = "/{clusterName}/{crawlName}/urlstores/{urlStoreName}/blacklist";
	public static final String ARCHIVING_URI = "/{clusterName}/{crawlName}/urlstores/{urlStoreName}/archiving";
	public static final String SCOPING_URI = "/{clusterName}/{crawlName}/urlstores/{urlStoreName}/scoping";
	public static final String DESTINATION_URI = "/{clusterName}/{crawlName}/urlstores/{urlStoreName}/destination";
	public static final String PROTOCOLS_URI = "/{clusterName}/{crawlName}/urlstores/{urlStoreName}/protocols";
	public static final String LANGUAGES_URI = "/{clusterName}/{crawlName}/urlstores/{urlStoreName}/languages";
	public static final String ARCHIVING_LANGUAGES = "/{clusterName}/{crawlName}/urlstores/{urlStoreName}/archiving_languages";
	public static final String RESOURCE_TYPE = "/{clusterName}/{crawlName}/urlstores/{urlStoreName}/resource_type";
	public static final String HOPS_URI = "/{clusterName}/{crawlName}/urlstores/{urlStoreName}/hops";
	/**
	 * PLDS_URI addresses the default budget of a crawl, while PLD_URI adds the {pld} segment for
	 * one domain.
	 */
	public static final String PLDS_URI = "/{clusterName}/{crawlName}/plds";
	public static final String PLD_URI = "/{clusterName}/{crawlName}/plds/{pld}";

	// REST PATH PARAMs
	public static final String PATH_PARAM_CLUSTER_NAME = "clusterName";
	/**
	 * These three match the placeholder names inside the templates above, character for character.
	 */
	public static final String PATH_PARAM_CRAWL_NAME = "crawlName";
	public static final String PATH_PARAM_URLSTORE_NAME = "urlStoreName";
	public static final String PATH_PARAM_PLD = "pld";

	// REST QUERY PARAMs
	public static final String QUERY_PARAM_BATCH_ID = "batchId";
	public static final String QUERY_PARAM_FILE_URL = "fromLocalFile";


	/**
	 * The no-argument constructor leaves all client setup to the base class.
	 */
	public MemoryBotServiceClient() {
		super();
	}

	/**
	 * Passes the given client and the failOnError flag to the base class unchanged.
	 */
	public MemoryBotServiceClient(AbstractRestClient client,
								  boolean failOnError) {
		super(client, failOnError);
	}

	@Override
	protected JAXBContext getJAXBContext() {
		return JAXB_CONTEXT;
	}

	@Override
	protected String baseUri() {
		return BASE_URI;
	}

	/**
	 * PUT on CRAWL_URI creates the crawl, and the three strings go into the request body. The
	 * result is true only for a non-null response whose status is exactly "ok". Calling equals on
	 * the literal also yields false, rather than an exception, when status is null; for example, a
	 * status of "OK" gives false.
	 */
	@Override
	public boolean createCrawl(String cluterName, String crawlName,
							   String user_agent, String organisation, String description) {
		CrawlCreateRequest request = new CrawlCreateRequest();
		request.userAgent = user_agent;
		request.organisation = organisation;
		request.description = description;

		MemoryBotStatusResponse res = doPutJsonAndGetJson(request,
				MemoryBotStatusResponse.class, CRAWL_URI, cluterName, crawlName);

		return (res != null) && ("ok".equals(res.status));
	}

	@Override
	public CrawlDescription getCrawlDetails(String cluterName, String crawlName) {
		// The response is returned without a null check, so callers must handle whatever the GET
		// helper yields, null included.
		CrawlDescription res = doGetJson(CrawlDescription.class, CRAWL_URI,
				cluterName, crawlName);

		return res;
	}

	@Override
	public String[] listCrawls(String cluterName) {
		// CRAWLS_URI has only the cluster placeholder, so one name value is enough. A non-null
		// response hands back its names field as is, even if that field is null.
		MemoryBotStatusResponseList res = doGetJson(MemoryBotStatusResponseList.class, CRAWLS_URI, cluterName);
		// Like the boolean methods, this checks for a null response. If the GET yields
		// null, an empty array is returned.
		return (res != null) ? res.names : new String[0];
	}

	@Override
	public boolean controlCrawl(String cluterName, String crawlName, CrawlAction action) {
		// POST on the crawl status path carries the CrawlAction, so a crawl is steered by posting
		// to its status path.
		CrawlControlRequest request = new CrawlControlRequest(action);

		MemoryBotStatusResponse res = doPostJsonAndGetJson(request,
				MemoryBotStatusResponse.class, CRAWL_STATUS_URI, cluterName,
				crawlName);

		return (res != null) && ("ok".equals(res.status));
	}

	@Override
	public boolean createUrlStore(String cluterName, String crawlName,
			String urlStoreName, Integer priority) {

		// Creation uses PUT with the priority in the body. The later priority change sends the
		// same request type by POST to its own path.
		UrlStoreCreateRequest request = new UrlStoreCreateRequest(priority);

		MemoryBotStatusResponse res = doPutJsonAndGetJson(request,
				MemoryBotStatusResponse.class,
				URLSTORE_URI,
				cluterName, crawlName, urlStoreName);

		return (res != null) && ("ok".equals(res.status));
	}

	@Override
	public boolean changeUrlStorePriority(String cluterName, String crawlName, String urlStoreName, Integer priority) {
		// The create request type is reused here only to carry the new priority value.
		UrlStoreCreateRequest request = new UrlStoreCreateRequest(priority);

		MemoryBotStatusResponse res = doPostJsonAndGetJson(request,
				MemoryBotStatusResponse.class,
				PRIORITY_URI,
				cluterName, crawlName, urlStoreName);

		return (res != null) && ("ok".equals(res.status));
	}

	@Override
	public boolean controlUrlStore(String cluterName, String crawlName, String urlStoreName,
			UrlStoreAction action) {

		// Same status-path pattern as controlCrawl, one level down at a single url store.
		UrlStoreControlRequest request = new UrlStoreControlRequest(action);

		MemoryBotStatusResponse res = doPostJsonAndGetJson(request,
				MemoryBotStatusResponse.class,
				URLSTORE_STATUS_URI,
				cluterName, crawlName, urlStoreName);

		return (res != null) && ("ok".equals(res.status));
	}

	@Override
	public UrlStoreDescription getUrlStoreDetails(String cluterName,
			String crawlName, String urlStoreName) {

		// Like getCrawlDetails, the parsed description is passed back unchecked.
		UrlStoreDescription res = doGetJson(UrlStoreDescription.class,
				URLSTORE_URI, cluterName, crawlName, urlStoreName);

		return res;
	}

	@Override
	public String[] listUrlStores(String cluterName, String crawlName) {
		MemoryBotStatusResponseList res = doGetJson(MemoryBotStatusResponseList.class,
				URLSTORES_URI, cluterName, crawlName);
		// Same as listCrawls: a null response makes this return an empty
		// array.
		return (res != null) ? res.names : new String[0];
	}

	/**
	 * Both branches post form fields to SEEDS_URI. reinsert must be non-null, because toString is
	 * called on it. With asFilePath true, data goes out as the "fileURL" field; otherwise data
	 * becomes the body of an uploaded text part named "file", under the caller's fileName.
	 */
	@Override
	public boolean addSeeds(String cluterName, String crawlName, String urlStoreName,
			String batchId, Boolean reinsert, String fileName, String data, boolean asFilePath) {
		MemoryBotStatusResponse res = null;
		if (asFilePath) {
			// data is the file location string
			res = doPostAndGetJson(MemoryBotStatusResponse.class, SEEDS_URI, cluterName,
					crawlName, urlStoreName,
					formData(QUERY_PARAM_BATCH_ID, batchId),
					formData("reinsert", reinsert.toString()),
					formData("fileURL", data)
				);
		} else {
			// data is the file data string
			res = doPostAndGetJson(MemoryBotStatusResponse.class, SEEDS_URI,
					cluterName, crawlName, urlStoreName,
					formData(QUERY_PARAM_BATCH_ID, batchId),
					formData("reinsert", reinsert.toString()),
					formTextFile("file", fileName, data)
			);
		}

		return (res != null) && ("ok".equals(res.status));
	}

	@Override
	public boolean changeArchivingFunction(String cluterName, String crawlName,
			String urlStoreName, String archivingFunction, List<String> arguments) {
		// The operation name passed to the request is "scope", the same as in
		// changeScopingFunction; only ARCHIVING_URI tells the two calls apart.
		ScopeOperationControlRequest request =
				new ScopeOperationControlRequest("scope", archivingFunction, arguments);

		MemoryBotStatusResponse res = doPostJsonAndGetJson(request,
				MemoryBotStatusResponse.class, ARCHIVING_URI, cluterName,
				crawlName, urlStoreName);

		return (res != null) && ("ok".equals(res.status));
	}

	@Override
	public boolean changeScopingFunction(String cluterName, String crawlName,
			String urlStoreName, String scopingFunction, List<String> arguments) {
		// The function name and its argument list are sent together in one
		// ScopeOperationControlRequest.
		ScopeOperationControlRequest request =
				new ScopeOperationControlRequest("scope", scopingFunction, arguments);

		MemoryBotStatusResponse res =
				doPostJsonAndGetJson(request, MemoryBotStatusResponse.class,
						SCOPING_URI,
						cluterName, crawlName, urlStoreName);

		return (res != null) && ("ok".equals(res.status));
	}

	@Override
	public boolean changeDestinationUrlStore(String cluterName, String crawlName,
			String urlStoreName, List<String> arguments) {
		// The function name is fixed to "assign_to_urlstore", so callers supply only its
		// arguments.
		ScopeOperationControlRequest request =
				new ScopeOperationControlRequest("scope", "assign_to_urlstore", arguments);

		MemoryBotStatusResponse res =
				doPostJsonAndGetJson(request, MemoryBotStatusResponse.class,
						DESTINATION_URI,
						cluterName, crawlName, urlStoreName);

		return (res != null) && ("ok".equals(res.status));
	}

	@Override
	public boolean configureAcceptedLanguages(String cluterName, String crawlName,
			String urlStoreName, String[] languages) {
		// The languages array is wrapped as given, with no filtering or null check.
		AcceptedLanguagesControlRequest request = new AcceptedLanguagesControlRequest(languages);

		MemoryBotStatusResponse res = doPostJsonAndGetJson(request,
				MemoryBotStatusResponse.class,
				LANGUAGES_URI, cluterName, crawlName, urlStoreName);

		return (res != null) && ("ok".equals(res.status));
	}

	@Override
	public boolean configureArchivingLanguages(String cluterName,
			String crawlName, String urlStoreName, String[] languages) {
		// This sends the same payload type as configureAcceptedLanguages; only the
		// ARCHIVING_LANGUAGES path differs.
		AcceptedLanguagesControlRequest request = new AcceptedLanguagesControlRequest(languages);

		MemoryBotStatusResponse res = doPostJsonAndGetJson(request,
				MemoryBotStatusResponse.class,
				ARCHIVING_LANGUAGES, cluterName, crawlName, urlStoreName);

		return (res != null) && ("ok".equals(res.status));
	}

	@Override
	public boolean configureAcceptedProtocols(String cluterName,
			String crawlName, String urlStoreName, String[] protocols) {
		// The protocols array is wrapped as given and posted to PROTOCOLS_URI.
		AcceptedProtocolsControlRequest request = new AcceptedProtocolsControlRequest(protocols);

		MemoryBotStatusResponse res = doPostJsonAndGetJson(request,
				MemoryBotStatusResponse.class,
				PROTOCOLS_URI, cluterName, crawlName, urlStoreName);

		return (res != null) && ("ok".equals(res.status));
	}

	@Override
	public boolean configureMaxHops(String cluterName, String crawlName,
			String urlStoreName, Integer max_hops_from_seeds,
			Integer max_hops_in_pld, Integer max_hops_out_of_scope,
			Integer nrHopsAfterEmbed, Boolean crawlEmbedsOutOfWhitelist) {

		// All five limits travel together in one request, so each call sends a complete set of hop
		// settings.
		MaxHopsControlRequest request = new MaxHopsControlRequest(
				max_hops_from_seeds, max_hops_in_pld, max_hops_out_of_scope,
				nrHopsAfterEmbed, crawlEmbedsOutOfWhitelist);

		MemoryBotStatusResponse res = doPostJsonAndGetJson(request,
				MemoryBotStatusResponse.class,
				HOPS_URI, cluterName, crawlName, urlStoreName);
		return (res != null) && ("ok".equals(res.status));
	}

	@Override
	public boolean changeWhiteList(String cluterName, String crawlName,
			String urlStoreName, String action, String data, boolean asFilePath) {
		MemoryBotStatusResponse res = null;
		// The "action" field goes with both variants. When data is text rather than a location, it
		// is uploaded under the fixed file name "whitelist.txt".
		if (asFilePath) {
			// data is the file location string
			res = doPostAndGetJson(MemoryBotStatusResponse.class, WHITELIST_URI,
					cluterName, crawlName, urlStoreName,
					 formData("action", action),
					 formData("fileURL", data));
		} else {
			// data is the file data string
			res = doPostAndGetJson(MemoryBotStatusResponse.class, WHITELIST_URI,
					cluterName, crawlName, urlStoreName,
					formData("action", action),
					formTextFile("file", "whitelist.txt", data));
		}
		return (res != null) && ("ok".equals(res.status));
	}	

	@Override
	public boolean changeBlackList(String cluterName, String crawlName,
			String urlStoreName, String action, String data, boolean asFilePath) {
		MemoryBotStatusResponse res = null;
		// This mirrors changeWhiteList on BLACKLIST_URI, and the uploaded text uses the fixed name
		// "blacklist.txt".
		if (asFilePath) {
			// data is the file location string
			res = doPostAndGetJson(MemoryBotStatusResponse.class,
					BLACKLIST_URI, cluterName, crawlName,
					urlStoreName,
					formData("action", action),
					formData("fileURL", data));
		} else {
			// data is the file data string
			res = doPostAndGetJson(MemoryBotStatusResponse.class,
					BLACKLIST_URI, cluterName, crawlName,
					urlStoreName,
					formData("action", action),
					formTextFile("file", "blacklist.txt", data));
		}
		return (res != null) && ("ok".equals(res.status));
	}

	@Override
	public boolean configureResourceType(String cluterName, String crawlName,
										 String urlStoreName,String type) {
		// The type string is wrapped and posted to the RESOURCE_TYPE path of one url store.
		ResourceTypeRequest request = new ResourceTypeRequest(type);

		MemoryBotStatusResponse res = doPostJsonAndGetJson(request,
				MemoryBotStatusResponse.class,
				RESOURCE_TYPE, cluterName, crawlName, urlStoreName);

		return (res != null) && ("ok".equals(res.status));
	}

	@Override
	public boolean addPldHostConfig(String cluterName, String crawlName,
									String pld, Integer buget) {
		// The budget is posted to PLD_URI, where the pld value fills the {pld} placeholder for
		// that one domain.
		PldConfigRequest request = new PldConfigRequest(buget);
		MemoryBotStatusResponse res =
			doPostJsonAndGetJson(request, MemoryBotStatusResponse.class,
					PLD_URI, cluterName, crawlName, pld);
		return (res != null) && ("ok".equals(res.status));
	}

	@Override
	public boolean addDefaultPldHostConfig(String cluterName, String crawlName,
										   Integer budget) {
		// With no {pld} segment, the budget is posted to the crawl-wide PLDS_URI.
		PldConfigRequest request = new PldConfigRequest(budget);
		MemoryBotStatusResponse res =
				doPostJsonAndGetJson(request, MemoryBotStatusResponse.class,
						PLDS_URI, cluterName, crawlName);
		return (res != null) && ("ok".equals(res.status));
	}

	@Override
	public boolean removePld(String cluterName, String crawlName, String pld) {
		// DELETE carries no body, and success is still read from the returned status.
		MemoryBotStatusResponse res =
			doDeleteAndGetJson(MemoryBotStatusResponse.class, PLD_URI,
							   cluterName, crawlName, pld);
		return (res != null) && ("ok".equals(res.status));
	}

	/**
	 * A WebApplicationException whose response status is 400 returns here without calling
	 * super.handleError. Any other throwable, including other HTTP statuses, goes on to the base
	 * handling.
	 */
	@Override
	protected void handleError(Throwable ex) {
		// 400 responses are not treated as errors
		if (ex instanceof WebApplicationException && ((WebApplicationException) ex).getResponse().getStatus() == 400)
			return;
		super.handleError(ex);
	}
}
