/*
 * Once per class, stores three HTML pages in an HBase collection, indexes their text in a local
 * Elasticsearch and publishes cluster, collection and agent settings at meta-service paths. Each
 * test builds the same pipe, whose query matches the two pages containing world. The first test
 * wires PipeEvaluator to service clients by hand, and the second drives the pipe and agent service
 * clients. The third runs PipeEvaluationJobRunner as a separate program and reads its JSON output
 * from disk.
 */
package net.alribex.pipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import net.alribex.LocalHBase;
import net.alribex.commons.searching.TermQuery;
import net.alribex.ftindex.FTFactory;
import net.alribex.ftindex.impl.StandardResourceDocument;
import eslocal.LocalES;
import net.alribex.ftindex.indexing.Indexer;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;
import net.alribex.service.api.HadoopConf;
import net.alribex.service.api.MapReduceJobStatus;
import net.alribex.service.cluster.ClusterServiceClient;
import net.alribex.service.collection.CollectionServiceClient;
import net.alribex.service.collection.api.CollectionInfo;
import net.alribex.service.pipe.AgentServiceClient;
import net.alribex.service.pipe.PipeServiceClient;
import net.alribex.service.pipe.api.AgentInfo;
import net.alribex.service.pipe.api.DataSourceType;
import net.alribex.service.pipe.api.PipeInfo;
import net.alribex.service.pipe.api.PipeOutput;
import net.alribex.utils.HostNameReverser;
import net.alribex.views.ExtractionView;
import net.alribex.views.ExtractionViewFactory;

import org.apache.hadoop.conf.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import restlocal.MetaServices;

import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.api.json.JSONJAXBContext;

/**
 * PipeEvaluator runs a pipe (a query on the collection's index and an agent) over resources of the test HBase indexed in
 * the test Elasticsearch, with cluster, collection and agent settings from the stand-in meta services; PipeEvaluationJobRunner
 * runs the same pipe as a MapReduce job; the stand-in pipe and agent services hand their clients' test and run calls to it.
 */
public class PipeEvaluatorTest {

	/**
	 * Marshals the object with Jersey's natural JSON notation, using a JAXB context built for that
	 * object's class.
	 */
	public static String json(Object o) throws Exception {
		StringWriter out = new StringWriter();
		new JSONJAXBContext(JSONConfiguration.natural().build(), o.getClass()).createJSONMarshaller().marshallToJSON(o, out);
		return out.toString();
	}

	public static HadoopConf hadoopConf(Configuration conf) {
		HadoopConf hconf = new HadoopConf();
		// Configuration is Iterable over its entries, so each property becomes one name/value
		// pair. For the index settings, made with new Configuration(false), that is just the seven
		// keys set there.
		for (Map.Entry<String, String> e : conf) {
			HadoopConf.Property p = new HadoopConf.Property();
			p.setName(e.getKey());
			p.setValue(e.getValue());
			hconf.getProperties().add(p);
		}
		return hconf;
	}

	private static ExtractionView view(String name, String className, String field, Configuration conf) throws Exception {
		ExtractionViewFactory factory = new ExtractionViewFactory("view");
		// The view is given as JSON: one extractor at rank 1 with a filter named all. It projects
		// the single field, typed Long when the field is indexed and String otherwise, and writes
		// through a FamilyOutputPipe factory named baseline.
		factory.decode("{\"name\":\"" + name + "\",\"extractorFactories\":[{\"name\":\"" + name + "\",\"className\":\"" + className
				+ "\",\"rank\":1,\"filterFactory\":{\"name\":\"all\",\"className\":\"none\",\"components\":[]},\"projectedFields\":"
				+ "[{\"fieldName\":\"" + field + "\",\"fieldClass\":\"java.lang." + ("indexed".equals(field) ? "Long" : "String")
				+ "\"}]}],\"outputPipeFactory\":{\"name\":\"baseline\",\"className\":\"net.alribex.views.outputpipe.FamilyOutputPipe\"}}");
		return factory.instantiateView(conf);
	}

