/*
 * Base for REST clients that build request URLs from a root URI, a subclass path (baseUri) and a
 * path template. Requests go out through the inherited asyncHttpClient, and response bodies are
 * read with JAXB (XML or Jersey's natural JSON), or with a per-thread Jackson ObjectMapper when a
 * subclass switches Jackson on. The do* helpers take one varargs params list that mixes plain path
 * values with wrapper objects made by matrix, query, body, formData/formFile and
 * requestTimeOutImMs. makeAbsolutePath uses the path values, matrix and query entries, while
 * RequestBuilder.setFromParams uses the bodies, form parts and per-request config.
 * RequestBuilder.execute blocks until the response arrives, adds the elapsed time to a shared
 * counter and throws for any status outside 2xx. setRestApiRootUri must be called before building
 * requests with a non-null path, because makeAbsolutePath reads the root URI.
 */
package net.alribex.service;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.ning.http.client.AsyncCompletionHandlerBase;
import com.ning.http.client.AsyncHandler;
import com.ning.http.client.AsyncHttpClient.BoundRequestBuilder;
import com.ning.http.client.ByteArrayPart;
import com.ning.http.client.Cookie;
import com.ning.http.client.FluentCaseInsensitiveStringsMap;
import com.ning.http.client.FluentStringsMap;
import com.ning.http.client.ListenableFuture;
import com.ning.http.client.Part;
import com.ning.http.client.PerRequestConfig;
import com.ning.http.client.Request;
import com.ning.http.client.Request.EntityWriter;
import com.ning.http.client.Response;
import com.ning.http.client.SignatureCalculator;
import com.ning.http.client.StringPart;
import com.ning.http.multipart.FilePart;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.api.json.JSONJAXBContext;
import com.sun.jersey.api.json.JSONMarshaller;
import com.sun.jersey.api.json.JSONUnmarshaller;
import com.sun.jersey.json.impl.JSONMarshallerImpl;
import com.sun.jersey.json.impl.JSONUnmarshallerImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import net.alribex.service.api.SimpleResponse;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRestJAXBClient extends AbstractRestClient
		implements net.alribex.service.ServiceClient {

	public static final String DEFAULT_CHAR_SET = "UTF-8";

	/**
	 * Fallback context bound only to SimpleResponse; RequestBuilder uses it when getJAXBContext
	 * returns null or jaxbContext(null) is called, and ping passes it explicitly.
	 */
	protected static final JAXBContext DEFAULT_JAXB_CONEXT;
	/**
	 * An instance field named after the runtime class from getClass(), so debug lines appear under
	 * the concrete subclass's logger.
	 */
	private final Logger LOG = LoggerFactory.getLogger(getClass());

	static {
		// The checked JAXBException is rethrown unchecked because a static final field must be
		// assigned or initialization must abort; a failure here makes the class unusable.
		try {
			DEFAULT_JAXB_CONEXT = new JSONJAXBContext(JSONConfiguration
					.natural().build(), SimpleResponse.class);
		} catch (JAXBException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * One shared natural-notation configuration, used by both JSONMarshallerImpl in toJson and
	 * JSONUnmarshallerImpl in deserializeBody.
	 */
	public static final JSONConfiguration JSON_CONF;

	static {
		JSON_CONF = JSONConfiguration.natural().build();
	}

	/**
	 * Null until set; once set through setRestApiRootUri it always ends with "/".
	 */
	private URI restApiRootUri;

	public AbstractRestJAXBClient(AbstractRestClient client,
			boolean failOnError) {
		super(client, failOnError);
	}

	public AbstractRestJAXBClient(boolean failOnError) {
		super(failOnError);
	}

	/**
	 * Same as AbstractRestJAXBClient(true).
	 */
	public AbstractRestJAXBClient() {
		super(true);
	}

	@Override
	public void close() {
		super.close();
	}

	/**
	 * Context used by toXml, toJson and as the starting context of every RequestBuilder; a null
	 * result makes RequestBuilder fall back to DEFAULT_JAXB_CONEXT.
	 */
	protected abstract JAXBContext getJAXBContext();

	/**
	 * Accepts any mix of Class objects, Class arrays and collections of classes, and silently
	 * skips other argument types; e.g. USE(A.class, new Class[]{B.class, C.class}) yields a
	 * natural-JSON context bound to A, B and C, suitable as a getJAXBContext result.
	 */
	protected static JAXBContext USE(Object... classesOrClassSets) {
		try {
			// The capacity counts arguments, not classes; the list grows when arrays or
			// collections add more.
			ArrayList<Class<?>> claasses = new ArrayList<Class<?>>(
					classesOrClassSets.length);

			for (Object obj : classesOrClassSets) {
				if (obj instanceof Class)
					claasses.add((Class<?>) obj);
				else if (obj instanceof Class[]) {
					for (Class<?> klass : (Class[]) (Class[]) obj)
						claasses.add(klass);
				} else if (obj instanceof Collection) {
					for (Class<?> klass : (Collection<Class<?>>) obj)
						claasses.add(klass);
				}
			}

			Class<?>[] classArray = claasses.toArray(new Class[claasses.size()]);
			return new JSONJAXBContext((JSONConfiguration) JSONConfiguration
					.natural().build(), classArray);

		} catch (JAXBException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Creates a plain JAXB context from packages joined by ":", the context-path separator of
	 * JAXBContext.newInstance; ("a.b", "c.d") becomes "a.b:c.d". Unlike the class overload, no
	 * JSON configuration is attached.
	 */
	protected static JAXBContext USE(String... packageNames) {
		try {
			StringBuilder packageList = new StringBuilder();
			for (int i = 0; i < packageNames.length; i++) {
				packageList.append(packageNames[i]);
				if (i + 1 < packageNames.length)
					packageList.append(":");
			}
			return JAXBContext.newInstance(packageList.toString());
		} catch (JAXBException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Marshals into memory with the subclass context; any marshalling failure surfaces as a
	 * RuntimeException wrapping the cause.
	 */
	protected byte[] toXml(Object data) {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			Marshaller marshaller = getJAXBContext().createMarshaller();
			marshaller.marshal(data, buf);
			buf.flush();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}

		return buf.toByteArray();
	}

	/**
	 * Uses the per-thread Jackson mapper when isJacksonActivated is true and writes its text as
	 * UTF-8; otherwise uses Jersey's JSON marshaller with getJAXBContext and JSON_CONF.
	 */
	protected byte[] toJson(Object data) {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			if (isJacksonActivated()) {
				String json = mapperLocal.get().writeValueAsString(data);
				buf.write(json.getBytes("UTF-8"));
			} else {
				JSONMarshaller marshaller = new JSONMarshallerImpl(
						getJAXBContext(), JSON_CONF);
				marshaller.marshallToJSON(data, buf);
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}

		return buf.toByteArray();
	}

	public URI getRestApiRootUri() {
		return restApiRootUri;
	}

	public void setRestApiRootUri(URI restApiBaseUri) {
		String urlStr = restApiBaseUri.toASCIIString();
		if (!urlStr.endsWith("/")) {
			try {
				restApiBaseUri = new URI(urlStr + "/");
			} catch (URISyntaxException e) {
				// Can't happen
			}
		}
		this.restApiRootUri = restApiBaseUri;
	}

	/**
	 * Parsing happens first, so a malformed string throws to the caller and leaves the current
	 * root unchanged.
	 */
	public void setRestApiRootUri(String restApiBaseUri)
			throws URISyntaxException {
		setRestApiRootUri(new URI(restApiBaseUri));
	}

	/**
	 * Returns the JAX-RS path base for all the requests on this object. What is
	 * returned here is appended to {@link #getRestApiRootUri()}.
	 * 
	 */
	protected abstract String baseUri();

	/**
	 * Sum of wall-clock milliseconds spent waiting in RequestBuilder.execute(); the AtomicLong
	 * keeps concurrent additions from being lost.
	 */
	private final AtomicLong totalTimeMs = new AtomicLong(0);

	public long getTotalRequestTime() {
		return totalTimeMs.get();
	}

	/**
	 * URLEncoder applies form-encoding rules, so a space becomes "+", which is literal inside a
	 * path segment; the result fits query values better than paths.
	 */
	protected String urlEncodeValue(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new Error("Can never happen", e);
		}
	}

	/**
	 * A null pathExp returns the bare root and ignores both baseUri() and params; otherwise the
	 * URL is root + baseUri() + pathExp, with {name} template variables filled in order from the
	 * plain params.
	 */
	protected String makeAbsolutePath(String pathExp, Object... params) {
		if (pathExp == null)
			return restApiRootUri.toASCIIString();

		if (params.length == 0)
			return UriBuilder.fromUri(restApiRootUri).path(baseUri())
					.path(pathExp).build().toASCIIString();
		else {

			// Only params that are not wrappers fill template variables, in their order; e.g.
			// ("users/{id}", query("q","x"), 42) gives root/base/users/42?q=x.
			List<Object> pathParams = new ArrayList<Object>(params.length);
			UriBuilder builder = UriBuilder.fromUri(restApiRootUri)
					.path(baseUri()).path(pathExp);
			for (Object param : params) {
				if (param instanceof MatrixParam) {
					MatrixParam matrixParam = (MatrixParam) param;
					// A collection value repeats the key once per element; matrix("tag", [a, b])
					// adds ;tag=a;tag=b.
					if (matrixParam.value instanceof Collection) {
						for (Object value : (Collection<?>) matrixParam.value)
							builder = builder.matrixParam(matrixParam.key,
									value);
					} else
						builder = builder.matrixParam(matrixParam.key,
								matrixParam.value);
				} else if (param instanceof QueryParam) {
					QueryParam queryParam = (QueryParam) param;
					// Collections repeat the query key per element as with matrix parameters; a
					// null value adds no query parameter at all.
					if (queryParam.value instanceof Collection) {
						for (Object value : (Collection<?>) queryParam.value)
							builder = builder.queryParam(queryParam.key, value);
					} else if (queryParam.value != null)
						builder = builder.queryParam(queryParam.key,
								queryParam.value);
				} else if (param instanceof BodyData
						|| param instanceof PerRequestConfig
						|| param instanceof Part) {
					// ignore those params, they are processed elsewhere
				} else
					pathParams.add(param);
			}

			// build() percent-encodes template values ("a b" becomes "a%20b"), while
			// buildFromEncoded keeps existing escapes ("a%2Fb" stays as is instead of becoming
			// "a%252Fb"), so hasPreencodedPathPrams decides which form the path values must be in.
			if (!hasPreencodedPathPrams()) {
				return builder.build(pathParams.toArray()).toASCIIString();
			} else
				return builder.buildFromEncoded(pathParams.toArray())
						.toASCIIString();
		}
	}

	/**
	 * The prepare* helpers only turn params into the URL; bodies, form parts and timeouts among
	 * params take effect only if the caller also calls setFromParams on the returned builder.
	 */
	protected RequestBuilder prepareGet(String pathExp, Object... params) {
		return new RequestBuilder(asyncHttpClient.prepareGet(makeAbsolutePath(
				pathExp, params)));
	}

	protected RequestBuilder preparePost(String pathExp, Object... params) {
		return new RequestBuilder(asyncHttpClient.preparePost(makeAbsolutePath(
				pathExp, params)));
	}

	protected RequestBuilder preparePut(String pathExp, Object... params) {
		return new RequestBuilder(asyncHttpClient.preparePut(makeAbsolutePath(
				pathExp, params)));
	}

	protected RequestBuilder prepareDelete(String pathExp, Object... params) {
		return new RequestBuilder(asyncHttpClient.prepareDelete(makeAbsolutePath(
				pathExp, params)));
	}
	
	protected RequestBuilder prepareConnect(String pathExp, Object... params) {
		return new RequestBuilder(asyncHttpClient.prepareConnect(makeAbsolutePath(
				pathExp, params)));
	}
	
	protected RequestBuilder prepareHead(String pathExp, Object... params) {
		return new RequestBuilder(asyncHttpClient.prepareHead(makeAbsolutePath(
				pathExp, params)));
	}
	
	protected RequestBuilder prepareOptions(String pathExp, Object... params) {
		return new RequestBuilder(asyncHttpClient.prepareOptions(makeAbsolutePath(
				pathExp, params)));
	}
	

	/**
	 * Sends GET root/base/_status with the default context and a JSON Accept header; true only
	 * when the returned status equals that of SimpleResponse.OK, and any exception, including a
	 * non-2xx status, is passed to handleError before false is returned.
	 */
	@Override
	public boolean ping() {
		try {
			SimpleResponse res = prepareGet("_status")
					.jaxbContext(DEFAULT_JAXB_CONEXT).accept(APPLICATION_JSON)
					.execute(SimpleResponse.class);
			return SimpleResponse.OK.getStatus().equals(res.getStatus());
		} catch (Exception ex) {
			handleError(ex);
			return false;

		}
	}

	/**
	 * The same params feed both makeAbsolutePath (path, matrix, query) and setFromParams (body,
	 * parts, timeout). A 404 yields null without calling handleError; any other failure is passed
	 * to handleError and null is returned.
	 */
	protected <T> T doGet(String mediaType, Class<T> classToBeBound,
			String pathExp, Object... params) {
		try {
			return new RequestBuilder(asyncHttpClient.prepareGet(makeAbsolutePath(
					pathExp, params)))
					  .setFromParams(params)
					  .accept(mediaType)
					  .execute(classToBeBound);
		} catch (Exception ex) {
			if (STATUS_CODE(ex) == 404)
				return null;
			else {
				handleError(ex);
				return null;
			}
		}
	}

	/**
	 * Follows the same 404 rule as doGet, but hands back the body stream of the completed response
	 * instead of binding it to a class.
	 */
	protected InputStream doGetInputStream(String mediaType, String pathExp,
			Object... params) {
		try {
			return new RequestBuilder(asyncHttpClient.prepareGet(makeAbsolutePath(
					pathExp, params)))
					  .setFromParams(params)
					  .accept(mediaType)
					  .executeAndGetInputStream();
		} catch (Exception ex) {
			if (STATUS_CODE(ex) == 404)
				return null;
			else {
				handleError(ex);
				return null;
			}
		}
	}

	/**
	 * With String as target, deserializeBody returns the body exactly as received, without
	 * trimming.
	 */
	protected String doGetString(String pathExp, Object... params) {
		return doGet(MediaType.TEXT_PLAIN, String.class, pathExp, params);
	}

	protected <T> T doGetJson(Class<T> classToBeBound, String pathExp,
			Object... params) {
		return doGet(APPLICATION_JSON, classToBeBound, pathExp, params);
	}

	/**
	 * No Accept header is set and the response is discarded; a 404 is not treated specially here,
	 * so every failure reaches handleError.
	 */
	protected void doPost(String pathExp, Object... params) {
		try {
			new RequestBuilder(asyncHttpClient.preparePost(makeAbsolutePath(pathExp,
					params)))
					.setFromParams(params)
					.execute();
		} catch (Exception ex) {
			handleError(ex);
		}
	}
	
	/**
	 * The JSON body is set before setFromParams runs, so a body wrapper among params is applied
	 * afterwards and replaces it.
	 */
	protected void doPostJson(Object postData,
			String pathExp, Object... params) {
		try {
			new RequestBuilder(asyncHttpClient.preparePost(makeAbsolutePath(pathExp,
					params)))
					  .setBody((BodyData) jsonBody(postData))
					  .setFromParams(params)
					  .execute();
		} catch (Exception ex) {
			handleError(ex);
		}
	}

	/**
	 * Sends no body unless params carry one; a 404 yields null without handleError.
	 */
	protected <T> T doPostAndGet(String mediaType,
			Class<T> classToBeBound, String pathExp, Object... params) {
		try {
			return new RequestBuilder(asyncHttpClient.preparePost(makeAbsolutePath(
					pathExp, params)))
					  .setFromParams(params)
					  .accept(mediaType)
					  .execute(classToBeBound);
		} catch (Exception ex) {
			if (STATUS_CODE(ex) == 404)
				return null;
			else {
				handleError(ex);
				return null;
			}
		}
	}

	protected InputStream doPostAndGetInputStream(String mediaType,
			String pathExp, Object... params) {
		try {
			return new RequestBuilder(asyncHttpClient.preparePost(makeAbsolutePath(
					pathExp, params)))
					  .setFromParams(params)
					  .accept(mediaType)
					  .executeAndGetInputStream();
		} catch (Exception ex) {
			if (STATUS_CODE(ex) == 404)
				return null;
			else {
				handleError(ex);
				return null;
			}
		}
	}

	protected <T> T doPostAndGetJson(Class<T> classToBeBound, String pathExp,
			Object... params) {
		return doPostAndGet(APPLICATION_JSON, classToBeBound, pathExp, params);
	}
	
	/**
	 * Sends postData as JSON and binds the JSON reply; a 404 yields null without handleError.
	 */
	protected <T> T doPostJsonAndGetJson(Object postData, Class<T> classToBeBound, String pathExp,
			Object... params) {
		try {
			return new RequestBuilder(asyncHttpClient.preparePost(makeAbsolutePath(
					pathExp, params)))
					  .setBody((BodyData) jsonBody(postData))
					  .setFromParams(params)
					  .accept(APPLICATION_JSON)
					  .execute(classToBeBound);
		} catch (Exception ex) {
			if (STATUS_CODE(ex) == 404)
				return null;
			else {
				handleError(ex);
				return null;
			}
		}
	}

	/**
	 * Like doPost, with every failure, 404 included, passed to handleError.
	 */
	protected void doPut(String pathExp, Object... params) {
		try {
			new RequestBuilder(asyncHttpClient.preparePut(makeAbsolutePath(pathExp,
					params)))
					.setFromParams(params)
					.execute();
		} catch (Exception ex) {
			handleError(ex);
		}
	}

	protected void doPutJson(Object putData, String pathExp, Object... params) {
		try {
			new RequestBuilder(asyncHttpClient.preparePut(makeAbsolutePath(pathExp,
					params)))
					  .setBody((BodyData) jsonBody(putData))
					  .setFromParams(params)
					  .execute();
		} catch (Exception ex) {
			handleError(ex);
		}
	}

	/**
	 * In this method a 404 is not mapped to null; it goes to handleError like any other failure.
	 */
	protected <T> T doPutAndGet(String mediaType, Class<T> classToBeBound,
			String pathExp, Object... params) {
		try {
			return new RequestBuilder(asyncHttpClient.preparePut(makeAbsolutePath(
					pathExp, params)))
					  .setFromParams(params)
					  .accept(mediaType)
					  .execute(classToBeBound);
		} catch (Exception ex) {
			handleError(ex);
			return null;
		}
	}

	protected <T> T doPutAndGetJson(Class<T> classToBeBound, String pathExp,
			Object... params) {
		return doPutAndGet(APPLICATION_JSON, classToBeBound, pathExp, params);
	}
	
	/**
	 * As in doPutAndGet, a 404 is reported through handleError rather than returned as null.
	 */
	protected <T> T doPutJsonAndGetJson(Object putData, Class<T> classToBeBound, String pathExp,
			Object... params) {
		try {
			return new RequestBuilder(asyncHttpClient.preparePut(makeAbsolutePath(
					pathExp, params)))
					  .setBody((BodyData) jsonBody(putData))
					  .setFromParams(params)
					  .accept(APPLICATION_JSON)
					  .execute(classToBeBound);
		} catch (Exception ex) {
			handleError(ex);
			return null;
		}
	}

	/**
	 * Every failure, 404 included, is passed to handleError.
	 */
	protected void doDelete(String pathExp, Object... params) {
		try {
			new RequestBuilder(asyncHttpClient.prepareDelete(makeAbsolutePath(
					pathExp, params)))
					.setFromParams(params)
					.execute();
		} catch (Exception ex) {
			handleError(ex);
		}
	}

	protected <T> T doDeleteAndGetJson(Class<T> classToBeBound,
			String pathExp, Object... params) {
		return doDeleteAndGet(APPLICATION_JSON, classToBeBound, pathExp, params);
	}
	
	/**
	 * A 404 yields null without handleError; any other failure is passed to handleError.
	 */
	protected <T> T doDeleteAndGet(String mediaType, Class<T> classToBeBound,
			String pathExp, Object... params) {
		try {
			return new RequestBuilder(asyncHttpClient.prepareDelete(makeAbsolutePath(
					pathExp, params)))
					  .setFromParams(params)
					  .accept(mediaType)
					  .execute(classToBeBound);
		} catch (Exception ex) {
			if (STATUS_CODE(ex) == 404)
				return null;
			else {
				handleError(ex);
				return null;
			}
		}
	}

	/**
	 * Wraps one async-client request builder and remembers the Accept type and JAXB context, so
	 * deserializeBody can pick the unmarshaller that matches what was asked for. It is an inner
	 * class so it can reach the client's asyncHttpClient, timing counter and Jackson setting;
	 * every setter returns this for chaining.
	 */
	public class RequestBuilder {
		private final BoundRequestBuilder builder;
		private JAXBContext jaxbContext;
		/**
		 * These defaults are not sent as headers until type() or accept() is called. With accept
		 * left at text/plain and Jackson off, deserializeBody rejects any target other than String
		 * and byte[].
		 */
		protected String mediaType = MediaType.TEXT_PLAIN;
		protected String accept = MediaType.TEXT_PLAIN;

		private RequestBuilder(BoundRequestBuilder builder) {
			this.builder = builder;
			// Starts from the subclass context, or from the default one if the subclass returns
			// null.
			this.jaxbContext = getJAXBContext() != null ? getJAXBContext()
					: DEFAULT_JAXB_CONEXT;
		}

		/**
		 * Raw asynchronous path: no timing, no debug logging and no status check; the handler
		 * interprets the response.
		 */
		public <T> Future<T> execute(final AsyncHandler<T> handler)
				throws IOException {
			return AbstractRestJAXBClient.this.asyncHttpClient.executeRequest(
					builder.build(), handler);
		}

		/**
		 * Blocks on the future. Its callers catch any exception and pass it to handleError or map
		 * a 404.
		 */
		public Response execute() throws IOException, InterruptedException,
				ExecutionException, IllegalArgumentException, JAXBException {
			AsyncCompletionHandlerBase handler;
			final long start = System.currentTimeMillis();
			ListenableFuture<Response> future;

			// In debug mode a handler logs URL, status and body once the response completes. The
			// flag is checked again at that point, so logging follows its value when the response
			// arrives.
			if (AbstractRestJAXBClient.this.isDebug()) {
				future = AbstractRestJAXBClient.this.asyncHttpClient
						.executeRequest(builder.build(),
								new AsyncCompletionHandlerBase() {
									@Override
									public Response onCompleted(
											Response response) throws Exception {

										if (AbstractRestJAXBClient.this
												.isDebug()) {
											LOG.info("Request URL: "
													+ response.getUri());
											LOG.info("HTTP status: "
													+ response.getStatusCode());
											LOG.info("HTTP response: "
													+ response.getResponseBody());
										}
										return super.onCompleted(response);
									}
								});
			} else {
				handler = new AsyncCompletionHandlerBase();
				future = AbstractRestJAXBClient.this.asyncHttpClient.executeRequest(
						builder.build(), handler);
			}

			Response res;
			try {
				res = future.get();
			} finally {
				// Runs in finally, so time spent on requests that fail or are interrupted is also
				// added to totalTimeMs.
				totalTimeMs.addAndGet(System.currentTimeMillis() - start);
			}

			// Only 200–299 pass; e.g. 204 returns the response, while 302 or 404 throw an
			// exception carrying that status, which STATUS_CODE reads.
			if (res.getStatusCode() >= 200 && res.getStatusCode() < 300) {
				return res;
			} else {
				throw new DescriptiveWebApplicationException(res);
			}

		}

		/**
		 * Runs the request, then binds the body through deserializeBody.
		 */
		public <T> T execute(Class<T> classToBeBound)
				throws JAXBException, IOException, IllegalArgumentException,
				InterruptedException, ExecutionException {
			return deserializeBody(execute(), classToBeBound);
		}

		public InputStream executeAndGetInputStream()
				throws IllegalArgumentException, IOException,
				InterruptedException, ExecutionException, JAXBException {
			return execute().getResponseBodyAsStream();
		}

		/**
		 * Checks run in this order: byte[] gets the raw bytes, a null body gives null, String gets
		 * the untrimmed text, a blank body gives null, Jackson (when active) parses regardless of
		 * Accept, and otherwise the Accept value picks the XML or JSON unmarshaller.
		 */
		@SuppressWarnings("unchecked")
		protected <T> T deserializeBody(Response response, Class<T> classToBeBound) throws JAXBException, IOException {
			if (byte[].class.equals(classToBeBound)) {
				return (T) response.getResponseBodyAsBytes();
			}

			String body = response.getResponseBody();
			if (body == null) {
				return null;
			}

			if (classToBeBound == String.class) {
				return (T) body;
			}

			body = body.trim();
			if (body.isEmpty()) {
				return null;
			}

			if (isJacksonActivated()) {
				try {
					return (T) mapperLocal.get().readValue(body, classToBeBound);
				} catch (Exception e) {
					throw new JAXBException("Can't deserialize object: " + body, e);
				}
			}

			// An exact string match, so an Accept value carrying parameters, e.g.
			// "application/json; charset=UTF-8", reaches the IllegalArgumentException branch.
			if (MediaType.APPLICATION_XML.equals(accept)) {
				Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
				return (T) unmarshaller.unmarshal(new StringReader(body));
			} else if (APPLICATION_JSON.equals(accept)) {
				JSONUnmarshaller unmarshaller = new JSONUnmarshallerImpl(
						jaxbContext, JSON_CONF);
				return (T) (unmarshaller.unmarshalFromJSON(new StringReader(
						body), classToBeBound));
			} else
				throw new IllegalArgumentException(
						"Illegal media type for XML / JSON contents: " + accept);
		}

		/**
		 * Passing null restores DEFAULT_JAXB_CONEXT rather than leaving the builder without a
		 * context.
		 */
		public RequestBuilder jaxbContext(JAXBContext jaxbContext) {
			this.jaxbContext = jaxbContext != null ? jaxbContext
					: DEFAULT_JAXB_CONEXT;
			return this;
		}

		/**
		 * setHeader replaces any earlier Content-Type, so the last call to type() wins.
		 */
		public RequestBuilder type(String mediaType) {
			this.mediaType = mediaType;
			builder.setHeader(HttpHeaders.CONTENT_TYPE, mediaType);
			return this;
		}
		
		/**
		 * Both the header and the field change; the field later picks the unmarshaller in
		 * deserializeBody.
		 */
		public RequestBuilder accept(String mediaType) {
			this.accept = mediaType;
			builder.setHeader(HttpHeaders.ACCEPT, mediaType);
			return this;
		}

		public RequestBuilder addBodyPart(final Part part)
				throws IllegalArgumentException {

			builder.addBodyPart(part);
			return this;
		}

		public RequestBuilder addCookie(final Cookie cookie) {

			builder.addCookie(cookie);
			return this;
		}

		public RequestBuilder addHeader(final String name, final String value) {

			builder.addHeader(name, value);
			return this;
		}

		public RequestBuilder addParameter(final String key, final String value)
				throws IllegalArgumentException {

			builder.addParameter(key, value);
			return this;
		}

		public RequestBuilder addQueryParameter(final String name,
				final String value) {

			builder.addQueryParameter(name, value);
			return this;
		}

		public Request build() {

			return builder.build();
		}

		public RequestBuilder setBody(final byte[] data)
				throws IllegalArgumentException {

			builder.setBody(data);
			return this;
		}

		public RequestBuilder setBody(final EntityWriter dataWriter,
				final long length) throws IllegalArgumentException {

			builder.setBody(dataWriter, length);
			return this;
		}

		public RequestBuilder setBody(final EntityWriter dataWriter) {

			builder.setBody(dataWriter);
			return this;
		}

		public RequestBuilder setBody(final InputStream stream)
				throws IllegalArgumentException {

			builder.setBody(stream);
			return this;
		}

		public RequestBuilder setBody(final String data)
				throws IllegalArgumentException {

			builder.setBody(data);
			return this;
		}

		/**
		 * Both wrapper kinds set Content-Type from their media type, and the stream kind also sets
		 * Content-Length from the length it was given; any other BodyData leaves the request
		 * unchanged.
		 */
		public RequestBuilder setBody(BodyData data)
				throws IllegalArgumentException {

			if (data instanceof BodyDataByteArray) {
				type(((BodyDataByteArray) data).mediaType);
				setBody(((BodyDataByteArray) data).data);

			}
			if (data instanceof BodyDataInputStream) {
				type(((BodyDataInputStream) data).mediaType);
				setBody(((BodyDataInputStream) data).data);
				setHeader(HttpHeaders.CONTENT_LENGTH,
						((BodyDataInputStream) data).length + "");
			}

			return this;
		}
		
		/**
		 * Any param after a BodyData throws, so a body must be the last param; e.g. (42, body) is
		 * accepted but (body, 42) is not. A body after a form part is rejected too, and the first
		 * Part switches Content-Type to multipart/form-data. Path values, matrix and query
		 * wrappers are ignored here.
		 */
		public RequestBuilder setFromParams(Object... params) {
			boolean bodyIsAlreadySet = false;
			boolean isMultiPartForm = false;
			
			for (Object param : params) {
			
				if (bodyIsAlreadySet)
					throw new IllegalArgumentException(
							"Body data is already set");
				
				if (param instanceof BodyData) {
					if (isMultiPartForm)
						throw new IllegalArgumentException(
								"Multi part form data is required");

					setBody((BodyData) param);
					
					bodyIsAlreadySet = true;
				} else if (param instanceof Part) {
					if (!isMultiPartForm) {
						isMultiPartForm = true;
						type(MediaType.MULTIPART_FORM_DATA);
					}
					addBodyPart((Part) param);
				} else if (param instanceof PerRequestConfig)
					setPerRequestConfig((PerRequestConfig) param);
			}
			
			return this;
		}

		public RequestBuilder setHeader(final String name, final String value) {
			builder.setHeader(name, value);
			return this;
		}

		public RequestBuilder setHeaders(
				final FluentCaseInsensitiveStringsMap headers) {
			builder.setHeaders(headers);
			return this;
		}

		public RequestBuilder setHeaders(
				final Map<String, Collection<String>> headers) {

			builder.setHeaders(headers);
			return this;
		}

		public RequestBuilder setParameters(
				final Map<String, Collection<String>> parameters)
				throws IllegalArgumentException {

			builder.setParameters(parameters);
			return this;
		}

		public RequestBuilder setParameters(final FluentStringsMap parameters)
				throws IllegalArgumentException {

			builder.setParameters(parameters);
			return this;
		}

		public RequestBuilder setUrl(final String url) {
			builder.setUrl(url);
			return this;
		}

		public RequestBuilder setVirtualHost(final String virtualHost) {
			builder.setVirtualHost(virtualHost);
			return this;
		}

		public RequestBuilder setSignatureCalculator(
				final SignatureCalculator signatureCalculator) {
			builder.setSignatureCalculator(signatureCalculator);
			return this;
		}

		public RequestBuilder setPerRequestConfig(final PerRequestConfig config) {
			builder.setPerRequestConfig(config);
			return this;
		}
	}

	/**
	 * Packs the status and body into a JAX-RS response so STATUS_CODE can read the status, and
	 * keeps the client response to build the message.
	 */
	private static class DescriptiveWebApplicationException extends
			WebApplicationException {

		private final Response response;

		public DescriptiveWebApplicationException(Response resp) {
			super(javax.ws.rs.core.Response.status(resp.getStatusCode())
					.entity(getBodyOrNull(resp)).build());
			this.response = resp;
		}

		@Override
		public String getMessage() {
			return toString();
		}

		/**
		 * The message names the status, status text and URL, and appends the body unless the
		 * status is 404; if any of these reads throws, the default toString is used.
		 */
		public String toString() {
			try {

				return "Bad Status code: "
						+ response.getStatusCode()
						+ " - "
						+ response.getStatusText()
						+ ". URL: "
						+ response.getUri()
						+ (response.getStatusCode() == 404 ? ""
								: ("\n" + getBodyOrNull(response)));
			} catch (Exception e) {
				return super.toString();
			}
		}

		/**
		 * A body that cannot be read becomes null, so building the exception never fails on I/O.
		 */
		public static String getBodyOrNull(Response resp) {
			try {
				return resp.getResponseBody();
			} catch (IOException e) {
				return null;
			}

		}

	}

	/**
	 * Private wrapper, reachable only through matrix(), which returns Object so it can travel in
	 * the varargs params.
	 */
	private static final class MatrixParam {
		final String key;
		final Object value;

		MatrixParam(String key, Object value) {
			this.key = key;
			this.value = value;
		}
	}

	private static final class QueryParam {
		final String key;
		final Object value;

		public QueryParam(String key, Object value) {
			super();
			this.key = key;
			this.value = value;
		}

	}

	/**
	 * makeAbsolutePath turns the result into a ";key=value" URL segment.
	 */
	protected Object matrix(String key, Object value) {
		return new MatrixParam(key, value);
	}

	/**
	 * makeAbsolutePath appends the result as "?key=value"; a null value is dropped.
	 */
	protected Object query(String key, Object value) {
		return new QueryParam(key, value);
	}

	/**
	 * Writes the boolean as the literal text "true" or "false".
	 */
	protected Object query(String key, boolean value) {
		return new QueryParam(key, value ? "true" : "false");
	}

	/**
	 * Marker type: makeAbsolutePath skips it and setFromParams turns it into the request body.
	 */
	private static interface BodyData {
	}

	private static final class BodyDataByteArray implements
			AbstractRestJAXBClient.BodyData {
		public BodyDataByteArray(String mediaType, byte[] data) {
			this.mediaType = mediaType;
			this.data = data;
		}

		final String mediaType;
		final byte[] data;
	}

	protected Object body(String mediaType, byte[] data) {
		return new BodyDataByteArray(mediaType, data);
	}

	/**
	 * The text is encoded as UTF-8; the Content-Type names no charset unless mediaType includes
	 * one.
	 */
	protected Object body(String mediaType, String data) {
		return body(mediaType, data.getBytes(Charset.forName("UTF-8")));
	}

	protected Object body(String data) {
		return body(MediaType.TEXT_PLAIN, data);
	}

	/**
	 * Marshals through toXml with the subclass JAXB context and sends it as application/xml.
	 */
	protected Object xmlBody(Object data) {
		return body(MediaType.APPLICATION_XML, toXml(data));
	}

	/**
	 * Serializes through toJson, so Jackson or JAXB is chosen by isJacksonActivated.
	 */
	protected Object jsonBody(Object data) {
		return body(APPLICATION_JSON, toJson(data));
	}

	private static final class BodyDataInputStream implements BodyData {
		public BodyDataInputStream(String mediaType, InputStream data,
				long length) {
			this.mediaType = mediaType;
			this.data = data;
			this.length = length;

		}

		final String mediaType;
		final InputStream data;
		final long length;
	}

	/**
	 * The length becomes the Content-Length header in setBody(BodyData).
	 */
	protected Object body(String mediaType, InputStream data, long length) {
		return new BodyDataInputStream(mediaType, data, length);
	}

	/**
	 * A form part; setFromParams switches the request to multipart when it meets one.
	 */
	protected Object formData(String name, String value) {
		return new StringPart(name, value);
	}

	protected Object formFile(String name, String fileName, byte[] data,
			String mediaType, String charSet) {
		return new ByteArrayPart(name, fileName, data, mediaType, charSet);
	}

	/**
	 * FileNotFoundException comes from constructing the FilePart for the given file.
	 */
	protected Object formFile(String name, String fileName, File file,
			String mediaType, String charSet) throws FileNotFoundException {
		return new FilePart(name, fileName, file, mediaType, charSet);
	}

	protected Object formTextFile(String name, String fileName, String data) {
		return formFile(name, fileName,
				data.getBytes(Charset.forName("UTF-8")), "text/plain", "UTF-8");
	}

	protected Object formXMLFile(String name, String fileName, Object data) {
		return formFile(name, fileName, toXml(data), MediaType.APPLICATION_XML,
				"UTF-8");
	}

	protected Object formJsonFile(String name, String fileName, Object data) {
		return formFile(name, fileName, toJson(data), APPLICATION_JSON,
				"UTF-8");
	}
	
	/**
	 * The returned config passes through makeAbsolutePath untouched and is applied by
	 * setFromParams as the request timeout in milliseconds.
	 */
	protected Object requestTimeOutImMs(int requestTimeOutImMs) {
		PerRequestConfig config = new PerRequestConfig();
		config.setRequestTimeoutInMs(requestTimeOutImMs);
		return config;
	}

	/**
	 * Returning true moves both toJson and deserializeBody onto the per-thread Jackson mapper for
	 * every target type; deserializeBody then ignores the Accept value.
	 */
	protected boolean isJacksonActivated() {
		return false;
	}
	
	/**
	 * One ObjectMapper per thread, created on its first use in that thread.
	 */
	private ThreadLocal<ObjectMapper> mapperLocal = new ThreadLocal<ObjectMapper>(){
		@Override
		protected ObjectMapper initialValue() {
			return new ObjectMapper();
		}
	};
	
	/**
	 * Returning true makes makeAbsolutePath insert path values without encoding them again.
	 */
	protected boolean hasPreencodedPathPrams() {
		return false;
	}

	/**
	 * Sets the signature calculator built by HmacUtils from the credentials on the shared
	 * asyncHttpClient, so it affects requests prepared afterwards.
	 */
	public void useCredentials(APICredentials credentials) {
		asyncHttpClient.setSignatureCalculator(HmacUtils
				.getSignatureCalculator(credentials));
	}

	/**
	 * Any throwable other than a WebApplicationException yields -1, e.g. an IOException or
	 * ExecutionException, so such failures never count as 404.
	 */
	protected int STATUS_CODE(Throwable t) {
		if (t instanceof WebApplicationException) {
			return ((WebApplicationException) t).getResponse().getStatus();
		}
		else return -1;
	}

}
