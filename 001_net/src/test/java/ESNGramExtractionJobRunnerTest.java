import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import net.alribex.LocalHBase;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.pipe.PipeEvaluatorTest;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import restlocal.MetaServices;

/**
 * Jobs N1 (ES source) and M2 with the ESMapRed spec: resources indexed in the test Elasticsearch by a view, as a load
 * indexes them, are read back through elasticsearch-hadoop over the node's HTTP port.
 */
public class ESNGramExtractionJobRunnerTest {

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
		Configuration index = PipeEvaluatorTest.index("esgrams_resource", rows);
		services = new MetaServices();
		services.put("/meta/clusters/test/conf", PipeEvaluatorTest.json(PipeEvaluatorTest.hadoopConf(LocalHBase.conf())));
		services.put("/meta/collections/test/esgrams/index", PipeEvaluatorTest.json(PipeEvaluatorTest.hadoopConf(index)));
	}

	@AfterClass
	public static void stop() {
		services.close();
	}

	/** Runs the runner on the collection with bigrams of frequency 2 and more, waits for the job and returns what it wrote. */
	private static String ngrams(String dir, String... more) throws Exception {
		File out = new File(LocalHBase.root(), "exchange/" + dir);
		String[] args = { "-a", services.uri(), "-c", "test", "-i", "esgrams", "-o", "/exchange/" + dir, "-n", "2", "-f", "2", "-r", "1" };
		String[] all = Arrays.copyOf(args, args.length + more.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		LocalHBase.Run run = LocalHBase.run("ESNGramExtractionJobRunner", all);
		assertTrue(run.out, run.out.contains("n-gram extraction job was successfully submitted.\nID: job_"));
		// the runner does not wait for the job
		for (int i = 0; i < 600 && !new File(out, "_SUCCESS").exists(); i++) {
			Thread.sleep(100);
		}
		return FileUtils.readFileToString(new File(out, "NGRAMnull-r-00000"), "UTF-8");
	}

	@Test
	public void countsBigramsOfTheIndexAndOfWhatAQueryFinds() throws Exception {
		// bigrams seen at least twice ("and" is a stop word), then the token and document totals
		assertEquals("red apples\t3\t2\ngreen apples\t2\t2\napples green\t2\t2\n_IM_LANG_MODEL_TOTAL_\t13\t3\n", ngrams("esgrams"));
		assertEquals("red apples\t3\t2\n_IM_LANG_MODEL_TOTAL_\t9\t2\n", ngrams("esgrams-red", "-q", "red"));
	}

	@Test
	public void esMapRedReadsTheIndex() throws Exception {
		LocalHBase.Run run = LocalHBase.run("MapReduce", "-c", "net.alribex.mapred.ESMapRed", "-i", "/datasets/es", "-o",
				"/mapred/es", "-Pes.resource=esgrams_resource/resource", "-Pes.host=127.0.0.1");
		assertEquals(run.out, 0, run.status);
		// each map task (one a shard, each document in its own here) prints the fields of its first document
		for (String text : TEXTS) {
			assertTrue(run.out, run.out.contains("textContent: " + text + "\n"));
		}
	}
}
