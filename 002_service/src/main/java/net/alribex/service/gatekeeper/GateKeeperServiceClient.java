/*
 * Calls the gatekeeper on-topic endpoint over REST. The base class is given the gatekeeper base
 * path and a JAXB context built once from the input and output types.
 */
package net.alribex.service.gatekeeper;

import javax.xml.bind.JAXBContext;

import net.alribex.service.AbstractRestJAXBClient;
import net.alribex.service.gatekeeper.api.OnTopicInput;
import net.alribex.service.gatekeeper.api.OnTopicOutput;

public class GateKeeperServiceClient extends AbstractRestJAXBClient implements
		GateKeeperService
{
	public static final String BASE_URI = "/meta/gatekeeper";
	public static final String ONTOPIC_URI = "/ontopic";
	
	public static final JAXBContext JAXB_CONTEXT = USE(
			OnTopicInput.class,
			OnTopicOutput.class);
	
	@Override
	protected JAXBContext getJAXBContext() {
		return JAXB_CONTEXT;
	}
	
	@Override
	protected String baseUri() {
		return BASE_URI;
	}
	
	@Override
	public OnTopicOutput computeOnTopic(OnTopicInput params) {
		// Sends params as a JSON body to the ontopic path, relative to baseUri, and binds the JSON
		// reply to OnTopicOutput.
		return doPostJsonAndGetJson(params, OnTopicOutput.class, ONTOPIC_URI);
	}
}
