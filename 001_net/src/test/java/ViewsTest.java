/*
 * Runs the Views tool through LocalHBase.run against small tables filled by fill(). The first test
 * imports a view built from JSON, then lists, checks, computes, exports and asks for an unknown
 * view; the second checks that a regex filter lets only matching rows through. Results come back
 * as tool output or as cells read straight from the table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.alribex.LocalHBase;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Views imports, lists, checks, computes and exports a view of a resource table. */
public class ViewsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Two rows, both at version 1000: an HTML page and a plain text file.
	 */
	static void fill(String table) throws Exception {
		ResourceColl coll = new ResourceColl(LocalHBase.conf());
		coll.createTable(table);
		put(coll, "com.example.www/a.html", "text/html",
				"<html><head><title>Hello page</title></head><body><p>Hello world</p></body></html>");
		put(coll, "com.example.www/b.txt", "text/plain", "plain words here");
	}

	private static void put(ResourceColl coll, String key, String mime, String content) throws Exception {
		Resource res = new Resource();
		res.setKey(key);
		ResourceVersion version = res.createRowVersion(1000L);
		version.setStatusCode("200");
		version.setMime(mime);
		version.setContent(content.getBytes("UTF-8"));
		coll.putRow(res);
	}

	/**
	 * Builds one extractor entry whose projected fields are all of class String, and joins them
	 * with a comma before every field but the first.
	 */
	private static String extractor(String name, String className, String filter, String... fields) {
		StringBuilder json = new StringBuilder("{\"name\":\"" + name + "\",\"className\":\"" + className
				+ "\",\"rank\":1,\"filterFactory\":" + filter + ",\"projectedFields\":[");
		for (int i = 0; i < fields.length; i++) {
			json.append(i > 0 ? "," : "").append("{\"fieldName\":\"" + fields[i] + "\",\"fieldClass\":\"java.lang.String\"}");
		}
		return json + "]}";
	}

	private File json(String text) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	/**
	 * Reads a raw cell from the family baseline, which is the family that the output pipe named
	 * baseline writes to.
	 */
	private static String cell(String table, String key, String qualifier) throws Exception {
		HTable hTable = new HTable(LocalHBase.conf(), table);
		Result result = hTable.get(new Get(Bytes.toBytes(key)));
		hTable.close();
		return Bytes.toString(result.getValue(Bytes.toBytes("baseline"), Bytes.toBytes(qualifier)));
	}

	@Test
	public void importsListsChecksComputesAndExportsAView() throws Exception {
		fill("viewed");
		// A filter with no components, under which both rows pass the compute step.
		String all = "{\"name\":\"all\",\"className\":\"none\",\"components\":[]}";
		File def = json("{\"name\":\"text\",\"extractorFactories\":["
				+ extractor("mime", "net.alribex.extraction.impl.MimeTypeExtractor", all, "detectedMime") + ","
				+ extractor("plain", "net.alribex.extraction.impl.PlainTextExtractor", all, "textContent", "textTitle")
				+ "],\"outputPipeFactory\":{\"name\":\"baseline\",\"className\":\"net.alribex.views.outputpipe.FamilyOutputPipe\"}}");

		LocalHBase.Run run = LocalHBase.run("Views", "-op", "import", "-table", "viewed", "-view", "text", "-json", def.getPath());
		assertTrue(run.out, run.out.contains("View: text has been added to the schema of viewed"));
		assertEquals(1, run.status);
		run = LocalHBase.run("Views", "-op", "list", "-table", "viewed");
		assertTrue(run.out, run.out.contains("View: text\n"));
		run = LocalHBase.run("Views", "-op", "check", "-table", "viewed", "-view", "text");
		assertTrue(run.out, run.out.contains("Check view text with output pipe baseline") && run.out.contains("Done"));

		run = LocalHBase.run("Views", "-op", "compute", "-table", "viewed", "-view", "text");
		// Two rows pass because the filter rejects neither of them.
		assertTrue(run.out, run.out.contains("Number of rows which pass the filter:2"));
		assertEquals(0, run.status);
		assertEquals("text/html", cell("viewed", "com.example.www/a.html", "detectedMime"));
		assertEquals("Hello page", cell("viewed", "com.example.www/a.html", "textTitle"));
		assertTrue(cell("viewed", "com.example.www/a.html", "textContent").contains("Hello world"));
		// The plain text file keeps its words as they were stored.
		assertEquals("plain words here", cell("viewed", "com.example.www/b.txt", "textContent"));

		File out = new File(tmp.getRoot(), "exported.json");
		run = LocalHBase.run("Views", "-op", "export", "-table", "viewed", "-view", "text", "-json", out.getPath());
		String exported = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		assertTrue(exported, exported.contains("PlainTextExtractor") && exported.contains("FamilyOutputPipe"));

		// An unknown view name is reported in the output rather than computed.
		run = LocalHBase.run("Views", "-op", "compute", "-table", "viewed", "-view", "nosuchview");
		assertTrue(run.out, run.out.contains("Unable to find  view nosuchview on collection viewed"));
	}

	@Test
	public void regexFilterLimitsTheRowsAViewProcesses() throws Exception {
		fill("filtered");
		// RegexFilter matches meta:mime against ^text/plain, so only b.txt passes, and the print
		// pipe shows only its result.
		File def = json("{\"name\":\"plainmime\",\"extractorFactories\":["
				+ extractor("mime", "net.alribex.extraction.impl.MimeTypeExtractor",
						"{\"name\":\"plain\",\"className\":\"net.alribex.views.filters.RegexFilter\",\"family\":\"meta\","
								+ "\"qualifier\":\"mime\",\"regex\":\"^text/plain\",\"components\":[]}", "detectedMime")
				+ "],\"outputPipeFactory\":{\"name\":\"print\",\"className\":\"net.alribex.views.outputpipe.PrintOutputPipe\"}}");
		LocalHBase.run("Views", "-op", "import", "-table", "filtered", "-view", "plainmime", "-json", def.getPath());

		String out = LocalHBase.run("Views", "-op", "compute", "-table", "filtered", "-view", "plainmime").out;
		assertTrue(out, out.contains("(detectedMime: text/plain)") && !out.contains("(detectedMime: text/html)"));
		// One of the two rows passes the filter.
		assertTrue(out, out.contains("Number of rows which pass the filter:1"));
	}
}
