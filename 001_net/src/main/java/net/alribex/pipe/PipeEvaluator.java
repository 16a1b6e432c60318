/*
 * Runs a stored pipe by searching a collection's full-text index for the pipe's query, fetching
 * each hit's stored resource, and passing it through the pipe's agent chain, giving one result map
 * per row. In content mode each hit is a resource URL; in sources mode each hit is a source whose
 * item URLs are read from the collection's "_sourcedb" table and processed as a group. The test
 * methods run one URL through a whole pipe or through a single agent's extractor. Per-cluster and
 * per-collection objects are built on demand by Guava loading caches whose loaders chain: table
 * loaders read the admin cache, which reads the configuration cache. The mapper and service fields
 * are read by these loaders and methods, so they must be set before the first run or test.
 */
package net.alribex.pipe;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.ftindex.FTDocument;
import net.alribex.ftindex.FTFactory;
import net.alribex.ftindex.searching.Response;
import net.alribex.ftindex.searching.Searcher;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;
import net.alribex.service.api.HadoopConf;
import net.alribex.service.cluster.ClusterService;
import net.alribex.service.collection.CollectionService;
import net.alribex.service.pipe.AgentService;
import net.alribex.service.pipe.PipeService;
import net.alribex.service.pipe.api.AgentInfo;
import net.alribex.service.pipe.api.DataSourceType;
import net.alribex.service.pipe.api.PipeInfo;
import net.alribex.service.pipe.api.PipeOutput;
import net.alribex.utils.url.Canonicalizer;
import net.alribex.utils.url.Rules;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HBaseAdmin;

public class PipeEvaluator {

	/**
	 * Static so the static HBaseAdminCloser can log through it as well.
	 */
	protected static final Log LOG = LogFactory.getLog(PipeEvaluator.class);

	private final Canonicalizer canonicalizer = new Canonicalizer();

	/**
	 * Injected through the setters below; the cache loaders call clusterService and
	 * collectionService lazily, so a missing setter fails only on the first cache miss that needs
	 * it.
	 */
	private PipeOutputDataMapper mapper;
	private ClusterService clusterService;
	private CollectionService collectionService;
	private PipeService pipeService;
	private AgentService agentService;

	public static final long CACHE_CAPACITY = 1000;
	/**
	 * Each TTL is 3,600,000 ms, which is one hour.
	 */
	public static final long CONF_CACHE_TTL = 3600000;
	public static final long HBASE_ADMIN_CACHE_TTL = 3600000;
	public static final long RESOURCE_COL_CACHE_TTL = 3600000;
	public static final long SERCHER_CACHE_TTL = 3600000;

	/**
	 * Caches keyed by CollectionInfo rely on its value equality, so a fresh key built for the same
	 * cluster and collection finds the existing entry.
	 */
	private final LoadingCache<String, Configuration> configCache;
	private final LoadingCache<String, HBaseAdmin> hbaseAdminCache;
	private final LoadingCache<CollectionInfo, ResourceColl> resourceCollCache;
	private final LoadingCache<CollectionInfo, ResourceColl> sourceDbTableCache;
	private final LoadingCache<CollectionInfo, Canonicalizer> canonicalizerCache;
	private final LoadingCache<CollectionInfo, Searcher> resourceSearcherCache;
	private final LoadingCache<CollectionInfo, Searcher> sourceSearcherCache;

