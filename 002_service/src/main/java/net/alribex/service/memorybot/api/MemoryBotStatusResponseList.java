package net.alribex.service.memorybot.api;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The names the service lists (crawls of a cluster, url stores of a crawl).
 */
@XmlRootElement(name = "list")
public class MemoryBotStatusResponseList {
	/**
	 * Root element "list"; names stays null when no name was set.
	 */
	public String[] names;

	public MemoryBotStatusResponseList() {
	}
}
