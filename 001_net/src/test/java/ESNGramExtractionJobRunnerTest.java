import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.alribex.LocalHBase;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.pipe.PipeEvaluatorTest;

import org.apache.hadoop.conf.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import restlocal.MetaServices;

/**
 * ESNGramExtractionJobRunner, and MapReduce with the ESMapRed spec: resources indexed in the test Elasticsearch by a view, as a load
 * indexes them, are read back through elasticsearch-hadoop over the node's HTTP port.
 */
public class ESNGramExtractionJobRunnerTest {

	/**
	 * The expected counts depend on these exact texts. "red apples" occurs twice in the first and
	 * once in the second, which gives 3 occurrences in 2 documents.
	 */
	private static final String[] TEXTS = { "Red apples, green apples and red apples.", "red apples pie", "green apples and green pears" };

	private static MetaServices services;

	@BeforeClass
	public static void index() throws Exception {
		Resource[] rows = new Resource[TEXTS.length];
		for (int i = 0; i < TEXTS.length; i++) {
			rows[i] = new Resource();
			rows[i].setKey("com.example.www/" + i + ".txt");
			ResourceVersion version = rows[i].createRowVersion(1000L);
			version.setStatusCode("200");
			version.setDetectedMime("text/plain");
			version.setQualifierValue("meta", "language", "en");
			version.setContent(TEXTS[i].getBytes("UTF-8"));
		}
		// The index name must match the es.resource that esMapRed passes to MapReduce.
		Configuration index = PipeEvaluatorTest.index("esgrams_resource", rows);
		services = new MetaServices();
		services.put("/meta/clusters/test/conf", PipeEvaluatorTest.json(PipeEvaluatorTest.hadoopConf(LocalHBase.conf())));
		// The collection path ends in "esgrams", which is the collection name that ngrams()
		// passes.
		services.put("/meta/collections/test/esgrams/index", PipeEvaluatorTest.json(PipeEvaluatorTest.hadoopConf(index)));
	}

	@AfterClass
	public static void stop() {
		services.close();
	}

	private static String ngrams(String dir, String... more) throws Exception {
		return HBaseNGramExtractionJobRunnerTest.ngrams("ESNGramExtractionJobRunner", services, "esgrams", dir, more);
	}

	@Test
	public void countsBigramsOfTheIndexAndOfWhatAQueryFinds() throws Exception {
		// bigrams seen at least twice ("and" is a stop word), then the token and document totals
		assertEquals("red apples\t3\t2\ngreen apples\t2\t2\napples green\t2\t2\n_IM_LANG_MODEL_TOTAL_\t13\t3\n", ngrams("esgrams"));
		// The query "red" matches only the first two texts. Without the stop word "and", they have
		// 6 + 3 = 9 tokens in 2 documents. All three texts together have 6 + 3 + 4 = 13 tokens.
		assertEquals("red apples\t3\t2\n_IM_LANG_MODEL_TOTAL_\t9\t2\n", ngrams("esgrams-red", "-q", "red"));
	}

	@Test
	public void esMapRedReadsTheIndex() throws Exception {
		// es.resource names the index and type that index() wrote.
		LocalHBase.Run run = LocalHBase.run("MapReduce", "-c", "net.alribex.mapred.ESMapRed", "-i", "/datasets/es", "-o",
				"/mapred/es", "-Pes.resource=esgrams_resource/resource", "-Pes.host=127.0.0.1");
		assertEquals(run.out, 0, run.status);
		// each map task (one a shard, each document in its own here) prints the fields of its first document
		for (String text : TEXTS) {
			assertTrue(run.out, run.out.contains("textContent: " + text + "\n"));
		}
	}
}
