package net.alribex.service.storemonitoring;

import net.alribex.service.Service;

/**
 * Contract for telling store monitoring that a content file landed in a store; implementations
 * decide transport and error reporting.
 */
public interface StoreMonitoringService extends Service {
    
    /**
     * Notify the store monitoring service that a new content file is available.
     * 
     * @param clusterName Name of the cluster where the new content file is available.
     * @param crawlName Name of the crawl to which the new content file belongs.
     * @param storeName Name of the store into which the new content file has been copied.
     * @param fileName Name of the new content file.
     */
    void notifyNewContent(String clusterName, String crawlName, String storeName, String fileName);
}
