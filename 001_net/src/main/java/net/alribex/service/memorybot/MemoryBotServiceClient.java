/*
 * Turns each MemoryBotService call into an HTTP request against path templates under
 * /meta/memorybot, using the request helpers inherited from AbstractRestJAXBClient. Most
 * operations fill a request object, send it as JSON with PUT (create), POST (change) or GET
 * (read), and reduce the returned MemoryBotStatusResponse to a boolean. Seed, whitelist and
 * blacklist uploads go as form data instead, either a file URL or inline text sent as a file part.
 * PLD host settings are serialized with a per-instance Jackson mapper rather than the shared
 * static JAXB context. The handleError override stops 400 failures from reaching the base class's
 * error handling.
 */
package net.alribex.service.memorybot;

import java.util.List;
import java.util.Map;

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

import org.codehaus.jackson.map.ObjectMapper;

public class MemoryBotServiceClient extends AbstractRestJAXBClient implements
        MemoryBotService {
    /**
     * Shared by all instances and handed to the base class through getJAXBContext; it registers
     * every request and response class that the methods below send or read, including
     * PldConfigRequest, even though that one is serialized with Jackson.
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

    /**
     * Root that baseUri returns; each template below is relative to it, and its brace placeholders
     * are filled from the trailing arguments of each call in left-to-right order.
     */
    public static final String BASE_URI ="/meta/memorybot";
    public static final String CRAWLS_URI = "/{clusterName}";
    /**
     * Used both for crawl creation (PUT) and for crawl details (GET), so the HTTP method alone
     * tells the two apart.
     */
    public static final String CRAWL_URI="/{clusterName}/{crawlName}";
    public static final String CRAWL_STATUS_URI ="/{clusterName}/{crawlName}/status";

    /**
     * Url store templates all extend CRAWL_URI, so every url store call needs cluster, crawl and
     * store name in that order.
     */
    public static final String URLSTORES_URI ="/{clusterName}/{crawlName}/urlstores";
    public static final String URLSTORE_URI ="/{clusterName}/{crawlName}/urlstores/{urlStoreName}";
    public static final String URLSTORE_STATUS_URI ="/{clusterName}/{crawlName}/urlstores/{urlStoreName}/status";
    public static final String PRIORITY_URI ="/{clusterName}/{crawlName}/urlstores/{urlStoreName}/priority";
    public static final String SEEDS_URI ="/{clusterName}/{crawlName}/urlstores/{urlStoreName}/seeds";
    public static final String WHITELIST_URI ="/{clusterName}/{crawlName}/urlstores/{urlStoreName}/whitelist";
    public static final String BLACKLIST_URI="/{clusterName}/{crawlName}/urlstores/{urlStoreName}/blacklist";
    public static final String ARCHIVING_URI = "/{clusterName}/{crawlName}/urlstores/{urlStoreName}/archiving";
    public static final String SCOPING_URI= "/{clusterName}/{crawlName}/urlstores/{urlStoreName}/scoping";
    public static final String DESTINATION_URI = "/{clusterName}/{crawlName}/urlstores/{urlStoreName}/destination";
    public static final String PROTOCOLS_URI = "/{clusterName}/{crawlName}/urlstores/{urlStoreName}/protocols";
    public static final String LANGUAGES_URI = "/{clusterName}/{crawlName}/urlstores/{urlStoreName}/languages";
    public static final String ARCHIVING_LANGUAGES = "/{clusterName}/{crawlName}/urlstores/{urlStoreName}/archiving_languages";
    public static final String RESOURCE_TYPE = "/{clusterName}/{crawlName}/urlstores/{urlStoreName}/resource_type";
    public static final String HOPS_URI = "/{clusterName}/{crawlName}/urlstores/{urlStoreName}/hops";

    /**
     * PLD_URI takes a single pld segment for per-host settings and for deletion, while PLDS_URI
     * without one carries the default settings.
     */
    public static final String PLDS_URI = "/{clusterName}/{crawlName}/plds";
    public static final String PLD_URI = "/{clusterName}/{crawlName}/plds/{pld}";

    /**
     * Names match the placeholders in the templates above.
     */
    public static final String PATH_PARAM_CLUSTER_NAME = "clusterName";
    public static final String PATH_PARAM_CRAWL_NAME = "crawlName";
    public static final String PATH_PARAM_URLSTORE_NAME = "urlStoreName";
    public static final String PATH_PARAM_PLD = "pld";

    /**
     * Used as a form field name in addSeeds.
     */
    public static final String QUERY_PARAM_BATCH_ID = "batchId";
    public static final String QUERY_PARAM_FILE_URL = "fromLocalFile";

    public MemoryBotServiceClient() {
    }


    /**
     * Both values go straight to the base class; this class never reads failOnError itself.
     */
    public MemoryBotServiceClient(AbstractRestClient client, boolean failOnError) {
        super(client, failOnError);
    }

    /**
     * Supplies the static context so that all instances serialize with the same registered class
     * set.
     */
    @Override
    protected JAXBContext getJAXBContext() {
        return JAXB_CONTEXT;
    }

    /**
     * Used only by serializeByUsingJackson, for the two PLD configuration calls.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    @Override
    protected String baseUri() {
        return BASE_URI;
    }


    /**
     * Success needs a non-null reply whose status is exactly the lowercase string "ok"; any other
     * status, or a null reply, gives false, and the same rule is applied by every boolean method
     * below.
     */
    @Override
    public boolean createCrawl(String clusterName, String crawlName, String user_agent, String organisation, String description) {
        CrawlCreateRequest request = new CrawlCreateRequest();
        request.userAgent = user_agent;
        request.organisation = organisation;
        request.description = description;

        MemoryBotStatusResponse res = doPutJsonAndGetJson(
                request,
                MemoryBotStatusResponse.class,
                CRAWL_URI, clusterName, crawlName);

        return res != null && "ok".equals(res.status);
    }

    /**
     * Returns whatever doGetJson yields, so a null from the base helper reaches the caller
     * unchanged.
     */
    @Override
    public CrawlDescription getCrawlDetails(String clusterName, String crawlName) {
        return doGetJson(CrawlDescription.class, CRAWL_URI, clusterName, crawlName);
    }

    /**
     * Expects a list response. A 400 makes doGetJson return null, in which case null is returned
     * here.
     */
    @Override
    public String[] listCrawls(String clusterName) {
        MemoryBotStatusResponseList res = doGetJson(
                MemoryBotStatusResponseList.class,
                CRAWLS_URI, clusterName);
        // An empty names array passes through as is, so null and an empty list mean different
        // things to callers.
        return res == null ? null : res.names;
    }

    /**
     * Crawl actions go to the crawl status path as a POST, not to CRAWL_URI.
     */
    @Override
    public boolean controlCrawl(String clusterName, String crawlName, CrawlAction action) {
        CrawlControlRequest request = new CrawlControlRequest(action);
        MemoryBotStatusResponse res = doPostJsonAndGetJson(
                request,
                MemoryBotStatusResponse.class,
                CRAWL_STATUS_URI, clusterName, crawlName);
        return res != null && "ok".equals(res.status);
    }

    /**
     * A null priority is passed unchanged into the request object, so whether it is allowed
     * depends on UrlStoreCreateRequest and the server.
     */
    @Override
    public boolean createUrlStore(String clusterName, String crawlName, String urlStoreName, Integer priority) {
        UrlStoreCreateRequest request = new UrlStoreCreateRequest(priority);
        MemoryBotStatusResponse res = doPutJsonAndGetJson(
                request,
                MemoryBotStatusResponse.class,
                URLSTORE_URI, clusterName, crawlName, urlStoreName);
        return res != null && "ok".equals(res.status);
    }

    /**
     * Reuses UrlStoreCreateRequest as the body, so the priority change is sent in the same shape
     * as a creation request, but as a POST to the priority path.
     */
    @Override
    public boolean changeUrlStorePriority(String clusterName, String crawlName, String urlStoreName, Integer priority) {
        UrlStoreCreateRequest request = new UrlStoreCreateRequest(priority);
        MemoryBotStatusResponse res = doPostJsonAndGetJson(
                request,
                MemoryBotStatusResponse.class,
                PRIORITY_URI, clusterName, crawlName, urlStoreName);
        return res != null && "ok".equals(res.status);
    }

    /**
     * Mirrors controlCrawl one level down, posting the action to the url store's status path.
     */
    @Override
    public boolean controlUrlStore(String clusterName, String crawlName, String urlStoreName, UrlStoreAction action) {
        UrlStoreControlRequest request = new UrlStoreControlRequest(action);
        MemoryBotStatusResponse res = doPostJsonAndGetJson(
                request,
                MemoryBotStatusResponse.class,
                URLSTORE_STATUS_URI, clusterName, crawlName, urlStoreName);
        return res != null && "ok".equals(res.status);
    }

    @Override
    public UrlStoreDescription getUrlStoreDetails(String clusterName, String crawlName, String urlStoreName) {
        return doGetJson(UrlStoreDescription.class, URLSTORE_URI, clusterName, crawlName, urlStoreName);
    }

    /**
     * Same null rule as listCrawls: a null reply gives null, not an empty array.
     */
    @Override
    public String[] listUrlStores(String clusterName, String crawlName) {
        MemoryBotStatusResponseList res = doGetJson(
                MemoryBotStatusResponseList.class,
                URLSTORES_URI, clusterName, crawlName);
        return res == null ? null : res.names;
    }

    /**
     * reinsert must not be null, because toString is called on it in both branches; batchId and
     * data go out as form fields without checks.
     */
    @Override
    public boolean addSeeds(String clusterName, String crawlName, String urlStoreName, String batchId, Boolean reinsert, String fileName, String data, boolean asFilePath) {
        MemoryBotStatusResponse res = null;
        // When asFilePath is true, data is sent as a URL string in the fileURL field; otherwise
        // data is the seed text itself, uploaded as a file part named by fileName.
        if (asFilePath) {

            // 100000 * 60 evaluates to 6,000,000; read as milliseconds that is 100 minutes, and
            // both branches use it, while the list uploads below pass no timeout.
            res = doPostAndGetJson(MemoryBotStatusResponse.class, SEEDS_URI, clusterName, crawlName, urlStoreName,
                    formData(QUERY_PARAM_BATCH_ID, batchId),
                    formData("reinsert", reinsert.toString()),
                    formData("fileURL", data),
                    requestTimeOutImMs(100000 * 60));


        } else {
            res = doPostAndGetJson(MemoryBotStatusResponse.class, SEEDS_URI, clusterName, crawlName, urlStoreName,
                    formData(QUERY_PARAM_BATCH_ID, batchId),
                    formData("reinsert", reinsert.toString()),
                    formTextFile("file", fileName, data),
                    requestTimeOutImMs(100000 * 60));
        }
        return res != null && "ok".equals(res.status);
    }

    /**
     * Builds the same ScopeOperationControlRequest, with the same literal first argument "scope",
     * as changeScopingFunction; only the target path, ARCHIVING_URI, differs.
     */
    @Override
    public boolean changeArchivingFunction(String clusterName, String crawlName, String urlStoreName, String archivingFunction, List<String> arguments) {
        ScopeOperationControlRequest request = new ScopeOperationControlRequest(
                "scope",
                archivingFunction,
                arguments
        );

        MemoryBotStatusResponse res = doPostJsonAndGetJson(
                request,
                MemoryBotStatusResponse.class,
                ARCHIVING_URI, clusterName, crawlName, urlStoreName);
        return res != null && "ok".equals(res.status);
    }


    /**
     * The function name and its arguments are passed through unchecked; the server is the one that
     * checks them.
     */
    @Override
    public boolean changeScopingFunction(String clusterName, String crawlName, String urlStoreName, String scopingFunction, List<String> arguments) {
        ScopeOperationControlRequest request = new ScopeOperationControlRequest(
                "scope",
                scopingFunction,
                arguments
        );

        MemoryBotStatusResponse res = doPostJsonAndGetJson(
                request,
                MemoryBotStatusResponse.class,
                SCOPING_URI, clusterName, crawlName, urlStoreName);
        return res != null && "ok".equals(res.status);
    }

    /**
     * The function name is fixed to "assign_to_urlstore", so callers only supply its arguments,
     * for example the target store name.
     */
    @Override
    public boolean changeDestinationUrlStore(String clusterName, String crawlName, String urlStoreName, List<String> arguments) {
        ScopeOperationControlRequest request = new ScopeOperationControlRequest(
                "scope",
                "assign_to_urlstore",
                arguments
        );

        MemoryBotStatusResponse res = doPostJsonAndGetJson(
                request,
                MemoryBotStatusResponse.class,
                DESTINATION_URI, clusterName, crawlName, urlStoreName);
        return res != null && "ok".equals(res.status);
    }

    /**
     * The languages array is placed in the request as given; it is not copied or checked here.
     */
    @Override
    public boolean configureAcceptedLanguages(String clusterName, String crawlName, String urlStoreName, String[] languages) {
        AcceptedLanguagesControlRequest request = new AcceptedLanguagesControlRequest(languages);

        MemoryBotStatusResponse res = doPostJsonAndGetJson(
                request,
                MemoryBotStatusResponse.class,
                LANGUAGES_URI, clusterName, crawlName, urlStoreName);
        return res != null && "ok".equals(res.status);
    }

    @Override
    public boolean configureAcceptedProtocols(String clusterName, String crawlName, String urlStoreName, String[] protocols) {
        AcceptedProtocolsControlRequest request = new AcceptedProtocolsControlRequest(
                protocols
        );

        MemoryBotStatusResponse res = doPostJsonAndGetJson(
                request,
                MemoryBotStatusResponse.class,
                PROTOCOLS_URI, clusterName, crawlName, urlStoreName);
        return res != null && "ok".equals(res.status);
    }

    /**
     * All eight limits are boxed types and go to MaxHopsControlRequest in this exact order, so a
     * caller can pass null for any of them; how the server treats a null is outside this client.
     */
    @Override
    public boolean configureMaxHops(String clusterName, String crawlName, String urlStoreName, Integer max_hops_from_seeds, Integer max_hops_in_pld, Integer max_hops_out_of_scope, Integer max_l_hops, Integer max_r_hops, Integer max_x_hops, Integer nrHopsAfterEmbed, Boolean crawlEmbedsOutOfWhitelist) {
        MaxHopsControlRequest request = new MaxHopsControlRequest(
                max_hops_from_seeds,
                max_hops_in_pld,
                max_hops_out_of_scope,
                max_l_hops,
                max_r_hops,
                max_x_hops,
                nrHopsAfterEmbed,
                crawlEmbedsOutOfWhitelist
        );

        MemoryBotStatusResponse res = doPostJsonAndGetJson(
                request,
                MemoryBotStatusResponse.class,
                HOPS_URI, clusterName, crawlName, urlStoreName);
        return res != null && "ok".equals(res.status);
    }

    /**
     * action is sent as a form field as given; when asFilePath is false, the inline text is
     * uploaded under the fixed file name whitelist.txt.
     */
    @Override
    public boolean changeWhiteList(String clusterName, String crawlName, String urlStoreName, String action, String data, boolean asFilePath) {
        MemoryBotStatusResponse res = null;
        if (asFilePath) {

            res = doPostAndGetJson(MemoryBotStatusResponse.class, WHITELIST_URI, clusterName, crawlName, urlStoreName,
                    formData("action", action),
                    formData("fileURL", data));


        } else {
            res = doPostAndGetJson(MemoryBotStatusResponse.class, WHITELIST_URI, clusterName, crawlName, urlStoreName,
                    formData("action", action),
                    formTextFile("file", "whitelist.txt", data));
        }
        return res != null && "ok".equals(res.status);
    }

    /**
     * Same shape as changeWhiteList, but posts to BLACKLIST_URI and names the inline upload
     * blacklist.txt.
     */
    @Override
    public boolean changeBlackList(String clusterName, String crawlName, String urlStoreName, String action, String data, boolean asFilePath) {
        MemoryBotStatusResponse res = null;
        if (asFilePath) {

            res = doPostAndGetJson(MemoryBotStatusResponse.class, BLACKLIST_URI, clusterName, crawlName, urlStoreName,
                    formData("action", action),
                    formData("fileURL", data));


        } else {
            res = doPostAndGetJson(MemoryBotStatusResponse.class, BLACKLIST_URI, clusterName, crawlName, urlStoreName,
                    formData("action", action),
                    formTextFile("file", "blacklist.txt", data));
        }
        return res != null && "ok".equals(res.status);
    }

    /**
     * Reuses AcceptedLanguagesControlRequest, so the body matches configureAcceptedLanguages and
     * only the archiving_languages path tells the server which setting changes.
     */
    @Override
    public boolean configureArchivingLanguages(String clusterName, String crawlName, String urlStoreName, String[] languages) {
        AcceptedLanguagesControlRequest request = new AcceptedLanguagesControlRequest(languages);

        MemoryBotStatusResponse res = doPostJsonAndGetJson(
                request,
                MemoryBotStatusResponse.class,
                ARCHIVING_LANGUAGES, clusterName, crawlName, urlStoreName);
        return res != null && "ok".equals(res.status);
    }

    /**
     * Sends the single type string wrapped in ResourceTypeRequest to the resource_type path.
     */
    @Override
    public boolean configureResourceType(String clusterName, String crawlName, String urlStoreName, String type) {
        ResourceTypeRequest request = new ResourceTypeRequest(type);

        MemoryBotStatusResponse res = doPostJsonAndGetJson(
                request,
                MemoryBotStatusResponse.class,
                RESOURCE_TYPE, clusterName, crawlName, urlStoreName);
        return res != null && "ok".equals(res.status);
    }

    /**
     * pld fills the third placeholder of PLD_URI, and the body is a raw application/json string
     * built by Jackson rather than by the JAXB JSON path.
     */
    @Override
    public boolean addPldHostConfig(String clusterName, String crawlName, String pld,
                                    Integer budget, Integer crawlDelay,
                                    Map<String, String> customHeaders, String cookies, Boolean useRobots) {
        PldConfigRequest request = new PldConfigRequest(
                budget, crawlDelay, customHeaders, cookies, useRobots
        );
        MemoryBotStatusResponse res = doPostAndGetJson(
                MemoryBotStatusResponse.class, PLD_URI, clusterName, crawlName, pld,
                body("application/json", serializeByUsingJackson(request)));
        return res != null && "ok".equals(res.status);
    }

    /**
     * Same body as addPldHostConfig, but posted to PLDS_URI with no pld segment, so the settings
     * target the crawl's defaults.
     */
    @Override
    public boolean addDefaultPldHostConfig(String clusterName, String crawlName, Integer budget, Integer crawlDelay,
                                    Map<String, String> customHeaders, String cookies, Boolean useRobots) {
        PldConfigRequest request = new PldConfigRequest(
                budget, crawlDelay, customHeaders, cookies, useRobots
        );
        MemoryBotStatusResponse res = doPostAndGetJson(
                MemoryBotStatusResponse.class, PLDS_URI, clusterName, crawlName,
                body("application/json", serializeByUsingJackson(request)));
        return res != null && "ok".equals(res.status);
    }

    /**
     * Uses DELETE on the same PLD_URI that addPldHostConfig posts to, and reads the usual status
     * reply.
     */
    @Override
    public boolean removePld(String clusterName, String crawlName, String pld) {
        MemoryBotStatusResponse res = doDeleteAndGetJson(
                MemoryBotStatusResponse.class, PLD_URI, clusterName, crawlName, pld);
        return res != null && "ok".equals(res.status);
    }

    /**
     * Any Jackson failure is wrapped so that it leaves the method as an unchecked
     * WebApplicationException.
     */
    private String serializeByUsingJackson(Object object){
        try {
            return mapper.writeValueAsString(object);
        } catch (Exception ex) {
            // Under JAX-RS, the constructor that takes only a cause sets the response status to
            // 500, so the 400 check in handleError would not swallow this exception if it got
            // there.
            throw new WebApplicationException(ex);
        }
    }

    /**
     * Only a WebApplicationException whose response status is exactly 400 returns early; every
     * other throwable, including 404 or 500 responses, goes on to the base class handler.
     */
    @Override
    protected void handleError(Throwable ex) {
        if (ex instanceof WebApplicationException) {
            WebApplicationException ex2 = (WebApplicationException) ex;
            if (ex2.getResponse().getStatus() == 400) {
                // 400 responses are swallowed; callers see a null result instead.
                return;
            }
        }
        super.handleError(ex);
    }

}
