package net.alribex.service.content.api;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The metadata of one stored version of a URL, read as JSON. Metadata the client does not know is
 * skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetaInformation {

	private String url;
	/**
	 * Crawl time in milliseconds; with the url it names the version.
	 */
	private long timestamp;
	private Integer statusCode;
	private String mime;
	/**
	 * Set only for redirects, when asked for with redirectLocation=true.
	 */
	private String redirectLocation;

	public MetaInformation() {
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public Integer getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(Integer statusCode) {
		this.statusCode = statusCode;
	}

	public String getMime() {
		return mime;
	}

	public void setMime(String mime) {
		this.mime = mime;
	}

	public String getRedirectLocation() {
		return redirectLocation;
	}

	public void setRedirectLocation(String redirectLocation) {
		this.redirectLocation = redirectLocation;
	}
}
