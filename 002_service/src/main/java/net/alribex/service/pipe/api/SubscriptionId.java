package net.alribex.service.pipe.api;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The id of a subscription to the status reports of a job.
 */
@XmlRootElement
public class SubscriptionId {

	/**
	 * Null until set; JAXB fills it through the getter and setter.
	 */
	private String subscriptionUuid;

	public SubscriptionId() {
	}

	public String getSubscriptionUuid() {
		return subscriptionUuid;
	}

	public void setSubscriptionUuid(String subscriptionUuid) {
		this.subscriptionUuid = subscriptionUuid;
	}
}
