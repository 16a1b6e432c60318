/*
 * Declares the methods every service client provides, a boolean ping and close, plus a status path
 * constant and four string parameter keys under the net.alribex.service prefix.
 */
package net.alribex.service;

public interface ServiceClient {

  public static final String REST_SERVICE_PING = "_status";

  public static final String PARAM_REST_API_ROOT_URI = "net.alribex.service.restApiRootUri";
  public static final String PARAM_CLUSTER_NAME = "net.alribex.service.clusterName";
  public static final String PARAM_COLLECTION_NAME = "net.alribex.service.collectionName";
  public static final String PARAM_URL_CANONICALIZATION_RULES =
      "net.alribex.service.urlCanonicalizationRules";

  public boolean ping();

  public void close();

}
