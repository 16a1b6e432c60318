package net.alribex.service.memorybot.api;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The URL protocols (such as http, https) a url store accepts.
 */
@XmlRootElement(name = "acceptedProtocolsControlRequest")
public class AcceptedProtocolsControlRequest {
	public String[] protocols;

	public AcceptedProtocolsControlRequest() {
	}

	/**
	 * The array is stored by reference; a null array leaves protocols null.
	 */
	public AcceptedProtocolsControlRequest(String[] protocols) {
		this.protocols = protocols;
	}
}
