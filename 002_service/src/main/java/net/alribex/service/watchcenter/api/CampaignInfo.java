package net.alribex.service.watchcenter.api;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A campaign of a user of the watch center, read as JSON. Fields the client does not know are
 * skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CampaignInfo {

	private int id;
	private int clientId;
	private String name;
	private List<String> keywords;

	public CampaignInfo() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getClientId() {
		return clientId;
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getKeywords() {
		return keywords;
	}

	public void setKeywords(List<String> keywords) {
		this.keywords = keywords;
	}
}
