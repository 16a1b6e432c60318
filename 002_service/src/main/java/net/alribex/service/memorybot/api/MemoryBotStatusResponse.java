/*
 * Carries one status string as the XML root element "status", with a no-argument constructor for
 * JAXB binding.
 */
package net.alribex.service.memorybot.api;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement( name = "status" )
public class MemoryBotStatusResponse {
	public String status;
	
	public MemoryBotStatusResponse() {
		
	}
	
	public MemoryBotStatusResponse(String status) {
		super();
		this.status = status;
	}

}
