/*
 * Provides one DashboardService backed by three REST clients for collections, clusters and crawls,
 * all rooted at the same dashboard URL. The constructor creates the clients and sets their root
 * URI. Each lookup then forwards unchanged to the cluster or collection client, and the crawl
 * client is handed out as it is. Nothing is kept between calls, so each call goes to the
 * underlying client; CachedDashboardServiceClient adds caching on top.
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
     * Create a dashboard service. The url is passed to the
     * collection, cluster and crawl clients
     * @param dashboardUrl Fully qualified url of the dashboard
     */
    public DashboardServiceClient(URL dashboardUrl) throws MalformedURLException {
        collectionClient = new CollectionServiceClient();
        clusterClient = new ClusterServiceClient();
        // Anonymous subclass whose isDebug override always returns true for this crawl client.
        crawlClient = new CrawlServiceClient(){
            @Override
            protected boolean isDebug() {
                return true;
            }
        };
        // Gives all three clients the URL's string form as their root. A URISyntaxException from
        // any of them is rethrown unchecked, so construction fails; a null URL fails at the first
        // toString with NullPointerException.
        try {
	        collectionClient.setRestApiRootUri(dashboardUrl.toString());
	        clusterClient.setRestApiRootUri(dashboardUrl.toString());
	        crawlClient.setRestApiRootUri(dashboardUrl.toString());
        }
        catch(URISyntaxException e){
        	throw new RuntimeException(e);
        }
    }

    /**
     * Cluster lookups go to clusterClient and the collection lookups below go to collectionClient,
     * with arguments passed unchanged.
     */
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
        return collectionClient.getSourcesIndexSettings(clusterId,collectionName);
    }

    @Override
    public HadoopConf getResourcesIndexSettings(String clusterId, String collectionName) {
        return collectionClient.getResourcesIndexSettings(clusterId,collectionName);
    }

    @Override
    public HadoopConf getItemsIndexSettings(String clusterName, String collectionName) {
        return collectionClient.getItemsIndexSettings(clusterName, collectionName);
    }

    @Override
    public HadoopConf getIndexSettings(String clusterId, String collectionName) {
        return collectionClient.getIndexSettings(clusterId, collectionName);
    }

    @Override
    public IndexField.IndexFieldList getResourcesSearchableFields(
            String clusterName, String collectionName)
    {
        return collectionClient.getResourcesSearchableFields(clusterName,
                collectionName);
    }

    @Override
    public IndexField.IndexFieldList getSourcesSearchableFields(
            String clusterName, String collectionName)
    {
        return collectionClient.getSourcesSearchableFields(clusterName,
                collectionName);
    }

    @Override
    public IndexField.IndexFieldList getItemsSearchableFields(
            String clusterName, String collectionName)
    {
        return collectionClient.getItemsSearchableFields(clusterName,
                collectionName);
    }

    /**
     * Returns the single crawl client made in the constructor, so every caller shares that
     * instance.
     */
    @Override
    public CrawlServiceClient getCrawlAPI() {
        return crawlClient;
    }


}
