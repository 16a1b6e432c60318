/*
 * Implements crawl management as REST calls under /meta/crawls. Each method fills one path
 * template with its arguments, in placeholder order, and calls a base helper for GET, PUT, POST or
 * DELETE. JSON replies are bound through the JAXB context built in the static block. Writes report
 * success by comparing the reply with SimpleResponce.OK. A 404 reply is held back from the base
 * error handler.
 */
package net.alribex.service.crawl;

import java.io.InputStream;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.xml.bind.JAXBContext;

import net.alribex.service.AbstractRestJAXBClient;
import net.alribex.service.api.NameList;
import net.alribex.service.api.SimpleResponce;
import net.alribex.service.crawl.api.CrawlInfo;
import net.alribex.service.crawl.api.CrawlSpecInfo;
import net.alribex.service.crawl.api.UrlStoreInfo;

public class CrawlServiceClient extends AbstractRestJAXBClient implements CrawlService {

	/**
	 * Every template below is relative to this prefix, so a spec file path resolves to
	 * /meta/crawls/{clusterName}/{crawlName}/specs/{specName}/files/{fileCode}.
	 */
	public static final String BASE_URI = "/meta/crawls";
	public static final String CRAWLS_URI = "/{clusterName}";
	public static final String CRAWL_URI = "/{clusterName}/{crawlName}";
	public static final String STORES_URI = "/{clusterName}/{crawlName}/stores";
	public static final String STORE_URI = "/{clusterName}/{crawlName}/stores/{storeName}";
	public static final String DEFAULT_CRAWL_SPEC_URI = "/{clusterName}/{crawlName}/default/{typeName}";
	public static final String CRAWL_SPECS_URI = "/{clusterName}/{crawlName}/specs";
	public static final String CRAWL_SPEC_URI = "/{clusterName}/{crawlName}/specs/{specName}";
	public static final String CRAWL_SPEC_SUBMIT_URI = "/{clusterName}/{crawlName}/specs/{specName}/_submit";
	public static final String CRAWL_SPEC_FILES_URI = "/{clusterName}/{crawlName}/specs/{specName}/files";
	public static final String CRAWL_SPEC_FILE_URI = "/{clusterName}/{crawlName}/specs/{specName}/files/{fileCode}";
	/**
	 * Seeds are added to a store rather than to a spec, so this path sits under
	 * stores/{storeName}.
	 */
	public static final String CRAWL_ADD_SEEDS = "/{clusterName}/{crawlName}/stores/{storeName}/seeds";
	public static final String CRAWL_SPEC_SEED_LIST_URI = "/{clusterName}/{crawlName}/specs/{specName}/seedList";

	public static final String PATH_PARAM_CLUSTER_NAME = "clusterName";
	public static final String PATH_PARAM_CRAWL_NAME = "crawlName";
	public static final String PATH_PARAM_STORE_NAME = "storeName";
	public static final String PATH_PARAM_CRAWL_TYPE_NAME = "typeName";
	public static final String PATH_PARAM_CRAWL_SPEC_NAME = "specName";
	public static final String PATH_PARAM_CRAWL_FILE_NAME = "fileCode";
	public static final String QUERY_PARAM_BATCH_ID = "batchId";

	protected static final JAXBContext JAXB_CONTEXT;

