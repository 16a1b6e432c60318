/*
 * Builds a campaign vector from two descriptions and checks it. It then sends that vector as the
 * keywords of an on-topic request to the percolable client, served by local meta services, and
 * expects one score per text in input order.
 */
package net.alribex.gatekeeper;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import net.alribex.service.gatekeeper.api.OnTopicInput;
import net.alribex.service.percolable.PercolableServiceClient;
import net.alribex.textmining.nlp.TermsProcessing;

import org.junit.Test;

import restlocal.MetaServices;

/**
 * A campaign's vector, the distinct content words of its descriptions, as the keywords that
 * the stand-in percolable service scores texts on.
 */
public class CampaignVectorGenerationTest {

	@Test
	public void theVectorOfTheDescriptionsScoresTextsOnTopic() throws Exception {
		TermsProcessing terms = new TermsProcessing("en", false);
		CampaignVectorGeneration campaign = new CampaignVectorGeneration();
		// Stop words such as the, in and who are dropped and words are lower-cased. Elections
		// appears in both descriptions but only once in the set, which is compared by Set
		// equality, so the returned set's implementation does not matter.
		campaign.generateVector("The elections in France", terms);
		campaign.generateVector("Elections: who gets the vote?", terms);
		assertEquals(new TreeSet<String>(Arrays.asList("elections", "france", "gets", "vote")), campaign.getGeneratedVector());

		MetaServices services = new MetaServices();
		PercolableServiceClient client = new PercolableServiceClient();
		client.setRestApiRootUri(services.uri());
		OnTopicInput input = new OnTopicInput();
		input.setKeywords(new ArrayList<String>(campaign.getGeneratedVector()));
		input.setTexts(Arrays.asList("France votes in the elections", "Weather"));
		try {
			assertEquals(Arrays.asList(0.75, 0.0), client.computeOnTopic("local", "news", "1", input).getScores());
		} finally {
			client.close();
			services.close();
		}
	}
}
