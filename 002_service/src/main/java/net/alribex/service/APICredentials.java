package net.alribex.service;

/**
 * An API key and its secret, with which the clients sign their requests (see {@link HmacUtils}).
 * The text form is "key:secret": {@link #toString()} writes it and {@link #fromString(String)}
 * reads it back.
 */
public class APICredentials {

	private final String apiKey;
	private final String secret;

	public APICredentials(String apiKey, String secret) {
		this.apiKey = apiKey;
		this.secret = secret;
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getSecret() {
		return secret;
	}

	/**
	 * Parses "key:secret". The key ends at the first colon, so the secret may itself contain
	 * colons; both parts are trimmed.
	 * 
	 * @throws IllegalArgumentException
	 *             if the value is null or has no colon
	 */
	public static APICredentials fromString(String value) {
		// A null value gets -1, like a value without a colon, so both fail with the same message.
		int sep = value != null ? value.indexOf(':') : -1;
		if (sep < 0) {
			throw new IllegalArgumentException("Credentials must be given as key:secret");
		}
		// For example " k1 : s:2 " gives key "k1" and secret "s:2"; a leading or trailing colon
		// leaves an empty key or secret.
		return new APICredentials(value.substring(0, sep).trim(), value.substring(sep + 1).trim());
	}

	@Override
	public String toString() {
		return apiKey + ":" + secret;
	}
}
