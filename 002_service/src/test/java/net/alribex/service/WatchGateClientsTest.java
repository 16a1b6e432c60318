package net.alribex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import net.alribex.service.gatekeeper.GateKeeperServiceClient;
import net.alribex.service.gatekeeper.api.OnTopicInput;
import net.alribex.service.watchcenter.WatchCenterServiceClient;

import org.junit.Test;

/**
 * The watch center and gate keeper clients against the stand-in services.
 */
public class WatchGateClientsTest extends StandInServicesTest {

	@Test
	public void campaigns() throws Exception {
		services.put("/campaign/7/user/42", "{\"id\":7,\"name\":\"elections\"}");
		WatchCenterServiceClient client = new WatchCenterServiceClient();
		client.setRestApiRootUri(services.uri());
		try {
			assertNotNull(client.getCampaignInfo(7, 42));
			// another user's campaign is not found
			assertNull(client.getCampaignInfo(7, 43));
		} finally {
			client.close();
		}
	}

	@Test
	public void onTopic() throws Exception {
		OnTopicInput input = new OnTopicInput();
		input.setKeywords(Arrays.asList("election", "vote"));
		input.setTexts(Arrays.asList("The Election day: vote early.", "Weather is fine.", "Who won the election?"));
		GateKeeperServiceClient client = new GateKeeperServiceClient();
		client.setRestApiRootUri(services.uri());
		try {
			assertEquals(Arrays.asList(1.0, 0.0, 0.5), client.computeOnTopic(input).getScores());
		} finally {
			client.close();
		}
	}
}
