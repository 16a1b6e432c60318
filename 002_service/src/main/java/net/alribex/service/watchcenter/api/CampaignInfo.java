package net.alribex.service.watchcenter.api;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A campaign of a user of the watch center, read as JSON; the client reads none of its fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CampaignInfo {

	/**
	 * Jackson needs this constructor; ignoreUnknown lets it skip every field the JSON carries.
	 */
	public CampaignInfo() {
	}
}
