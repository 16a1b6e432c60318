package net.alribex.service.sourcedb.api;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A source registration request contains all the required information 
 * to register a new source for a given collection
 * It includes a list of items and the time when the source has been discovered
 */
public class SourceRegistration {

	private String url;
	private long crawlTime;
	/**
	 * Sorted set: adding an item that compares equal to one already held leaves the set unchanged.
	 */
	private SourceItem.SourceItemSortedSet items = new SourceItem.SourceItemSortedSet();
	private Map<String, String> features = new HashMap<String, String>();

	/**
	 * @param url
	 *            the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param crawlTime
	 *            the crawlTime to set
	 */
	public void setCrawlTime(long crawlTime) {
		this.crawlTime = crawlTime;
	}

	/**
	 * @return the crawlTime
	 */
	public long getCrawlTime() {
		return crawlTime;
	}

	/**
	 * Add an item to the current registration object
	 * 
	 * @param url
	 *            the item url
	 * @param date
	 *            production date for the item
	 */
	public void addItem(String url, Date date) {
		// A duplicate item (equal by SourceItem ordering) is silently dropped by the sorted set.
		this.items.add(new SourceItem(url, date));
	}

	/**
	 * @param items the items to set
	 */
	public void setItems(SourceItem.SourceItemSortedSet items) {
		// Replaces the set by reference; later changes to the passed set show up here too.
		this.items = items;
	}
	
	/**
	 * @return the items
	 */
	public SourceItem.SourceItemSortedSet getItems() {
		return items;
	}

	/**
	 * Add a feature for the new source
	 * @param key the feature key
	 * @param value the feature value (in JSON format)
	 */
	public void addFeature(String key, String value) {
		// Putting an existing key overwrites its previous value.
		this.features.put(key, value);
	}
	
	/**
	 * @return the features
	 */
	public Map<String, String> getFeatures() {
		return features;
	}

	@Override
	public String toString() {
		return "SourceRegistration [url=" + url + ", crawlTime=" + crawlTime
				+ ", items=" + items + ", features=" + features + "]";
	}

	
}
