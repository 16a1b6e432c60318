package net.alribex.service;

import com.ning.http.client.AsyncCompletionHandlerBase;
import com.ning.http.client.AsyncHandler;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.ByteArrayPart;
import com.ning.http.client.Cookie;
import com.ning.http.client.FluentCaseInsensitiveStringsMap;
import com.ning.http.client.FluentStringsMap;
import com.ning.http.client.ListenableFuture;
import com.ning.http.client.Part;
import com.ning.http.client.Request;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import net.alribex.service.api.SimpleResponce;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * A helper for implementing JAXB annotated service client for usage with Jersey REST API.
 * 
 * 
 */
public abstract class AbstractRestJAXBClient extends AbstractRestClient implements ServiceClient {
	public final static String DEFAULT_CHAR_SET = "UTF-8";
	protected final static JAXBContext DEFAULT_JAXB_CONEXT;

	private final Logger LOG = LoggerFactory.getLogger(getClass());

	/**
	 * A data bind configuration by default.
	 */
	public static final JSONConfiguration JSON_CONF = JSONConfiguration.natural().build();

	/**
	 * A context to parse common data.
	 */
	static {
		// A failure to build the shared context makes class initialization fail, so the class
		// cannot be used at all.
		try {
			DEFAULT_JAXB_CONEXT = new JSONJAXBContext(JSONConfiguration.natural().build(),
					new Class[] { SimpleResponce.class });
		} catch (JAXBException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * A root uri context for all REST API requests.
	 */
	private URI restApiRootUri;

	/**
	 * A total time spent in requests of this client, in milliseconds.
	 */
	private final AtomicLong totalTimeMs = new AtomicLong(0);

	/**
	 * A per-thread Jackson object mapper.
	 */
	private ThreadLocal<ObjectMapper> mapperLocal = new ThreadLocal<ObjectMapper>() {
		@Override
		protected ObjectMapper initialValue() {
			return new ObjectMapper();
		}
	};

	/**
	 * A default constructor for service client.
	 * 
	 * @param failOnError
	 *            True if throws a exception if request is not successful
	 */
	public AbstractRestJAXBClient(AbstractRestClient client, boolean failOnError) {
		super(client, failOnError);
	}

	/**
	 * A default constructor for service client.
	 * 
	 * @param failOnError
	 *            True if throws a exception if request is not successful
	 */
	public AbstractRestJAXBClient(boolean failOnError) {
		super(failOnError);
	}

	/**
	 * A default constructor for service client.
	 */
	public AbstractRestJAXBClient() {
		super(true);
	}

	/**
	 * Releases all resources.
	 */
	@Override
	public void close() {
		super.close();
	}

	/**
	 * @return A {@link JAXBContext} context or null if service client provide no data binding.
	 */
	protected abstract JAXBContext getJAXBContext();

	/**
	 * Makes a new JSON JAXB context for the given mapped classes.
	 * 
	 * @param classesOrClassSets
	 *            Classes, class arrays or collections of classes, or any combination
	 * @return A {@link JAXBContext} context for using per request
	 */
	protected static JAXBContext USE(Object... classesOrClassSets) {
		// Accepts single classes, Class arrays and collections of classes in any mix. Other values
		// are ignored without error. The result is a JSON-aware context in natural notation.
		try {
			ArrayList<Class<?>> claasses = new ArrayList<Class<?>>(classesOrClassSets.length);
			for (Object obj : classesOrClassSets) {
				if (obj instanceof Class) {
					claasses.add((Class<?>) obj);
				} else if (obj instanceof Class[]) {
					for (Class<?> klass : (Class[]) obj) {
						claasses.add(klass);
					}
				} else if (obj instanceof Collection) {
					for (@SuppressWarnings("unchecked")
					Class<?> klass : (Collection<Class<?>>) obj) {
						claasses.add(klass);
					}
				}
			}
			Class<?>[] classArray = claasses.toArray(new Class[claasses.size()]);
			return new JSONJAXBContext(JSONConfiguration.natural().build(), classArray);
		} catch (JAXBException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Makes a new JAXB context for the given packages.
	 * 
	 * @param packageNames
	 *            Full real package names
	 * @return A {@link JAXBContext} context for using per request
	 */
	protected static JAXBContext USE(String... packageNames) {
		// Package names are joined with ':', the separator JAXBContext.newInstance expects. For
		// example, "a.b" and "c.d" become "a.b:c.d". An empty array gives an empty context path.
		try {
			StringBuilder str = new StringBuilder();
			for (int i = 0; i < packageNames.length; i++) {
				str.append(packageNames[i]);
				if (i + 1 < packageNames.length) {
					str.append(":");
				}
			}
			return JAXBContext.newInstance(str.toString());
		} catch (JAXBException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * A method to convert anything into XML.
	 * 
	 * @param data
	 *            Object to convert
	 * @return Xml byte array
	 * @throws RuntimeException
	 *             On any errors
	 */
	protected byte[] toXml(Object data) {
		// Uses the subclass context, which must be non-null and must know the class of data.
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
	 * A method to convert anything into JSON with the Jackson libs, or with JAXB Json marshaling if <code>isJacksonActivated()</code> is
	 * false.
	 * 
	 * @param data
	 *            Object to convert
	 * @return Json byte array
	 * @throws RuntimeException
	 *             On any errors
	 */
	protected byte[] toJson(Object data) {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			// Jackson output is encoded as UTF-8. The JAXB path uses the subclass context with the
			// natural JSON notation.
			if (isJacksonActivated()) {
				String json = mapperLocal.get().writeValueAsString(data);
				buf.write(json.getBytes(DEFAULT_CHAR_SET));
			} else {
				JSONMarshaller marshaller = new JSONMarshallerImpl(getJAXBContext(), JSON_CONF);
				marshaller.marshallToJSON(data, buf);
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return buf.toByteArray();
	}

	/**
	 * @return A root uri context for all REST API requests.
	 */
	public URI getRestApiRootUri() {
		return restApiRootUri;
	}

	/**
	 * Set a root uri context for all REST API requests.
	 */
	public void setRestApiRootUri(URI restApiBaseUri) {
		String urlStr = restApiBaseUri.toASCIIString();
		if (!urlStr.endsWith("/")) {
			try {
				restApiBaseUri = new URI(urlStr + "/");
			} catch (URISyntaxException e) {
				// don't intrested
			}
		}
		this.restApiRootUri = restApiBaseUri;
	}

	/**
	 * Set a root uri context for all REST API requests.
	 */
	public void setRestApiRootUri(String restApiBaseUri) throws URISyntaxException {
		setRestApiRootUri(new URI(restApiBaseUri));
	}

	/**
	 * @return A base uri context for the current REST service.
	 */
	protected abstract String baseUri();

	/**
	 * @return Returns a total time spent in requests of this client, in milliseconds.
	 */
	public long getTotalRequestTime() {
		return totalTimeMs.get();
	}

	/**
	 * A helper function for URL encoding
	 */
	protected String urlEncodeValue(String value) {
		// Form encoding, so a space becomes '+', not %20. UTF-8 always exists on the JVM, so the
		// catch cannot run.
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new Error("Can never happen", e);
		}
	}

	/**
	 * A helper function for formatting path
	 */
	protected String makeAbsolutePath(String pathExp, Object... params) {
		// A null pathExp returns the bare root URI, without baseUri() and with params ignored.
		if (pathExp == null) {
			return restApiRootUri.toASCIIString();
		}

		if (params.length == 0) {
			return UriBuilder.fromUri(restApiRootUri).path(baseUri()).path(pathExp).build().toASCIIString();
		}

		List<Object> pathParams = new ArrayList<Object>(params.length);
		UriBuilder builder = UriBuilder.fromUri(restApiRootUri).path(baseUri()).path(pathExp);
		for (Object param : params) {
			if (param instanceof MatrixParam) {
				MatrixParam matrixParam = (MatrixParam) param;
				if (matrixParam.value instanceof Collection) {
					for (Object value : ((Collection<?>) matrixParam.value)) {
						builder = builder.matrixParam(matrixParam.key, value);
					}
				} else {
					builder = builder.matrixParam(matrixParam.key, matrixParam.value);
				}
			} else if (param instanceof QueryParam) {
				QueryParam queryParam = (QueryParam) param;
				if (queryParam.value instanceof Collection) {
					for (Object value : ((Collection<?>) queryParam.value)) {
						builder = builder.queryParam(queryParam.key, value);
					}
				} else if (queryParam.value != null) {
					builder = builder.queryParam(queryParam.key, queryParam.value);
				}
			} else {
				pathParams.add(param);
			}
		}

		// With pre-encoded path params, the values are used verbatim. Otherwise UriBuilder
		// percent-encodes them, so a value that is already encoded would be encoded a second time.
		if (!hasPreencodedPathPrams()) {
			return builder.build(pathParams.toArray()).toASCIIString();
		} else {
			return builder.buildFromEncoded(pathParams.toArray()).toASCIIString();
		}
	}

	/**
	 * Creates a request to get some data for the path expression.
	 * 
	 * @param pathExp
	 *            Path template
	 * @param params
	 *            Path params, with matrix and query params, if present
	 */
	protected RequestBuilder prepareGet(String pathExp, Object... params) {
		return new RequestBuilder(asyncHttpClient.prepareGet(makeAbsolutePath(pathExp, params)));
	}

	/**
	 * Creates a request to create some data for the path expression.
	 */
	protected RequestBuilder preparePost(String pathExp, Object... params) {
		return new RequestBuilder(asyncHttpClient.preparePost(makeAbsolutePath(pathExp, params)));
	}

	/**
	 * Creates a request to update some data for the path expression.
	 */
	protected RequestBuilder preparePut(String pathExp, Object... params) {
		return new RequestBuilder(asyncHttpClient.preparePut(makeAbsolutePath(pathExp, params)));
	}

	/**
	 * Creates a request to delete some data for the path expression.
	 */
	protected RequestBuilder prepareDelete(String pathExp, Object... params) {
		return new RequestBuilder(asyncHttpClient.prepareDelete(makeAbsolutePath(pathExp, params)));
	}

	/**
	 * Creates a request to connect by HTTP.
	 */
	protected RequestBuilder prepareConnect(String pathExp, Object... params) {
		return new RequestBuilder(asyncHttpClient.prepareConnect(makeAbsolutePath(pathExp, params)));
	}

	/**
	 * Creates a request to head by HTTP.
	 */
	protected RequestBuilder prepareHead(String pathExp, Object... params) {
		return new RequestBuilder(asyncHttpClient.prepareHead(makeAbsolutePath(pathExp, params)));
	}

	/**
	 * Creates a request to get options by HTTP.
	 */
	protected RequestBuilder prepareOptions(String pathExp, Object... params) {
		return new RequestBuilder(asyncHttpClient.prepareOptions(makeAbsolutePath(pathExp, params)));
	}

	/**
	 * @return True if the service can be reached
	 */
	@Override
	public boolean ping() {
		try {
			SimpleResponce res = prepareGet("_status").jaxbContext(DEFAULT_JAXB_CONEXT).accept(MediaType.APPLICATION_JSON)
					.execute(SimpleResponce.class);
			return SimpleResponce.OK.getStatus().equals(res.getStatus());
		} catch (Exception ex) {
			handleError(ex);
		}
		return false;
	}

	/**
	 * A common GET request method.
	 * 
	 * @param mediaType
	 *            Result media type
	 * @param classToBeBound
	 *            How is the result will be mapped
	 * @param pathExp
	 *            Path template
	 * @param params
	 *            Path params, with matrix and query params, if present
	 */
	protected <T> T doGet(String mediaType, Class<T> classToBeBound, String pathExp, Object... params) {
		// A 404 means "not found" and returns null. Other failures go to handleError, and null is
		// returned when that does not throw.
		try {
			return (T) new RequestBuilder(asyncHttpClient.prepareGet(makeAbsolutePath(pathExp, params))).accept(mediaType).execute(
					classToBeBound);
		} catch (Exception ex) {
			if (STATUS_CODE(ex) == 404) {
				return null;
			}
			handleError(ex);
		}
		return null;
	}

	/**
	 * A common GET request method to get access to responce stream.
	 * 
	 * @param mediaType
	 *            Result media type
	 * @param pathExp
	 *            Path template
	 * @param params
	 *            Path params, with matrix and query params, if present
	 */
	protected InputStream doGetInputStream(String mediaType, String pathExp, Object... params) {
		try {
			return new RequestBuilder(asyncHttpClient.prepareGet(makeAbsolutePath(pathExp, params))).accept(mediaType)
					.executeAndGetInputStream();
		} catch (Exception ex) {
			if (STATUS_CODE(ex) == 404) {
				return null;
			}
			handleError(ex);
		}
		return null;
	}

	/**
	 * A common GET request method.
	 * 
	 * @param pathExp
	 *            Path template
	 * @param params
	 *            Path params, with matrix and query params, if present
	 */
	protected String doGetString(String pathExp, Object... params) {
		return doGet(MediaType.TEXT_PLAIN, String.class, pathExp, params);
	}

	/**
	 * A common GET request method with intermediate JAXB mapping.
	 * 
	 * @param classToBeBound
	 *            How is the result will be mapped
	 * @param pathExp
	 *            Path template
	 * @param params
	 *            Path params, with matrix and query params, if present
	 */
	protected <T> T doGetJson(Class<T> classToBeBound, String pathExp, Object... params) {
		return doGet(MediaType.APPLICATION_JSON, classToBeBound, pathExp, params);
	}

	/**
	 * A common POST request method.
	 * 
	 * @param pathExp
	 *            Path template
	 * @param params
	 *            Path params, with matrix and query params, if present
	 */
	protected void doPost(String pathExp, Object... params) {
		// The same params fill the URL and the body; body and Part objects are picked out by
		// setBodyFromParams.
		try {
			new RequestBuilder(asyncHttpClient.preparePost(makeAbsolutePath(pathExp, params))).setBodyFromParams(params).execute();
		} catch (Exception ex) {
			handleError(ex);
		}
	}

	/**
	 * A common POST request method with intermediate object binded to JSON.
	 * 
	 * @param postData
	 *            Object to be binded to mapping class
	 * @param pathExp
	 *            Path template
	 * @param params
	 *            Path params, with matrix and query params, if present
	 */
	protected void doPostJson(Object postData, String pathExp, Object... params) {
		try {
			new RequestBuilder(asyncHttpClient.preparePost(makeAbsolutePath(pathExp, params))).setBody((BodyData) jsonBody(postData))
					.execute();
		} catch (Exception ex) {
			handleError(ex);
		}
	}

	/**
	 * A common POST request method.
	 * 
	 * @param mediaType
	 *            Result media type
	 * @param classToBeBound
	 *            How is the result will be mapped
	 * @param pathExp
	 *            Path template
	 * @param params
	 *            Path params, with matrix and query params, if present. A BodyData sets the body and Part elements make multi part
	 *            form data, if present.
	 * @return Mapped result
	 */
	protected <T> T doPostAndGet(String mediaType, Class<T> classToBeBound, String pathExp, Object... params) {
		try {
			return new RequestBuilder(asyncHttpClient.preparePost(makeAbsolutePath(pathExp, params))).setBodyFromParams(params)
					.accept(mediaType).execute(classToBeBound);
		} catch (Exception ex) {
			if (STATUS_CODE(ex) == 404) {
				return null;
			}
			handleError(ex);
		}
		return null;
	}

	/**
	 * A common POST request method to get access to responce stream.
	 * 
	 * @param mediaType
	 *            Result media type
	 * @param pathExp
	 *            Path template
	 * @param params
	 *            Path params, with matrix and query params, if present. A BodyData sets the body and Part elements make multi part
	 *            form data, if present.
	 * @return Response stream
	 */
	protected InputStream doPostAndGetInputStream(String mediaType, String pathExp, Object... params) {
		try {
			return new RequestBuilder(asyncHttpClient.preparePost(makeAbsolutePath(pathExp, params))).setBodyFromParams(params)
					.accept(mediaType).executeAndGetInputStream();
		} catch (Exception ex) {
			if (STATUS_CODE(ex) == 404) {
				return null;
			}
			handleError(ex);
		}
		return null;
	}

	/**
	 * A short cut for POST request method with intermediate JAXB mapping.
	 * 
	 * @param classToBeBound
	 *            How is the result will be mapped
	 * @param pathExp
	 *            Path template
	 * @param params
	 *            Path params, with matrix and query params, if present. A BodyData sets the body and Part elements make multi part
	 *            form data, if present.
	 * @return Mapped result
	 */
	protected <T> T doPostAndGetJson(Class<T> classToBeBound, String pathExp, Object... params) {
		return doPostAndGet(MediaType.APPLICATION_JSON, classToBeBound, pathExp, params);
	}

	/**
	 * A shortcut for POST request method with intermediate JAXB mapping to intermediate object, posted as JSON.
	 * 
	 * @param postData
	 *            Object to be binded to mapping class
	 * @param classToBeBound
	 *            How is the result will be mapped
	 * @param pathExp
	 *            Path template
	 * @param params
	 *            Path params, with matrix and query params, if present
	 * @return Mapped result
	 */
	protected <T> T doPostJsonAndGetJson(Object postData, Class<T> classToBeBound, String pathExp, Object... params) {
		try {
			return new RequestBuilder(asyncHttpClient.preparePost(makeAbsolutePath(pathExp, params)))
					.setBody((BodyData) jsonBody(postData)).accept(MediaType.APPLICATION_JSON).execute(classToBeBound);
		} catch (Exception ex) {
			if (STATUS_CODE(ex) == 404) {
				return null;
			}
			handleError(ex);
		}
		return null;
	}

	/**
	 * A common PUT request method.
	 * 
	 * @param pathExp
	 *            Path template
	 * @param params
	 *            Path params, with matrix and query params, if present
	 */
	protected void doPut(String pathExp, Object... params) {
		try {
			new RequestBuilder(asyncHttpClient.preparePut(makeAbsolutePath(pathExp, params))).setBodyFromParams(params).execute();
		} catch (Exception ex) {
			handleError(ex);
		}
	}

	/**
	 * A common PUT request method with intermediate object binded to JSON.
	 * 
	 * @param pathExp
	 *            Path template
	 * @param params
	 *            Path params, with matrix and query params, if present
	 */
	protected void doPutJson(Object putData, String pathExp, Object... params) {
		try {
			new RequestBuilder(asyncHttpClient.preparePut(makeAbsolutePath(pathExp, params))).setBody((BodyData) jsonBody(putData))
					.execute();
		} catch (Exception ex) {
			handleError(ex);
		}
	}

	/**
	 * A common PUT request method with result.
	 * 
	 * @param mediaType
	 *            Result media type
	 * @param classToBeBound
	 *            How is the result will be mapped
	 * @param pathExp
	 *            Path template
	 * @param params
	 *            Path params, with matrix and query params, if present. A BodyData sets the body and Part elements make multi part
	 *            form data, if present.
	 * @return Mapped result
	 */
	protected <T> T doPutAndGet(String mediaType, Class<T> classToBeBound, String pathExp, Object... params) {
		// Unlike the GET, POST and DELETE helpers, a 404 here is not turned into null; it goes to
		// handleError like any other failure.
		try {
			return new RequestBuilder(asyncHttpClient.preparePut(makeAbsolutePath(pathExp, params))).setBodyFromParams(params)
					.accept(mediaType).execute(classToBeBound);
		} catch (Exception ex) {
			handleError(ex);
		}
		return null;
	}

	/**
	 * A common PUT request method with intermediate JAXB mapping.
	 * 
	 * @param classToBeBound
	 *            How is the result will be mapped
	 * @param pathExp
	 *            Path template
	 * @param params
	 *            Path params, with matrix and query params, if present. A BodyData sets the body and Part elements make multi part
	 *            form data, if present.
	 * @return Mapped result
	 */
	protected <T> T doPutAndGetJson(Class<T> classToBeBound, String pathExp, Object... params) {
		return doPutAndGet(MediaType.APPLICATION_JSON, classToBeBound, pathExp, params);
	}

	/**
	 * A short cut for PUT request method with intermediate JAXB mapping to intermediate object, posted as JSON.
	 * 
	 * @param putData
	 *            Object to be binded to mapping class
	 * @param classToBeBound
	 *            How is the result will be mapped
	 * @param pathExp
	 *            Path template
	 * @param params
	 *            Path params, with matrix and query params, if present
	 * @return Mapped result
	 */
	protected <T> T doPutJsonAndGetJson(Object putData, Class<T> classToBeBound, String pathExp, Object... params) {
		// A 404 is passed to handleError here as well, and is not mapped to null.
		try {
			return new RequestBuilder(asyncHttpClient.preparePut(makeAbsolutePath(pathExp, params)))
					.setBody((BodyData) jsonBody(putData)).accept(MediaType.APPLICATION_JSON).execute(classToBeBound);
		} catch (Exception ex) {
			handleError(ex);
		}
		return null;
	}

	/**
	 * A common DELETE request method.
	 * 
	 * @param pathExp
	 *            Path template
	 * @param params
	 *            Path params, with matrix and query params, if present
	 */
	protected void doDelete(String pathExp, Object... params) {
		try {
			new RequestBuilder(asyncHttpClient.prepareDelete(makeAbsolutePath(pathExp, params))).execute();
		} catch (Exception ex) {
			handleError(ex);
		}
	}

	/**
	 * A short cut for DELETE request method with intermediate JAXB mapping.
	 * 
	 * @param classToBeBound
	 *            How is the result will be mapped
	 * @param pathExp
	 *            Path template
	 * @param params
	 *            Path params, with matrix and query params, if present
	 * @return Mapped result
	 */
	protected <T> T doDeleteAndGetJson(Class<T> classToBeBound, String pathExp, Object... params) {
		return doDeleteAndGet(MediaType.APPLICATION_JSON, classToBeBound, pathExp, params);
	}

	/**
	 * A common DELETE request method with result.
	 * 
	 * @param classToBeBound
	 *            How is the result will be mapped
	 * @param pathExp
	 *            Path template
	 * @param params
	 *            Path params, with matrix and query params, if present
	 */
	protected <T> T doDeleteAndGet(String mediaType, Class<T> classToBeBound, String pathExp, Object... params) {
		try {
			return (T) new RequestBuilder(asyncHttpClient.prepareDelete(makeAbsolutePath(pathExp, params))).accept(mediaType)
					.execute(classToBeBound);
		} catch (Exception ex) {
			if (STATUS_CODE(ex) == 404) {
				return null;
			}
			handleError(ex);
		}
		return null;
	}

	/**
	 * Override this method to force Jackson serialization and deserialization.
	 */
	protected boolean isJacksonActivated() {
		return false;
	}

	/**
	 * Override this method if path params are already URL encoded.
	 */
	protected boolean hasPreencodedPathPrams() {
		return false;
	}

	/**
	 * @param credentials
	 *            Credentials to be used for sign requests.
	 */
	public void useCredentials(APICredentials credentials) {
		// The signature calculator applies to every later request made through this shared HTTP
		// client.
		asyncHttpClient.setSignatureCalculator(HmacUtils.getSignatureCalculator(credentials));
	}

	/**
	 * Returns -1 for anything other than WebApplicationException, so only HTTP status failures can
	 * match a status check.
	 */
	protected int STATUS_CODE(Throwable t) {
		if (t instanceof WebApplicationException) {
			return ((WebApplicationException) t).getResponse().getStatus();
		}
		return -1;
	}

	public class RequestBuilder {
		private final com.ning.http.client.AsyncHttpClient.BoundRequestBuilder builder;
		private JAXBContext jaxbContext;
		/**
		 * Both default to text/plain. A typed result therefore needs accept(...) set to XML or
		 * JSON unless Jackson is active.
		 */
		protected String mediaType = MediaType.TEXT_PLAIN;
		protected String accept = MediaType.TEXT_PLAIN;

		/**
		 * Each builder starts with the subclass context. If that is null, it starts with the
		 * shared context that only knows SimpleResponce.
		 */
		private RequestBuilder(com.ning.http.client.AsyncHttpClient.BoundRequestBuilder builder) {
			this.builder = builder;
			jaxbContext = (getJAXBContext() != null ? getJAXBContext() : DEFAULT_JAXB_CONEXT);
		}

		public <T> Future<T> execute(AsyncHandler<T> handler) throws IOException {
			return asyncHttpClient.executeRequest(builder.build(), handler);
		}

		public Response execute() throws IOException, InterruptedException, ExecutionException, IllegalArgumentException, JAXBException {
			Response res;
			long start = System.currentTimeMillis();
			ListenableFuture<Response> future;
			// In debug mode a handler logs the URL, status and full body of each response before
			// passing it on. Building the body string here means the response body is read while
			// logging.
			if (isDebug()) {
				future = asyncHttpClient.executeRequest(builder.build(), new AsyncCompletionHandlerBase() {

					@Override
					public Response onCompleted(Response response) throws Exception {
						if (isDebug()) {
							LOG.info("Request URL: " + response.getUri());
							LOG.info("HTTP status: " + response.getStatusCode());
							LOG.info("HTTP response: " + response.getResponseBody());
						}
						return super.onCompleted(response);
					}
				});
			} else {
				future = asyncHttpClient.executeRequest(builder.build(), new AsyncCompletionHandlerBase());
			}
			try {
				res = future.get();
			} finally {
				// Elapsed time is added in a finally block, so failed and interrupted requests
				// also count toward getTotalRequestTime. Because the counter is atomic, concurrent
				// requests through one client add up correctly.
				totalTimeMs.addAndGet(System.currentTimeMillis() - start);
			}
			// Any status outside 200..299 becomes an exception, so callers never get an error
			// response back as a value. STATUS_CODE reads the status from that exception, and the
			// do* helpers use it to turn a 404 into null.
			if (res.getStatusCode() < 200 || res.getStatusCode() >= 300) {
				throw new DescriptiveWebApplicationException(res);
			}

			return res;
		}

		public <T> T execute(Class<T> classToBeBound) throws JAXBException, IOException, IllegalArgumentException, InterruptedException,
				ExecutionException {
			return deserializeBody(execute(), classToBeBound);
		}

		public InputStream executeAndGetInputStream() throws IllegalArgumentException, IOException, InterruptedException, ExecutionException,
				JAXBException {
			return execute().getResponseBodyAsStream();
		}

		@SuppressWarnings("unchecked")
		protected <T> T deserializeBody(Response response, Class<T> classToBeBound) throws JAXBException, IOException {
			if (byte[].class.equals(classToBeBound)) {
				return (T) response.getResponseBodyAsBytes();
			} else {
				String body = response.getResponseBody();
				if (body == null || classToBeBound == String.class) {
					return (T) body;
				} else {
					body = body.trim();
					if (body.isEmpty()) {
						return null;
					} else {
						if (isJacksonActivated()) {
							try {
								return mapperLocal.get().readValue(body, classToBeBound);
							} catch (Exception e) {
								// Jackson failures are wrapped as JAXBException so callers see one
								// exception type whatever the binding.
								throw new JAXBException("Can't deserialize object: " + body, e);
							}
						} else if (MediaType.APPLICATION_XML.equals(accept)) {
							Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
							return (T) unmarshaller.unmarshal(new StringReader(body));
						} else if (MediaType.APPLICATION_JSON.equals(accept)) {
							JSONUnmarshaller unmarshaller = new JSONUnmarshallerImpl(jaxbContext, JSON_CONF);
							return unmarshaller.unmarshalFromJSON(new StringReader(body), classToBeBound);
						} else {
							throw new IllegalArgumentException("Illegal media type for XML / JSON contents: " + accept);
						}
					}
				}
			}
		}

		/**
		 * Passing null restores the shared default context instead of leaving no context.
		 */
		public RequestBuilder jaxbContext(JAXBContext jaxbContext) {
			this.jaxbContext = (jaxbContext != null ? jaxbContext : DEFAULT_JAXB_CONEXT);
			return this;
		}

		public RequestBuilder type(String mediaType) {
			this.mediaType = mediaType;
			builder.setHeader("Content-Type", mediaType);
			return this;
		}

		public RequestBuilder accept(String mediaType) {
			this.accept = mediaType;
			builder.setHeader("Accept", mediaType);
			return this;
		}

		public RequestBuilder addBodyPart(Part part) throws IllegalArgumentException {
			builder.addBodyPart(part);
			return this;
		}

		public RequestBuilder addCookie(Cookie cookie) {
			builder.addCookie(cookie);
			return this;
		}

		public RequestBuilder addHeader(String name, String value) {
			builder.addHeader(name, value);
			return this;
		}

		public RequestBuilder addParameter(String key, String value) throws IllegalArgumentException {
			builder.addParameter(key, value);
			return this;
		}

		public RequestBuilder addQueryParameter(String name, String value) {
			builder.addQueryParameter(name, value);
			return this;
		}

		public Request build() {
			return builder.build();
		}

		public RequestBuilder setBody(byte[] data) throws IllegalArgumentException {
			builder.setBody(data);
			return this;
		}

		public RequestBuilder setBody(Request.EntityWriter dataWriter, long length) throws IllegalArgumentException {
			builder.setBody(dataWriter, length);
			return this;
		}

		public RequestBuilder setBody(Request.EntityWriter dataWriter) {
			builder.setBody(dataWriter);
			return this;
		}

		public RequestBuilder setBody(InputStream stream) throws IllegalArgumentException {
			builder.setBody(stream);
			return this;
		}

		public RequestBuilder setBody(String data) throws IllegalArgumentException {
			builder.setBody(data);
			return this;
		}

		/**
		 * Only the two BodyData kinds defined in this class are handled; any other BodyData leaves
		 * the request unchanged. For a stream, the caller's length is sent as Content-Length, so
		 * it must match the stream's real size.
		 */
		public RequestBuilder setBody(BodyData data) throws IllegalArgumentException {
			if (data instanceof BodyDataByteArray) {
				type(((BodyDataByteArray) data).mediaType);
				setBody(((BodyDataByteArray) data).data);
			} else if (data instanceof BodyDataInputStream) {
				type(((BodyDataInputStream) data).mediaType);
				setBody(((BodyDataInputStream) data).data);
				setHeader("Content-Length", ((BodyDataInputStream) data).length + "");
			}
			return this;
		}

		/**
		 * Only BodyData and Part values matter here; other params are skipped. Once a BodyData is
		 * set, any further param at all is rejected, so a body object must be the last element of
		 * params. A BodyData after a Part is also rejected, because a request cannot be both a raw
		 * body and a multipart form.
		 */
		public RequestBuilder setBodyFromParams(Object... params) {
			boolean bodyIsAlreadySet = false;
			boolean isMultiPartForm = false;
			for (Object param : params) {
				if (bodyIsAlreadySet) {
					throw new IllegalArgumentException("Body data is already set");
				}
				if (param instanceof BodyData) {
					if (isMultiPartForm) {
						throw new IllegalArgumentException("Multi part form data is required");
					}
					setBody((BodyData) param);
					bodyIsAlreadySet = true;
				} else if (param instanceof Part) {
					// The multipart content type is set only once, at the first Part. Every later
					// Part is added to the same form.
					if (!isMultiPartForm) {
						isMultiPartForm = true;
						type(MediaType.MULTIPART_FORM_DATA);
					}
					addBodyPart((Part) param);
				}
			}
			return this;
		}

		public RequestBuilder setHeader(String name, String value) {
			builder.setHeader(name, value);
			return this;
		}

		public RequestBuilder setHeaders(FluentCaseInsensitiveStringsMap headers) {
			builder.setHeaders(headers);
			return this;
		}

		public RequestBuilder setHeaders(Map<String, Collection<String>> headers) {
			builder.setHeaders(headers);
			return this;
		}

		public RequestBuilder setParameters(Map<String, Collection<String>> parameters) throws IllegalArgumentException {
			builder.setParameters(parameters);
			return this;
		}

		public RequestBuilder setParameters(FluentStringsMap parameters) throws IllegalArgumentException {
			builder.setParameters(parameters);
			return this;
		}

		public RequestBuilder setUrl(String url) {
			builder.setUrl(url);
			return this;
		}

		public RequestBuilder setVirtualHost(String virtualHost) {
			builder.setVirtualHost(virtualHost);
			return this;
		}

		public RequestBuilder setSignatureCalculator(SignatureCalculator signatureCalculator) {
			builder.setSignatureCalculator(signatureCalculator);
			return this;
		}
	}

	/**
	 * An HTTP status exception whose message includes the response body.
	 */
	private static class DescriptiveWebApplicationException extends WebApplicationException {
		private final Response response;

		public DescriptiveWebApplicationException(Response resp) {
			super(javax.ws.rs.core.Response.status(resp.getStatusCode()).entity(getBodyOrNull(resp)).build());
			this.response = resp;
		}

		@Override
		public String getMessage() {
			return toString();
		}

		@Override
		public String toString() {
			try {
				// The body is left out for 404 to keep not-found messages short. If building the
				// text fails, the plain exception string is used instead.
				return "Bad Status code: " + response.getStatusCode() + " - " + response.getStatusText() + ". URL: " + response.getUri()
						+ (response.getStatusCode() == 404 ? "" : "\n" + getBodyOrNull(response));
			} catch (Exception e) {
				return super.toString();
			}
		}

		/**
		 * An unreadable body becomes null, so building the exception itself never fails on I/O.
		 */
		public static String getBodyOrNull(Response resp) {
			try {
				return resp.getResponseBody();
			} catch (IOException e) {
				return null;
			}
		}

	}

	private interface BodyData {
		// Marker for request body data
	}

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
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * The returned value is only meaningful as an element of the params passed to the path
	 * helpers.
	 */
	protected Object matrix(String key, Object value) {
		return new MatrixParam(key, value);
	}

	protected Object query(String key, Object value) {
		return new QueryParam(key, value);
	}

	private static final class BodyDataByteArray implements BodyData {
		final String mediaType;
		final byte[] data;

		public BodyDataByteArray(String mediaType, byte[] data) {
			this.mediaType = mediaType;
			this.data = data;
		}
	}

	protected Object body(String mediaType, byte[] data) {
		return new BodyDataByteArray(mediaType, data);
	}

	/**
	 * Strings are sent as UTF-8 bytes whatever the media type says.
	 */
	protected Object body(String mediaType, String data) {
		return body(mediaType, data.getBytes(Charset.forName(DEFAULT_CHAR_SET)));
	}

	protected Object body(String data) {
		return body(MediaType.TEXT_PLAIN, data);
	}

	protected Object xmlBody(Object data) {
		return body(MediaType.APPLICATION_XML, toXml(data));
	}

	protected Object jsonBody(Object data) {
		return body(MediaType.APPLICATION_JSON, toJson(data));
	}

	private static final class BodyDataInputStream implements BodyData {
		final String mediaType;
		final InputStream data;
		final long length;

		public BodyDataInputStream(String mediaType, InputStream data, long length) {
			this.mediaType = mediaType;
			this.data = data;
			this.length = length;
		}
	}

	/**
	 * The stream is not read here. It is sent as the request body, with the given length as
	 * Content-Length.
	 */
	protected Object body(String mediaType, InputStream data, long length) {
		return new BodyDataInputStream(mediaType, data, length);
	}

	/**
	 * A form data for making multipart form data request
	 */
	protected Object formData(String name, String value) {
		return new StringPart(name, value);
	}

	/**
	 * A form data for making multipart form data request
	 */
	protected Object formFile(String name, String fileName, byte[] data, String mediaType, String charSet) {
		return new ByteArrayPart(name, fileName, data, mediaType, charSet);
	}

	/**
	 * A form data for making multipart form data request
	 */
	protected Object formFile(String name, String fileName, File file, String mediaType, String charSet) throws FileNotFoundException {
		return new FilePart(name, fileName, file, mediaType, charSet);
	}

	/**
	 * A form data for making multipart form data request. A text file is in UTF-8 and only contains text/plain.
	 */
	protected Object formTextFile(String name, String fileName, String data) {
		// Text is encoded in UTF-8, and that charset is also declared on the part.
		return formFile(name, fileName, data.getBytes(Charset.forName(DEFAULT_CHAR_SET)), MediaType.TEXT_PLAIN, DEFAULT_CHAR_SET);
	}

	/**
	 * A form data for making multipart form data request. The data is serialized to XML in UTF-8.
	 */
	protected Object formXMLFile(String name, String fileName, Object data) {
		return formFile(name, fileName, toXml(data), MediaType.APPLICATION_XML, DEFAULT_CHAR_SET);
	}

	/**
	 * A form data for making multipart form data request. The data is serialized to JSON in UTF-8.
	 */
	protected Object formJsonFile(String name, String fileName, Object data) {
		return formFile(name, fileName, toJson(data), MediaType.APPLICATION_JSON, DEFAULT_CHAR_SET);
	}

}