	public PipeEvaluator() {

		this.canonicalizer.setRules(8, false);

		// An entry is dropped after an hour without reads and is reloaded through its loader when
		// read more than an hour after it was written, so changed cluster settings take effect
		// within about an hour.
		this.configCache = CacheBuilder.newBuilder().maximumSize(CACHE_CAPACITY)
				.expireAfterAccess(CONF_CACHE_TTL, TimeUnit.MILLISECONDS)
				.refreshAfterWrite(CONF_CACHE_TTL, TimeUnit.MILLISECONDS)
				.build(new ConfigLoader());

		// The removal listener closes each admin that leaves the cache, whether by size eviction,
		// expiry or refresh replacement.
		this.hbaseAdminCache = CacheBuilder.newBuilder().maximumSize(CACHE_CAPACITY)
				.expireAfterAccess(HBASE_ADMIN_CACHE_TTL, TimeUnit.MILLISECONDS)
				.refreshAfterWrite(HBASE_ADMIN_CACHE_TTL, TimeUnit.MILLISECONDS)
				.removalListener(new HBaseAdminCloser())
				.build(new HBaseAdminLoader());

		this.resourceCollCache = CacheBuilder.newBuilder().maximumSize(CACHE_CAPACITY)
				.expireAfterAccess(RESOURCE_COL_CACHE_TTL, TimeUnit.MILLISECONDS)
				.refreshAfterWrite(RESOURCE_COL_CACHE_TTL, TimeUnit.MILLISECONDS)
				.build(new ResourceCollLoader());

		this.sourceDbTableCache = CacheBuilder.newBuilder().maximumSize(CACHE_CAPACITY)
				.expireAfterAccess(RESOURCE_COL_CACHE_TTL, TimeUnit.MILLISECONDS)
				.refreshAfterWrite(RESOURCE_COL_CACHE_TTL, TimeUnit.MILLISECONDS)
				.build(new SourceDbTableLoader());

		this.resourceSearcherCache = CacheBuilder.newBuilder().maximumSize(CACHE_CAPACITY)
				.expireAfterAccess(SERCHER_CACHE_TTL, TimeUnit.MILLISECONDS)
				.refreshAfterWrite(SERCHER_CACHE_TTL, TimeUnit.MILLISECONDS)
				.build(new ResourceSearcherLoader());

		this.sourceSearcherCache = CacheBuilder.newBuilder().maximumSize(CACHE_CAPACITY)
				.expireAfterAccess(SERCHER_CACHE_TTL, TimeUnit.MILLISECONDS)
				.refreshAfterWrite(SERCHER_CACHE_TTL, TimeUnit.MILLISECONDS)
				.build(new SourceSearcherLoader());

		this.canonicalizerCache = CacheBuilder.newBuilder().maximumSize(CACHE_CAPACITY)
				.expireAfterAccess(RESOURCE_COL_CACHE_TTL, TimeUnit.MILLISECONDS)
				.refreshAfterWrite(RESOURCE_COL_CACHE_TTL, TimeUnit.MILLISECONDS)
				.build(new CanonicalizerLoader());
	}

	public PipeOutputDataMapper getMapper() {
		return mapper;
	}

	public void setMapper(PipeOutputDataMapper mapper) {
		this.mapper = mapper;
	}

	public ClusterService getClusterService() {
		return clusterService;
	}

	public void setClusterService(ClusterService clusterService) {
		this.clusterService = clusterService;
	}

	public CollectionService getCollectionService() {
		return collectionService;
	}

	public void setCollectionService(CollectionService collectionService) {
		this.collectionService = collectionService;
	}

	public PipeService getPipeService() {
		return pipeService;
	}

	public void setPipeService(PipeService pipeService) {
		this.pipeService = pipeService;
	}

	public AgentService getAgentService() {
		return agentService;
	}

	public void setAgentService(AgentService agentService) {
		this.agentService = agentService;
	}

	/**
	 * Builds the agent chain in the order the pipe lists its agents. Any cache failure is rethrown
	 * as a RuntimeException carrying the pipe's log header, and any agent name the agent service
	 * does not know aborts the whole chain, so no partial chain is ever built.
	 */
	private AgentChain instantiateAgentChain(PipeInfo pipeInfo, Metrics metrics)
			throws IllegalAccessException, InstantiationException, IOException {
		Configuration config;
		try {
			config = this.configCache.get(pipeInfo.getClusterName());
		} catch (Exception ex) {
			throw new RuntimeException(metrics.getLogHeader() + "- Failed to get cluster info. Abort.", ex);
		}
		List<AgentInfo> agentInfos = new ArrayList<AgentInfo>(pipeInfo.getAgents().size());
		for (int i = 0; i < pipeInfo.getAgents().size(); i++) {
			PipeInfo.Agent pipeAgent = pipeInfo.getAgents().get(i);
			AgentInfo agentInfo = agentService.getAgentInfo(pipeAgent.getAgentName());
			if (agentInfo == null) {
				throw new RuntimeException(metrics.getLogHeader()
						+ "- Unknown agent: " + pipeAgent.getAgentName() + " Abort.");
			}
			agentInfos.add(agentInfo);
		}
		return AgentChain.build(config, pipeInfo, agentInfos, this.mapper, metrics);
	}

