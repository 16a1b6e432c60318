package net.alribex.service.pipe.api;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Asks for the status reports of a job to be posted to an HTTP end point, signed with an API
 * key.
 */
@XmlRootElement
public class SubscriptionRequest {

	private String httpEndPointUrl;
	private String apiKey;

	public SubscriptionRequest() {
	}

	/**
	 * Neither value is checked here, so a null or malformed URL reaches the service as given.
	 */
	public SubscriptionRequest(String httpEndPointUrl, String apiKey) {
		this.httpEndPointUrl = httpEndPointUrl;
		this.apiKey = apiKey;
	}

	public String getHttpEndPointUrl() {
		return httpEndPointUrl;
	}

	public void setHttpEndPointUrl(String httpEndPointUrl) {
		this.httpEndPointUrl = httpEndPointUrl;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
}
