/*
 * Declares one operation that records a batch's crawl and ingestion details under a store.
 */
package net.alribex.service.ingestion;

import net.alribex.service.Service;

public interface IngestionService extends Service {

    public boolean addBatchInfo(String ingestionName, String crawlName, String storeName, String batchId, String seedUrl, Long crawlTime, Long ingestionTime);

}
