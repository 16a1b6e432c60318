package net.alribex.service.storemonitoring.api;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Tells the store monitoring service that a content file was copied into a store.
 */
@XmlRootElement
public class NotifyNewContentRequest {

	private String clusterName;
	private String crawlName;
	private String storeName;
	private String fileName;

	public NotifyNewContentRequest() {
	}

	public String getClusterName() {
		return clusterName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public String getCrawlName() {
		return crawlName;
	}

	public void setCrawlName(String crawlName) {
		this.crawlName = crawlName;
	}

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
