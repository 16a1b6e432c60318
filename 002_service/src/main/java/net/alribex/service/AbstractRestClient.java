/*
 * Provides the shared base for HTTP clients that send requests through a pooled, throttled
 * AsyncHttpClient and convert payloads to and from JSON with Jackson. Subclasses build requests on
 * asyncHttpClient and pass PostCallHandler or RestResponseHandler as completion callbacks.
 * PostCallHandler counts 2xx replies as successes and other replies as service failures, while
 * RestResponseHandler turns non-2xx replies into a WebApplicationException. Errors go to
 * handleError, which either throws or counts a call failure, depending on the strict flag fixed at
 * construction. Several clients can share one AsyncHttpClient, so closing any of them closes it
 * for all.
 */
package net.alribex.service;

import com.ning.http.client.AsyncCompletionHandler;
import com.ning.http.client.AsyncCompletionHandlerBase;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;
import com.ning.http.client.Response;
import com.ning.http.client.extra.ThrottleRequestFilter;

import java.util.concurrent.ExecutionException;

import javax.ws.rs.WebApplicationException;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRestClient {

	/**
	 * logger
	 */
	private static final Logger LOG = LoggerFactory.getLogger(AbstractRestClient.class);

	/**
	 * The connect timeout is 1 second and the whole-request timeout is 200 seconds, and both
	 * connection caps use MAX_CONNECTIONS.
	 */
	private static final int CONNECT_TIMEOUT_MS = 1000;
	private static final int REQUEST_TIMEOUT_MS = 200000;
	private static final int MAX_CONNECTIONS = 10;

	/**
	 * Each thread lazily gets its own ObjectMapper on its first get(), and both JSON conversion
	 * methods use it.
	 */
	private ThreadLocal<ObjectMapper> mapperLocal = new ThreadLocal<ObjectMapper>() {
		@Override
		protected ObjectMapper initialValue() {
			return new ObjectMapper();
		}
	};

	private final AsyncHttpClientConfig config;
	protected final AsyncHttpClient asyncHttpClient;
	private final boolean strict;

	/**
	 * These counters are only read through the getters. PostCallHandler increments successes and
	 * serviceFailures, and handleError increments callFailures only when not strict.
	 */
	private long successes = 0, callFailures = 0, serviceFailures = 0;

	public AbstractRestClient(boolean failOnError) {
		// The throttle filter admits MAX_CONNECTIONS - 1 requests at once, that is 9, one below
		// the pool size of 10. Passing null as the client makes the private constructor build a
		// new one.
		this(new AsyncHttpClientConfig.Builder()
					.setConnectionTimeoutInMs(CONNECT_TIMEOUT_MS)
					.setMaximumConnectionsTotal(MAX_CONNECTIONS)
					.setMaximumConnectionsPerHost(MAX_CONNECTIONS)
					.setRequestTimeoutInMs(REQUEST_TIMEOUT_MS)
					.setAllowPoolingConnection(true)
					.addRequestFilter(new ThrottleRequestFilter(MAX_CONNECTIONS - 1))
					.build(),
             null, failOnError);
	}

	/**
	 * Reuses the other client's config and its AsyncHttpClient instance, so only the strict flag
	 * differs between the two.
	 */
	public AbstractRestClient(AbstractRestClient client, boolean failOnError) {
		this(client.config, client.asyncHttpClient, failOnError);
	}

	/**
	 * Closes the AsyncHttpClient, which may be shared with clients built through the copying
	 * constructor.
	 */
	public void close() {
		asyncHttpClient.close();
	}

	private AbstractRestClient(AsyncHttpClientConfig config, AsyncHttpClient client, boolean failOnError) {
		this.strict = failOnError;
		this.config = config;

		if (client == null) {
      // This anonymous subclass sets UTF-8 body encoding on every POST and PUT builder. HmacUtils
      // reads that encoding when it turns a string body into bytes for signing.
      asyncHttpClient = new AsyncHttpClient(config) {
        @Override
        public BoundRequestBuilder preparePost(String url) {
          return super.preparePost(url).setBodyEncoding("UTF-8");
        }

        @Override
        public BoundRequestBuilder preparePut(String url) {
          return super.preparePut(url).setBodyEncoding("UTF-8");
        }
      };
    }
    else {
      asyncHttpClient = client;
    }
	}

	public long getSuccesses() {
		return successes;
	}

	public long getServiceFailures() {
		return serviceFailures;
	}

	public long getCallFailures() {
		return callFailures;
	}

	protected String convertToJson(Object o) {
		try {
			return mapperLocal.get().writeValueAsString(o);
		} catch (Exception e) {
			throw new IllegalArgumentException("Can't serialize object: " + o, e);
		}
	}

	@SuppressWarnings("unchecked")
	protected <T> T convertFromJson(String json, Class<T> type) {
		try {
			return (T) mapperLocal.get().readValue(json, type);
		} catch (Exception e) {
			throw new IllegalArgumentException("Can't deserialize object: " + json, e);
		}
	}

	protected void handleError(Throwable t) {
		handleError("Could not execute request", t);
	}

	protected void handleError(String message, Throwable t) {
		if (strict) {
			// An ExecutionException is unwrapped to its cause so that the underlying failure is
			// thrown. A checked cause is wrapped with the message, so an IOException becomes
			// RuntimeException("Could not execute request", ioe).
			if (t instanceof ExecutionException && t.getCause() != null)
				t = t.getCause();
			if (t instanceof RuntimeException)
				throw (RuntimeException) t;
			else
				throw new RuntimeException(message, t);
		} else {
			// In lenient mode the error is not thrown and is only counted.
			++callFailures;
		}
	}

	protected boolean isDebug() {
		return false;
	}

	protected class PostCallHandler extends AsyncCompletionHandler<Boolean> {

		public PostCallHandler() {
		}

		@Override
		public Boolean onCompleted(Response resp) throws Exception {
			boolean success;
			// Any 2xx code, such as 201 or 204, counts as a success. A 3xx, 404 or 500 code counts
			// as a service failure and returns false.
			if (resp.getStatusCode() >= 200 && resp.getStatusCode() < 300) {
				++successes;
				success = true;
			} else {
				++serviceFailures;
				success = false;
			}
			if (isDebug()) {
				LOG.info("HTTP status: " + resp.getStatusCode());
				LOG.info("HTTP response: " + resp.getResponseBody());
			}
			return success;
		}

		/**
		 * Exceptions that the client reports for this request go to handleError, so strict mode
		 * throws and lenient mode counts a call failure.
		 */
		public void onThrowable(Throwable t) {
			handleError(t);
		}
	}


	/**
	 * An {@link AsyncCompletionHandlerBase} that read response only in case of success
	 */
	protected static class RestResponseHandler extends AsyncCompletionHandlerBase {

		public RestResponseHandler() {}

		@Override
		public Response onCompleted(Response response) throws Exception {
			// The base handler returns the response it was given, and the status check then
			// decides whether that response reaches the caller.
			response = super.onCompleted(response);
			final int statusCode = response.getStatusCode();
			// A non-2xx reply is thrown with its status, content type and body kept in a JAX-RS
			// response, so callers can still read the server's error body.
			if (statusCode < 200 || statusCode >= 300) {
				javax.ws.rs.core.Response res = javax.ws.rs.core.Response
								.status(response.getStatusCode())
								.type(response.getContentType())
								.entity(response.getResponseBody())
								.build();
				throw new WebApplicationException(res);
			} else {
				return response;
			}
		}
	}
}
