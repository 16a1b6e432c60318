package net.alribex.service.auth.api;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * An API key as the auth service returns it.
 */
@XmlRootElement
public class ApiKeyInfo {

	/**
	 * JAXB needs this public no-argument constructor to create instances.
	 */
	public ApiKeyInfo() {
	}
}
