/*
 * Implements the content lookups as GET requests under /contentdb, with JSON replies turned into
 * objects because isJacksonActivated returns true. Every method URL-encodes the target URL with
 * urlEncodeValue before placing it in the path, and hasPreencodedPathPrams returning true tells
 * the base class those path values are already encoded. Options travel as query parameters, or as
 * matrix parameters for features. A 404 reply is held back from the base error handler.
 */
package net.alribex.service.content;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.ws.rs.WebApplicationException;
import javax.xml.bind.JAXBContext;

import net.alribex.service.AbstractRestJAXBClient;
import net.alribex.service.content.api.Feature;
import net.alribex.service.content.api.MetaInformation;

public class ContentServiceClient extends AbstractRestJAXBClient implements ContentService {

	public static final String BASE_URI = "/contentdb";
	public static final String COLLECTION_URI = "/{cluster}/{collection}";
	public static final String VERSIONS_URI = "/{cluster}/{collection}/versions/{url}";
	public static final String NEAREST_VERSION_URI = "/{cluster}/{collection}/versions/{url}/nearest/{timestamp}";
	public static final String FEATURES_URI = "/{cluster}/{collection}/features/{url}/{timestamp}";
	public static final String CONTENT_URI = "/{cluster}/{collection}/content/{resource}/{timestamp}";
	
	@Override
	public List<MetaInformation> getVersions(String clusterName,
			String collectionName, String url) {
		// The reply is bound to MetaList so the class literal carries the element type; since
		// MetaList is itself a List<MetaInformation>, it is returned directly.
		return doGetJson(MetaList.class, VERSIONS_URI, clusterName, collectionName, urlEncodeValue(url));
	}
	
	@Override
	public List<MetaInformation> getVersionsIncludeRedirect(String clusterName,
			String collectionName, String url) {
		// Same path as getVersions, with redirectLocation=true added as a query parameter.
		return doGetJson(MetaList.class, VERSIONS_URI, clusterName, collectionName, urlEncodeValue(url), query("redirectLocation", true));
	}
	
	@Override
	public List<MetaInformation> getVersions(String clusterName,
			String collectionName, String url, long resolution, int maxVersions) {
		// maxVersions is sent under the query name versions, and resolution under resolution.
		return doGetJson(MetaList.class, VERSIONS_URI, clusterName, collectionName, urlEncodeValue(url), query("resolution", resolution), query("versions", maxVersions));
	}
	
	@Override
	public List<MetaInformation> getVersionsIncludeRedirect(
			String clusterName, String collectionName, String url,
			long resolution, int maxVersions) {
		return doGetJson(MetaList.class, VERSIONS_URI, clusterName, collectionName, urlEncodeValue(url), query("redirectLocation", true), query("resolution", resolution), query("versions", maxVersions));
	}
	
	@Override
	public MetaInformation getNearestResource(String clusterName,
			String collectionName, String url, long referenceTimestamp) {
		// The reference timestamp fills the path segment after /nearest rather than a query
		// parameter.
		return doGetJson(MetaInformation.class, NEAREST_VERSION_URI, clusterName, collectionName, urlEncodeValue(url), referenceTimestamp);
	}
	
	@Override
	public List<Feature> getFeatures(String clusterName,
			String collectionName, String url, long timestamp, Set<String> featureNames) {
		// Each requested feature name becomes a feature matrix parameter on the path, after the
		// encoded URL and timestamp.
		return doGetJson(FeatureList.class, FEATURES_URI, clusterName, collectionName, urlEncodeValue(url), timestamp, matrix("feature", featureNames));
	}
	
	@Override
	public byte[] getContent(String clusterName,
			String collectionName, String url, long timestamp) {
		// The {resource} placeholder is filled with the encoded URL, and the reply is read as
		// byte[] through doGetJson.
		return doGetJson(byte[].class, CONTENT_URI, clusterName, collectionName, urlEncodeValue(url), timestamp);
	}
	
	@Override
	protected JAXBContext getJAXBContext() {
		return DEFAULT_JAXB_CONEXT;
	}
	
	@Override
	protected String baseUri() {
		return BASE_URI;
	}
	
	@Override
	protected boolean isJacksonActivated() {
		return true;
	}
	
	@Override
	protected boolean hasPreencodedPathPrams() {
		return true;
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
	
	/**
	 * These named subclasses exist because a generic type such as List<MetaInformation> has no
	 * class literal; extending ArrayList fixes the element type so a reply can be bound to it.
	 */
	@SuppressWarnings("serial")
	public static class MetaList extends ArrayList<MetaInformation> {
		
	}
	
	@SuppressWarnings("serial")
	public static class FeatureList extends ArrayList<Feature> {
		
	}
	
	
}