	/**
	 * Content-mode processing: each search hit names one resource URL. Setup failures are logged
	 * and turned into an empty list rather than thrown, and the initialization timer is stopped on
	 * both paths. At most rowsToFetch rows are returned; hits that yield nothing are skipped, so
	 * fewer rows come back when the batch runs out.
	 */
	private List<Map> processResourceSearchResult(Metrics metrics, PipeInfo pipeInfo, Response resp, int rowsToFetch) {
		List<Map> results = new ArrayList<Map>();
		AgentChain agentChain;
		DataAccess.ResourceFetcher resourceFetcher;
		Resource resource;
		Map result;
		String url;
		Long timestamp;
		metrics.initializationStart();

		try {
			LOG.info(metrics.getLogHeader() + "Instantiate agants");
			agentChain = instantiateAgentChain(pipeInfo, metrics);
			LOG.info(metrics.getLogHeader() + "Instantiate resource fetcher");
			// The fetcher reads only the row schemas the agent chain needs and canonicalizes URLs
			// by the collection's own rules.
			resourceFetcher = DataAccess
				.createResourceFetcher((ResourceColl) this.resourceCollCache.get(colInfo(pipeInfo)),
										agentChain.getSchemaList(),
										true,
										this.canonicalizerCache.get(colInfo(pipeInfo)));
		} catch (Exception ex) {
			LOG.error(metrics.getLogHeader() + "Failed preparation for agent execution.", ex);
			return new ArrayList<Map>();
		}
		finally {
			metrics.initializationFinish();
		}

		for (FTDocument doc : resp) {
			url = (String) doc.getFieldValue("url");
			timestamp = (Long)doc.getFieldValue("timestamp");
			// Hits without a url field are skipped before any fetch or metrics call.
			if (url == null) {
				continue;
			}

			// The fetch size is a running total, so the bytes for this URL are after minus before;
			// a total of 1200 before and 1500 after records 300.
			long lastSize = resourceFetcher.getTotalFetchSize();

			metrics.dataAccessStart();

			try {
				resource = resourceFetcher.fetch(url, timestamp);
				metrics.dataAccessFinish(url, resource, resourceFetcher.getTotalFetchSize() - lastSize);
			} catch (Exception ex) {
				LOG.error("Failed to fetch resource. URL: " + url, ex);
				// A failed fetch is still recorded, with a null resource, so the metrics count
				// every attempted URL.
				metrics.dataAccessFinish(url, null, resourceFetcher.getTotalFetchSize() - lastSize);
				continue;
			}

			if (resource == null) {
				continue;
			}

			result = agentChain.processOneResourceVersion(resource);

			if (result == null) {
				continue;
			}
			results.add(result);
			// Rows count only successful results; because run asks for twice as many hits as rows,
			// skipped hits can usually be made up from the same batch.
			if (results.size() >= rowsToFetch) {
				break;
			}
		}
		return results;
	}

