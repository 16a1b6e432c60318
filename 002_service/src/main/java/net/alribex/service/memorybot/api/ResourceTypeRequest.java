package net.alribex.service.memorybot.api;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The type of resources a url store crawls.
 */
@XmlRootElement(name = "resourceTypeRequest")
public class ResourceTypeRequest {
	/**
	 * The resource type; null until set or unmarshalled.
	 */
	public String type;

	/**
	 * JAXB needs this no-argument constructor to unmarshal the request.
	 */
	public ResourceTypeRequest() {
	}

	public ResourceTypeRequest(String type) {
		this.type = type;
	}
}