	/**
	 * Creates the resources index name in the test Elasticsearch and indexes the rows with their text, as a load's views
	 * do; returns the index settings, as the collection service gives them.
	 */
	public static Configuration index(String name, Resource... rows) throws Exception {
		LocalES.start();
		Configuration index = new Configuration(false);
		// Every index key sits under this prefix. The read and write index names are the same, so
		// the documents written here are the ones later queried.
		String root = "im.platform.resource.";
		index.set(root + "ft.hosts", "127.0.0.1");
		index.set(root + "ft.clustername", LocalES.CLUSTER);
		index.set(root + "ft.engine", "ElasticSearch");
		index.set(root + "ft.indexname.write", name);
		index.set(root + "ft.indexname.read", name);
		index.set(root + "ft.indextype", "resource");
		index.set(root + "ft.docclass", StandardResourceDocument.class.getName());
		Indexer admin = FTFactory.newInstance(index, FTFactory.IndexType.resource).createIndexer();
		admin.createIndex();
		ExtractionView text = view("text", "net.alribex.extraction.impl.PlainTextExtractor", "textContent", index);
		ExtractionView ft = view("ft", "net.alribex.extraction.impl.FullTextIndexExtractor", "indexed", index);
		// For each row both schemas are added first. Then the text view runs before the ft view,
		// and each view's result is flushed and discarded before the next view or row.
		for (Resource res : rows) {
			res.addToSchema(text.getSchema(), true);
			res.addToSchema(ft.getSchema(), true);
			for (ExtractionView view : new ExtractionView[] { text, ft }) {
				view.processRow(res);
				view.getOutputPipe().flushResult();
				view.getOutputPipe().destroyExtractionResult();
			}
		}
		text.destroy();
		ft.destroy();
		// Refreshing makes the new documents visible to searches, which the tests run right after
		// this.
		admin.refreshIndex();
		admin.close();
		return index;
	}

	private static MetaServices services;

	@BeforeClass
	public static void fill() throws Exception {
		// the resources in HBase, and indexed with their text as a load's views do
		ResourceColl coll = new ResourceColl(LocalHBase.conf());
		// The table is named after the collection, which the meta services below register as piped
		// on cluster local.
		coll.createTable("piped");
		String[][] pages = { { "http://www.example.com/a.html", "<p>Hello world</p>" },
				{ "http://www.example.com/b.html", "<p>Other words</p>" },
				{ "http://www.example.org/c.html", "<p>Small world</p>" } };
		Resource[] rows = new Resource[pages.length];
		for (int i = 0; i < pages.length; i++) {
			Resource res = rows[i] = new Resource();
			res.setKey(pages[i][0]);
			// Every version has timestamp 1000, the one the test calls and the job output below
			// refer to.
			ResourceVersion version = res.createRowVersion(1000L);
			version.setStatusCode("200");
			version.setMime("text/html");
			version.setDetectedMime("text/html");
			// the normalised URL a load keeps in meta:url, which the index holds and the pipe fetches by
			version.setQualifierValue("meta", "url", pages[i][0]);
			version.setContent(("<html><body>" + pages[i][1] + "</body></html>").getBytes("UTF-8"));
			coll.putRow(res);
		}
		Configuration index = index("piped", rows);

		services = new MetaServices();
		// These paths hold the cluster configuration, the collection info, the collection's
		// resources index settings and the agent definition that the clients below look up.
		services.put("/meta/clusters/local/conf", json(hadoopConf(LocalHBase.conf())));
		CollectionInfo web = new CollectionInfo();
		web.setName("piped");
		web.setClusterName("local");
		web.setUrlCanonicalizationRules(Arrays.asList("REMOVE_USERNAME_PASSWORD"));
		services.put("/meta/collections/local/piped", json(web));
		services.put("/meta/collections/local/piped/index/resources", json(hadoopConf(index)));
		AgentInfo agent = new AgentInfo();
		// an extractor that names the columns it reads, which are the ones the pipe fetches
		agent.setName("html");
		agent.setExtractorClassName("net.alribex.extraction.impl.HTMLTextExtractor");
		agent.setFamilyName("baseline");
		AgentInfo.OutputFeatureInfo feature = new AgentInfo.OutputFeatureInfo();
		feature.setName("textContent");
		feature.setType("java.lang.String");
		agent.getOutputFeatures().add(feature);
		services.put("/meta/agents/html", json(agent));
	}

