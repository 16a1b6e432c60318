/*
 * Reads stored versions, features and raw content for one URL within a cluster and collection over
 * REST. Each public method calls the inherited doGetJson with a result type, a path template and
 * its values in placeholder order. The URL always goes through urlEncodeValue first, and
 * hasPreencodedPathPrams returns true to mark path values as already encoded. Optional query or
 * matrix parameters are passed as extra trailing arguments. Jackson is switched on, and JSON
 * arrays bind to the MetaList or FeatureList containers. handleError stops 404 responses from
 * reaching the base handler.
 */
package net.alribex.service.content;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response.Status;
import javax.xml.bind.JAXBContext;

import net.alribex.service.AbstractRestJAXBClient;
import net.alribex.service.content.api.Feature;
import net.alribex.service.content.api.MetaInformation;

public class ContentServiceClient extends AbstractRestJAXBClient implements ContentService {

  public static final String BASE_URI = "/contentdb";

  /**
   * Placeholders here are named {cluster} and {collection}, unlike the {clusterName} used by the
   * other clients.
   */
  public static final String COLLECTION_URI = "/{cluster}/{collection}";
  /**
   * NEAREST_VERSION_URI extends this path to
   * /{cluster}/{collection}/versions/{url}/nearest/{timestamp}.
   */
  public static final String VERSIONS_URI = COLLECTION_URI + "/versions/{url}";
  public static final String NEAREST_VERSION_URI = VERSIONS_URI + "/nearest/{timestamp}";
  public static final String FEATURES_URI = COLLECTION_URI + "/features/{url}/{timestamp}";
  /**
   * The slot is named {resource}, but getContent fills it with the encoded URL.
   */
  public static final String CONTENT_URI = COLLECTION_URI + "/content/{resource}/{timestamp}";

  @Override
  public List<MetaInformation> getVersions(String clusterName,
                                           String collectionName, String url) {
    // MetaList gives the JSON array a concrete element type to bind to, and it is returned
    // directly as the List.
    return doGetJson(MetaList.class, VERSIONS_URI,
        clusterName, collectionName, urlEncodeValue(url));
  }

  @Override
  public List<MetaInformation> getVersionsIncludeRedirect(String clusterName,
      String collectionName, String url) {
    // Same path as the plain getVersions, with an added query parameter redirectLocation set to
    // true.
    return doGetJson(MetaList.class, VERSIONS_URI,
        clusterName, collectionName, urlEncodeValue(url), query("redirectLocation", true));
  }

  @Override
  public List<MetaInformation> getVersions(String clusterName,
                                           String collectionName, String url, long resolution, int maxVersions) {
    // resolution and maxVersions are sent as the query parameters resolution and versions; for
    // example, 3600000 and 5 add both values to the request.
    return doGetJson(MetaList.class, VERSIONS_URI,
        clusterName, collectionName, urlEncodeValue(url), query("resolution", resolution), query("versions", maxVersions));
  }

  @Override
  public List<MetaInformation> getVersionsIncludeRedirect(String clusterName,
      String collectionName, String url, long resolution, int maxVersions) {
    return doGetJson(MetaList.class, VERSIONS_URI,
        clusterName, collectionName, urlEncodeValue(url), query("redirectLocation", true) ,query("resolution", resolution), query("versions", maxVersions));
  }

  @Override
  public MetaInformation getNearestResource(String clusterName,
                                            String collectionName,
                                            String url,
                                            long referenceTimestamp) {
    // referenceTimestamp fills the {timestamp} slot after the encoded URL.
    return doGetJson(MetaInformation.class, NEAREST_VERSION_URI,
        clusterName, collectionName, urlEncodeValue(url), referenceTimestamp);
  }

  @Override
  public List<Feature> getFeatures(String clusterName,
                                   String collectionName,
                                   String url,
                                   long timestamp,
                                   Set<String> featureNames) {
    // The requested feature names travel as a matrix parameter named feature, on top of the url
    // and timestamp path values.
    return doGetJson(FeatureList.class, FEATURES_URI,
        clusterName,
        collectionName,
        urlEncodeValue(url),
        timestamp,
        matrix("feature", featureNames));
  }

  @Override
  public byte[] getContent(String clusterName,
                           String collectionName,
                           String url,
                           long timestamp) {
    // Passes byte[] as the result type, so the response body is returned as raw bytes.
    return doGetJson(byte[].class, CONTENT_URI,
        clusterName,
        collectionName,
        urlEncodeValue(url),
        timestamp);
  }

  @Override
  protected JAXBContext getJAXBContext() {
    // Uses the inherited default context instead of registering its own result classes.
    return DEFAULT_JAXB_CONEXT;
  }

  @Override
  protected String baseUri() {
    return BASE_URI;
  }

  @Override
  protected boolean isJacksonActivated() { return true; }

  @Override
  protected boolean hasPreencodedPathPrams() {
    return true;
  }

  /**
   * 404 errors just return null
   * @param t: the error
   */
  @Override
  protected void handleError(Throwable t) {
    // Only a WebApplicationException whose response status is 404 is dropped; other statuses and
    // other exception types reach the base handler.
    if (t instanceof WebApplicationException
        && ((WebApplicationException) t).getResponse().getStatus() == Status.NOT_FOUND
        .getStatusCode()) {
      return;
    }
    super.handleError(t);
  }

  /* JSON container for meta list */
  public static class MetaList extends ArrayList<MetaInformation> {
  }

  /* JSON container for feature list */
  public static class FeatureList extends ArrayList<Feature> {
  }
}
