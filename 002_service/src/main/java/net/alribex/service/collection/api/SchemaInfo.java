package net.alribex.service.collection.api;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The schema of a collection: the names of the views computed over its resources.
 */
@XmlRootElement
public class SchemaInfo {

	private String name;
	private List<String> views;

	public SchemaInfo() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getViews() {
		// Null until set; unlike MentionsAndEntities, the getter creates no empty list.
		return views;
	}

	public void setViews(List<String> views) {
		this.views = views;
	}
}
