package net.alribex.service.sourcedb.api;

import java.util.TreeSet;

/**
 * Extension of the source item
 * knowing the time the feed was crawled for this item
 * 
 */
public class ExtendedSourceItem extends SourceItem {

	private long feedCrawlTime;
	
	
	/**
	 * @return the feedCrawlTime
	 */
	public long getFeedCrawlTime() {
		return feedCrawlTime;
	}

	/**
	 * @param feedCrawlTime the feedCrawlTime to set
	 */
	public void setFeedCrawlTime(long feedCrawlTime) {
		this.feedCrawlTime = feedCrawlTime;
	}

	/**
	 * Falls back to the ordering of SourceItem; only when that ties and both sides are extended
	 * does the feed crawl time decide, newest first.
	 */
	@Override
	public int compareTo(SourceItem o) {
		int comp = super.compareTo(o);
		if (comp == 0 && o instanceof ExtendedSourceItem) {
			ExtendedSourceItem other = (ExtendedSourceItem) o;
			//order items desc by feed crawl time
			return Long.compare(other.feedCrawlTime, this.feedCrawlTime);
		}
		return comp;
	}

	@Override
	public String toString() {
		return "ExtendedSourceItem [feedCrawlTime=" + feedCrawlTime
				+ ", SourceItem=" + super.toString() + "]";
	}
	
	/**
	 * Sorted by compareTo, so two items equal for SourceItem and with the same feed crawl time
	 * count as one entry.
	 */
	public static class ExtendedSourceItemSortedSet extends TreeSet<ExtendedSourceItem> {

		
	}
	
}
