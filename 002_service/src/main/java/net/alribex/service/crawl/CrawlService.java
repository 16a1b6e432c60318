/*
 * Declares crawl management for a cluster, with crawls, specs, spec files and URL stores all
 * addressed by name under a crawl name. It covers listing crawls and their specs, reading a
 * default spec for a type, and creating, updating, deleting and submitting specs. It also covers
 * reading and writing text files attached to a spec by file code, and listing, inspecting,
 * creating and seeding URL stores.
 */
package net.alribex.service.crawl;

import java.util.List;

import net.alribex.service.Service;
import net.alribex.service.crawl.api.CrawlInfo;
import net.alribex.service.crawl.api.CrawlSpecInfo;
import net.alribex.service.crawl.api.UrlStoreInfo;

public interface CrawlService extends Service {
	
	/**
	 * Interface fields are implicitly public static final, so these two names are constants shared
	 * by every implementation and caller.
	 */
	final static String CRAWL_TYPE_FEEDS = "feeds";
	final static String FILE_TYPE_SEEDS = "seeds";

	List<String> getCrawlNames(String clusterName);
	
	CrawlInfo getCrawlInfo(String clusterName, String crawlName);

	List<String> getCrawlSpecNames(String clusterName, String crawlName);
	
	CrawlSpecInfo getDefaultCrawlSpec(String clusterName, String crawlName, String typeName);

	CrawlSpecInfo getCrawlSpecInfo(String clusterName, String crawlName, String specName);
	
	CrawlSpecInfo createCrawlSpec(String clusterName, String crawlName, CrawlSpecInfo spec);
	
	CrawlSpecInfo updateCrawlSpec(String clusterName, String crawlName, String specName, CrawlSpecInfo spec);
	
	boolean deleteCrawlSpec(String clusterName, String crawlName, String specName);
	
	boolean submitCrawlSpecToCrawler(String clusterName, String crawlName, String specName);
	
	List<String> getCodesOfRegisteredFiles(String clusterName, String crawlName, String specName);
	
	String getFileOfCrawlSpec(String clusterName, String crawlName, String specName, String fileCode);
	
	/**
	 * The whole file travels as one string; the client shown also offers a stream overload that is
	 * not part of this interface.
	 */
	boolean setFileToCrawlSpec(String clusterName, String crawlName, 
			String specName, String fileCode, String fileContent);
	
	boolean setSeedFilesListToCrawlSpec(String clusterName, String crawlName,
			String specName, String fileCode, String seedFilesList);
	
	List<String> getUrlStoreNames(String clusterName, String crawlName);
	
	UrlStoreInfo getUrlStoreInfo(String clusterName, String crawlName, String storeName);
	
	/**
	 * The seed content is passed as one string, with batchId given separately from it.
	 */
	boolean addSeedsToCrawl(String clusterName, String crawlName, String storeName, String batchId, String fileContent);
	
	boolean createStore(String clusterName, String crawlName, String storeName);
}
