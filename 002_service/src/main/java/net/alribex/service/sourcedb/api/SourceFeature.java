package net.alribex.service.sourcedb.api;

/**
 * One feature extracted for a source, read as JSON; the value is in JSON format.
 */
public class SourceFeature {

	private String name;
	/**
	 * JSON text, not the decoded value: a string feature reads back with its quotes.
	 */
	private String value;

	public SourceFeature() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
