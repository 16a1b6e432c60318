package net.alribex.service.memorybot.api;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A crawl as the memory bot service describes it.
 */
@XmlRootElement(name = "crawlDescription")
public class CrawlDescription {

	/**
	 * Has no fields, so any description read into it gives an empty object.
	 */
	public CrawlDescription() {
	}
}
