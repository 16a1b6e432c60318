/*
 * Implements SourcesService as a REST client: each method picks one of the path templates below,
 * fills {cluster}, {collection} and, where present, the url-encoded source URL in order, then
 * issues a GET, PUT or POST through inherited helpers. Reads decode JSON into SourceInformation,
 * String or the list subclasses declared at the bottom; writes send a JSON body, a registration
 * object or an empty string. Only hasSourceDB and getSources catch exceptions; every other call
 * lets failures from the helpers propagate to the caller.
 */
package net.alribex.service.sources;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;

import net.alribex.service.AbstractRestJAXBClient;
import net.alribex.service.sourcedb.api.SourceFeature;
import net.alribex.service.sourcedb.api.SourceInformation;
import net.alribex.service.sourcedb.api.SourcePageRegistration;
import net.alribex.service.sourcedb.api.SourceRegistration;

/**
 * Service to manage sources
 * 
 */
public class SourcesServiceClient extends AbstractRestJAXBClient implements
		SourcesService {

	/**
	 * Returned by baseUri; the placeholders in the templates that follow are filled by each call's
	 * trailing path arguments, in the order they appear.
	 */
	public static final String BASE_PATH = "/sourcedb";

	public static final String COLLECTION_PATH = "/{cluster}/{collection}";
	public static final String SOURCES_PATH = "/{cluster}/{collection}/sources";
	public static final String SOURCE_PATH = "/{cluster}/{collection}/sources/{sourceUrl}";
	public static final String CANDIDATE_PATH = "/{cluster}/{collection}/sources/{sourceUrl}/pageCandidates";
	/**
	 * removeContentCandidate fills {candidate} with the encoded content URL and {timestamp} with
	 * the raw crawl time.
	 */
	public static final String CANDIDATE_REMOVE_PATH = "/{cluster}/{collection}/sources/{sourceUrl}/pageCandidates/{candidate}/{timestamp}";
	public static final String FORCED_CRAWL_PATH = "/{cluster}/{collection}/sources/{sourceUrl}/forcedCrawls";
	public static final String CRAWLS_PATH = "/{cluster}/{collection}/sources/{sourceUrl}/crawls";
	public static final String WRAPPER_PATH = "/{cluster}/{collection}/sources/{sourceUrl}/wrapper";
	public static final String COMMENT_WRAPPER_PATH = "/{cluster}/{collection}/sources/{sourceUrl}/commentWrapper";
	public static final String FEATURES_PATH = "/{cluster}/{collection}/sources/{sourceUrl}/features";
	public static final String FEATURE_PATH = "/{cluster}/{collection}/sources/{sourceUrl}/features/{feature}";
	
	/**
	 * Sent by both setFeature overloads.
	 */
	public static final String QUERY_PARAM_ONLYFTIDEX = "onlyFTIndex";
	public static final String QUERY_EXTENDED_SOURCE = "isExtended";
	/**
	 * This and QUERY_OFFSET_SOURCE are sent only by the five-argument getSourceInformation.
	 */
	public static final String QUERY_ITEMSNUMBER_SOURCE = "itemsNumber";
	public static final String QUERY_OFFSET_SOURCE = "offset";

	@Override
	public boolean hasSourceDB(String cluster,
			String collection) {
		// Any exception goes to handleError; if that returns, the answer is false, so a failed
		// call looks the same as a missing database.
		try {
			return doGetJson(Boolean.class, COLLECTION_PATH, cluster,
					collection);
		} catch (Exception ex) {
			handleError(ex);
			return false;
		}
	}

	@Override
	public void createSourceDB(String cluster,
			String collection) {
		// Creation is a PUT with an empty-string body and no response is read.
		doPut(COLLECTION_PATH, cluster, collection, body(""));
	}

	@Override
	public List<String> getSources(String cluster,
			String collection, String startSourceUrl, int limit) {
		try {
			// The start URL is encoded because it travels as a query value, and the limit is
			// turned into text by concatenation, e.g. 50 becomes "50"; after handleError the
			// method returns null, so callers must handle a null list.
			return doGetJson(StringList.class, SOURCES_PATH,
					cluster, collection, query("startUrl",
							urlEncodeValue(startSourceUrl)), query("limit",
							limit + ""));
		} catch (Exception ex) {
			handleError(ex);
			return null;
		}
	}

	@Override
	public SourceInformation getSourceInformation(String cluster,
			String collection, String sourceUrl) {
		// Delegates with null itemsNumber and offset.
		return getSourceInformation(cluster, collection, sourceUrl, null, null);
	}
	
	@Override
	public SourceInformation getSourceInformation(String cluster, String collection, String sourceUrl, Integer itemsNumber, Integer offset) {
		return doGetJson(SourceInformation.class, SOURCE_PATH, cluster,
				collection, urlEncodeValue(sourceUrl), query(QUERY_ITEMSNUMBER_SOURCE, itemsNumber), query(QUERY_OFFSET_SOURCE, offset));
	}

	@Override
	public void registerSource(String cluster,
			String collection, SourceRegistration detectedSource) {
		// The path takes the URL stored in the registration itself, so setUrl must be called
		// before registering; the whole registration, items and features included, is posted as
		// JSON.
		doPostJson(detectedSource, SOURCE_PATH, cluster, collection,
				urlEncodeValue(detectedSource.getUrl()));
	}

	@Override
	public void registerContentCandidate(String cluster,
			String collection, String contentUrl, long crawlTime,
			String sourceUrl) {
		// Content URL and crawl time are wrapped in a SourcePageRegistration and posted to the
		// source's candidate list.
		doPostJson(new SourcePageRegistration(contentUrl, crawlTime),
				CANDIDATE_PATH, cluster, collection, urlEncodeValue(sourceUrl));
	}

	@Override
	public void removeContentCandidate(String cluster,
			String collection, String contentUrl, long crawlTime,
			String sourceUrl) {
		// Removal is a POST with an empty body; the candidate is identified only by the path, with
		// both URLs encoded and the crawl time as a number.
		doPostJson("", CANDIDATE_REMOVE_PATH, cluster,
				collection, urlEncodeValue(sourceUrl), urlEncodeValue(contentUrl), crawlTime);
	}

	@Override
	public void notifyForcedCrawl(String cluster, String collection,
			String sourceUrl, long forcedCrawlTs) {
		// The timestamp itself is the JSON body.
		doPostJson(forcedCrawlTs, FORCED_CRAWL_PATH, cluster,
				collection, urlEncodeValue(sourceUrl));
	}
	
	@Override
	public void notifyCrawl(String cluster, String collection, String sourceUrl) {
		// Empty body; the path alone names the source whose crawl is recorded.
		doPostJson("", CRAWLS_PATH, cluster, collection, urlEncodeValue(sourceUrl));
	}
	
	@Override
	public String getWrapper(String cluster, String collection,
			String sourceUrl) {
		String wrapper = doGetJson(String.class, WRAPPER_PATH, cluster,
				collection, urlEncodeValue(sourceUrl));
		// An empty response is treated like no wrapper, so "" and null both come back as null.
		return wrapper != null && !wrapper.equals("") ? wrapper
				: null;
	}

	@Override
	public void setWrapper(String cluster, String collection,
			String sourceUrl, String wrapper) {
		// The wrapper text is sent as an application/json body without any check here.
		doPost(WRAPPER_PATH, cluster, collection,
				urlEncodeValue(sourceUrl), body(
						"application/json", wrapper));
	}
	
	@Override
	public String getCommentWrapper(String cluster, String collection,
			String sourceUrl) {
		String wrapper = doGetJson(String.class, COMMENT_WRAPPER_PATH, cluster,
				collection, urlEncodeValue(sourceUrl));
		// Same normalisation as getWrapper: "" becomes null.
		return wrapper != null && !wrapper.equals("") ? wrapper
				: null;
	}

	@Override
	public void setCommentWrapper(String cluster, String collection,
			String sourceUrl, String wrapper) {
		doPost(COMMENT_WRAPPER_PATH, cluster, collection,
				urlEncodeValue(sourceUrl), body(
						"application/json", wrapper));		
	}


	@Override
	public List<SourceFeature> getFeatures(String cluster,
			String collection, String sourceUrl) {
		// FeatureList gives the JSON reader a concrete element type, which a List<SourceFeature>
		// class literal cannot carry because of type erasure.
		return doGetJson(FeatureList.class, FEATURES_PATH, cluster,
				collection, urlEncodeValue(sourceUrl));
	}

	@Override
	public String getFeature(String cluster, String collection,
			String sourceUrl, String feature) {
		// The feature name fills {feature} as given, without the encoding applied to the source
		// URL.
		return doGetJson(String.class, FEATURE_PATH, cluster,
				collection, urlEncodeValue(sourceUrl), feature);
	}
	
	@Override
	public void setFeature(String cluster, String collection,
			String sourceUrl, String feature, String value) {
		// This overload always sends onlyFTIndex=false.
		doPost(FEATURE_PATH, cluster, collection, urlEncodeValue(sourceUrl), feature, query(QUERY_PARAM_ONLYFTIDEX,false), body("application/json", value));
	}
	
	@Override
	public void setFeature(String cluster, String collection,
			String sourceUrl, String feature, String value, Boolean onlyFTIndex) {
		// The caller's Boolean is passed through unchanged to the query parameter, null included.
		doPost(FEATURE_PATH, cluster, collection, urlEncodeValue(sourceUrl), feature, query(QUERY_PARAM_ONLYFTIDEX,onlyFTIndex), body("application/json", value));
	}

	/**
	 * Same erasure reason as FeatureList, for getSources.
	 */
	public static class StringList extends ArrayList<String> {
	}

	public static class FeatureList extends ArrayList<SourceFeature> {
	}

	@Override
	protected String baseUri() {
		return BASE_PATH;
	}

	@Override
	protected JAXBContext getJAXBContext() {
		return DEFAULT_JAXB_CONEXT;
	}

	@Override
	protected boolean isJacksonActivated() {
		return true;
	}

	@Override
	protected boolean hasPreencodedPathPrams() {
		// Returns true; every method above url-encodes source and content URLs itself before
		// passing them as path values.
		return true;
	}

}
