package net.alribex.service.sourcedb.api;

import java.util.List;

/**
 * What the source database knows of a source: its state, when it was last crawled and (a page of)
 * its items, newest first.
 */
public class SourceInformation {

	private String url;
	private SourceState state;
	/**
	 * Boxed: null when the JSON carries no crawl time.
	 */
	private Long lastCrawlTime;
	/**
	 * Only a page of the items, so its size need not be the source's total count.
	 */
	private List<ExtendedSourceItem> items;

	public SourceInformation() {
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public SourceState getState() {
		return state;
	}

	public void setState(SourceState state) {
		this.state = state;
	}

	public Long getLastCrawlTime() {
		return lastCrawlTime;
	}

	public void setLastCrawlTime(Long lastCrawlTime) {
		this.lastCrawlTime = lastCrawlTime;
	}

	public List<ExtendedSourceItem> getItems() {
		return items;
	}

	public void setItems(List<ExtendedSourceItem> items) {
		this.items = items;
	}
}
