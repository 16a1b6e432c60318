/*
 * Checks that HBasePostProcess and PostprocessingDriver apply a stored view to the rows of a table
 * and put the results back into it. Each test fills a table with ViewsTest.fill, writes a view
 * definition with view() and imports it with the Views tool under the name plaintext. It then runs
 * the job and reads single cells of the baseline family with cell(). The driver test calls
 * createJob, waits for the job and bulk loads its output itself, where the command-line tool does
 * all of this in one run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarOutputStream;

import net.alribex.LocalHBase;
import net.alribex.hbase.ResourceColl;
import net.alribex.mapred.PostprocessingDriver;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** HBasePostProcess (and its library twin PostprocessingDriver) runs a stored view over a table as MR, writes HFiles and bulk loads them back. */
public class HBasePostProcessTest {

	/**
	 * Holds the view files; JUnit deletes them after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Returns the latest baseline cell of one row, or null when the row has no such cell. A null
	 * is how the tests see rows the view skipped.
	 */
	private static String cell(String table, String key, String qualifier) throws Exception {
		HTable hTable = new HTable(LocalHBase.conf(), table);
		Result result = hTable.get(new Get(Bytes.toBytes(key)));
		hTable.close();
		return Bytes.toString(result.getValue(Bytes.toBytes("baseline"), Bytes.toBytes(qualifier)));
	}

	/**
	 * This filter definition passes only rows whose meta:mime value matches ^text/plain.
	 */
	private static final String PLAIN_FILTER = "{\"name\":\"plain\",\"className\":\"net.alribex.views.filters.RegexFilter\","
			+ "\"family\":\"meta\",\"qualifier\":\"mime\",\"regex\":\"^text/plain\",\"components\":[]}";

	/** A view that detects the mime and extracts the text of the rows the filter passes, into baseline. */
	private File view(String filter) throws Exception {
		File def = tmp.newFile();
		// Builds the tail both extractor factories share: rank 1, the given filter, and the
		// opening of projectedFields, which each extractor completes with its own fields.
		filter = "\"rank\":1,\"filterFactory\":" + filter + ",\"projectedFields\":";
		// Two extractors under one filter, the mime extractor with detectedMime and the plain text
		// extractor with textContent, plus a family output pipe. The tests read both fields from
		// the baseline family.
		Files.write(def.toPath(), ("{\"name\":\"plaintext\",\"extractorFactories\":[{\"name\":\"mime\","
				+ "\"className\":\"net.alribex.extraction.impl.MimeTypeExtractor\"," + filter
				+ "[{\"fieldName\":\"detectedMime\",\"fieldClass\":\"java.lang.String\"}]},{\"name\":\"plain\","
				+ "\"className\":\"net.alribex.extraction.impl.PlainTextExtractor\"," + filter
				+ "[{\"fieldName\":\"textContent\",\"fieldClass\":\"java.lang.String\"}]}],"
				+ "\"outputPipeFactory\":{\"name\":\"baseline\",\"className\":\"net.alribex.views.outputpipe.FamilyOutputPipe\"}}")
				.getBytes("UTF-8"));
		return def;
	}

	@Test
	public void writesTheViewColumnsOfTheFilteredRowsBackIntoTheTable() throws Exception {
		ViewsTest.fill("postproc");
		File def = view(PLAIN_FILTER);
		LocalHBase.run("Views", "-op", "import", "-table", "postproc", "-view", "plaintext", "-json", def.getPath());

		LocalHBase.Run run = LocalHBase.run("HBasePostProcess", "-table", "postproc", "-view", "plaintext", "-output",
				"/mapred/postproc");
		assertEquals(run.out, 0, run.status);
		// b.txt passes the mime filter, so its text and detected mime are written; a.html does
		// not, so it gets no textContent.
		assertEquals("plain words here", cell("postproc", "com.example.www/b.txt", "textContent"));
		assertEquals("text/plain", cell("postproc", "com.example.www/b.txt", "detectedMime"));
		assertNull(cell("postproc", "com.example.www/a.html", "textContent"));
		// The HFile output directory no longer exists after the run.
		assertFalse(new File(LocalHBase.root(), "mapred/postproc").exists());
	}

	@Test
	public void randomAccessFileLimitsTheJobToTheRowsItLists() throws Exception {
		ViewsTest.fill("postprocraf");
		// The filter class is none, and this test expects a.html to be processed, so only the row
		// list limits the job.
		File def = view("{\"name\":\"all\",\"className\":\"none\",\"components\":[]}");
		LocalHBase.run("Views", "-op", "import", "-table", "postprocraf", "-view", "plaintext", "-json", def.getPath());
		// The row list names only a.html, so b.txt gets no textContent even though no filter would
		// exclude it.
		File raf = new File(LocalHBase.root(), "datasets/postprocraf/urls.txt");
		new File(raf.getParentFile(), "lib").mkdirs();
		Files.write(raf.toPath(), "com.example.www/a.html\n".getBytes("UTF-8"));
		// -lib with a folder: the jars in it go into the distributed cache, which the job must localize
		new JarOutputStream(new FileOutputStream(new File(raf.getParentFile(), "lib/extra.jar"))).close();

		LocalHBase.Run run = LocalHBase.run("HBasePostProcess", "-table", "postprocraf", "-view", "plaintext", "-output",
				"/mapred/postprocraf", "-raf", "/datasets/postprocraf/urls.txt", "-lib", "/datasets/postprocraf/lib");
		assertEquals(run.out, 0, run.status);
		assertTrue(cell("postprocraf", "com.example.www/a.html", "textContent").contains("Hello world"));
		assertNull(cell("postprocraf", "com.example.www/b.txt", "textContent"));
	}

	@Test
	public void libraryDriverPostProcessesAndLoadsTheFilteredRows() throws Exception {
		ViewsTest.fill("postprocdriver");
		File def = view(PLAIN_FILTER);
		LocalHBase.run("Views", "-op", "import", "-table", "postprocdriver", "-view", "plaintext", "-json", def.getPath());
		ResourceColl coll = new ResourceColl(LocalHBase.conf());
		coll.useTable("postprocdriver");

		// The same run through the library. The view's extraction factories are looked up in the
		// collection, and the job writes HFiles under /mapred/driver.
		Job job = PostprocessingDriver.createJob("postprocdriver",
				ResourceColl.getExtractionFactories(coll, Arrays.asList("plaintext")), "post", new Path("/mapred/driver"),
				LocalHBase.conf());
		// waitForCompletion(true) prints progress and returns whether the job succeeded. The rows
		// are only checked after the load below.
		assertTrue(job.waitForCompletion(true));
		// The bulk load brings the HFiles into the table, and the output directory is gone
		// afterwards, as the last assertion checks.
		PostprocessingDriver.loadIncrementalFiles(new Path("/mapred/driver"), coll.getTable(), LocalHBase.conf());
		assertEquals("plain words here", cell("postprocdriver", "com.example.www/b.txt", "textContent"));
		assertNull(cell("postprocdriver", "com.example.www/a.html", "textContent"));
		assertFalse(new File(LocalHBase.root(), "mapred/driver").exists());
	}
}
