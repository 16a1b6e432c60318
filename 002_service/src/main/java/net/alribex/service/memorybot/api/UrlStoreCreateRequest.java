package net.alribex.service.memorybot.api;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Creates a url store, or changes its priority.
 */
@XmlRootElement(name = "urlStoreCreateRequest")
public class UrlStoreCreateRequest {
	/**
	 * Boxed so that an absent priority unmarshals as null rather than 0.
	 */
	public Integer priority;

	public UrlStoreCreateRequest() {
	}

	public UrlStoreCreateRequest(Integer priority) {
		this.priority = priority;
	}
}
