/*
 * Records timings, counts and sizes for data pipe processing in two Yammer registries at once: a
 * static one shared by every instance in the JVM and a per-instance one. Callers bracket each
 * phase (initialization, search, search result fetch, HBase access, item URL fetch, agent
 * execution) with a start call and a finish call. The start call stores System.nanoTime() in a
 * field. The finish call takes the elapsed time and updates the matching global and local metric.
 * Per-agent timers and success/fail counters are created lazily when an agent first finishes.
 * getCounterValues flattens the local registry into name-to-total pairs, and
 * getDiffOfCounterValues subtracts two such snapshots.
 */
package net.alribex.pipe;

import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Metric;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.MetricsRegistry;
import com.yammer.metrics.core.Timer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.alribex.commons.searching.Query;
import net.alribex.ftindex.searching.Response;
import net.alribex.hbase.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Metrics {

	private static final Logger LOG = LoggerFactory.getLogger(Metrics.class);

	// global statistics for all the data pipe processing
	private static final MetricsRegistry globalMetrics = new MetricsRegistry();

	// local statistics for one data pipe processing
	private final MetricsRegistry localMetrics = new MetricsRegistry();

	/**
	 * Each metric name below is registered twice under the same name: once in the static global
	 * registry (the G_ fields) and once in this instance's local registry, and every update goes
	 * to both.
	 */
	public static final String FETCHED_RESOURCES = "fetchedResoures";
	private static final Counter G_FETCHED_RESOURCE = globalMetrics.newCounter(Metrics.class,
			FETCHED_RESOURCES);
	private final Counter fetchedResource = localMetrics.newCounter(Metrics.class,
			FETCHED_RESOURCES);

	public static final String NOT_FOUND_RESOURCES = "notFoundResources";
	private static final Counter G_NOT_FOUND_RESOURCES = globalMetrics
			.newCounter(Metrics.class, NOT_FOUND_RESOURCES);
	private final Counter notFoundResources = localMetrics.newCounter(Metrics.class,
			NOT_FOUND_RESOURCES);

	public static final String INITIALIZE = "initialize";
	private static final Timer G_INITIALIZE = globalMetrics.newTimer(Metrics.class, INITIALIZE);
	private final Timer initialize = localMetrics.newTimer(Metrics.class, INITIALIZE);

	public static final String SEATCH = "search";
	private static final Timer G_SEATCH = globalMetrics.newTimer(Metrics.class, SEATCH);
	private final Timer search = localMetrics.newTimer(Metrics.class, SEATCH);

	public static final String SEATCH_RESULT_FETCH = "searchResultFetch";
	private static final Timer G_SEATCH_RESULT_FETCH = globalMetrics.newTimer(Metrics.class,
			SEATCH_RESULT_FETCH);
	private final Timer searchResultFetch = localMetrics.newTimer(Metrics.class,
			SEATCH_RESULT_FETCH);

	public static final String FETCHED_SEARCH_RESULT = "fetchedSearchResult";
	private static final Counter G_FETCHED_SEARCH_RESULT = globalMetrics.newCounter(Metrics.class,
			FETCHED_SEARCH_RESULT);
	private final Counter fetchedSearchResult = localMetrics.newCounter(Metrics.class,
			FETCHED_SEARCH_RESULT);

	public static final String HBASE_ACCESS = "hbaseAccess";
	private static final Timer G_HBASE_ACCESS = globalMetrics.newTimer(Metrics.class, HBASE_ACCESS);
	private final Timer hbaseAccess = localMetrics.newTimer(Metrics.class, HBASE_ACCESS);

	public static final String ITEM_URL_FETCH = "itemUrlFetch";
	private static final Timer G_ITEM_URL_FETCH = globalMetrics.newTimer(Metrics.class,
			ITEM_URL_FETCH);
	private final Timer itemUrlFetch = localMetrics.newTimer(Metrics.class, ITEM_URL_FETCH);

	public static final String HBASE_READ_SIZE = "hbaseReadSize";
	private static final Histogram G_HBASE_READ_SIZE = globalMetrics.newHistogram(Metrics.class,
			HBASE_READ_SIZE);
	private final Histogram hbaseReadSize = localMetrics.newHistogram(Metrics.class,
			HBASE_READ_SIZE);

	public static final String EXECUTE = "execute";
	private static final Timer G_EXECUTE_TOTAL = globalMetrics.newTimer(Metrics.class, EXECUTE);
	private final Timer executeTotal = localMetrics.newTimer(Metrics.class, EXECUTE);

	public static final String SUCCESS = "success";
	public static final String FAIL = "failed";

	/**
	 * Per-agent metrics keyed by agent name. agentExecutionFinish fills them under the
	 * G_EXECUTE_MAP lock and nothing removes entries, so a name keeps its timer and counters for
	 * the life of the JVM (global maps) or of this object (local maps).
	 */
	private static final Map<String, Timer> G_EXECUTE_MAP = new HashMap<String, Timer>();
	private static final Map<String, Counter> G_SUCCESS_MAP = new HashMap<String, Counter>();
	private static final Map<String, Counter> G_FAIL_MAP = new HashMap<String, Counter>();

	private final Map<String, Timer> executeMap = new HashMap<String, Timer>();
	private final Map<String, Counter> successMap = new HashMap<String, Counter>();
	private final Map<String, Counter> failMap = new HashMap<String, Counter>();

	// Placeholder for timing information
	private long initializationStartTime = 0;
	/**
	 * Each field holds the System.nanoTime() of the last matching start call and the finish call
	 * subtracts it. The start call must come before the finish call, and one instance times only
	 * one phase of each kind at a time.
	 */
	private long searchStartTime = 0;
	private long searchResultFetchStartTime = 0;
	private long hbaseAccessStartTime = 0;
	private long itemUrlFetchStartTime = 0;
	private long agentsExecutionStartTime = 0;
	private long agentExecutionStartTime = 0;

	/**
	 * Prefix put verbatim in front of every log message; the no-arg constructor passes an empty
	 * one.
	 */
	private final String logHeader;

	public Metrics() {
		this("");
	}

	public Metrics(String logHeader) {
		this.logHeader = logHeader;
	}

	/**
	 * Stops only the local registry; the static global registry stays live for other instances.
	 */
	public void shutdown() {
		localMetrics.shutdown();
	}

	public String getLogHeader() {
		return logHeader;
	}

	public static MetricsRegistry getGlobalMetrics() {
		return globalMetrics;
	}

	public MetricsRegistry getMetrics() {
		return localMetrics;
	}

	public void initializationStart() {
		initializationStartTime = System.nanoTime();
	}

	/**
	 * The nanosecond duration since initializationStart goes into both timers, and each timer
	 * converts it to its own unit.
	 */
	public void initializationFinish() {
		long duration = System.nanoTime() - initializationStartTime;
		G_INITIALIZE.update(duration, TimeUnit.NANOSECONDS);
		initialize.update(duration, TimeUnit.NANOSECONDS);
	}

	public void dataSearchStart(Query query, int rowsToFetch) {
		searchStartTime = System.nanoTime();
		// The query is logged through its toString.
		LOG.info(logHeader + "Search start. Query: " + query + " rowsToFetch: " + rowsToFetch);
	}

	public void dataSearchFinish(Response resp) {
		long duration = System.nanoTime() - searchStartTime;
		G_SEATCH.update(duration, TimeUnit.NANOSECONDS);
		search.update(duration, TimeUnit.NANOSECONDS);
		// resp must be non-null, since its hit count is read for the log line.
		LOG.info(logHeader + "Search finish. " + resp.getHitNum() + " hits");
	}

	public void searchResultFetchStart() {
		searchResultFetchStartTime = System.nanoTime();
	}

	public void searchResultFetchFinish() {
		long duration = System.nanoTime() - searchResultFetchStartTime;
		G_SEATCH_RESULT_FETCH.update(duration, TimeUnit.NANOSECONDS);
		searchResultFetch.update(duration, TimeUnit.NANOSECONDS);
		// Each finished fetch also counts one fetched search result.
		G_FETCHED_SEARCH_RESULT.inc();
		fetchedSearchResult.inc();
	}

	public void dataAccessStart() {
		hbaseAccessStartTime = System.nanoTime();
	}

	/**
	 * The duration is recorded whether or not the record was found. A null resource counts as not
	 * found and logs the key. Otherwise the fetched counter goes up and size feeds the read-size
	 * histograms, so not-found reads never affect the size statistics.
	 */
	public void dataAccessFinish(String url, Resource resource, long size) {
		long duration = System.nanoTime() - hbaseAccessStartTime;
		G_HBASE_ACCESS.update(duration, TimeUnit.NANOSECONDS);
		hbaseAccess.update(duration, TimeUnit.NANOSECONDS);

		if (resource == null) {
			G_NOT_FOUND_RESOURCES.inc();
			notFoundResources.inc();
			LOG.warn(logHeader + " Failed to get HBase record. key: " + url);
		} else {
			G_FETCHED_RESOURCE.inc();
			fetchedResource.inc();
			G_HBASE_READ_SIZE.update(size);
			hbaseReadSize.update(size);
		}
	}

	public void itemUrlFetchStart() {
		itemUrlFetchStartTime = System.nanoTime();

	}

	public void itemUrlFetchFinish() {
		long duration = System.nanoTime() - itemUrlFetchStartTime;
		G_ITEM_URL_FETCH.update(duration, TimeUnit.NANOSECONDS);
		itemUrlFetch.update(duration, TimeUnit.NANOSECONDS);
	}

	public void agentsExecutionStart() {
		agentsExecutionStartTime = System.nanoTime();
	}

	public void agentsExecutionFinish() {
		long duration = System.nanoTime() - agentsExecutionStartTime;
		// Times the whole run of all agents together, unlike agentExecutionFinish, which times one
		// agent under its own scope.
		G_EXECUTE_TOTAL.update(duration, TimeUnit.NANOSECONDS);
		executeTotal.update(duration, TimeUnit.NANOSECONDS);
	}

	public void agentExecutionStart() {
		agentExecutionStartTime = System.nanoTime();
	}

	/**
	 * Records the time since agentExecutionStart, using the agent's name as the metric scope. On
	 * an agent's first appearance it creates its timer plus its success and fail counters
	 * together, so the success and fail callers can fetch their counter without a null check. The
	 * lock on G_EXECUTE_MAP guards the three static maps that all instances share.
	 */
	private void agentExecutionFinish(String agentName) {
		long duration = System.nanoTime() - agentExecutionStartTime;

		synchronized (G_EXECUTE_MAP) {
			Timer gExecute = G_EXECUTE_MAP.get(agentName);
			if (gExecute == null) {
				// New agent detected
				gExecute = globalMetrics.newTimer(Metrics.class, EXECUTE, agentName);
				G_EXECUTE_MAP.put(agentName, gExecute);
				G_SUCCESS_MAP.put(agentName,
						globalMetrics.newCounter(Metrics.class, SUCCESS, agentName));
				G_FAIL_MAP.put(agentName, globalMetrics.newCounter(Metrics.class, FAIL, agentName));
			}

			// The local maps belong to this instance, so an agent already known globally may still
			// be new here and gets its own local metrics.
			Timer execute = executeMap.get(agentName);
			if (execute == null) {
				// New agent detected
				execute = localMetrics.newTimer(Metrics.class, EXECUTE, agentName);
				executeMap.put(agentName, execute);
				successMap
						.put(agentName, localMetrics.newCounter(Metrics.class, SUCCESS, agentName));
				failMap.put(agentName, localMetrics.newCounter(Metrics.class, FAIL, agentName));
			}

			gExecute.update(duration, TimeUnit.NANOSECONDS);
			execute.update(duration, TimeUnit.NANOSECONDS);
		}
	}

	public void agentExecutionSuccess(String agentName) {
		agentExecutionFinish(agentName);
		// This get happens under the same lock as the put in the call above. It depends on the
		// counter having been put by that call and never removed.
		synchronized (G_EXECUTE_MAP) {
			G_SUCCESS_MAP.get(agentName).inc();
		}
		successMap.get(agentName).inc();
	}

	public void agentExecutionFail(String agentName, Exception ex) {
		// Finish first so that this agent's fail counter exists before it is incremented.
		agentExecutionFinish(agentName);
		synchronized (G_EXECUTE_MAP) {
			G_FAIL_MAP.get(agentName).inc();
		}
		failMap.get(agentName).inc();
		// The error goes to the AgentChain logger together with the exception's stack trace.
		LoggerFactory.getLogger(AgentChain.class).error(
				logHeader + "Agent: " + agentName + " - failed to execute.", ex);
	}

	/**
	 * Builds a snapshot of the local registry keyed "scope - name" for per-agent metrics and by
	 * plain name otherwise. Counters give their count. Histograms and timers give mean times
	 * count, which is the sum of recorded values, and timers get a " (ms)" suffix because the
	 * timers made here report in milliseconds. Example: an agent timer updated with 2 ms and 3 ms
	 * has mean 2.5 and count 2, giving "agentA - execute (ms)" = 5.
	 */
	public Map<String, Long> getCounterValues() {
		Map<String, Long> counterValues = new HashMap<String, Long>(localMetrics.allMetrics()
				.size());
		for (Map.Entry<MetricName, Metric> e : localMetrics.allMetrics().entrySet()) {
			MetricName metricName = e.getKey();
			Metric metric = e.getValue();
			String counterName = (metricName.getScope() != null) ? metricName.getScope() + " - "
					+ metricName.getName() : metricName.getName();
			long value = 0;
			if (metric instanceof Counter) {
				value = ((Counter) metric).count();
			} else if (metric instanceof Histogram) {
				Histogram hist = (Histogram) metric;
				// The cast truncates toward zero; read sizes 100 and 51 give mean 75.5 times count
				// 2 = 151.
				value = (long) (hist.mean() * hist.count());
			} else if (metric instanceof Timer) {
				Timer timer = (Timer) metric;
				value = (long) (timer.mean() * timer.count());
				counterName += " (ms)";
			}
			// Only positive totals are kept, so metrics that recorded nothing do not appear in the
			// snapshot.
			if (value > 0) {
				counterValues.put(counterName, value);
			}
		}
		return counterValues;
	}

	/**
	 * Subtracts previous from current key by key, as for two getCounterValues snapshots. Keys
	 * found only in current keep their current value, and keys found only in previous are dropped.
	 * Example: current {a=10, b=5} and previous {a=4, c=2} give {a=6, b=5}. Neither input map is
	 * modified.
	 */
	public static Map<String, Long> getDiffOfCounterValues(Map<String, Long> current,
			Map<String, Long> previous) {
		Map<String, Long> diff = new HashMap<String, Long>(current);
		for (Map.Entry<String, Long> e : previous.entrySet()) {
			Long value = diff.get(e.getKey());
			if (value != null) {
				diff.put(e.getKey(), value - e.getValue());
			}
		}
		return diff;
	}
}
