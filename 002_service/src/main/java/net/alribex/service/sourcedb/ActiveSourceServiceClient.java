/*
 * REST client for per-source records stored under baseUrl/sourcedb/cluster/collection. It creates
 * the store, registers sources and page candidates, reports crawls, and reads or writes wrappers
 * and features. Every method builds its URL from getSourceBase or getSourceUrlBase and sends JSON
 * headers. Some writes wait on the response future and others return as soon as the request is
 * dispatched. Failures go to handleError, and getters then return null. Each call starts a Timer
 * whose stop adds the elapsed time to totalTimeMs, which getTotalRequestTime reports.
 */
package net.alribex.service.sourcedb;

import com.ning.http.client.ListenableFuture;
import com.ning.http.client.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.alribex.service.APICredentials;
import net.alribex.service.AbstractRestClient;
import net.alribex.service.HmacUtils;
import net.alribex.service.sourcedb.api.SourceFeature;
import net.alribex.service.sourcedb.api.SourceInformation;
import net.alribex.service.sourcedb.api.SourcePageRegistration;
import net.alribex.service.sourcedb.api.SourceRegistration;

@Deprecated
public class ActiveSourceServiceClient extends AbstractRestClient {

	/**
	 * A concrete subclass keeps the SourceFeature element type available at runtime, so
	 * getFeatures can pass it to convertFromJson; a raw ArrayList class literal cannot carry that
	 * type because of erasure.
	 */
	public static class FeatureList extends ArrayList<SourceFeature> {
	}

	public static class StringList extends ArrayList<String> {
	}

	/**
	 * A single handler instance is reused for every write request this client sends.
	 */
	private final PostCallHandler postCallHandler;

	private final String baseUrl;

	private final String cluster;

	private final String collection;

	/**
	 * Running total in milliseconds from every Timer that has been stopped. It only grows and is
	 * never reset.
	 */
	private long totalTimeMs = 0;

	/**
	 * Installs the signature calculator built from the credentials on the inherited
	 * asyncHttpClient, so every request sent after construction passes through it; strict goes to
	 * the superclass.
	 */
	public ActiveSourceServiceClient(final APICredentials credentials,
			final String baseUrl, final String cluster, String collection,
			boolean strict) {
		super(strict);
		this.baseUrl = baseUrl;
		this.cluster = cluster;
		this.collection = collection;
		asyncHttpClient.setSignatureCalculator(HmacUtils
				.getSignatureCalculator(credentials));
		postCallHandler = new PostCallHandler();
	}

	/* Client methods */

	public void createSourceDB() {
		Timer timer = new Timer();
		try {
			// The call to get() blocks until the PUT completes, so the timer covers the whole
			// round trip, and errors raised while waiting reach handleError.
			asyncHttpClient.preparePut(getSourceBase())
					.setHeader("Accept", "application/json")
					.setHeader("Content-Type", "application/json")
					.execute(postCallHandler).get();
		} catch (Exception e) {
			handleError(e);
		}
		timer.stop();
	}

	/**
	 * Unlike the other getters, this method lets exceptions reach the caller. The timer stops
	 * before the future is awaited, so only the time to dispatch the request is counted.
	 */
	public boolean hasSourceDB() throws IOException, InterruptedException,
			ExecutionException {
		Timer timer = new Timer();
		ListenableFuture<Response> future = asyncHttpClient
				.prepareGet(getSourceBase()).setHeader("Accept",
						"application/json")
				.setHeader("Content-Type", "application/json")
				.execute(new RestResponseHandler());
		timer.stop();
		return convertFromJson(future.get().getResponseBody(), Boolean.class);
	}

	public void registerSource(SourceRegistration detectedSource) {
		Timer timer = new Timer();
		String jsonSource = convertToJson(detectedSource);
		try {
			// The future is not awaited, so the method returns once the request is dispatched, and
			// errors that arise after dispatch never reach this catch.
			asyncHttpClient
					.preparePost(getSourceUrlBase(detectedSource.getUrl()))
					.setHeader("Accept", "application/json")
					.setHeader("Content-Type", "application/json")
					.setBody(jsonSource).execute(postCallHandler);
		} catch (Exception e) {
			handleError(e);
		}
		timer.stop();
	}

