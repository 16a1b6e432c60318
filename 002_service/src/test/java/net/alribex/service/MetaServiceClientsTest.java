/*
 * Each test puts JSON objects into the shared services object at the paths the meta clients read.
 * It then checks that each client maps them back to objects and returns null for absent entries.
 * Where credentials or caching are involved, it also checks that requests are signed or that stale
 * answers are served. Tests build a fresh client, use it and close it in finally; the job
 * monitoring test also points a client at a closed MetaServices instance to see its failures
 * counted.
 */
package net.alribex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URL;
import java.util.Arrays;
import java.util.EnumSet;

import javax.ws.rs.WebApplicationException;

import net.alribex.service.aida.AIDAServiceClient;
import net.alribex.service.aida.api.ExtractedEntity;
import net.alribex.service.aida.api.MentionsAndEntities;
import net.alribex.service.api.HadoopConf;
import net.alribex.service.auth.AuthService.Domain;
import net.alribex.service.auth.AuthService.Role;
import net.alribex.service.auth.AuthServiceClient;
import net.alribex.service.auth.CachedAuthServiceClient;
import net.alribex.service.auth.api.ApiKeyInfo;
import net.alribex.service.auth.api.Roles;
import net.alribex.service.cluster.ClusterServiceClient;
import net.alribex.service.cluster.api.ClusterInfo;
import net.alribex.service.collection.CollectionServiceClient;
import net.alribex.service.collection.api.CollectionInfo;
import net.alribex.service.collection.api.SchemaInfo;
import net.alribex.service.dashboard.CachedDashboardServiceClient;
import net.alribex.service.dashboard.DashboardServiceClient;
import net.alribex.service.jobmonitoring.JobMonitoringServiceClient;
import net.alribex.service.jobmonitoring.api.WorkflowJobStartAndEndEvent;
import net.alribex.service.jobmonitoring.api.WorkflowJobStatus;
import net.alribex.service.storemonitoring.StoreMonitoringServiceClient;

import org.junit.Test;

import restlocal.MetaServices;

/**
 * The cluster, collection, dashboard, auth, job monitoring, store monitoring and AIDA clients against the stand-in meta services: what is stored
 * there is what the clients read back.
 */
public class MetaServiceClientsTest extends StandInServicesTest {

	/**
	 * Builds a HadoopConf with a single property, used as the stored body for configuration and
	 * index settings entries.
	 */
	private static HadoopConf conf(String name, String value) {
		HadoopConf conf = new HadoopConf();
		HadoopConf.Property p = new HadoopConf.Property();
		p.setName(name);
		p.setValue(value);
		conf.getProperties().add(p);
		return conf;
	}

	@Test
	public void clusters() throws Exception {
		// Every field is set, so the equals check below compares a full round trip.
		ClusterInfo a = new ClusterInfo("a", "first", "10.0.0.1", 60000, "zk1,zk2", 2181, "hdfs://nn:8020", "jt:8021", "cas:80",
				"es1:9300", "es", "crawler", 8080);
		services.put("/meta/clusters/a", json(a));
		services.put("/meta/clusters/a/conf", json(conf("fs.defaultFS", "hdfs://nn:8020")));
		services.put("/meta/clusters/b", json(new ClusterInfo("b", null, "10.0.0.2", 60000, "zk3", 2181, null, null, null, null,
				null, null, null)));
		ClusterServiceClient client = new ClusterServiceClient();
		client.setRestApiRootUri(services.uri());
		try {
			// Both clusters put under the clusters path are listed, a before b.
			assertEquals(Arrays.asList("a", "b"), client.getClusteNames());
			assertEquals(a, client.getClusterInfo("a"));
			assertEquals("hdfs://nn:8020", client.getConfiguration("a").get("fs.defaultFS"));
			// a missing cluster is a 404, which the client turns into null
			assertNull(client.getClusterInfo("c"));
			// Cluster b has no conf entry, so its configuration is null.
			assertNull(client.getConfiguration("b"));
		} finally {
			client.close();
		}
	}

