package net.alribex.service.memorybot.api;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Creates a crawl. Every field may be left null.
 */
@XmlRootElement(name = "crawlCreateRequest")
public class CrawlCreateRequest {
	/**
	 * The XML names use underscores while the Java fields use camel case, so renaming a field
	 * keeps the wire name.
	 */
	@XmlElement(name = "user_agent")
	public String userAgent;

	public String organisation;

	public String description;

	/**
	 * URL the service calls when the crawl changes state.
	 */
	@XmlElement(name = "notification_url")
	public String notificationUrl;

	@XmlElement(name = "hadoop_config")
	public String hadoopConfig;

	public CrawlCreateRequest() {
	}
}