	static {
		// Lists each response class the methods below bind JSON to; keep it in step when a method
		// is added that returns a new type.
		JAXB_CONTEXT = USE(NameList.class, CrawlInfo.class, CrawlSpecInfo.class, UrlStoreInfo.class, SimpleResponce.class);
	}
	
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
		// A null NameList is passed on as null instead of being dereferenced; the other name
		// listings below use the same guard.
		return list != null ? list.getNames() : null;
	}
	
	@Override
	public CrawlInfo getCrawlInfo(String clusterName, String crawlName) {
		return doGetJson(CrawlInfo.class, CRAWL_URI, clusterName, crawlName);
	}

	@Override
	public CrawlSpecInfo getDefaultCrawlSpec(String clusterName,
			String crawlName, String typeName) {
		return doGetJson(CrawlSpecInfo.class, DEFAULT_CRAWL_SPEC_URI, clusterName, crawlName, typeName);
	}

	@Override
	public List<String> getCrawlSpecNames(String clusterName, String crawlName) {
		NameList list = doGetJson(NameList.class, CRAWL_SPECS_URI, clusterName, crawlName);
		return list != null ? list.getNames() : null;
	}

	@Override
	public CrawlSpecInfo getCrawlSpecInfo(String clusterName, String crawlName,
			String specName) {
		return doGetJson(CrawlSpecInfo.class, CRAWL_SPEC_URI, clusterName, crawlName, specName);
	}

	@Override
	public CrawlSpecInfo createCrawlSpec(String clusterName, String crawlName,
			CrawlSpecInfo spec) {
		// Creation is a PUT to the specs collection path, while the update below is a POST to the
		// named spec path; in both, the spec is the JSON body.
		return doPutJsonAndGetJson(spec, CrawlSpecInfo.class, CRAWL_SPECS_URI, clusterName, crawlName);
	}

	@Override
	public CrawlSpecInfo updateCrawlSpec(String clusterName, String crawlName,
			String specName, CrawlSpecInfo spec) {
		return doPostJsonAndGetJson(spec, CrawlSpecInfo.class, CRAWL_SPEC_URI, clusterName, crawlName, specName);
	}
	
	@Override
	public boolean submitCrawlSpecToCrawler(String clusterName, String crawlName, String specName) {
		// Submitting is a POST with an empty string body, and the result is true only when the
		// reply equals SimpleResponce.OK, so a null or any other reply gives false.
		SimpleResponce res = doPostAndGetJson(SimpleResponce.class, CRAWL_SPEC_SUBMIT_URI, clusterName, crawlName, specName, body(""));
		return SimpleResponce.OK.equals(res);
	}

	@Override
	public boolean deleteCrawlSpec(String clusterName, String crawlName,
			String specName) {
		// Returns true whenever doDelete returns without throwing, since nothing from the reply is
		// checked.
		doDelete(CRAWL_SPEC_URI, clusterName, crawlName, specName);
		return true;
	}

	@Override
	public List<String> getCodesOfRegisteredFiles(String clusterName,
			String crawlName, String specName) {
		NameList list = doGetJson(NameList.class, CRAWL_SPEC_FILES_URI, clusterName, crawlName, specName);
		return list != null ? list.getNames() : null;
	}

	@Override
	public String getFileOfCrawlSpec(String clusterName, String crawlName,
			String specName, String fileCode) {
		// The file is read as plain text rather than bound to a JSON class.
		return doGetString(CRAWL_SPEC_FILE_URI, clusterName, crawlName, specName, fileCode);
	}

	@Override
	public boolean setFileToCrawlSpec(String clusterName, String crawlName,
			String specName, String fileCode, String fileContent) {
		SimpleResponce res = doPostAndGetJson(SimpleResponce.class, CRAWL_SPEC_FILE_URI, clusterName, crawlName, specName, fileCode, body(fileContent));
		return SimpleResponce.OK.equals(res);
	}
	
	/**
	 * A stream overload outside the CrawlService interface: the body is sent as text/plain, with
	 * length passed alongside the stream as its size.
	 */
	public boolean setFileToCrawlSpec(String clusterName, String crawlName,
			String specName, String fileCode, long length, InputStream is) {
		SimpleResponce res = doPostAndGetJson(SimpleResponce.class, CRAWL_SPEC_FILE_URI, clusterName, crawlName, specName, fileCode,
				body("text/plain", is, length));
		return SimpleResponce.OK.equals(res);
	}

	@Override
	public boolean setSeedFilesListToCrawlSpec(String clusterName, String crawlName, String specName, String fileCode, String seedFilesList) {
		// Posts to the same file path as setFileToCrawlSpec, so the seed file list is stored under
		// fileCode like any other spec file.
		SimpleResponce res = doPostAndGetJson(SimpleResponce.class, CRAWL_SPEC_FILE_URI,
				clusterName, crawlName, specName, fileCode, body(seedFilesList));
		return SimpleResponce.OK.equals(res);
	}
	

	@Override
	public List<String> getUrlStoreNames(String clusterName, String crawlName) {
		NameList list = doGetJson(NameList.class, STORES_URI, clusterName, crawlName);
		return list != null ? list.getNames() : null;
	}

	@Override
	public UrlStoreInfo getUrlStoreInfo(String clusterName, String crawlName, String storeName) {
		return doGetJson(UrlStoreInfo.class, STORE_URI, clusterName, crawlName, storeName);
	}
	
	@Override
	protected void handleError(Throwable t) {
		boolean ignoreError = false;
		if(t instanceof WebApplicationException) {
			WebApplicationException wae = (WebApplicationException)t;
			if(wae.getResponse().getStatus() == 404) {
				ignoreError = true;
			}
		}
		if(!ignoreError) {
			super.handleError(t);
		}
	}

	@Override
	public boolean addSeedsToCrawl(String clusterName, String crawlName, String storeName, String batchId, String fileContent) {
		// batchId goes as a query parameter and the seed text as the request body, posted to the
		// store's seeds path.
		SimpleResponce res = doPostAndGetJson(SimpleResponce.class, CRAWL_ADD_SEEDS,
				clusterName, crawlName, storeName,
				query(QUERY_PARAM_BATCH_ID, batchId),
				body(fileContent));
		return SimpleResponce.OK.equals(res);
	}


	@Override
	public boolean createStore(String clusterName, String crawlName, String storeName) {
		// Creating a store is a POST with no body to the store's own path, and it returns true
		// only when the reply equals SimpleResponce.OK.
		SimpleResponce res = doPostAndGetJson(SimpleResponce.class, STORE_URI,
				clusterName, crawlName, storeName);
		return SimpleResponce.OK.equals(res);
	}
	
}
