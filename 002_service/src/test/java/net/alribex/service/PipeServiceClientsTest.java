package net.alribex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import net.alribex.commons.searching.TermQuery;
import net.alribex.service.pipe.AgentServiceClient;
import net.alribex.service.pipe.PipeServiceClient;
import net.alribex.service.pipe.api.AgentInfo;
import net.alribex.service.pipe.api.DataSourceType;
import net.alribex.service.pipe.api.PipeInfo;

import org.junit.Test;

/**
 * The pipe and agent clients against the stand-in meta services.
 */
public class PipeServiceClientsTest extends StandInServicesTest {

	@Test
	public void pipes() throws Exception {
		PipeInfo pipe = new PipeInfo();
		pipe.setClusterName("a");
		pipe.setCollectionName("web");
		pipe.setQuery(new TermQuery("host", "example.org"));
		pipe.setApplicableSources(EnumSet.of(DataSourceType.content));
		pipe.setFetchNum(10);
		PipeInfo.Agent agent = new PipeInfo.Agent();
		agent.setAgentName("lang");
		agent.getParameters().put("minLength", "20");
		agent.setProjectedFeatures(Arrays.asList("language"));
		pipe.getAgents().add(agent);
		PipeServiceClient client = new PipeServiceClient();
		client.setRestApiRootUri(services.uri());
		try {
			// The UUID comes back on the returned pipe, and later calls use it as the key.
			PipeInfo created = client.createPipe(pipe);
			assertNotNull(created.getUuid());
			PipeInfo read = client.getPipeInfo(created.getUuid());
			assertEquals("web", read.getCollectionName());
			// The query has to come back as the same term query, whose string form is field:value.
			assertEquals("host:example.org", read.getQuery().toString());
			assertEquals(EnumSet.of(DataSourceType.content), read.getApplicableSources());
			assertEquals("20", read.getAgents().get(0).getParameters().get("minLength"));
			assertEquals(Arrays.asList("language"), read.getAgents().get(0).getProjectedFeatures());
			read.setFetchNum(5);
			// updatePipe returns the pipe as stored, so the new fetch number shows without a
			// second read.
			assertEquals(Integer.valueOf(5), client.updatePipe(created.getUuid(), read).getFetchNum());
			PipeInfo news = new PipeInfo();
			news.setCollectionName("news");
			PipeInfo second = client.createPipe(news);
			// Both pipes are listed, though the second was built with only a collection name.
			List<PipeInfo> pipes = client.getPipeList("someone");
			assertEquals(2, pipes.size());
			assertTrue(client.deletePipe(second.getUuid()));
			// A deleted pipe reads as null rather than failing.
			assertNull(client.getPipeInfo(second.getUuid()));
			// The one pipe left is the first, and it kept the fetch number 5 from the update.
			assertEquals(Integer.valueOf(5), client.getPipeList("someone").get(0).getFetchNum());
			// updating a pipe that is not there finds nothing
			assertNull(client.updatePipe(second.getUuid(), second));
		} finally {
			client.close();
		}
	}

	@Test
	public void agents() throws Exception {
		AgentInfo lang = new AgentInfo();
		lang.setName("lang");
		lang.setExtractorClassName("x.LanguageExtractor");
		lang.setDefaultParameters(Collections.singletonMap("minLength", "10"));
		AgentInfo.OutputFeatureInfo feature = new AgentInfo.OutputFeatureInfo();
		feature.setName("language");
		feature.setType("java.lang.String");
		lang.getOutputFeatures().add(feature);
		AgentInfo ner = new AgentInfo();
		ner.setName("ner");
		// The agents are served as the JSON the services send, made by json().
		services.put("/meta/agents/lang", json(lang));
		services.put("/meta/agents/ner", json(ner));
		AgentServiceClient client = new AgentServiceClient();
		client.setRestApiRootUri(services.uri());
		try {
			List<AgentInfo> agents = client.getAgentInfoList();
			assertEquals(2, agents.size());
			assertEquals("ner", agents.get(1).getName());
			AgentInfo read = client.getAgentInfo("lang");
			assertEquals("x.LanguageExtractor", read.getExtractorClassName());
			assertEquals("10", read.getDefaultParameters().get("minLength"));
			assertEquals("java.lang.String", read.getOutputFeatures().get(0).getType());
			// An unknown agent gives null, not an exception.
			assertNull(client.getAgentInfo("pos"));
		} finally {
			client.close();
		}
	}
}
