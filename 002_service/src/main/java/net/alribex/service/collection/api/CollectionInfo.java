package net.alribex.service.collection.api;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A collection of a cluster, with the names of the URL canonicalization rules (see
 * net.alribex.utils.url.Rules) that its resources are stored under.
 */
@XmlRootElement
public class CollectionInfo {

	private String name;
	private String clusterName;
	/**
	 * Rule names are kept in the order given; null until set, and the getter creates no empty
	 * list.
	 */
	private List<String> urlCanonicalizationRules;

	public CollectionInfo() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getClusterName() {
		return clusterName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public List<String> getUrlCanonicalizationRules() {
		return urlCanonicalizationRules;
	}

	public void setUrlCanonicalizationRules(List<String> urlCanonicalizationRules) {
		this.urlCanonicalizationRules = urlCanonicalizationRules;
	}
}
