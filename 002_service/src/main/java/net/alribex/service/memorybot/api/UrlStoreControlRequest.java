package net.alribex.service.memorybot.api;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Asks for an action on one url store.
 */
@XmlRootElement(name = "urlStoreControlRequest")
public class UrlStoreControlRequest {
	public UrlStoreAction action;

	/**
	 * JAXB needs this constructor; action stays null until set or unmarshalled.
	 */
	public UrlStoreControlRequest() {
	}

	public UrlStoreControlRequest(UrlStoreAction action) {
		this.action = action;
	}
}
