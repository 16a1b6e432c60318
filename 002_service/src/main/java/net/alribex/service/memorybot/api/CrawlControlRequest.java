package net.alribex.service.memorybot.api;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Asks for an action on a whole crawl.
 */
@XmlRootElement(name = "crawlControlRequest")
public class CrawlControlRequest {
	public CrawlAction action;

	public CrawlControlRequest() {
	}

	/**
	 * The action is stored as given; a null action stays null.
	 */
	public CrawlControlRequest(CrawlAction action) {
		this.action = action;
	}
}
