/*
 * Checks the Aggregate tool end to end on a local HBase. Three resource rows are stored. An
 * aggregation view that groups by mime, with a page count and a byte sum, is imported from JSON.
 * The view is then listed, computed and printed in process, and computed again as a MapReduce job
 * whose output file is read back. Aggregate's static option fields are reset before each run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import net.alribex.LocalHBase;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Aggregate imports and lists an aggregation view and runs it locally and as MR. */
public class AggregateTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Stores one row under key with a single version stamped 1000, status 200 and the given mime.
	 * Length is the character count, which equals the byte count for these ASCII contents, and it
	 * is the value the Sum aggregator adds up.
	 */
	private static void put(ResourceColl coll, String key, String mime, String content) throws Exception {
		Resource res = new Resource();
		res.setKey(key);
		ResourceVersion version = res.createRowVersion(1000L);
		version.setStatusCode("200");
		version.setMime(mime);
		version.setContent(content.getBytes("UTF-8"));
		version.setLength(content.length());
		coll.putRow(res);
	}

	/** Each bin/im run is a new JVM: the options Aggregate keeps in static fields start unset. */
	private static LocalHBase.Run run(String... args) throws Exception {
		// Without this reset, a -p or -m flag given to an earlier run in this test would still be
		// set for the next one.
		for (String name : new String[] { "operation", "printResults", "runWithMapReduce" }) {
			Field field = Class.forName("Aggregate").getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, name.equals("operation") ? null : Boolean.FALSE);
		}
		return LocalHBase.run("Aggregate", args);
	}

	/**
	 * Returns the first line containing part. When no line does, it returns an empty string, so
	 * the following contains checks fail with the whole output as their message instead of
	 * throwing.
	 */
	private static String line(String text, String part) {
		for (String line : text.split("\n")) {
			if (line.contains(part)) {
				return line;
			}
		}
		return "";
	}

	@Test
	public void definesListsAndComputesAnAggregationView() throws Exception {
		ResourceColl coll = new ResourceColl(LocalHBase.conf());
		coll.createTable("aggregated");
		// Expected groups: text/html has two pages of 10 and 20 characters, giving count 2 and sum
		// 30; text/plain has one page of 5, giving count 1 and sum 5.
		put(coll, "com.example.www/a.html", "text/html", "0123456789");
		put(coll, "com.example.www/b.html", "text/html", "01234567890123456789");
		put(coll, "com.example.www/c.txt", "text/plain", "01234");
		File def = tmp.newFile();
		Files.write(def.toPath(), ("{\"name\":\"bymime\",\"extractionView\":{\"name\":\"features\",\"extractorFactories\":["
				+ "{\"name\":\"res\",\"className\":\"net.alribex.extraction.impl.ResourceFeaturesExtractor\",\"rank\":1,"
				+ "\"filterFactory\":{\"name\":\"all\",\"className\":\"none\",\"components\":[]},\"projectedFields\":["
				+ "{\"fieldName\":\"mime\",\"fieldClass\":\"java.lang.String\"},{\"fieldName\":\"length\",\"fieldClass\":\"java.lang.Long\"}]}],"
				+ "\"outputPipeFactory\":{\"name\":\"none\",\"className\":\"net.alribex.views.outputpipe.PrintOutputPipe\"}},"
				+ "\"outputPipeFactory\":{\"name\":\"out\",\"className\":\"net.alribex.views.outputpipe.AggregationOutputPipe\"},"
				+ "\"aggregationKeys\":[{\"keyFeatures\":[{\"featureName\":\"mime\",\"featureType\":\"java.lang.String\"}],"
				+ "\"aggregators\":[{\"name\":\"pages\",\"className\":\"net.alribex.aggregation.Count\","
				+ "\"projectedFields\":[{\"fieldName\":\"count\",\"fieldClass\":\"java.lang.Integer\"}]},"
				+ "{\"name\":\"bytes\",\"className\":\"net.alribex.aggregation.Sum\","
				+ "\"projectedFields\":[{\"fieldName\":\"sum\",\"fieldClass\":\"java.lang.Long\"}],"
				+ "\"extractorParams\":[{\"key\":\"argumentFeature\",\"value\":\"length\"}]}]}]}").getBytes("UTF-8"));

		// -i imports the definition file into the table's schema under the name given by -v.
		LocalHBase.Run run = run("-t", "aggregated", "-i", def.getPath(), "-v", "bymime");
		assertTrue(run.out, run.out.contains("View: bymime has been added to the schema of aggregated"));
		run = run("-t", "aggregated", "-l");
		assertTrue(run.out, run.out.contains("View: bymime\n"));

		run = run("-t", "aggregated", "-v", "bymime", "-p");
		assertTrue(run.out, run.out.contains("Totals rows processed aggregated : 3"));
		String html = line(run.out, "\"groupingKey\":{\"mime\":\"text/html\"}");
		assertTrue(run.out, html.contains("{\"count\":\"2\"}") && html.contains("{\"sum\":\"30\"}"));
		String plain = line(run.out, "\"groupingKey\":{\"mime\":\"text/plain\"}");
		assertTrue(run.out, plain.contains("{\"count\":\"1\"}") && plain.contains("{\"sum\":\"5\"}"));

		// -m runs the same view as a MapReduce job writing under the local HBase root. Its single
		// reducer file must hold exactly two lines, one per mime group.
		run = run("-t", "aggregated", "-v", "bymime", "-m", "-o", "/mapred/aggregated");
		assertEquals(run.out, 0, run.status);
		String out = FileUtils.readFileToString(new File(LocalHBase.root(), "mapred/aggregated/part-r-00000"), "UTF-8");
		html = line(out, "\"groupingKey\":{\"mime\":\"text/html\"}");
		assertTrue(out, html.contains("{\"count\":\"2\"}") && html.contains("{\"sum\":\"30\"}"));
		assertEquals(out, 2, out.split("\n").length);
	}
}