	/**
	 * Sources-mode processing: each hit is a source. Its item URLs are read within the time window
	 * and the per-source limit, each item is fetched and run through the chain, and the source
	 * becomes one row holding sourceUrl, an optional title and an items list. rowsToFetch counts
	 * sources, not items.
	 */
	private List<Map> processSourceSearchResult(Metrics metrics, PipeInfo pipeInfo,
												Response resp, Long startTime, Long endTime,
												int rowsToFetch, Integer itemsOfEachSource) {

		List<Map> results = new ArrayList<Map>();
		AgentChain agentChain;
		DataAccess.ResourceFetcher resourceFetcher;
		DataAccess.ItemUrlFetcher itemUrlFetcher;
		Resource resource;
		Map result;
		Map itemResult;
		List<Map> itemResults;
		String sourceUrl;
		String title;
		Long timestamp;
		List<String> itemUrls;
		metrics.initializationStart();

		try {
			LOG.info(metrics.getLogHeader() + "Instantiate agants");
			agentChain = instantiateAgentChain(pipeInfo, metrics);

			LOG.info(metrics.getLogHeader() + "Instantiate resource fetcher");
			resourceFetcher = DataAccess
				.createResourceFetcher((ResourceColl) this.resourceCollCache.get(colInfo(pipeInfo)),
										agentChain.getSchemaList(),
										true,
										this.canonicalizerCache.get(colInfo(pipeInfo)));

			LOG.info(metrics.getLogHeader() + "Instantiate item URL fetcher");
			itemUrlFetcher = DataAccess
				.createItemUrlFetcher((ResourceColl) this.sourceDbTableCache.get(colInfo(pipeInfo)));
		} catch (Exception ex) {
			LOG.error(metrics.getLogHeader() + "Failed preparation for agent execution.", ex);
			return new ArrayList<Map>();
		}
		finally {
			metrics.initializationFinish();
		}

		for (FTDocument doc : resp) {
			sourceUrl = (String) doc.getFieldValue("url");
			title = (String) doc.getFieldValue("title");
			timestamp = (Long) doc.getFieldValue("timestamp");

			if (sourceUrl == null) {
				continue;
			}

			metrics.itemUrlFetchStart();
			try {
				// startTime, endTime and itemsOfEachSource are passed straight to the item
				// fetcher, which interprets them.
				itemUrls = itemUrlFetcher.fetch(sourceUrl, startTime, endTime, itemsOfEachSource);
			} catch (Exception ex) {
				LOG.error(metrics.getLogHeader() + "Failed to fetch item URLs. Source URL: " + sourceUrl, ex);
				continue;
			}
			finally {
				// The item-URL timer stops on success and failure alike; a failed source is
				// skipped, not fatal.
				metrics.itemUrlFetchFinish();
			}

			// Sources with no items in the window produce no row.
			if (itemUrls.size() == 0) {
				continue;
			}

			result = new LinkedHashMap();
			result.put("sourceUrl", sourceUrl);
			if (title != null) {
				result.put("title", title);
			}

			itemResults = new ArrayList<Map>(itemUrls.size());
			// The list is stored before it is filled; later additions appear in the row because
			// the map holds the same list.
			result.put("items", itemResults);

			for (String url : itemUrls) {

				long lastSize = resourceFetcher.getTotalFetchSize();

				metrics.dataAccessStart();
				try {
					// Items are fetched with the timestamp of the source's search document, not
					// each item's own.
					resource = resourceFetcher.fetch(url, timestamp);
					metrics.dataAccessFinish(url, resource, resourceFetcher.getTotalFetchSize() - lastSize);
				} catch (Exception ex) {
					LOG.error("Failed to fetch resource. URL: " + url, ex);
					metrics.dataAccessFinish(url, null, resourceFetcher.getTotalFetchSize() - lastSize);
					continue;
				}

				if (resource == null) {
					continue;
				}

				itemResult = agentChain.processOneResourceVersion(resource);

				if (itemResult == null) {
					continue;
				}
				itemResults.add(itemResult);
			}

			// A source whose items all failed or yielded nothing is dropped and does not count
			// towards rowsToFetch.
			if (itemResults.size() > 0) {
				results.add(result);
				if (results.size() >= rowsToFetch) {
					break;
				}
			}
		}

		return results;
	}

	public PipeOutput run(PipeInfo pipeInfo, Integer rowsToFetch, Long startTime, Long endTime, Integer itemsOfEachSource)
			throws Exception {

		Metrics metrics = new Metrics("Pipe: " + pipeInfo.getUuid().toString() + " - ");

		LOG.info(metrics.getLogHeader() + "Evaluation start");

		// When a pipe lists both source types, sources mode wins.
		DataSourceType sourceType = pipeInfo.getApplicableSources().contains(DataSourceType.sources)
				? DataSourceType.sources : DataSourceType.content;

		PipeOutput output = new PipeOutput();
		output.setStart(new Date());

		// A null rowsToFetch falls back to the pipe's own fetch count.
		rowsToFetch = rowsToFetch != null ? rowsToFetch : pipeInfo.getFetchNum();
		// The search batch is twice the requested rows, capped at 500: 100 rows search for 200
		// hits, while 300 rows search for 500, not 600.
		int batchSize = rowsToFetch * 2 > 500 ? 500 : rowsToFetch * 2;

		Searcher searcher = sourceType == DataSourceType.content
				? this.resourceSearcherCache.get(colInfo(pipeInfo))
				: this.sourceSearcherCache.get(colInfo(pipeInfo));

		metrics.dataSearchStart(pipeInfo.getQuery(), batchSize);
		Response resp = DataAccess.search(searcher, pipeInfo.getQuery(), sourceType, batchSize, startTime, endTime);
		metrics.dataSearchFinish(resp);

		// With no hits the caches for tables, canonicalizers and agents are never touched, and an
		// empty result list is returned with start and end times set.
		if (resp.getHitNum() == 0) {
			output.setResults(new ArrayList<Map>());
			output.setEnd(new Date());
			return output;
		}

		switch (sourceType) {
		case content:
			output.setResults(processResourceSearchResult(metrics, pipeInfo, resp, rowsToFetch));
			break;
		case sources:
			output.setResults(processSourceSearchResult(metrics, pipeInfo, resp, startTime, endTime, rowsToFetch, itemsOfEachSource));
			break;
		default:
			break;
		}

		output.setEnd(new Date());
		LOG.info(metrics.getLogHeader() + "Evaluation finish.");

		return output;
	}

