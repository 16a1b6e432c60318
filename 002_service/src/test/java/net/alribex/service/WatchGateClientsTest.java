package net.alribex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.alribex.commons.searching.AdaptedResponse;
import net.alribex.service.gatekeeper.GateKeeperServiceClient;
import net.alribex.service.gatekeeper.api.OnTopicInput;
import net.alribex.service.percolable.PercolableService;
import net.alribex.service.percolable.PercolableServiceClient;
import net.alribex.service.percolable.api.ExpandedKeywords;
import net.alribex.service.watchcenter.WatchCenterServiceClient;

import org.junit.Test;

/**
 * The watch center, gate keeper and percolable clients against the stand-in services.
 */
public class WatchGateClientsTest extends StandInServicesTest {

	@Test
	public void campaigns() throws Exception {
		// Stored under campaign 7 for user 42 only.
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
			// Each score is the share of keywords found in a text, ignoring case. Both are in the
			// first text, giving 1.0. None are in the second. Only "election" is in the third,
			// giving 0.5.
			assertEquals(Arrays.asList(1.0, 0.0, 0.5), client.computeOnTopic(input).getScores());
		} finally {
			client.close();
		}
	}

	@Test
	public void percolableCampaignPagesKeywordsAndCrawls() throws Exception {
		services.put("/percolable/a/web/7/pages/p1", "{\"url\":\"http://example.org/1\",\"text\":\"Election results: the vote count\"}");
		services.put("/percolable/a/web/7/pages/p2", "{\"url\":\"http://example.org/2\",\"text\":\"Election day weather\"}");
		services.put("/percolable/a/web/8/pages/p3", "{\"url\":\"http://example.org/3\",\"text\":\"A vote on football\"}");
		List<String> keywords = Arrays.asList("election", "vote");
		PercolableServiceClient client = new PercolableServiceClient();
		client.setRestApiRootUri(services.uri());
		try {
			// computeOnTopic is run in 001_net, on the keywords of a campaign vector (CampaignVectorGenerationTest)
			AdaptedResponse pages = client.searchPagesOnTopic("a", "web", "7", keywords, 10, 0, Arrays.asList("url"), null);
			assertEquals(2, pages.getRespNum());
			assertEquals("p1", pages.getItems().get(0).getKey());
			assertEquals(1.0, pages.getItems().get(0).getScore(), 0);
			assertEquals(Collections.singletonMap("url", "http://example.org/1"), pages.getItems().get(0).getValues());
			// every campaign's pages, one a page: the third
			pages = client.searchPagesOnTopic("a", "web", PercolableService.ALL_CAMPAIGNS, keywords, 1, 2, null, null);
			// Campaigns 7 and 8 give three matching pages in all.
			assertEquals(3, pages.getRespNum());
			assertEquals("p3", pages.getItems().get(0).getKey());
			// the words of the pages holding the keyword, weighed by the share of those pages they stand in
			Map<String, Double> weights = new HashMap<String, Double>();
			for (ExpandedKeywords.TermWeight term : client.expandKeywords("a", "web", "7", Arrays.asList("election"))) {
				weights.put(term.getTerm(), term.getWeight());
			}
			// Both campaign 7 pages hold "election", so 2/2 = 1.0. Only p1 of them holds "vote",
			// so 1/2 = 0.5.
			assertEquals(1.0, weights.get("election"), 0);
			assertEquals(0.5, weights.get("vote"), 0);
			// The crawl of the new URL is recorded under its form-encoded URL.
			assertTrue(client.crawlPages("a", "web", "7", Arrays.asList("http://example.org/1", "http://example.org/4")));
			assertNotNull(services.get("/percolable/a/web/7/crawls/" + URLEncoder.encode("http://example.org/4", "UTF-8")));
			// Feed crawls are recorded for the collection, outside any campaign, together with the
			// forceCrawl flag.
			assertTrue(client.crawlFeeds("a", "web", Arrays.asList("http://example.org/feed"), true));
			assertTrue(services.get("/percolable/a/web/crawls/" + URLEncoder.encode("http://example.org/feed", "UTF-8")).contains(
					"\"forceCrawl\":true"));
		} finally {
			client.close();
		}
	}
}
