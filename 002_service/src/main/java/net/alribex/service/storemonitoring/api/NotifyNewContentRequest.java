package net.alribex.service.storemonitoring.api;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Tells the store monitoring service that a content file was copied into a store.
 */
@XmlRootElement
public class NotifyNewContentRequest {

	/**
	 * Has no fields, so it marshals to an empty element.
	 */
	public NotifyNewContentRequest() {
	}
}