	@Test
	public void collections() throws Exception {
		CollectionInfo web = new CollectionInfo();
		web.setName("web");
		web.setClusterName("a");
		web.setUrlCanonicalizationRules(Arrays.asList("strip-www", "lower-host"));
		SchemaInfo schema = new SchemaInfo();
		schema.setName("web");
		schema.setViews(Arrays.asList("text", "links"));
		services.put("/meta/collections/a/web", json(web));
		services.put("/meta/collections/a/web/schema", json(schema));
		services.put("/meta/collections/a/web/index", json(conf("index.shards", "4")));
		services.put("/meta/collections/a/web/index/resources", json(conf("index.name", "web-resources")));
		services.put("/meta/collections/a/web/index/items", json(conf("index.name", "web-items")));
		// An empty CollectionInfo is enough for news to be listed by name.
		services.put("/meta/collections/a/news", json(new CollectionInfo()));
		CollectionServiceClient client = new CollectionServiceClient();
		client.setRestApiRootUri(services.uri());
		try {
			// news is listed before web, though web was put first.
			assertEquals(Arrays.asList("news", "web"), client.getCollectionNames("a"));
			CollectionInfo read = client.getCollectionInfo("a", "web");
			assertEquals("a", read.getClusterName());
			assertEquals(web.getUrlCanonicalizationRules(), read.getUrlCanonicalizationRules());
			assertEquals(schema.getViews(), client.getSchemaInfo("a", "web").getViews());
			assertEquals("4", client.getIndexSettings("a", "web").get("index.shards"));
			assertEquals("web-resources", client.getResourcesIndexSettings("a", "web").get("index.name"));
			assertEquals("web-items", client.getItemsIndexSettings("a", "web").get("index.name"));
			// No sources index entry was stored, so its settings are null, while resources and
			// items each come from their own path.
			assertNull(client.getSourcesIndexSettings("a", "web"));
			assertNull(client.getCollectionInfo("a", "blogs"));
		} finally {
			client.close();
		}
	}

	@Test
	public void dashboardCachesClusterCollectionAndCrawl() throws Exception {
		CollectionInfo web = new CollectionInfo();
		web.setName("web");
		services.put("/meta/clusters/a", json(new ClusterInfo("a", null, "10.0.0.1", 60000, "zk1", 2181, null, null, null, null, null,
				null, null)));
		services.put("/meta/collections/a/web", json(web));
		services.put("/meta/collections/a/web/search/content", "{}");
		services.put("/meta/crawls/a/news", "{\"crawl_id\":\"news\"}");
		DashboardServiceClient dashboard = new DashboardServiceClient(new URL(services.uri()));
		// Wraps the dashboard client in a cache; both 60000 arguments are long enough that the
		// entries read below stay cached for the whole test.
		CachedDashboardServiceClient cached = new CachedDashboardServiceClient(dashboard, 60000, 60000);
		try {
			assertEquals(Arrays.asList("a"), cached.getClusteNames());
			// Reads, through the cache, the IP that was passed when the cluster entry was stored.
			assertEquals("10.0.0.1", cached.getClusterInfo("a").getHbaseMasterIp());
			assertEquals(Arrays.asList("web"), cached.getCollectionNames("a"));
			assertEquals("web", cached.getCollectionInfo("a", "web").getName());
			assertNotNull(cached.getResourcesSearchableFields("a", "web"));
			assertEquals("news", cached.getCrawlAPI().getCrawlInfo("a", "news").crawl_id);
			// the second call is served from the cache
			web.setName("renamed");
			services.put("/meta/collections/a/web", json(web));
			assertEquals("web", cached.getCollectionInfo("a", "web").getName());
			// The uncached client sees the new name, which shows that the stale value above came
			// from the cache, not the service.
			assertEquals("renamed", dashboard.getCollectionInfo("a", "web").getName());
		} finally {
			// Only the crawl client of the dashboard is closed here.
			dashboard.getCrawlAPI().close();
		}
	}

	@Test
	public void authSignedRequests() throws Exception {
		Roles roles = new Roles();
		roles.setRoles(EnumSet.of(Role.read, Role.write));
		services.put("/meta/auth/keys/k1", json(new ApiKeyInfo()));
		services.put("/meta/auth/roles/k1/a/collections/web", json(roles));
		// Registers secret s3cret for k1; the forged client signs with a different secret.
		services.addKey("k1", "s3cret");
		AuthServiceClient client = new AuthServiceClient();
		client.setRestApiRootUri(services.uri());
		client.useCredentials(new APICredentials("k1", "s3cret"));
		AuthServiceClient forged = new AuthServiceClient();
		forged.setRestApiRootUri(services.uri());
		forged.useCredentials(new APICredentials("k1", "guess"));
		try {
			assertNotNull(client.getApiKeyInfo("k1"));
			// An unknown key reads as null rather than as an error.
			assertNull(client.getApiKeyInfo("k2"));
			// A cache over the signed client; the roles call below fills it before the stored
			// roles are replaced.
			CachedAuthServiceClient cached = new CachedAuthServiceClient(client, 60000, 60000);
			assertEquals(EnumSet.of(Role.read, Role.write), cached.getRoles("k1", "a", Domain.collections, "web"));
			// within the refresh time the cache answers, not the service
			services.put("/meta/auth/roles/k1/a/collections/web", json(new Roles()));
			assertEquals(EnumSet.of(Role.read, Role.write), cached.getRoles("k1", "a", Domain.collections, "web"));
			// The plain client reads the emptied roles as an empty set, not null.
			assertEquals(EnumSet.noneOf(Role.class), client.getRoles("k1", "a", Domain.collections, "web"));
			try {
				forged.getApiKeyInfo("k1");
				fail("a request signed with the wrong secret must fail");
			} catch (WebApplicationException e) {
				// A wrong signature surfaces as a WebApplicationException carrying status 401,
				// instead of the null returned for a missing key.
				assertEquals(401, e.getResponse().getStatus());
			}
		} finally {
			client.close();
			forged.close();
		}
	}

