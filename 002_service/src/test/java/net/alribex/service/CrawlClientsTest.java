/*
 * Exercises the crawl service client and the two memory bot clients over HTTP against the shared
 * services object. The tests mix preloaded JSON entries with entries the clients write, and read
 * raw stored values back through services.get to check what was sent. Each test closes its clients
 * in finally. The memory bot test registers a key and secret first, so its clients sign requests
 * with those credentials.
 */
package net.alribex.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import net.alribex.service.crawl.CrawlServiceClient;
import net.alribex.service.crawl.api.CrawlSpecInfo;
import net.alribex.service.memorybot.MemoryBotClient;
import net.alribex.service.memorybot.MemoryBotServiceClient;
import net.alribex.service.memorybot.api.CrawlAction;
import net.alribex.service.memorybot.api.UrlStoreAction;
import net.alribex.service.memorybot.api.UrlStoreDescription;
import net.alribex.service.memorybot.api.UrlStoreState;

import org.junit.Test;

/**
 * The crawl and memory bot clients against the stand-in services.
 */
public class CrawlClientsTest extends StandInServicesTest {

	@Test
	public void crawlSpecsFilesAndStores() throws Exception {
		// Preloaded crawl info and a default spec named feeds; the spec s1 the test works with is
		// not preloaded, so its later reads depend on the create call.
		services.put("/meta/crawls/a/news", "{\"crawl_id\":\"news\",\"summary\":\"daily news\"}");
		services.put("/meta/crawls/a/news/default/feeds", "{\"crawl_id\":\"news\",\"spec_id\":\"feeds\"}");
		CrawlSpecInfo spec = new CrawlSpecInfo();
		spec.crawl_id = "news";
		spec.spec_id = "s1";
		spec.scoping = new CrawlSpecInfo.ModuleFunction("scope", "domain", Collections.singletonMap("domain", "example.org"));
		spec.parameters_global.put("depth", "3");
		CrawlServiceClient client = new CrawlServiceClient();
		client.setRestApiRootUri(services.uri());
		try {
			// createCrawlSpec returns the spec as stored, which must equal the one sent, including
			// the scoping module and global parameters.
			assertEquals(spec, client.createCrawlSpec("a", "news", spec));
			// Only news was put under crawls, so it is the sole crawl name.
			assertEquals(Arrays.asList("news"), client.getCrawlNames("a"));
			assertEquals("daily news", client.getCrawlInfo("a", "news").summary);
			assertEquals("feeds", client.getDefaultCrawlSpec("a", "news", "feeds").spec_id);
			spec.summary = "world news";
			client.updateCrawlSpec("a", "news", "s1", spec);
			// The update must replace the stored spec, so the new summary is read back.
			assertEquals(spec, client.getCrawlSpecInfo("a", "news", "s1"));
			assertEquals(Arrays.asList("s1"), client.getCrawlSpecNames("a", "news"));
			assertTrue(client.setFileToCrawlSpec("a", "news", "s1", "seeds", "http://example.org/\n"));
			assertTrue(client.setSeedFilesListToCrawlSpec("a", "news", "s1", "seedList", "/seeds/a.txt"));
			// The codes come back as seedList, seeds, the reverse of the order in which they were
			// set.
			assertEquals(Arrays.asList("seedList", "seeds"), client.getCodesOfRegisteredFiles("a", "news", "s1"));
			assertEquals("http://example.org/\n", client.getFileOfCrawlSpec("a", "news", "s1", "seeds"));
			assertTrue(client.submitCrawlSpecToCrawler("a", "news", "s1"));
			// Submitting stamps a submission date on the stored spec.
			assertNotNull(client.getCrawlSpecInfo("a", "news", "s1").submission_date);
			// a spec or store that is not there takes nothing
			assertFalse(client.submitCrawlSpecToCrawler("a", "news", "s2"));
			// The same seed call fails before store1 exists and succeeds after createStore.
			assertFalse(client.addSeedsToCrawl("a", "news", "store1", "b1", "http://example.org/a"));
			assertTrue(client.createStore("a", "news", "store1"));
			assertTrue(client.addSeedsToCrawl("a", "news", "store1", "b1", "http://example.org/a"));
			assertEquals("http://example.org/a", services.get("/meta/crawls/a/news/stores/store1/seeds/b1"));
			assertEquals(Arrays.asList("store1"), client.getUrlStoreNames("a", "news"));
			assertEquals("news", client.getUrlStoreInfo("a", "news", "store1").crawl_id);
			assertTrue(client.deleteCrawlSpec("a", "news", "s1"));
			// After deletion the spec reads as null rather than throwing.
			assertNull(client.getCrawlSpecInfo("a", "news", "s1"));
		} finally {
			client.close();
		}
	}