	@AfterClass
	public static void stop() {
		services.close();
	}

	/**
	 * Each call returns a fresh pipe with uuid p1 querying textContent for world. It matches
	 * a.html (Hello world) and c.html (Small world) but not b.html (Other words), and fetchNum 10
	 * is above the three rows, so it never cuts results here.
	 */
	private static PipeInfo pipe() {
		PipeInfo pipe = new PipeInfo();
		pipe.setUuid("p1");
		pipe.setClusterName("local");
		pipe.setCollectionName("piped");
		pipe.setQuery(new TermQuery("textContent", "world"));
		pipe.setApplicableSources(EnumSet.of(DataSourceType.content));
		pipe.setFetchNum(10);
		PipeInfo.Agent pipeAgent = new PipeInfo.Agent();
		pipeAgent.setAgentName("html");
		pipeAgent.setProjectedFeatures(Arrays.asList("textContent"));
		pipe.getAgents().add(pipeAgent);
		return pipe;
	}

	@Test
	public void runsAPipeOverTheResourcesItsQueryFinds() throws Exception {
		PipeEvaluator evaluator = new PipeEvaluator();
		ClusterServiceClient clusters = new ClusterServiceClient();
		clusters.setRestApiRootUri(services.uri());
		CollectionServiceClient collections = new CollectionServiceClient();
		collections.setRestApiRootUri(services.uri());
		AgentServiceClient agents = new AgentServiceClient();
		agents.setRestApiRootUri(services.uri());
		evaluator.setClusterService(clusters);
		evaluator.setCollectionService(collections);
		evaluator.setAgentService(agents);
		// All three service clients point at the same meta-service root. The mapper shapes each
		// result as a map holding url and one entry per agent, as read below.
		evaluator.setMapper(new DefaultPipeOutputDataMapper());

		PipeInfo pipe = pipe();
		PipeOutput output = evaluator.run(pipe, null, null, null, null);
		assertEquals(output.getResults().toString(), 2, output.getResults().size());
		// The test does not fix the order of results, so each row is checked to be one of the two
		// matching pages.
		for (Map row : output.getResults()) {
			String url = (String) row.get("url");
			assertTrue(row.toString(), url.contains("a.html") || url.contains("c.html"));
			assertTrue(row.toString(), ((Map) row.get("html")).get("textContent").toString().contains("world"));
		}
	}

