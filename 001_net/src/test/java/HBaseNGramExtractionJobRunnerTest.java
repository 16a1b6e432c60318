import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import net.alribex.LocalHBase;
import net.alribex.hbase.Collection;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;
import net.alribex.service.api.HadoopConf;
import net.alribex.utils.HBaseUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import restlocal.MetaServices;

import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.api.json.JSONJAXBContext;

/**
 * HBaseNGramExtractionJobRunner submits an n-gram job over a collection table, with the Hadoop conf the cluster
 * service serves, and the job writes the n-grams of at least the minimum frequency with their tf and df.
 */
public class HBaseNGramExtractionJobRunnerTest {

	private static MetaServices services;

	@BeforeClass
	public static void fillTableAndCluster() throws Exception {
		Configuration local = LocalHBase.conf();
		ResourceColl coll = new ResourceColl(local);
		// the resource families plus the baseline family a text view writes
		HTableDescriptor desc = Collection.createInitialHTableDescriptor("ngrams");
		desc.addFamily(HBaseUtils.getDefaultColumnDescriptor("baseline"));
		new HBaseAdmin(local).createTable(desc);
		coll.useTable("ngrams");
		put(coll, "com.example.www/a.html", "Red apples, green apples and red apples.", "en");
		put(coll, "com.example.www/b.html", "red apples pie", "en");
		put(coll, "fr.example.www/c.html", "red apples et red apples", "fr");

		HadoopConf conf = new HadoopConf();
		// Only these properties are served, and they point the submitted job at the same local
		// ZooKeeper, file system and framework as the test.
		for (String name : new String[] { "hbase.zookeeper.quorum", "hbase.zookeeper.property.clientPort", "fs.defaultFS",
				"mapreduce.framework.name", "hadoop.tmp.dir" }) {
			HadoopConf.Property p = new HadoopConf.Property();
			p.setName(name);
			p.setValue(local.get(name));
			conf.getProperties().add(p);
		}
		StringWriter json = new StringWriter();
		new JSONJAXBContext(JSONConfiguration.natural().build(), HadoopConf.class).createJSONMarshaller().marshallToJSON(conf, json);
		services = new MetaServices();
		// The path holds the cluster name that the runner gets with -c test.
		services.put("/meta/clusters/test/conf", json.toString());
	}

	@AfterClass
	public static void stop() {
		services.close();
	}

	private static void put(ResourceColl coll, String key, String text, String language) throws Exception {
		Resource res = new Resource();
		res.setKey(key);
		RowSchema schema = new RowSchema();
		schema.addQualifier("textContent", "baseline", String.class);
		res.addToSchema(schema, true);
		ResourceVersion version = res.createRowVersion(1000L);
		version.setRawQualifierValue("baseline", "textContent", Bytes.toBytes(text));
		version.setRawQualifierValue("meta", "language", Bytes.toBytes(language));
		coll.putRow(res);
	}

	private static String ngrams(String dir, String... more) throws Exception {
		return ngrams("HBaseNGramExtractionJobRunner", services, "ngrams", dir, more);
	}

	/**
	 * Runs an n-gram runner on the collection of cluster "test" with bigrams of frequency 2 and more, waits for the job
	 * and returns what it wrote (uncompressed, if the job gzipped it).
	 */
	static String ngrams(String runner, MetaServices services, String collection, String dir, String... more) throws Exception {
		File out = new File(LocalHBase.root(), "exchange/" + dir);
		// -n 2 makes bigrams and -f 2 sets the minimum frequency.
		String[] args = { "-a", services.uri(), "-c", "test", "-i", collection, "-o", "/exchange/" + dir, "-n", "2", "-f", "2", "-r", "1" };
		// copyOf pads with nulls, which the arraycopy below overwrites with the extra options.
		String[] all = Arrays.copyOf(args, args.length + more.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		LocalHBase.Run run = LocalHBase.run(runner, all);
		assertTrue(run.out, run.out.contains("n-gram extraction job was successfully submitted.\nID: job_"));
		// the runner does not wait for the job
		for (int i = 0; i < 600 && !new File(out, "_SUCCESS").exists(); i++) {
			Thread.sleep(100);
		}
		// The file name is used as the job writes it; -z makes a .gz of it.
		File gz = new File(out, "NGRAMnull-r-00000.gz");
		return gz.exists() ? IOUtils.toString(new GZIPInputStream(new FileInputStream(gz)), "UTF-8")
				: FileUtils.readFileToString(new File(out, "NGRAMnull-r-00000"), "UTF-8");
	}

	@Test
	public void countsBigramsOfTheTable() throws Exception {
		// bigrams seen at least twice ("and", "et" are stop words), then the token and document totals
		assertEquals("red apples\t5\t3\napples red\t2\t2\n_IM_LANG_MODEL_TOTAL_\t13\t3\n", ngrams("ngrams"));
	}

	@Test
	public void countsBigramsPerLanguageIntoAGzipFile() throws Exception {
		// "apples red" is seen once in each language: below the minimum there, so not in the "_all" line either
		assertEquals("en\tred apples\t3\t2\nfr\tred apples\t2\t1\n_all\tred apples\t5\t3\n"
				+ "en\t_IM_LANG_MODEL_TOTAL_\t9\t2\nfr\t_IM_LANG_MODEL_TOTAL_\t4\t1\n_all\t_IM_LANG_MODEL_TOTAL_\t13\t3\n",
				ngrams("bylanguage", "-l", "-z"));
	}

	@Test
	public void countsUnigramsAndBigramsWithVariableLength() throws Exception {
		// each n-gram with its prefixes: a unigram counts every occurrence of its term; frequencies only
		assertEquals("red apples\t5\nred\t5\napples red\t2\napples\t6\n_IM_LANG_MODEL_TOTAL_\t13\n", ngrams("variable", "-v"));
	}
}
