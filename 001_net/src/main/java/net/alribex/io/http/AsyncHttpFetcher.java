/*
 * Fetches a batch of URLs in parallel through an asynchronous HTTP client and returns the bodies
 * of accepted 200 responses, keyed by URL. Each fetch call has a time budget. It caps how many
 * requests are in flight and stops once enough pages have arrived or the budget runs out. Three
 * semaphores, shared with the per-request callbacks, coordinate the caller thread with the
 * completion handlers. Every request and call outcome is recorded in a per-instance metrics
 * registry. Those metrics can be read as a report, as totals, or as changes since the previous
 * read.
 */
package net.alribex.io.http;

import com.ning.http.client.AsyncCompletionHandlerBase;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;
import com.ning.http.client.HttpResponseStatus;
import com.ning.http.client.ListenableFuture;
import com.ning.http.client.Response;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Metric;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.MetricPredicate;
import com.yammer.metrics.core.MetricsRegistry;
import com.yammer.metrics.core.Timer;
import com.yammer.metrics.core.TimerContext;
import com.yammer.metrics.reporting.ConsoleReporter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An HTTP fetcher based on async http client.
 * Each instance of this class has its thread pool to fetch web pages and other resources.
 * The number of the fetcher threads can be specified by {@link #AsyncHttpFetcher(int, int)}.
 * It also has metric variables to monitor its behavior. The metrics can be retrieved by
 * {@link #printMetrics()} and {@link #getCounterValues()}.
 */
public class AsyncHttpFetcher {

	private final MetricsRegistry metricsRegistry = new MetricsRegistry();

	private final Timer httpRequestTimer = metricsRegistry.newTimer(getClass(), "TotalHttpRequest");
	private final Timer fetchTimer = metricsRegistry.newTimer(getClass(), "FetchMethodCall");
	private final Histogram fetchedHist = metricsRegistry.newHistogram(getClass(), "FetchedPages");
	private final Counter finishedCounter = metricsRegistry.newCounter(getClass(), "FetchSucceeded");
	private final Counter failedCounter = metricsRegistry.newCounter(getClass(), "FetchFailed");
	private final Counter rejectedCounter = metricsRegistry.newCounter(getClass(), "ResultRejected");
	private final Counter canceledCounter = metricsRegistry.newCounter(getClass(), "FetchCancelled");
	private final Counter failedMethodCallCounter = metricsRegistry.newCounter(getClass(), "FailedMethodCall");
	private final Gauge<Double> successRatio = metricsRegistry.newGauge(getClass(), "SuccessRatio", new Gauge<Double>() {
		@Override
		public Double value() {
			// The ratio is one minus failed fetch calls over all fetch calls; for example, 2
			// failed out of 10 gives 0.8.
			return 1.0 - ((double) failedMethodCallCounter.count() / (double) fetchTimer.count());
		}
	});

	private static final Logger LOG = LoggerFactory.getLogger(AsyncHttpFetcher.class);

	/**
	 * Passing this as minSize turns off the minimum body length check, so any non-empty body is
	 * accepted.
	 */
	public static final int ALL_SIZE = -1;
	public static final int DEFAULT_FETCHER_THERADS_NUM = 5;

	private final AsyncHttpClient client;
	private final int minSize;
	/**
	 * The total time one fetch call may take, in nanoseconds.
	 */
	private final long methodNanoTimeOut;
	private final int numOfFetcherThreads;

	public AsyncHttpFetcher(int timeout) {
		this(timeout, DEFAULT_FETCHER_THERADS_NUM);
	}

	public AsyncHttpFetcher(int timeout, int numOfFetcherThreads) {
		this(timeout, ALL_SIZE, numOfFetcherThreads);
	}

	public AsyncHttpFetcher(int timeout, int minSize, int numOfFetcherThreads) {
		// The same millisecond timeout is used for connecting and for the whole request, and
		// redirects are followed.
		this (timeout, minSize, numOfFetcherThreads, (new AsyncHttpClientConfig.Builder())
				.setFollowRedirects(true)
				.setConnectionTimeoutInMs(timeout)
				.setRequestTimeoutInMs(timeout)
				.setIOThreadMultiplier(DEFAULT_FETCHER_THERADS_NUM)
				.build());
	}

	public AsyncHttpFetcher(int timeout, int minSize, int numOfFetcherThreads, AsyncHttpClientConfig config) {
		this.minSize = minSize;
		// The timeout is in milliseconds, so 3000 becomes 3,000,000,000 ns.
		methodNanoTimeOut = (long) (1e6 * timeout);
		this.numOfFetcherThreads = numOfFetcherThreads;
		client = new AsyncHttpClient(config);
	}

	public Map<String, byte[]> fetch(Collection<String> urlList, final int numToFetch)
			throws IOException, InterruptedException
	{
		// A single deadline covers both waiting for free request slots and waiting for results.
		long endNanoTime = System.nanoTime() + methodNanoTimeOut;
		final TimerContext methodTime = fetchTimer.time();
		final ConcurrentMap<String, byte[]> result = new ConcurrentHashMap<String, byte[]>();
		// Clamped to the number of URLs so the final wait can be satisfied; for example, 10
		// requested with 3 URLs gives 3.
		final int _numToFetch = (numToFetch > urlList.size()) ? urlList.size() : numToFetch;

		// The futures are kept so that requests still running at the end can be cancelled.
		List<ListenableFuture<Response>> fetcherThreads = new ArrayList<ListenableFuture<Response>>();
		Semaphore fetched = new Semaphore(_numToFetch);
		// The semaphore starts with zero permits, so its available permits count the accepted
		// pages until the final bulk release.
		fetched.drainPermits();
		// This bounds the requests in flight; a permit is taken before each submit and returned in
		// release().
		final Semaphore availableThreads = new Semaphore(numOfFetcherThreads);
		AtomicBoolean allUrlsWereSubmitted = new AtomicBoolean(false);
		boolean timeout = true;
		AtomicBoolean canceledByTimeout = new AtomicBoolean(false);
		for (final String url : urlList) {
			// Once the deadline has passed, the remaining time is non-positive and tryAcquire
			// returns at once without waiting.
			timeout = !availableThreads.tryAcquire(endNanoTime - System.nanoTime(), TimeUnit.NANOSECONDS);
			// Submitting stops early when enough pages have already been accepted, so the
			// remaining URLs are never requested.
			if (timeout || (fetched.availablePermits() >= _numToFetch)) {
				break;
			}

			final TimerContext httpTime = httpRequestTimer.time();
			fetcherThreads.add(client.prepareGet(url)
					.execute(new AsyncCompletionHandlerBase() {
						// This flag ensures the slot, the timer and the wake-up check run only
						// once per request, whichever callbacks fire.
						final AtomicBoolean released = new AtomicBoolean(false);
						@Override
						public STATE onStatusReceived(HttpResponseStatus status) throws Exception {
							int statusCode = status.getStatusCode();
							if (statusCode != 200) {
								LOG.info("Aborted (status: " + statusCode + "). URL: " + url);
								return STATE.ABORT;
							}
							return super.onStatusReceived(status);
						}
						public Response onCompleted(Response res) throws Exception {
							// A response handled after this request was already released is
							// neither stored nor counted.
							if (released.get()) {
								return res;
							}

							if (res != null && res.hasResponseBody()) {
								byte[] body = res.getResponseBodyAsBytes();
								if (body.length == 0) {
									LOG.info("Size of fetched resource is zero. URL: " + url);
									rejectedCounter.inc();
								}
								else if (minSize != ALL_SIZE && body.length < minSize) {
									LOG.info("Fetched page URL: " + url + " is too small (minimum: "
											+ minSize + ", actual: " + body.length + ")");
									rejectedCounter.inc();
								}
								else if (body != null) {
									result.put(url, body);
									fetched.release();
									LOG.info("Fetched. URL: " + url + " size: " + body.length);
									finishedCounter.inc();
								}
								release();
							}
							else {
								LOG.info("No response body. URL: " + url);
								release();
								failedCounter.inc();
							}
							return res;
						}
						public void onThrowable(Throwable t) {
							// Operator precedence groups this as TimeoutException, or
							// CancellationException while the deadline passed.
							if (t instanceof TimeoutException || t instanceof CancellationException && canceledByTimeout.get()) {
								LOG.info("Fetch request is timed out. URL: " + url);
								failedCounter.inc();
							}
							else if (t instanceof CancellationException) {
								LOG.info("Fetch request is canceled. URL: " + url);
								canceledCounter.inc();
							}
							else {
								LOG.error("Failed to GET. URL: " + url, t);
								failedCounter.inc();
							}
							release();
						}
						private void release() {
							synchronized (released) {
								if (released.get()) {
									return;
								}
								httpTime.stop();
								availableThreads.release();
								released.set(true);

								// The last request to finish after submission ends wakes the
								// caller with all permits. Without this, the caller would wait
								// until the deadline whenever fewer than _numToFetch pages can
								// arrive.
								if (allUrlsWereSubmitted.get() && availableThreads.availablePermits() == numOfFetcherThreads) {
									fetched.release(_numToFetch);
								}
							}
						}
					}));
		}
		allUrlsWereSubmitted.set(true);
		// Requests that all finished before the flag was set woke no one, so wake the caller here.
		if (availableThreads.availablePermits() == numOfFetcherThreads) {
			fetched.release(_numToFetch);
		}
		if (!timeout) {
			// The wait succeeds either when _numToFetch pages are accepted or when the bulk
			// release fires because nothing is still running.
			timeout = !fetched.tryAcquire(_numToFetch, endNanoTime - System.nanoTime(), TimeUnit.NANOSECONDS);
		}
		// This is set before cancelling, so onThrowable counts requests cut off by the deadline as
		// failures, and requests cut off after enough pages arrived as cancellations.
		canceledByTimeout.set(timeout);
		for (ListenableFuture<Response> f : fetcherThreads) {
			if (!f.isDone()) {
				f.cancel(true);
			}
		}
		methodTime.stop();
		fetchedHist.update(result.size());
		// The comparison uses the unclamped request; asking for 10 pages from 4 URLs counts as a
		// failed call even if all 4 were fetched.
		if (result.size() < numToFetch) {
			failedMethodCallCounter.inc();
		}
		return result;
	}

	public String printMetrics() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The report is written into an in-memory stream, so it is returned as a string instead of
		// printed.
		ConsoleReporter reporter = new ConsoleReporter(metricsRegistry, new PrintStream(out), MetricPredicate.ALL);
		reporter.run();
		return out.toString();
	}

	public synchronized Map<String, Long> getCounterValues() {
		Map<String, Long> counterValues = new HashMap<String, Long>(metricsRegistry.allMetrics().size());
		for (Map.Entry<MetricName, Metric> e : metricsRegistry.allMetrics().entrySet()) {
			MetricName metricName = e.getKey();
			Metric metric = e.getValue();
			// Metrics with a scope are keyed as "scope - name", and the others by name alone.
			String counterName = (metricName.getScope() != null) ? metricName.getScope() + " - " + metricName.getName() :
																	metricName.getName();
			// Metrics of other kinds, such as the success ratio gauge, are reported as 0.
			long value = 0;
			if (metric instanceof Counter) {
				value = ((Counter)metric).count();
			}
			else if (metric instanceof Histogram) {
				Histogram hist = (Histogram)metric;
				// Mean times count gives the sum; for example, a mean of 3.5 pages over 4 calls
				// gives 14.
				value = (long) (hist.mean() * hist.count());
			}
			else if (metric instanceof Timer) {
				Timer timer = (Timer)metric;
				// This gives the total recorded time, labelled in milliseconds.
				value = (long) (timer.mean() * timer.count());
				counterName += " (ms)";
			}
			counterValues.put(counterName, value);
		}
		return counterValues;
	}

	/**
	 * These are the values from the previous diff call; they are only touched under the instance
	 * lock.
	 */
	private final Map<String, Long> currentCounters = new HashMap<String, Long>();
	public synchronized Map<String, Long> getCounterValueDiff() {
		Map<String, Long> updated = getCounterValues();
		Map<String, Long> diff = new HashMap<String, Long>();
		for (Map.Entry<String, Long> e : updated.entrySet()) {
			Long oldValue = currentCounters.get(e.getKey());
			// On the first call the full value is returned; later, a counter going from 7 to 10
			// gives 3.
			diff.put(e.getKey(), (oldValue != null) ? (e.getValue() - oldValue) : e.getValue());
			currentCounters.put(e.getKey(), e.getValue());
		}
		return diff;
	}

	/**
	 * It closes the HTTP client and the metrics registry.
	 */
	public synchronized void shutdown(){
		client.close();
		metricsRegistry.shutdown();
		LOG.info("asyncFetcher will shutdown.");
	}

}
