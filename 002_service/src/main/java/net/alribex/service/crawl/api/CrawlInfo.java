package net.alribex.service.crawl.api;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB root element "crawl": a crawl of a cluster and who runs it.
 */
@XmlRootElement(name = "crawl")
public class CrawlInfo {

    /**
     * Public fields are bound under their own names, underscores included.
     */
    public String crawl_id;

    public String summary;

    public String organization;

    public String user_agent;

    public CrawlInfo() {
    }
}
