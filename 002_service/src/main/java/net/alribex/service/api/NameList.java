package net.alribex.service.api;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A list of names (clusters, collections, crawls, specs, stores...) as the services return it.
 */
@XmlRootElement
public class NameList {
	private List<String> names;

	public NameList() {
	}

	public List<String> getNames() {
		// Null until set; no empty list is created on read.
		return names;
	}

	public void setNames(List<String> names) {
		this.names = names;
	}
}