	@Test
	public void memoryBotCrawlsUrlStoresAndTheirSettings() throws Exception {
		// Both clients use key k1 with the matching secret, so their signed requests are accepted.
		services.addKey("k1", "s3cret");
		MemoryBotClient bot = new MemoryBotClient();
		// MemoryBotClient takes the memorybot sub-path as its root, while MemoryBotServiceClient
		// takes the plain root and is given the cluster name a on each call.
		bot.setRestApiRootUri(services.uri() + "meta/memorybot");
		bot.useCredentials(new APICredentials("k1", "s3cret"));
		MemoryBotServiceClient service = new MemoryBotServiceClient();
		service.setRestApiRootUri(services.uri());
		service.useCredentials(new APICredentials("k1", "s3cret"));
		// A temp file holding one host; changeBlackList later receives its path with a final true,
		// and the stored blacklist is that file's content.
		File list = File.createTempFile("blacklist", ".txt");
		Files.write(list.toPath(), "spam.example.org\n".getBytes("UTF-8"));
		try {
			assertTrue(bot.createCrawl("news", "bot/1.0", "Example", "http://127.0.0.1/done", "<configuration/>"));
			assertTrue(service.createCrawl("a", "blogs", "bot/1.0", "Example", "blogs"));
			// Creating the same crawl a second time returns false.
			assertFalse(service.createCrawl("a", "blogs", "bot/1.0", "Example", "blogs"));
			assertArrayEquals(new String[] { "news" }, bot.listCrawls());
			assertArrayEquals(new String[] { "blogs" }, service.listCrawls("a"));
			assertNotNull(bot.getCrawlDetails("news"));
			// resume on a crawl that was never started fails; start succeeds.
			assertFalse(bot.controlCrawl("news", CrawlAction.resume));
			assertTrue(bot.controlCrawl("news", CrawlAction.start));
			// A url store can only be made in an existing crawl; sports was never created.
			assertFalse(bot.createUrlStore("sports", "store1", 5));
			assertTrue(bot.createUrlStore("news", "store1", 5));
			assertTrue(bot.changeUrlStorePriority("news", "store1", 7));
			assertTrue(bot.controlUrlStore("news", "store1", UrlStoreAction.pause));
			UrlStoreDescription store = bot.getUrlStoreDetails("news", "store1");
			assertEquals(UrlStoreState.paused, store.state);
			assertEquals(Integer.valueOf(7), store.priority);
			assertArrayEquals(new String[] { "store1" }, bot.listUrlStores("news"));

			assertTrue(bot.addSeeds("news", "store1", "b1", false, "seeds.txt", "http://example.org/\n", false));
			// The trailing newline of the seed text is gone from the stored value.
			assertEquals("http://example.org/", services.get("/meta/memorybot/crawls/news/urlstores/store1/seeds/b1"));
			assertTrue(bot.changeWhiteList("news", "store1", "add", "a.example.org\nb.example.org", false));
			assertTrue(bot.changeWhiteList("news", "store1", "remove", "b.example.org", false));
			// Adding two hosts then removing one leaves the other.
			assertEquals("a.example.org", services.get("/meta/memorybot/crawls/news/urlstores/store1/whitelist"));
			assertTrue(bot.changeBlackList("news", "store1", "add", list.getPath(), true));
			assertEquals("spam.example.org", services.get("/meta/memorybot/crawls/news/urlstores/store1/blacklist"));
			assertTrue(bot.controlUrlStore("news", "store1", UrlStoreAction.clear));
			// The clear action removes the store's seeds.
			assertNull(services.get("/meta/memorybot/crawls/news/urlstores/store1/seeds/b1"));

			assertTrue(bot.configureAcceptedLanguages("news", "store1", new String[] { "en", "fr" }));
			assertTrue(bot.configureArchivingLanguages("news", "store1", new String[] { "en" }));
			assertTrue(bot.configureAcceptedProtocols("news", "store1", new String[] { "http", "https" }));
			assertTrue(bot.configureResourceType("news", "store1", "text/html"));
			assertTrue(bot.configureMaxHops("news", "store1", 3, 2, 1, 1, false));
			assertTrue(bot.changeScopingFunction("news", "store1", "same_domain", Arrays.asList("example.org")));
			assertTrue(bot.changeArchivingFunction("news", "store1", "all", Arrays.<String> asList()));
			assertTrue(bot.changeDestinationUrlStore("news", "store1", Arrays.asList("store2")));
			// The second numeric argument of configureMaxHops ends up as max_hops_in_pld in the
			// stored JSON.
			assertTrue(services.get("/meta/memorybot/crawls/news/urlstores/store1/hops").contains("\"max_hops_in_pld\":2"));
			assertTrue(bot.addDefaultPldHostConfig("news", 100));
			assertTrue(bot.addPldHostConfig("news", "example.org", 10));
			assertTrue(services.get("/meta/memorybot/crawls/news/plds/example.org").contains("\"budget\":10"));
			assertTrue(bot.removePld("news", "example.org"));
			// Removing a PLD a second time returns false.
			assertFalse(bot.removePld("news", "example.org"));
		} finally {
			bot.close();
			service.close();
			list.delete();
		}
	}
}