	/**
	 * Runs one URL through the whole pipe; unlike run, every failure propagates to the caller. A
	 * null timestamp means the latest version. In content mode a missing resource gives an empty
	 * map; in sources mode the URL is treated as a source and up to five of its items, with no
	 * time window, are processed into an "items" list.
	 */
	public Map testPipe(PipeInfo pipeInfo, String url, Long timestamp) throws Exception {

		String logHeader = " Pipe: " + pipeInfo.getUuid().toString() + " - ";
		// Built without a log header; its timings are written into the final log line.
		Metrics metrics = new Metrics();

		DataSourceType sourceType = pipeInfo.getApplicableSources().contains(DataSourceType.sources)
				? DataSourceType.sources : DataSourceType.content;

		LOG.info(logHeader + "Test start"
				+ " Cluster: " + pipeInfo.getClusterName()
				+ " Collection: " + pipeInfo.getCollectionName()
				+ " URL: " + url
				+ " timestamp: " + timestamp);

		metrics.initializationStart();
		AgentChain agentChain = instantiateAgentChain(pipeInfo, metrics);
		DataAccess.ResourceFetcher resourceFetcher = DataAccess
				.createResourceFetcher((ResourceColl) this.resourceCollCache.get(colInfo(pipeInfo)),
						agentChain.getSchemaList(),
						true,
						this.canonicalizerCache.get(colInfo(pipeInfo)));

		// Created only in sources mode and left null otherwise, which the else branch below
		// depends on.
		DataAccess.ItemUrlFetcher itemUrlFetcher = sourceType == DataSourceType.sources
				? DataAccess.createItemUrlFetcher((ResourceColl) this.sourceDbTableCache.get(colInfo(pipeInfo)))
				: null;

		metrics.initializationFinish();

		if (timestamp == null) {
			timestamp = DataAccess.TIMESTAMP_LATEST;
		}
		Resource resource;
		Map<String, Object> result;
		if (sourceType == DataSourceType.content) {
			resource = resourceFetcher.fetch(url, timestamp);
			if (resource != null) {
				result = agentChain.processOneResourceVersion(resource);
			}
			else {
				result = new HashMap<String, Object>();
			}
		}
		else {
			List<String> itemUrls = itemUrlFetcher.fetch(url, null, null, 5);
			List<Map> itemResults = new ArrayList<Map>();
			for (String itemUrl : itemUrls) {
				resource = resourceFetcher.fetch(itemUrl, timestamp);
				if (resource != null) {
					// Item resources that are not found are skipped rather than added as empty
					// entries.
					itemResults.add(agentChain.processOneResourceVersion(resource));
				}
			}
			result = new HashMap<String, Object>();
			((Map) result).put("items", itemResults);
		}

		LOG.info(logHeader + "Test finish. " + metrics);
		return result;
	}