	public SourceInformation getSourceInformation(final String sourceUrl) {
		Timer timer = new Timer();
		try {
			ListenableFuture<Response> future = asyncHttpClient
					.prepareGet(getSourceUrlBase(sourceUrl))
					.setHeader("Accept", "application/json")
					.setHeader("Content-Type", "application/json")
					.execute(new RestResponseHandler());
			String information = future.get().getResponseBody();
			timer.stop();
			// An empty or whitespace-only body yields null instead of being handed to the JSON
			// parser. On the exception path the timer is never stopped, so failed calls add
			// nothing to totalTimeMs.
			if (information == null || information.trim().isEmpty()) {
				return null;
			} else {
				return convertFromJson(information, SourceInformation.class);
			}
		} catch (Exception e) {
			handleError(e);
			return null;
		}
	}

	public void registerContentCandidate(String contentUrl, long crawlTime,
			String sourceUrl) {
		Timer timer = new Timer();
		// The content URL and crawl time travel together as a JSON SourcePageRegistration body;
		// the request is not awaited.
		String jsonSource = convertToJson(new SourcePageRegistration(
				contentUrl, crawlTime));
		try {
			asyncHttpClient
					.preparePost(
							getSourceUrlBase(sourceUrl) + "/pageCandidates")
					.setHeader("Accept", "application/json")
					.setHeader("Content-Type", "application/json")
					.setBody(jsonSource).execute(postCallHandler);
		} catch (Exception e) {
			handleError(e);
		}
		timer.stop();
	}

	public void removeContentCandidate(String contentUrl, long crawlTime,
			String sourceUrl) {
		Timer timer = new Timer();
		try {
			asyncHttpClient
					.preparePost(
							getSourceUrlBase(sourceUrl) + "/pageCandidates/"
									+ URLEncoder.encode(contentUrl, "UTF-8")
									+ "/" + crawlTime)
					.setHeader("Accept", "application/json")
					.setHeader("Content-Type", "application/json")
					.execute(postCallHandler);
		} catch (Exception e) {
			handleError(e);
		}
		timer.stop();
	}

	public void notifyForcedCrawl(String sourceUrl, long forcedCrawlTs) {
		Timer timer = new Timer();
		// The timestamp alone is serialized as the JSON body.
		String jsonSource = convertToJson(forcedCrawlTs);
		try {
			asyncHttpClient
					.preparePost(getSourceUrlBase(sourceUrl) + "/forcedCrawls")
					.setHeader("Accept", "application/json")
					.setHeader("Content-Type", "application/json")
					.setBody(jsonSource).execute(postCallHandler);
		} catch (Exception e) {
			handleError(e);
		}
		timer.stop();
	}

	public void notifyCrawl(String sourceUrl) {
		Timer timer = new Timer();
		try {
			asyncHttpClient
					.preparePost(getSourceUrlBase(sourceUrl) + "/crawls")
					.setHeader("Accept", "application/json")
					.setHeader("Content-Type", "application/json")
					.execute(postCallHandler);
		} catch (Exception e) {
			handleError(e);
		}
		timer.stop();
	}

	public String getWrapper(String sourceUrl) {
		Timer timer = new Timer();
		try {
			ListenableFuture<Response> future = asyncHttpClient
					.prepareGet(getSourceUrlBase(sourceUrl) + "/wrapper")
					.setHeader("Accept", "application/json")
					.setHeader("Content-Type", "application/json")
					.execute(new RestResponseHandler());
			// The wrapper is returned as raw body text with no JSON parsing.
			String wrapper = future.get().getResponseBody();
			timer.stop();
			if (wrapper == null || wrapper.trim().isEmpty()) {
				return null;
			} else {
				return wrapper;
			}
		} catch (Exception e) {
			handleError(e);
			return null;
		}
	}

	public void setWrapper(String sourceUrl, String wrapper) {
		Timer timer = new Timer();
		try {
			// The wrapper string is sent as the body exactly as given, with no convertToJson step,
			// and the request is awaited.
			asyncHttpClient
					.preparePost(getSourceUrlBase(sourceUrl) + "/wrapper")
					.setHeader("Accept", "application/json")
					.setHeader("Content-Type", "application/json")
					.setBody(wrapper).execute(postCallHandler)
					.get();
		} catch (Exception e) {
			handleError(e);
		}
		timer.stop();
	}
	
