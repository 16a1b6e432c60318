package net.alribex.service.content.api;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The metadata of one stored version of a URL, read as JSON; the client reads none of its fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetaInformation {

	/**
	 * With no fields, every property is unknown and skipped.
	 */
	public MetaInformation() {
	}
}
