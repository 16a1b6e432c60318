package net.alribex.service.auth.api;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * An API key as the auth service knows it: the key, the secret that signs its requests and the
 * user who owns it.
 */
@XmlRootElement
public class ApiKeyInfo {

	private String apiKey;
	private String secret;
	private String owner;

	public ApiKeyInfo() {
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}
}
