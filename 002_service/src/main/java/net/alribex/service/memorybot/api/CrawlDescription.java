package net.alribex.service.memorybot.api;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A crawl as the service describes it: what it was created with, its status and its url stores.
 */
@XmlRootElement(name = "crawlDescription")
public class CrawlDescription {
	public String name;

	public String status;

	@XmlElement(name = "user_agent")
	public String userAgent;

	public String organisation;

	public String description;

	@XmlElement(name = "urlstores")
	public String[] urlStores;

	public CrawlDescription() {
	}
}