	@Test
	public void thePipeAndAgentServicesHandTheirCallsToTheEngine() throws Exception {
		// a source of the collection's source database, with two items
		HTableDescriptor table = new HTableDescriptor("piped_sourcedb");
		table.addFamily(new HColumnDescriptor("items").setMaxVersions(10));
		new HBaseAdmin(LocalHBase.conf()).createTable(table);
		HTable sources = new HTable(LocalHBase.conf(), "piped_sourcedb");
		String[] items = { "http://www.example.com/a.html", "http://www.example.org/c.html" };
		for (int i = 0; i < items.length; i++) {
			sources.put(new Put(Bytes.toBytes(HostNameReverser.reverse("http://www.example.com/feed"))).add(Bytes.toBytes("items"),
					Bytes.toBytes("url"), 100L + i, Bytes.toBytes((100L + i) + "::" + items[i])));
		}
		sources.close();
		PipeServiceClient pipes = new PipeServiceClient();
		pipes.setRestApiRootUri(services.uri());
		AgentServiceClient agents = new AgentServiceClient();
		agents.setRestApiRootUri(services.uri());
		try {
			String uuid = pipes.createPipe(pipe()).getUuid();
			// testPipe extracts one resource at version 1000, and the HTML extractor returns its
			// text without the p tags.
			Map tested = pipes.testPipe(uuid, "http://www.example.com/a.html", 1000L);
			assertEquals("Hello world", ((Map) tested.get("html")).get("textContent"));
			// With 1 as the count, only one of the two matches is returned.
			PipeOutput output = pipes.run(uuid, 1, null, null, null);
			assertEquals(1, output.getResults().size());
			assertTrue(output.getEnd().getTime() >= output.getStart().getTime());

			String job = pipes.startJob(uuid);
			// The status is read right after startJob with no wait, so the job must have finished
			// by the time getJobInfo answers.
			assertEquals(MapReduceJobStatus.SUCCEEDED, pipes.getJobInfo(uuid, job).getStatus());
			assertEquals(job, pipes.listJobs(uuid).get(0).getJobUuid());
			assertNotNull(pipes.listOutputFiles(uuid, job));
			String results = IOUtils.toString(pipes.getOutputFile(uuid, job, "results.json"), "UTF-8");
			assertTrue(results, results.contains("\"textContent\":\"Small world\"") && !results.contains("Other words"));
			// The subscription is stored in the meta services under the job's path, so it can be
			// read back there directly and is gone after unsubscribing.
			String subscription = pipes.subscribeJobStatusReport(uuid, job, "http://127.0.0.1:1/reports", "k1", true);
			String subscriptionPath = "/meta/pipes/" + uuid + "/jobs/" + job + "/subscriptions/" + subscription;
			assertTrue(services.get(subscriptionPath).contains("\"receiveProgressReport\":true"));
			pipes.unsubscribeJobStatusReport(uuid, job, subscription);
			assertNull(services.get(subscriptionPath));
			// a job that has ended keeps its status
			pipes.cancelJob(uuid, job);
			assertEquals(MapReduceJobStatus.SUCCEEDED, pipes.getJobInfo(uuid, job).getStatus());

			Map extracted = agents.testAgent("html", "local", "piped", "http://www.example.org/c.html", 1000L, null);
			assertEquals("Small world", extracted.get("textContent"));
			// HBase returns newer versions first, so item 0 is c.html at 101 and item 1 is a.html
			// at 100; the limit of 2 takes both.
			List<Map> fromSource = agents.testAgentWithSource("html", "local", "piped", "http://www.example.com/feed", 1000L, 2,
					Arrays.asList("textContent"));
			assertEquals(2, fromSource.size());
			assertEquals("Hello world", fromSource.get(1).get("textContent"));
		} finally {
			pipes.close();
			agents.close();
		}
	}

	@Test
	public void theJobRunnerWritesTheAgentsOutputAsJson() throws Exception {
		PipeServiceClient pipes = new PipeServiceClient();
		pipes.setRestApiRootUri(services.uri());
		String uuid = pipes.createPipe(pipe()).getUuid();
		pipes.close();
		// Runs the job runner as its own program with the meta-service root, the pipe uuid, json
		// output and 1 as -n. A zero exit status is checked before any output exists.
		LocalHBase.Run run = LocalHBase.run("PipeEvaluationJobRunner", "-r", services.uri(), "-u", uuid, "-t", "json", "-n", "1");
		assertEquals(run.out, 0, run.status);
		// the job runs on after submission: wait for its output
		File out = null;
		// Polls every 100 ms, for up to 60 s, for a _SUCCESS marker in a directory whose path
		// contains the pipe uuid; that directory holds the output.
		for (int i = 0; i < 600 && out == null; i++) {
			for (File f : FileUtils.listFiles(LocalHBase.root(), null, true)) {
				if (f.getPath().contains(uuid) && f.getName().equals("_SUCCESS")) {
					out = f.getParentFile();
				}
			}
			Thread.sleep(100);
		}
		StringBuilder json = new StringBuilder();
		// Output parts whose names start with JSON are concatenated, since results can be spread
		// over several files.
		for (File f : FileUtils.listFiles(out, null, true)) {
			if (f.getName().startsWith("JSON")) {
				json.append(FileUtils.readFileToString(f, "UTF-8"));
			}
		}
		// Each result is one JSON object per line, with url, timestamp and one entry per agent in
		// this key order.
		assertTrue(json.toString(), json.toString().contains(
				"{\"url\":\"http://www.example.com/a.html\",\"timestamp\":1000,\"html\":{\"textContent\":\"Hello world\"}}\n"));
		assertTrue(json.toString(), json.toString().contains("\"html\":{\"textContent\":\"Small world\"}"));
		assertTrue(json.toString(), !json.toString().contains("Other words"));
	}
}
