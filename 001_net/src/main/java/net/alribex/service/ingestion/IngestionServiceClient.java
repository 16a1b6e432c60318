/*
 * Sends batch details to the ingestion metadata service with a JSON PUT under /meta/ingestions and
 * reports whether the reply was OK. The inherited REST client supplies the transport. This class
 * supplies the base path, the path templates and a JAXB context built once for the class from
 * BatchInfo and SimpleResponce.
 */
package net.alribex.service.ingestion;

import javax.xml.bind.JAXBContext;

import net.alribex.service.AbstractRestJAXBClient;
import net.alribex.service.api.SimpleResponce;
import net.alribex.service.ingestion.api.BatchInfo;

public class IngestionServiceClient extends AbstractRestJAXBClient implements IngestionService {

    public static final String BASE_URI = "/meta/ingestions";

    public static final String INGESTION_URI = "/{ingestionName}";
    public static final String CRAWLS_URI = INGESTION_URI + "/crawls";
    public static final String CRAWL_URI = CRAWLS_URI + "/{crawlName}";
    public static final String STORES_URI = CRAWL_URI + "/stores";
    public static final String STORE_URI = STORES_URI + "/{storeName}";
    /**
     * Expands to "/{ingestionName}/crawls/{crawlName}/stores/{storeName}/batchInfo", which is the
     * store path plus "/batchInfo"; addBatchInfo passes the three names in this placeholder order.
     */
    public static final String BATCH_URI = STORES_URI + "/{storeName}/batchInfo";

    public static final String PATH_PARAM_STORE_NAME = "storeName";
    public static final String PATH_PARAM_CRAWL_NAME = "crawlName";
    public static final String PATH_PARAM_INGESTION_NAME = "ingestionName";

    protected static final JAXBContext JAXB_CONTEXT = USE(BatchInfo.class, SimpleResponce.class);

    @Override
    protected JAXBContext getJAXBContext() {
        return JAXB_CONTEXT;
    }

    @Override
    protected String baseUri() {
        return BASE_URI;
    }

    @Override
    public boolean addBatchInfo(String ingestionName, String crawlName, String storeName, String batchId, String seedUrl, Long crawlTime, Long ingestionTime) {
        BatchInfo info = new BatchInfo(batchId, seedUrl, crawlTime, ingestionTime);
        SimpleResponce res = doPutJsonAndGetJson(info, SimpleResponce.class,
                BATCH_URI, ingestionName, crawlName, storeName);

        // Any reply other than OK, including null, gives false rather than an exception.
        return SimpleResponce.OK.equals(res);

    }

}
