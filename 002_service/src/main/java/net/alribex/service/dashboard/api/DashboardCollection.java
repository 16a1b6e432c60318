/*
 * Holds the few collection fields a client reads from the dashboard REST API, bound by Jackson.
 * The private fields are bound through their annotations. JSON keys named in the ignore list are
 * dropped when binding, so only the id, the full-text search flag and the storage option need
 * mapping.
 */
package net.alribex.service.dashboard.api;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Class used to map the DashboardService REST API.
 */
@JsonIgnoreProperties({ "class", "activeSourceDataset", "cluster",
        "description", "ingestions", "name", "pipes", "schema",
 "shortDescription",
        "storageOption", "views", "hasSourceDb" })
public class DashboardCollection {

	// Bound from the JSON key "id". It has no getter, so it shows only in toString.
	@JsonProperty("id")
	private Integer collectionId;

	// Bound from "fullTextSearchAvailable". A missing key leaves the primitive at false.
	@JsonProperty("fullTextSearchAvailable")
	private boolean hasFulltextSearch;

	@JsonProperty("storageOption")
	private String storageOption;

	@JsonIgnore
	private String activeSourceDataset;

	public void setStorageOption(String storageOption) {
		this.storageOption = storageOption;
	}

	public String getStorageOption() {
		return storageOption;
	}

	public void setActiveSourceDataset(String activeSourceDataset) {
		this.activeSourceDataset = activeSourceDataset;
	}

	public String getActiveSourceDataset() {
		return activeSourceDataset;
	}

	@Override
	public String toString() {
		return "DashboardCollection [collectionId=" + collectionId
				+ ", hasFulltextSearch=" + hasFulltextSearch
				+ ", activeSourceDataset=" + activeSourceDataset + "]";
	}

}
