/*
 * Manages crawls over REST. It reads crawl, spec and URL store metadata; creates, updates, submits
 * and deletes crawl specs; uploads spec files and seed lists; and adds seeds or creates stores.
 * Each method picks a path template whose placeholders nest cluster, crawl, then spec or store. It
 * then calls an inherited doGet, doPut, doPost or doDelete helper with the values in that order,
 * plus any body, query or timeout option. Most write calls report success by comparing the
 * returned SimpleResponse with SimpleResponse.OK. handleError drops 404 responses, and the name
 * getters map a null list to null.
 */
package net.alribex.service.crawl;

import java.io.InputStream;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;
import javax.xml.bind.JAXBContext;

import net.alribex.service.AbstractRestJAXBClient;
import net.alribex.service.api.NameList;
import net.alribex.service.api.SimpleResponse;
import net.alribex.service.crawl.api.CrawlInfo;
import net.alribex.service.crawl.api.CrawlSpecInfo;
import net.alribex.service.crawl.api.UrlStoreInfo;

public class CrawlServiceClient extends AbstractRestJAXBClient implements CrawlService {

  public static final String BASE_URI = "/meta/crawls";

  public static final String CRAWLS_URI = "/{clusterName}";
  /**
   * Every crawl-level template extends this one, so the cluster name always comes first and the
   * crawl name second.
   */
  public static final String CRAWL_URI = CRAWLS_URI + "/{crawlName}";
  public static final String STORES_URI = CRAWL_URI + "/stores";
  /**
   * STORE_URI expands to /{clusterName}/{crawlName}/stores/{storeName}.
   */
  public static final String STORE_URI = STORES_URI + "/{storeName}";

  /**
   * The default spec for a type sits at /default/{typeName}, beside the /specs collection rather
   * than inside it.
   */
  public static final String DEFAULT_CRAWL_SPEC_URI = CRAWL_URI + "/default/{typeName}";
  public static final String CRAWL_SPECS_URI = CRAWL_URI + "/specs";
  public static final String CRAWL_SPEC_URI = CRAWL_SPECS_URI + "/{specName}";
  public static final String CRAWL_SPEC_SUBMIT_URI = CRAWL_SPEC_URI + "/_submit";
  public static final String CRAWL_SPEC_FILES_URI = CRAWL_SPEC_URI + "/files";
  public static final String CRAWL_SPEC_FILE_LISTS_URI = CRAWL_SPEC_URI + "/fileList";
  /**
   * Single files are addressed under /files/{fileCode}, while seed lists use /fileList/{fileCode}
   * below.
   */
  public static final String CRAWL_SPEC_FILE_URI = CRAWL_SPEC_URI + "/files/{fileCode}";
  public static final String CRAWL_SPEC_SEED_LIST_URI = CRAWL_SPEC_URI + "/fileList/{fileCode}";

  /**
   * Seeds are posted to one store: /{clusterName}/{crawlName}/stores/{storeName}/seeds.
   */
  public static final String CRAWL_ADD_SEEDS = STORE_URI + "/seeds";

  public static final String PATH_PARAM_CLUSTER_NAME = "clusterName";
  public static final String PATH_PARAM_CRAWL_NAME = "crawlName";
  public static final String PATH_PARAM_STORE_NAME = "storeName";
  public static final String PATH_PARAM_CRAWL_TYPE_NAME = "typeName";
  public static final String PATH_PARAM_CRAWL_SPEC_NAME = "specName";
  public static final String PATH_PARAM_CRAWL_FILE_NAME = "fileCode";

  /**
   * Query key that carries the batch id in addSeedsToCrawl.
   */
  public static final String QUERY_PARAM_BATCH_ID = "batchId";

  /**
   * Registers the result types read here, including SimpleResponse, which the write calls compare
   * against OK.
   */
  protected static final JAXBContext JAXB_CONTEXT = USE(
      NameList.class,
      CrawlInfo.class,
      CrawlSpecInfo.class,
      UrlStoreInfo.class,
      SimpleResponse.class);

  @Override
  protected JAXBContext getJAXBContext() {
    return JAXB_CONTEXT;
  }

  @Override
  protected String baseUri() {
    return BASE_URI;
  }

  @Override
  public List<String> getCrawlNames(String clusterName) {
    NameList list = doGetJson(NameList.class, CRAWLS_URI, clusterName);
    return (list != null) ? list.getNames() : null;
  }

  @Override
  public CrawlInfo getCrawlInfo(String clusterName, String crawlName) {
    return doGetJson(CrawlInfo.class, CRAWL_URI, clusterName, crawlName);
  }

  @Override
  public CrawlSpecInfo getDefaultCrawlSpec(String clusterName, String crawlName, String typeName) {
    // typeName fills the last placeholder of the default spec path.
    return doGetJson(CrawlSpecInfo.class, DEFAULT_CRAWL_SPEC_URI, clusterName, crawlName, typeName);
  }

  @Override
  public List<String> getCrawlSpecNames(String clusterName, String crawlName) {
    NameList list = doGetJson(NameList.class, CRAWL_SPECS_URI, clusterName, crawlName);
    return (list != null) ? list.getNames() : null;
  }

  @Override
  public CrawlSpecInfo getCrawlSpecInfo(String clusterName, String crawlName, String specName) {
    return doGetJson(CrawlSpecInfo.class, CRAWL_SPEC_URI, clusterName, crawlName, specName);

  }

