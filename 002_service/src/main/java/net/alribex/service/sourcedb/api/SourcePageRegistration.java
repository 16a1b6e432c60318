package net.alribex.service.sourcedb.api;

/**
 * A page found as a content candidate of a source, with its crawl time.
 */
public class SourcePageRegistration {

	private String url;
	/**
	 * Primitive: reads as 0 when absent, never null.
	 */
	private long crawlTime;

	public SourcePageRegistration() {
	}

	public SourcePageRegistration(String url, long crawlTime) {
		this.url = url;
		this.crawlTime = crawlTime;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getCrawlTime() {
		return crawlTime;
	}

	public void setCrawlTime(long crawlTime) {
		this.crawlTime = crawlTime;
	}
}