	public List<String> getSources(String startSourceUrl, int limit) {
		Timer timer = new Timer();
		try {
			// startUrl and limit travel as query parameters; the body is parsed into a plain
			// ArrayList.
			ListenableFuture<Response> future = asyncHttpClient
					.prepareGet(getSourceBase() + "/sources")
					.setHeader("Accept", "application/json")
					.setHeader("Content-Type", "application/json")
					.addQueryParameter("startUrl", startSourceUrl)
					.addQueryParameter("limit", limit + "")
					.execute(new RestResponseHandler());
			ArrayList<String> sources = convertFromJson(
					future.get().getResponseBody(), ArrayList.class);
			timer.stop();
			return sources;
		} catch (Exception e) {
			handleError(e);
			return null;
		}
	}

	public void setFeature(String sourceUrl, String feature, String value) {
		Timer timer = new Timer();
		try {
			// The feature name is appended to the path as given, while the value is serialized to
			// JSON for the body; the request is awaited.
			asyncHttpClient
					.preparePost(
							getSourceUrlBase(sourceUrl) + "/features/"
									+ feature).setHeader("Accept", "application/json")
					.setHeader("Content-Type", "application/json")
					.setBody(convertToJson(value)).execute(postCallHandler)
					.get();
		} catch (Exception e) {
			handleError(e);
		}
		timer.stop();
	}

	public String getFeature(String sourceUrl, String feature) {
		Timer timer = new Timer();
		try {
			ListenableFuture<Response> future = asyncHttpClient
					.prepareGet(getSourceUrlBase(sourceUrl) + "/features/" + feature)
					.setHeader("Accept", "application/json")
					.setHeader("Content-Type", "application/json")
					.execute(new RestResponseHandler());
			String wrapper = future.get().getResponseBody();
			timer.stop();
			if (wrapper == null || wrapper.trim().isEmpty()) {
				return null;
			} else {
				return wrapper;
			}
		} catch (Exception e) {
			handleError(e);
			return null;
		}
	}

	public List<SourceFeature> getFeatures(final String sourceUrl) {
		Timer timer = new Timer();
		try {
			ListenableFuture<Response> future = asyncHttpClient
					.prepareGet(getSourceUrlBase(sourceUrl) + "/features")
					.setHeader("Accept", "application/json")
					.setHeader("Content-Type", "application/json")
					.execute(new RestResponseHandler());
			String wrapper = future.get().getResponseBody();
			timer.stop();
			// A cancelled future or a blank body yields null; otherwise FeatureList supplies the
			// element type to the parser.
			if (future.isCancelled() || wrapper == null || wrapper.trim().isEmpty()) {
				return null;
			} else {
				return convertFromJson(wrapper, FeatureList.class);
			}
		} catch (Exception e) {
			handleError(e);
			return null;
		}
	}

	public long getTotalRequestTime() {
		return totalTimeMs;
	}

	/* Helpers */

	private String getSourceBase() {
		// With cluster "c" and collection "x", a baseUrl B gives "B/sourcedb/c/x".
		return baseUrl + "/sourcedb" + "/" + cluster + "/" + collection;
	}

	private String getSourceUrlBase(final String sourceUrl) {
		try {
			// Encoding turns the whole source URL into a single path segment, so its slashes do
			// not add levels to the path.
			return getSourceBase() + "/sources/"
					+ URLEncoder.encode(sourceUrl, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset that every Java platform must support, so this branch is not
			// expected to run.
			throw new RuntimeException("Impossible");
		}
	}

	/**
	 * Being a non-static inner class lets stop() add to the enclosing client's totalTimeMs. The
	 * stop flag ensures that each Timer adds its interval no more than once.
	 */
	private class Timer {
		private final long startMs;
		private boolean stop = false;

		public Timer() {
			startMs = System.currentTimeMillis();
		}

		public void stop() {
			if (!stop) {
				stop = true;
				totalTimeMs += System.currentTimeMillis() - startMs;
			}
		}
	}

}