	/**
	 * Runs a single agent's extractor against one stored URL and returns the projected features,
	 * each value passed through the mapper under the agent's name and the feature's key. Returns
	 * null when the resource or its latest version is missing. The timestamp is passed to the
	 * fetcher unchanged, with no latest-version default here.
	 */
	public Map testAgent(AgentInfo agentInfo, String clusterName, String collectionName,
						String url, Long timestamp, List<String> projectedFeatures) {

		String context = " Agent: " + agentInfo.getName() + " - ";

		LOG.info(context + "Test start"
				+ " Agent: " + agentInfo.getName()
				+ " Cluster: " + clusterName
				+ " Collection: " + collectionName
				+ " Content URL: " + url
				+ " timestamp: " + timestamp);

		Configuration config;
		try {
			config = this.configCache.get(clusterName);
		} catch (Exception ex) {
			throw new RuntimeException(context + "Failed to get cluster info. Abort.", ex);
		}

		Extractor extractor;
		try {
			extractor = AgentChain.instantiateExtractor(config, agentInfo);
			// The availability exception thrown here is caught just below, so callers see it
			// wrapped as an initialization failure.
			if (!extractor .checkExtractorAvailability()) {
				throw new RuntimeException(context + "Extractor is not available. Abort.");
			}
		} catch (Exception ex) {
			throw new RuntimeException(context + "Extractor initialization failed. Abort.", ex);
		}

		// A null projection means every output feature the agent declares.
		if (projectedFeatures == null) {
			projectedFeatures = new ArrayList<String>(agentInfo.getOutputFeatures().size());
			for (AgentInfo.OutputFeatureInfo of : agentInfo.getOutputFeatures()) {
				projectedFeatures.add(of.getName());
			}
		}

		LOG.info(context + "Start fetching content. Projected features: "
				+ projectedFeatures + " URL: " + url);

		Resource resource ;
		try {
			CollectionInfo colInfo = colInfo(clusterName, collectionName);
			DataAccess.ResourceFetcher resourceFetcher = DataAccess
					.createResourceFetcher((ResourceColl) this.resourceCollCache.get(colInfo),
										Arrays.asList(new RowSchema[] { extractor.getInputSchema() }),
										true,
										this.canonicalizerCache.get(colInfo));
			resource = resourceFetcher.fetch(url, timestamp);
		} catch (Exception ex) {
			throw new RuntimeException(context + "Data fetch failed", ex);
		}

		ResourceVersion resVer = resource != null
				? resource.getLatestRowVersion(ResourceVersion.class) : null;
		if (resVer == null) {
			LOG.info(context + " Content not found. URL: " + url);
			return null;
		}

		LOG.info(context + "Content fetched. URL: " + url);

		Map result = new HashMap<String, Object>();
		try {
			ExtractionResult er = extractor.extract(resVer);
			if (er == null) {
				LOG.info(context + "Nothing extracted.");
			} else {
				for (String fn : projectedFeatures) {
					Feature f = er.getFeature(fn);
					// Projected features the extraction did not produce are left out of the map
					// rather than mapped as null.
					if (f != null) {
						result.put(f.getKey(),
								this.mapper.map(agentInfo.getName(), f.getKey(), f.getValue()));
					}
				}
			}
		} catch (Exception ex) {
			throw new RuntimeException(context + "Extraction failed.", ex);
		}

		LOG.info(context + "Test finish");

		return result;
	}

	/**
	 * Agent test driven by a source: reads up to itemsToFetch item URLs (default 1) with no time
	 * window, then extracts each item. Each item with an extraction result becomes an ordered map
	 * with its url first and then its projected features. Missing items are skipped, but any fetch
	 * or extraction exception aborts the whole test.
	 */
	public List<Map> testAgentWithSource(AgentInfo agentInfo, String clusterName, String collectionName,
										String sourceUrl, Long timestamp, Integer itemsToFetch,
										List<String> projectedFeatures) {

		String context = " Agent: " + agentInfo.getName() + " - ";

		LOG.info(context + "Test with source start"
				+ " Agent: " + agentInfo.getName()
				+ " Cluster: " + clusterName
				+ " Collection: " + collectionName
				+ " Source URL: " + sourceUrl
				+ " timestamp: " + timestamp
				+ " Num of items to fetch:" + itemsToFetch);

		itemsToFetch = itemsToFetch != null ? itemsToFetch : 1;

		Configuration config;
		try {
			config = this.configCache.get(clusterName);
		} catch (Exception ex) {
			throw new RuntimeException(context + "Failed to get cluster info. Abort.", ex);
		}

		Extractor extractor;
		try {
			extractor = AgentChain.instantiateExtractor(config, agentInfo);
			if (!extractor.checkExtractorAvailability()) {
				throw new RuntimeException(context + "Extractor is not available. Abort.");
			}
		} catch (Exception ex) {
			throw new RuntimeException(context + "Extractor initialization failed. Abort.", ex);
		}

		CollectionInfo colInfo = new CollectionInfo(clusterName, collectionName);

		LOG.info(context + "Start fetching item URLs from source. Source URL: " + sourceUrl);

		List<String> itemUrls;
		try {
			DataAccess.ItemUrlFetcher itemUrlFetcher =
					DataAccess.createItemUrlFetcher((ResourceColl) this.sourceDbTableCache.get(colInfo));
			itemUrls = itemUrlFetcher.fetch(sourceUrl, null, null, itemsToFetch);
		} catch (Exception ex) {
			throw new RuntimeException(context + "Failed to retrieve items. Abort.", ex);
		}

		LOG.info(context + "Item URLs fetched from source. Source URL: " + sourceUrl
				+ " num of item URLs: " + itemUrls.size());

		if (projectedFeatures == null) {
			projectedFeatures = new ArrayList<String>(agentInfo.getOutputFeatures().size());
			for (AgentInfo.OutputFeatureInfo of : agentInfo.getOutputFeatures()) {
				projectedFeatures.add(of.getName());
			}
		}

		DataAccess.ResourceFetcher resourceFetcher;
		try {
			resourceFetcher = DataAccess
					.createResourceFetcher((ResourceColl) this.resourceCollCache.get(colInfo),
									Arrays.asList(new RowSchema[] { extractor.getInputSchema() }),
									true,
									this.canonicalizerCache.get(colInfo));
		} catch (Exception ex) {
			throw new RuntimeException(context + "Failed to initialize resource fetcher. Abort.", ex);
		}

		List<Map> results = new ArrayList<Map>();

		Resource resource;
		for (String url : itemUrls) {
			LOG.info(context + "Start fetching content. Projected features: "
					+ projectedFeatures + " URL: " + url);

			try {
				resource = resourceFetcher.fetch(url, timestamp);

				ResourceVersion resVer = resource != null
						? resource.getLatestRowVersion(ResourceVersion.class) : null;
				if (resVer == null) {
					LOG.info(context + "Item resource not found. Item URL: " + url);
					continue;
				}

				LOG.info(context + "Content fetched. URL: " + url);

				ExtractionResult er = extractor.extract(resVer);
				if (er == null) {
					LOG.info(context + "Nothing extracted.");
				} else {
					// The map joins the results before its features are added; it is the same
					// object, so the returned row holds them.
					Map result = new LinkedHashMap<String, Object>();
					result.put("url", url);
					results.add(result);
					for (String fn : projectedFeatures) {
						Feature f = er.getFeature(fn);
						if (f != null) {
							result.put(f.getKey(),
									this.mapper.map(agentInfo.getName(), f.getKey(), f.getValue()));
						}
					}
				}
			} catch (Exception ex) {
				throw new RuntimeException(context + "Extraction failed.", ex);
			}
		}

		LOG.info(context + "Test finish.");

		return results;
	}