  @Override
  public CrawlSpecInfo createCrawlSpec(String clusterName, String crawlName,
      CrawlSpecInfo crawlSpecInfo) {
    // Creation is a PUT to the specs collection path with no spec name, and the returned
    // CrawlSpecInfo is passed back; updates instead POST to the named spec path.
    return doPutJsonAndGetJson(crawlSpecInfo, CrawlSpecInfo.class, CRAWL_SPECS_URI, clusterName,
        crawlName);

  }

  @Override
  public CrawlSpecInfo updateCrawlSpec(String clusterName, String crawlName, String specName,
      CrawlSpecInfo crawlSpecInfo) {
    return doPostJsonAndGetJson(crawlSpecInfo, CrawlSpecInfo.class, CRAWL_SPEC_URI, clusterName,
        crawlName, specName);
  }

  @Override
  public boolean submitCrawlSpecToCrawler(String clusterName, String crawlName, String specName) {
    // Posts an empty string body; the result is true only when the response equals
    // SimpleResponse.OK, so a null response gives false.
    SimpleResponse res = doPostAndGetJson(SimpleResponse.class, CRAWL_SPEC_SUBMIT_URI, clusterName,
        crawlName, specName, body(""));
    return SimpleResponse.OK.equals(res);
  }

  @Override
  public boolean deleteCrawlSpec(String clusterName, String crawlName, String specName) {
    // Returns true once doDelete returns normally; no result of the call is inspected.
    doDelete(CRAWL_SPEC_URI, clusterName, crawlName, specName);
    return true;
  }

  @Override
  public List<String> getCodesOfRegisteredFiles(String clusterName, String crawlName,
      String specName) {
    NameList list = doGetJson(NameList.class, CRAWL_SPEC_FILES_URI, clusterName, crawlName,
        specName);
    return (list != null) ? list.getNames() : null;
  }

  @Override
  public String getFileOfCrawlSpec(String clusterName, String crawlName, String specName,
      String fileName) {
    // The file comes back as a plain string rather than JSON, and fileName fills the {fileCode}
    // slot.
    return doGetString(CRAWL_SPEC_FILE_URI, clusterName, crawlName, specName, fileName);
  }

  @Override
  public boolean setFileToCrawlSpec(String clusterName, String crawlName, String specName,
      String fileName, String content) {
    SimpleResponse res = doPostAndGetJson(SimpleResponse.class, CRAWL_SPEC_FILE_URI, clusterName,
        crawlName, specName, fileName, body(content));
    return SimpleResponse.OK.equals(res);
  }

  public boolean setFileToCrawlSpec(String clusterName, String crawlName, String specName,
      String fileName, long contentLength, InputStream is) {
    // Overload that sends the body from a stream as text/plain with an explicit contentLength,
    // instead of from a String.
    SimpleResponse res = doPostAndGetJson(SimpleResponse.class, CRAWL_SPEC_FILE_URI, clusterName,
        crawlName, specName, fileName, body(MediaType.TEXT_PLAIN, is, contentLength));
    return SimpleResponse.OK.equals(res);
  }

  @Override
  public boolean setSeedFilesListToCrawlSpec(String clusterName, String crawlName, String specName,
      String fileName, String content) {
    // Seed lists go to the fileList path rather than the files path, but the body and success
    // check match setFileToCrawlSpec.
    SimpleResponse res = doPostAndGetJson(SimpleResponse.class, CRAWL_SPEC_SEED_LIST_URI,
        clusterName, crawlName, specName, fileName, body(content));
    return SimpleResponse.OK.equals(res);
  }

  @Override
  public List<String> getUrlStoreNames(String clusterName, String crawlName) {
    NameList list = doGetJson(NameList.class, STORES_URI, clusterName, crawlName);
    // A null list gives null here rather than an exception, as in the other name getters.
    return (list != null) ? list.getNames() : null;
  }

  @Override
  public UrlStoreInfo getUrlStoreInfo(String clusterName, String crawlName, String storeName) {
    return doGetJson(UrlStoreInfo.class, STORE_URI, clusterName, crawlName, storeName);
  }

  @Override
  public boolean addSeedsToCrawl(String clusterName, String crawlName, String storeName,
      String batchId, String seeds) {
    // batchId is sent as a query parameter, and the request timeout is set to 10 * 60 * 1000 =
    // 600000 ms, or ten minutes.
    SimpleResponse res = doPostAndGetJson(SimpleResponse.class, CRAWL_ADD_SEEDS, clusterName,
        crawlName, storeName, query(QUERY_PARAM_BATCH_ID, batchId),
        requestTimeOutImMs(10 * 60 * 1000), body(seeds));
    return SimpleResponse.OK.equals(res);
  }

  @Override
  public boolean createStore(String clusterName, String crawlName, String storeName) {
    // A store is created by a POST with no body to the store path itself.
    SimpleResponse res = doPostAndGetJson(SimpleResponse.class, STORE_URI, clusterName, crawlName,
        storeName);
    return SimpleResponse.OK.equals(res);
  }

  /**
   * 404 errors just return null
   * 
   * @param t: the error
   */
  @Override
  protected void handleError(Throwable t) {
    // A WebApplicationException with status 404 returns here without rethrowing; everything else
    // goes to super.handleError.
    if (t instanceof WebApplicationException
        && ((WebApplicationException) t).getResponse().getStatus() == Status.NOT_FOUND
            .getStatusCode()) {
      return;
    }
    super.handleError(t);
  }

}
