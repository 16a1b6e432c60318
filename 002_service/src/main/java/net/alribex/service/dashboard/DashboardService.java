/*
 * Joins the collection and cluster service contracts and adds a crawl client getter, which both
 * dashboard clients implement.
 */
package net.alribex.service.dashboard;

import net.alribex.service.cluster.ClusterService;
import net.alribex.service.collection.CollectionService;
import net.alribex.service.crawl.CrawlServiceClient;

public interface DashboardService extends CollectionService, ClusterService {
    public CrawlServiceClient getCrawlAPI();
}
