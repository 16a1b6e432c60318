/*
 * Client side of the store monitoring service. notifyNewContent posts the new content file's name
 * as the request body to a path built from the cluster, crawl and store names. Any failure is
 * passed to handleError instead of being declared by the method.
 */
package net.alribex.service.storemonitoring;

import javax.xml.bind.JAXBContext;

import net.alribex.service.AbstractRestJAXBClient;
import net.alribex.service.storemonitoring.api.NotifyNewContentRequest;

public class StoreMonitoringServiceClient extends AbstractRestJAXBClient implements StoreMonitoringService {

    public StoreMonitoringServiceClient() {
        super(false);
    }

    protected final static JAXBContext JAXB_CONTEXT = USE(
            NotifyNewContentRequest.class);

    @Override
    protected JAXBContext getJAXBContext() {
        return JAXB_CONTEXT;
    }

    @Override
    protected String baseUri() {
        return BASE_URI;
    }

    public static final String BASE_URI = "/meta/stores";
    
    public static final String STORE_NEW_CONTENT_URI = "/notifyNewContent/{clusterName}";
    public static final String STORE_URI = "/{clusterName}/{crawlName}/{storeName}";

    @Override
    public void notifyNewContent(String clusterName, String crawlName, String storeName, String fileName) {
        try {
            // The three names fill the placeholders of STORE_URI in order, so cluster c1, crawl k
            // and store s give /c1/k/s.
            doPost(STORE_URI, clusterName, crawlName, storeName, body(fileName));
        } catch (final Exception e) {
            // Every exception from the post ends up here, whether checked or unchecked.
            handleError(e);
        }
    }
}
