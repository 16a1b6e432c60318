package net.alribex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.EnumSet;

import javax.ws.rs.WebApplicationException;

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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import restlocal.MetaServices;

import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.api.json.JSONJAXBContext;

/**
 * The cluster, collection and auth clients against the stand-in meta services: what is stored
 * there is what the clients read back.
 */
public class MetaServiceClientsTest {

	private MetaServices services;

	@Before
	public void start() throws Exception {
		services = new MetaServices();
	}

	@After
	public void stop() {
		services.close();
	}

	/** The JSON the services send: JAXB in the natural notation, as the clients read it. */
	private static String json(Object o) throws Exception {
		StringWriter out = new StringWriter();
		new JSONJAXBContext(JSONConfiguration.natural().build(), o.getClass()).createJSONMarshaller().marshallToJSON(o, out);
		return out.toString();
	}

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
		ClusterInfo a = new ClusterInfo("a", "first", "10.0.0.1", 60000, "zk1,zk2", 2181, "hdfs://nn:8020", "jt:8021", "cas:80",
				"es1:9300", "es", "crawler", 8080);
		services.put("/meta/clusters/a", json(a));
		services.put("/meta/clusters/a/conf", json(conf("fs.defaultFS", "hdfs://nn:8020")));
		services.put("/meta/clusters/b", json(new ClusterInfo("b", null, "10.0.0.2", 60000, "zk3", 2181, null, null, null, null,
				null, null, null)));
		ClusterServiceClient client = new ClusterServiceClient();
		client.setRestApiRootUri(services.uri());
		try {
			assertEquals(Arrays.asList("a", "b"), client.getClusteNames());
			assertEquals(a, client.getClusterInfo("a"));
			assertEquals("hdfs://nn:8020", client.getConfiguration("a").get("fs.defaultFS"));
			// a missing cluster is a 404, which the client turns into null
			assertNull(client.getClusterInfo("c"));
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
		services.put("/meta/collections/a/news", json(new CollectionInfo()));
		CollectionServiceClient client = new CollectionServiceClient();
		client.setRestApiRootUri(services.uri());
		try {
			assertEquals(Arrays.asList("news", "web"), client.getCollectionNames("a"));
			CollectionInfo read = client.getCollectionInfo("a", "web");
			assertEquals("a", read.getClusterName());
			assertEquals(web.getUrlCanonicalizationRules(), read.getUrlCanonicalizationRules());
			assertEquals(schema.getViews(), client.getSchemaInfo("a", "web").getViews());
			assertEquals("4", client.getIndexSettings("a", "web").get("index.shards"));
			assertEquals("web-resources", client.getResourcesIndexSettings("a", "web").get("index.name"));
			assertEquals("web-items", client.getItemsIndexSettings("a", "web").get("index.name"));
			assertNull(client.getSourcesIndexSettings("a", "web"));
			assertNull(client.getCollectionInfo("a", "blogs"));
		} finally {
			client.close();
		}
	}

	@Test
	public void authSignedRequests() throws Exception {
		Roles roles = new Roles();
		roles.setRoles(EnumSet.of(Role.read, Role.write));
		services.put("/meta/auth/keys/k1", json(new ApiKeyInfo()));
		services.put("/meta/auth/roles/k1/a/collections/web", json(roles));
		services.addKey("k1", "s3cret");
		AuthServiceClient client = new AuthServiceClient();
		client.setRestApiRootUri(services.uri());
		client.useCredentials(new APICredentials("k1", "s3cret"));
		AuthServiceClient forged = new AuthServiceClient();
		forged.setRestApiRootUri(services.uri());
		forged.useCredentials(new APICredentials("k1", "guess"));
		try {
			assertNotNull(client.getApiKeyInfo("k1"));
			assertNull(client.getApiKeyInfo("k2"));
			CachedAuthServiceClient cached = new CachedAuthServiceClient(client, 60000, 60000);
			assertEquals(EnumSet.of(Role.read, Role.write), cached.getRoles("k1", "a", Domain.collections, "web"));
			// within the refresh time the cache answers, not the service
			services.put("/meta/auth/roles/k1/a/collections/web", json(new Roles()));
			assertEquals(EnumSet.of(Role.read, Role.write), cached.getRoles("k1", "a", Domain.collections, "web"));
			assertEquals(EnumSet.noneOf(Role.class), client.getRoles("k1", "a", Domain.collections, "web"));
			try {
				forged.getApiKeyInfo("k1");
				fail("a request signed with the wrong secret must fail");
			} catch (WebApplicationException e) {
				assertEquals(401, e.getResponse().getStatus());
			}
		} finally {
			client.close();
			forged.close();
		}
	}
}