	/**
	 * Cache key for one collection on one cluster; equals and hashCode compare both names and
	 * tolerate nulls, so separately built keys with equal names match.
	 */
	private static class CollectionInfo {

		final String clusterName;
		final String collectionName;

		public CollectionInfo(String clusterName, String collectionName) {
			super();
			this.clusterName = clusterName;
			this.collectionName = collectionName;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Combines the two name hashes as 31 × (31 + clusterHash) + collectionHash, with 0
			// standing in for a null name.
			result = prime * result
					+ ((this.clusterName == null) ? 0 : this.clusterName.hashCode());
			result = prime * result
					+ ((this.collectionName == null) ? 0 : this.collectionName.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			// Exact class comparison, so a subclass instance never equals this key.
			if (getClass() != obj.getClass()) {
				return false;
			}
			CollectionInfo other = (CollectionInfo) obj;
			if (this.clusterName == null) {
				if (other.clusterName != null) {
					return false;
				}
			} else if (!this.clusterName.equals(other.clusterName)) {
				return false;
			}
			if (this.collectionName == null) {
				if (other.collectionName != null) {
					return false;
				}
			} else if (!this.collectionName.equals(other.collectionName)) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("CollectionInfo [clusterName=");
			builder.append(this.clusterName);
			builder.append(", collectionName=");
			builder.append(this.collectionName);
			builder.append("]");
			return builder.toString();
		}
	}


	/**
	 * Each call builds a new key; cache hits depend on value equality, not identity.
	 */
	private static CollectionInfo colInfo(String clusterName, String collectionName) {
		return new CollectionInfo(clusterName, collectionName);
	}

	private static CollectionInfo colInfo(PipeInfo pipeInfo) {
		return new CollectionInfo(pipeInfo.getClusterName(), pipeInfo.getCollectionName());
	}

	/**
	 * Loads a cluster's Hadoop configuration from the cluster service.
	 */
	private class ConfigLoader extends CacheLoader<String, Configuration> {

		@Override
		public Configuration load(String clusterName) throws Exception {
			// Passing false skips the default resource files, so the configuration holds only the
			// properties the cluster service returns.
			Configuration config = new Configuration(false);
			HadoopConf hconf = clusterService.getConfiguration(clusterName);
			if (hconf == null) {
				// Thrown inside the loader, so callers of the cache's get receive it wrapped by
				// the cache.
				throw new RuntimeException("ClusterService - Unknown cluster: " + clusterName);
			}
			for (HadoopConf.Property p : hconf) {
				config.set(p.getName(), p.getValue());
			}
			return config;
		}
	}

