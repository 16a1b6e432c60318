package net.alribex.service.memorybot.api;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A url store as the service describes it.
 */
@XmlRootElement(name = "urlStoreDescription")
public class UrlStoreDescription {
	public String name;

	public UrlStoreState state;

	/**
	 * Boxed: null when the element is absent, rather than 0.
	 */
	public Integer priority;

	public UrlStoreDescription() {
	}
}
