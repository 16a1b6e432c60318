/*
 * Implements the dashboard service by forwarding each call to one of three REST clients, all
 * pointed at the same dashboard root URL. Cluster lookups go to the cluster client. Collection,
 * schema, index-setting and searchable-field lookups go to the collection client, and the crawl
 * client is handed out as it is. The class keeps no state beyond these clients and does no
 * caching; CachedDashboardServiceClient wraps it for that.
 */
package net.alribex.service.dashboard;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import net.alribex.service.api.HadoopConf;
import net.alribex.service.cluster.ClusterServiceClient;
import net.alribex.service.cluster.api.ClusterInfo;
import net.alribex.service.collection.CollectionServiceClient;
import net.alribex.service.collection.api.CollectionInfo;
import net.alribex.service.collection.api.SchemaInfo;
import net.alribex.service.crawl.CrawlServiceClient;
import net.alribex.service.lookup.api.IndexField;

public class DashboardServiceClient implements DashboardService {

    private final CollectionServiceClient collectionClient;

    private final ClusterServiceClient clusterClient;

    private final CrawlServiceClient crawlClient;

    /**
     * Each client gets its root before the constructor returns, so no instance escapes
     * half-configured; a URISyntaxException from any of them is rethrown unchecked and aborts
     * construction.
     */
    public DashboardServiceClient(URL dashboardUrl) throws MalformedURLException {
        collectionClient = new CollectionServiceClient();
        clusterClient = new ClusterServiceClient();
        // An anonymous subclass whose isDebug reports true; the collection and cluster clients
        // keep their default behaviour.
        crawlClient = new CrawlServiceClient() {
            @Override
            protected boolean isDebug() {
                return true;
            }
        };
        try {
            // The same string root goes to all three clients, so they share one root URI.
            collectionClient.setRestApiRootUri(dashboardUrl.toString());
            clusterClient.setRestApiRootUri(dashboardUrl.toString());
            crawlClient.setRestApiRootUri(dashboardUrl.toString());
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

    }

    @Override
    public List<String> getClusteNames() {
        return clusterClient.getClusteNames();
    }

    @Override
    public ClusterInfo getClusterInfo(String clusterName) {
        return clusterClient.getClusterInfo(clusterName);
    }

    @Override
    public HadoopConf getConfiguration(String clusterName) {
        return clusterClient.getConfiguration(clusterName);
    }

    /**
     * The argument is a cluster name, but the call goes to the collection client, as every
     * collection lookup below does.
     */
    @Override
    public List<String> getCollectionNames(String clusterName) {
        return collectionClient.getCollectionNames(clusterName);
    }

    @Override
    public CollectionInfo getCollectionInfo(String clusterId, String collectionName) {
        return collectionClient.getCollectionInfo(clusterId, collectionName);
    }

    @Override
    public SchemaInfo getSchemaInfo(String clusterName, String collectionName) {
        return collectionClient.getSchemaInfo(clusterName, collectionName);
    }

    @Override
    public HadoopConf getSourcesIndexSettings(String clusterId, String collectionName) {
        return collectionClient.getSourcesIndexSettings(clusterId, collectionName);
    }

    @Override
    public HadoopConf getResourcesIndexSettings(String clusterId, String collectionName) {
        return collectionClient.getResourcesIndexSettings(clusterId, collectionName);
    }

    @Override
    public HadoopConf getItemsIndexSettings(String clusterName, String collectionName) {
        return collectionClient.getItemsIndexSettings(clusterName, collectionName);
    }

    @Override
    public HadoopConf getLinksIndexSettings(String clusterName, String collectionName) {
        return collectionClient.getLinksIndexSettings(clusterName, collectionName);
    }

    @Override
    public HadoopConf getIndexSettings(String clusterId, String collectionName) {
        return collectionClient.getIndexSettings(clusterId, collectionName);
    }

    @Override
    public IndexField.IndexFieldList getResourcesSearchableFields(String clusterName, String collectionName) {
        return collectionClient.getResourcesSearchableFields(clusterName, collectionName);
    }

    @Override
    public IndexField.IndexFieldList getSourcesSearchableFields(String clusterName, String collectionName) {
        return collectionClient.getSourcesSearchableFields(clusterName, collectionName);
    }

    @Override
    public IndexField.IndexFieldList getItemsSearchableFields(String clusterName, String collectionName) {
        return collectionClient.getItemsSearchableFields(clusterName, collectionName);
    }

    @Override
    public CrawlServiceClient getCrawlAPI() {
        // Returns the single crawl client built in the constructor, not a new one, so every caller
        // shares that instance and its root URI.
        return crawlClient;
    }
}
