package net.alribex.extraction.impl.sources;

import java.util.Date;

/**
 * The metadata of a feed item: its page URL, title, description, publication date, authorship
 * and the encoded content it carries.
 */
public class ItemObject {

	private final String url;
	private final String title;
	private final String description;
	private final Date published;
	private final String authorship;
	private final String content;

	/**
	 * Nothing is checked, so any argument may be null.
	 */
	public ItemObject(String url, String title, String description, Date published, String authorship, String content) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.published = published;
		this.authorship = authorship;
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getContent() {
		return content;
	}

	@Override
	public String toString() {
		// The description and content are left out of the text form.
		return "ItemObject [url=" + url + ", title=" + title + ", published=" + published + ", authorship=" + authorship + "]";
	}
}
