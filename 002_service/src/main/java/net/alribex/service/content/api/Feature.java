package net.alribex.service.content.api;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One feature of a stored resource version, read as JSON; the value is the JSON text of the
 * feature.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Feature {

	private String name;
	private String value;

	public Feature() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		// Holds JSON text, so callers parse it themselves before reading the feature.
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