	@Test
	public void jobMonitoring() throws Exception {
		JobMonitoringServiceClient client = new JobMonitoringServiceClient();
		client.setRestApiRootUri(services.uri());
		// Started and then closed at once, so its uri points to a service that no longer answers.
		MetaServices gone = new MetaServices();
		gone.close();
		JobMonitoringServiceClient offline = new JobMonitoringServiceClient();
		offline.setRestApiRootUri(gone.uri());
		try {
			// The first status is overwritten: the stored job record holds SUCCEEDED afterwards.
			client.submitWorkflowJobStatus("0000001-W", "RUNNING");
			WorkflowJobStatus status = client.submitWorkflowJobStatus("0000001-W", "SUCCEEDED");
			assertEquals("0000001-W", status.getJobId());
			assertEquals("SUCCEEDED", status.getStatus());
			// The status call also stores the record under the job id path.
			assertTrue(services.get("/meta/jobs/0000001-W").contains("\"SUCCEEDED\""));
			// a node's first report is its start, the next one its end
			WorkflowJobStartAndEndEvent start = client.submitWorkflowJobStartAndEndEvent("0000001-W", "load", "RUNNING");
			assertNotNull(start.getStartTime());
			assertNull(start.getEndTime());
			WorkflowJobStartAndEndEvent end = client.submitWorkflowJobStartAndEndEvent("0000001-W", "load", "OK");
			assertEquals("load", end.getNodeId());
			assertEquals("OK", end.getStatus());
			// The end event keeps the start time of the first report and adds an end time no
			// earlier than it.
			assertEquals(start.getStartTime(), end.getStartTime());
			assertTrue(end.getEndTime() >= end.getStartTime());
			assertTrue(client.submitJobTrackerJobId("0000001-W", "job_201401_0007"));
			// The tracker id is stored under the job's _jobTrackerId sub-path.
			assertTrue(services.get("/meta/jobs/0000001-W/_jobTrackerId").contains("\"job_201401_0007\""));
			// the client is lenient: a failed call counts and yields null or false
			assertNull(offline.submitWorkflowJobStatus("0000001-W", "KILLED"));
			assertFalse(offline.submitJobTrackerJobId("0000001-W", "job_201401_0008"));
			// Each of the two failed calls adds one to the failure count.
			assertEquals(2, offline.getCallFailures());
		} finally {
			client.close();
			offline.close();
		}
	}

	@Test
	public void storeMonitoring() throws Exception {
		StoreMonitoringServiceClient client = new StoreMonitoringServiceClient();
		client.setRestApiRootUri(services.uri());
		try {
			client.notifyNewContent("a", "crawl1", "warc", "part-00001.warc.gz");
			// notifyNewContent returns nothing, so success is read from a zero failure count and
			// from the stored entry holding the crawl name.
			assertEquals(0, client.getCallFailures());
			assertTrue(services.get("/meta/stores/a/crawl1/warc/part-00001.warc.gz").contains("\"crawl1\""));
		} finally {
			client.close();
		}
	}

	@Test
	public void aidaSignedExtract() throws Exception {
		// Registers the key and secret the client signs with.
		services.addKey("k1", "s3cret");
		AIDAServiceClient client = new AIDAServiceClient();
		client.setRestApiRootUri(services.uri());
		client.useCredentials(new APICredentials("k1", "s3cret"));
		String text = "Angela Merkel met Obama in Berlin.";
		try {
			assertTrue(client.ping());
			// The 0.6 argument acts as the score threshold that the entity count below depends on.
			MentionsAndEntities found = client.extract(text, 10000L, 0.6, "doc1");
			// Three mentions are found, in order of position: the third begins where Berlin
			// begins.
			assertEquals(3, found.getMentions().size());
			assertEquals("Obama", found.getMentions().get(1).getId());
			assertEquals(text.indexOf("Berlin"), found.getMentions().get(2).getBegin());
			// only the two-word name scores above 0.6
			assertEquals(1, found.getEntities().size());
			ExtractedEntity merkel = found.getEntities().get(0);
			assertEquals("Angela_Merkel", merkel.getId());
			assertEquals("Angela Merkel".length(), merkel.getLength());
			// Two thirds, checked to within 1e-9 because it is a computed double.
			assertEquals(2 / 3.0, merkel.getScore(), 1e-9);
			// without options every entity comes back
			assertEquals(3, client.extract(text, null, null, null).getEntities().size());
		} finally {
			client.close();
		}
	}
}
