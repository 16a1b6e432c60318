package net.alribex.service.crawl.api;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB root element "urlstore": a url store of a crawl and its priority.
 */
@XmlRootElement(name = "urlstore")
public class UrlStoreInfo {

    public String crawl_id;

    public String urlstore;

    /**
     * Integer, not int, so an absent priority stays null instead of reading as 0.
     */
    public Integer priority;

    public UrlStoreInfo() {
    }
}
