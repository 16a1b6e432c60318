/*
 * Fills the table urllists once with three rows, then runs each export and URL listing tool on it
 * through LocalHBase.run and checks the files or output it produces. A.html has a version at 1000
 * with content and one at 2000 that points back to it, b.pdf has a single 404 version, and c.html
 * has one 200 version. Every test reads this same data, and each writes its output under its own
 * temporary path.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import net.alribex.LocalHBase;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;
import net.alribex.mapred.reader.ResourceReaderFactory;

import org.apache.hadoop.mapreduce.RecordReader;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ArchiveExport, FlushResources2File, ExportColumnOfHBaseAsTexts and the URL list tools. */
public class UrlExportTest {

	private static final String A = "http://www.example.com/a.html";
	private static final String C = "http://www.other.org/c.html";
	/**
	 * Raw HTTP response head, whose length also counts toward the archive length written in
	 * version().
	 */
	private static final String HTTP = "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\n\r\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void fillTable() throws Exception {
		ResourceColl coll = new ResourceColl(LocalHBase.conf());
		coll.createTable("urllists");
		Resource res = new Resource();
		res.setKey(A);
		// Only the first version of a stores content; the later one holds only the pointer.
		version(res, 1000L, "200", A, "<p>page a</p>").setContent(
				"<p>page a</p>".getBytes("UTF-8"));
		// a later crawl found the same content: the version points to the one of 1000
		version(res, 2000L, "200", A, "<p>page a</p>").setQualifierValue("meta",
				"resourcePointer", 1000L);
		coll.putRow(res);
		res = new Resource();
		res.setKey("http://www.example.com/b.pdf");
		// The only row with a status other than 200, which the URL tools are expected to leave
		// out.
		version(res, 1000L, "404", "http://www.example.com/b.pdf", "gone").setContent("gone".getBytes("UTF-8"));
		coll.putRow(res);
		res = new Resource();
		res.setKey(C);
		version(res, 1000L, "200", C, "c").setContent("c".getBytes("UTF-8"));
		coll.putRow(res);
	}

	private static ResourceVersion version(Resource res, long ts, String status, String url, String body) throws Exception {
		ResourceVersion version = res.createRowVersion(ts);
		version.setStatusCode(status);
		version.setMime("text/html");
		version.setLength(body.length());
		// Header line of URL, address, time, mime and total length, where the length is the HTTP
		// head plus the body.
		version.setHeader(url + " 10.0.0.1 20140301123000 text/html " + (HTTP.length() + body.length()) + "\n");
		version.setQualifierValue("meta", "httpHeader", HTTP.getBytes("UTF-8"));
		// One outlink to c with its anchor text, which the flush test finds between its markers.
		version.setOutlinks(Arrays.asList("http://www.other.org/c.html", "see c"));
		return version;
	}

	@Test
	public void archiveExportWritesTheListedVersionsAsArc() throws Exception {
		File urls = tmp.newFile();
		// a's version 2000 holds no content of its own, only a pointer to the one of 1000
		Files.write(urls.toPath(), ("2000\t" + A + "\n\n1000\thttp://www.example.com/missing.html\n1000\t" + C + "\n")
				.getBytes("UTF-8"));
		String arc = new File(tmp.getRoot(), "out.arc.gz").getPath();
		LocalHBase.Run run = LocalHBase.run("ArchiveExport", "-table", "urllists", "-urlFile", urls.getPath(), "-output", arc,
				"-req", "2");
		assertEquals(run.out, 0, run.status);
		RecordReader<?, Resource> reader = ResourceReaderFactory.createLocalReader(arc);
		assertTrue(reader.nextKeyValue());
		ResourceVersion first = reader.getCurrentValue().getLatestRowVersion(ResourceVersion.class);
		assertEquals(A, reader.getCurrentValue().getKey());
		// Version 2000 is read back with the content of version 1000, through the pointer.
		assertEquals("<p>page a</p>", new String(first.getContent((int) first.getLength()), "UTF-8").trim());
		assertTrue(reader.nextKeyValue());
		assertEquals(C, reader.getCurrentValue().getKey());
		assertFalse(reader.nextKeyValue());
		reader.close();
	}

	@Test
	public void flushResources2FileWritesOneFilePerSeed() throws Exception {
		File seeds = tmp.newFile();
		Files.write(seeds.toPath(), "http://www.example.com/a.html\n".getBytes("UTF-8"));
		File dir = new File(tmp.getRoot(), "flushed");
		LocalHBase.run("net.alribex.hbase.utils.FlushResources2File", "-t", "urllists", "-o", dir.getPath(), "-i",
				seeds.getPath());
		// The full dump is named after the URL's hashCode.
		String text = new String(Files.readAllBytes(new File(dir, A.hashCode() + ".txt").toPath()), "UTF-8");
		assertTrue(text, text.startsWith("URL BEGIN  ---"));
		assertTrue(text, text.contains("\n" + A + "\n") && text.contains("STATUS CODE BEGIN") && text.contains("\n200\n"));
		assertTrue(text, text.contains("\nhttp://www.other.org/c.html\nsee c\nOUTLINKS END"));

		File simple = new File(tmp.getRoot(), "simple");
		Files.write(seeds.toPath(), C.getBytes("UTF-8"));
		LocalHBase.run("net.alribex.hbase.utils.FlushResources2File", "-t", "urllists", "-o", simple.getPath(), "-i",
				seeds.getPath(), "-sh");
		assertEquals(C + "\n\nc", new String(Files.readAllBytes(new File(simple, "www.other.org_"
				+ C.hashCode() + ".txt").toPath()), "UTF-8"));
		try {
			// The directory from the run before still exists, so the tool fails with this message.
			LocalHBase.run("net.alribex.hbase.utils.FlushResources2File", "-t", "urllists", "-o", simple.getPath());
			fail();
		} catch (Exception e) {
			assertEquals("Output dir must not exist.", e.getMessage());
		}
	}

	@Test
	public void exportColumnWritesOneFilePerCell() throws Exception {
		File dir = tmp.newFolder();
		LocalHBase.run("net.alribex.utils.ExportColumnOfHBaseAsTexts", "urllists", "meta:statusCode", dir.getPath());
		// One file per row holding the column; b.pdf, second of the three keys in sorted order, is
		// expected in 2.txt.
		assertEquals(3, dir.list().length);
		assertEquals("404", new String(Files.readAllBytes(new File(dir, "2.txt").toPath()), "UTF-8"));
	}

	@Test
	public void hbaseUrlExtractPrintsStatus200Keys() throws Exception {
		String out = LocalHBase.run("net.alribex.hbase.utils.HBaseURLExtract", "-t", "urllists", "-n", "5").out;
		// Only a and c have status 200, so the count is 2; with -n 1 only the first key is
		// printed.
		assertTrue(out, out.contains(A + "\t::::\n" + C + "\t::::\nTotals rows in table urllists : 2"));
		out = LocalHBase.run("net.alribex.hbase.utils.HBaseURLExtract", "-t", "urllists", "-n", "1").out;
		assertTrue(out, out.contains(A + "\t::::\nTotals rows in table urllists : 1"));
	}

	@Test
	public void getUrlsForDomainWritesTheKeysOfEachDomain() throws Exception {
		File domains = tmp.newFile();
		// Domains are given in reversed host form, and text after the spaces on a line is expected
		// to be ignored.
		Files.write(domains.toPath(), "com.example  first\norg.other\n".getBytes("UTF-8"));
		File out = new File(tmp.getRoot(), "urls.txt");
		LocalHBase.run("net.alribex.hbase.utils.GetUrlsForDomain", "-t", "urllists", "-i", domains.getPath(), "-o",
				out.getPath(), "-n", "1");
		// Both runs expect one URL per domain, and b.pdf in neither.
		assertEquals(A + "\n" + C + "\n", new String(Files.readAllBytes(out.toPath()), "UTF-8"));

		LocalHBase.run("net.alribex.hbase.utils.GetUrlsForDomain", "-t", "urllists", "-i", domains.getPath(), "-o",
				out.getPath(), "-shf");
		assertEquals(A + "\n" + C + "\n", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
	}

	@Test
	public void allUrlsFromCollectionListsEveryKey() throws Exception {
		File out = new File(tmp.getRoot(), "all");
		LocalHBase.run("mapred.AllUrlsFromCollection", "-t", "urllists", "-o", out.getPath());
		// Every key is listed, b.pdf included, each followed by a tab, in the reducer's single
		// output file.
		assertEquals(A + "\t\nhttp://www.example.com/b.pdf\t\n" + C + "\t\n",
				new String(Files.readAllBytes(new File(out, "part-r-00000").toPath()), "UTF-8"));
	}
}
