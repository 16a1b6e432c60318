package net.alribex.service.sourcedb.api;

import java.util.Date;
import java.util.TreeSet;

/**
 * An item (post, article...) of a source: its URL and production date. Items are ordered newest
 * first, then by URL; an item without a date comes after the dated ones.
 */
public class SourceItem implements Comparable<SourceItem> {

	private String url;
	private Date date;

	public SourceItem() {
	}

	public SourceItem(String url, Date date) {
		this.url = url;
		this.date = date;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	@Override
	public int compareTo(SourceItem o) {
		// A null date sorts after any dated item; two null dates fall through to the URL.
		if (date == null || o.date == null) {
			if (date != o.date)
				return date == null ? 1 : -1;
		} else if (!date.equals(o.date)) {
			// Arguments reversed for newest first: an item with a later date compares as smaller.
			return o.date.compareTo(date);
		}
		// A null URL sorts last, and two null URLs compare equal, so a sorted set keeps just one
		// such item per date.
		if (url == null || o.url == null)
			return url == o.url ? 0 : (url == null ? 1 : -1);
		return url.compareTo(o.url);
	}

	@Override
	public String toString() {
		return "SourceItem [url=" + url + ", date=" + date + "]";
	}

	/**
	 * Items in their order; an item equal in that order to one already held is not added.
	 */
	@SuppressWarnings("serial")
	public static class SourceItemSortedSet extends TreeSet<SourceItem> {
	}
}