	/**
	 * Each admin is built from the cached configuration of the same cluster, so a configuration
	 * refresh reaches admins only when they are themselves reloaded.
	 */
	private class HBaseAdminLoader extends CacheLoader<String, HBaseAdmin> {
		@Override
		public HBaseAdmin load(String clusterName) throws Exception {
			Configuration config = configCache.get(clusterName);
			return new HBaseAdmin(config);
		}
	}

	private static class HBaseAdminCloser implements RemovalListener<String, HBaseAdmin> {
		@Override
		public void onRemoval(RemovalNotification<String, HBaseAdmin> notification) {
			// A replaced or expired admin lets go of its cluster connection.
			try {
				notification.getValue().close();
			} catch (IOException ex) {
				// A close failure is only logged, so removal from the cache still completes.
				LOG.warn("Could not close the HBase admin of cluster " + notification.getKey(), ex);
			}
		}
	}

	/**
	 * Binds a ResourceColl on the cluster's cached admin to the table named exactly as the
	 * collection.
	 */
	private class ResourceCollLoader extends CacheLoader<CollectionInfo, ResourceColl> {
		@Override
		public ResourceColl load(CollectionInfo colInfo) throws Exception {
			HBaseAdmin hBaseAdmin = hbaseAdminCache.get(colInfo.clusterName);
			ResourceColl resCol = new ResourceColl(hBaseAdmin);
			resCol.useTable(colInfo.collectionName);
			return resCol;
		}
	}

	private class SourceDbTableLoader extends CacheLoader<CollectionInfo, ResourceColl> {
		@Override
		public ResourceColl load(CollectionInfo colInfo) throws Exception {
			HBaseAdmin hBaseAdmin = hbaseAdminCache.get(colInfo.clusterName);
			ResourceColl sourceCol = new ResourceColl(hBaseAdmin);
			// The source table name is the collection name plus "_sourcedb"; collection "news"
			// reads table "news_sourcedb".
			sourceCol.useTable(colInfo.collectionName + "_sourcedb");
			return sourceCol;
		}
	}

	/**
	 * Builds a searcher over the collection's resource index from settings held by the collection
	 * service.
	 */
	private class ResourceSearcherLoader extends CacheLoader<CollectionInfo, Searcher> {
		@Override
		public Searcher load(CollectionInfo colInfo) throws Exception {
			HadoopConf hconf = collectionService.getResourcesIndexSettings(colInfo.clusterName, colInfo.collectionName);
			if (hconf == null) {
				throw new RuntimeException("CollectionService - Unknown collection, or full text index is not avilable. "
								+ "Cluster: " + colInfo.clusterName + " Collection: " + colInfo.collectionName);
			}
			FTFactory factory = FTFactory.newInstance(hconf, FTFactory.IndexType.resource);
			return factory.createSearcher();
		}
	}

	/**
	 * Same as the resource searcher, but over the collection's source index.
	 */
	private class SourceSearcherLoader extends CacheLoader<CollectionInfo, Searcher> {
		@Override
		public Searcher load(CollectionInfo colInfo) throws Exception {
			HadoopConf hconf = collectionService.getSourcesIndexSettings(colInfo.clusterName, colInfo.collectionName);
			if (hconf == null) {
				throw new RuntimeException("CollectionService - Unknown collection, or full text index is not avilable. "
								+ "Cluster: " + colInfo.clusterName + " Collection: " + colInfo.collectionName);
			}
			FTFactory factory = FTFactory.newInstance(hconf, FTFactory.IndexType.source);
			return factory.createSearcher();
		}
	}

	/**
	 * Builds a canonicalizer from the rule names configured for the collection, turned into the
	 * bitmap form the Canonicalizer constructor takes.
	 */
	private class CanonicalizerLoader extends CacheLoader<CollectionInfo, Canonicalizer> {
		@Override
		public Canonicalizer load(CollectionInfo colInfo) throws Exception {
			net.alribex.service.collection.api.CollectionInfo info =
					collectionService.getCollectionInfo(colInfo.clusterName, colInfo.collectionName);
			if (info == null) {
				throw new RuntimeException("CollectionService - Unknown collection, or full text index is not avilable. "
								+ "Cluster: " + colInfo.clusterName + " Collection: " + colInfo.collectionName);
			}
			return new Canonicalizer(Rules.fromNamesToBitmap(info.getUrlCanonicalizationRules()));
		}
	}
}
