/*
 * Drives the migration tools on small generated inputs and compares their text output exactly.
 * CDXFilelist, CDXUrlList and DetectBadFileNames run in-process on files in a JUnit temporary
 * folder, while GetAllURLsFromCDX, UpdateCaptureMappings, ExtractorRunner and
 * TakedownListExtractor start through LocalHBase.run, which returns an exit status and the
 * captured output. cdx() builds one index line per capture and put() writes one HBase version per
 * capture, and the takedown test pairs the two by archive name and offset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.alribex.LocalHBase;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;
import net.alribex.mapred.reader.ArchiveFiles;
import net.alribex.migration.CDXFilelist;
import net.alribex.migration.CDXUrlList;
import net.alribex.migration.DetectBadFileNames;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** CDX inventories, HDFS name check, capture-id mapping and the takedown list. */
public class MigrationTest {

	/**
	 * Recreated before each test and removed after it, so files from write() never carry over
	 * between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String cdx(String url, long offset, String file) {
		return url + " 20140301123000 http://" + url + " text/html 200 SHA1 - " + offset + " " + file + "\n";
	}

	private File write(String name, String text) throws Exception {
		File file = new File(tmp.getRoot(), name);
		FileUtils.writeStringToFile(file, text, "UTF-8");
		return file;
	}

	private static String read(File file) throws Exception {
		return FileUtils.readFileToString(file, "UTF-8");
	}

	@Test
	public void cdxFileListAndUrlList() throws Exception {
		// The input mixes a header, a line too short to parse, b.arc.gz twice and a last line with
		// a tenth field; the file list comes out sorted with b.arc.gz once, while the URL list
		// keeps one line per capture in input order, duplicate a.html included, and drops the
		// header and the short line.
		File in = write("in.cdx", " CDX N b a m s k r V g\n" + cdx("www.example.com/a.html", 0, "b.arc.gz")
				+ cdx("www.example.org/b.html", 300, "a.arc.gz") + "short line\n"
				+ cdx("www.example.com/a.html", 700, "b.arc.gz") + cdx("www.example.com/c.html", 0, "in_hdfs.arc.gz").trim()
				+ " in_hdfs\n");
		File files = new File(tmp.getRoot(), "files.txt");
		CDXFilelist.main(new String[] { "-cdx", in.getPath(), "-output", files.getPath() });
		assertEquals("a.arc.gz\nb.arc.gz\nin_hdfs.arc.gz\n", read(files));

		File urls = new File(tmp.getRoot(), "urls.txt");
		CDXUrlList.main(new String[] { "-cdx", in.getPath(), "-output", urls.getPath() });
		// Each URL gets its host reversed and the same second column whatever its offset.
		assertEquals("http://com.example.www/a.html\t20000\nhttp://org.example.www/b.html\t20000\n"
				+ "http://com.example.www/a.html\t20000\nhttp://com.example.www/c.html\t20000\n", read(urls));
	}

	@Test
	public void getAllUrlsFromCdxSamplesOnePercent() throws Exception {
		File dir = new File(LocalHBase.root(), "datasets/cdx");
		StringBuilder lines = new StringBuilder();
		StringBuilder expected = new StringBuilder();
		// Expected lines are chosen by drawing one double per input line from a Random with this
		// seed and keeping draws below 0.01; equality holds only if the job draws the same
		// sequence in the same line order.
		Random sample = new Random(1988);
		for (int i = 0; i < 1000; i++) {
			String url = "www.example.com/p" + (1000 + i);
			lines.append(cdx(url, i, "a.arc.gz"));
			if (sample.nextDouble() < 0.01) {
				expected.append("http://com.example.www/p" + (1000 + i) + "\t4096\n");
			}
		}
		FileUtils.writeStringToFile(new File(dir, "one.cdx"), lines.toString(), "UTF-8");
		// other.txt holds a valid line that must not appear, so only the .cdx file is read.
		FileUtils.writeStringToFile(new File(dir, "other.txt"), cdx("www.example.net/x", 0, "a.arc.gz"), "UTF-8");

		LocalHBase.run("net.alribex.mapred.GetAllURLsFromCDX", "-i", "/datasets/cdx", "-o", "/mapred/cdxurls");
		String out = read(new File(LocalHBase.root(), "mapred/cdxurls/part-r-00000"));
		// Fails if the seed selects no line, which would make the equality below hold trivially.
		assertTrue(expected.toString(), expected.length() > 0);
		assertEquals(expected.toString(), out);
	}

	@Test
	public void detectBadFileNamesSplitsTheList() throws Exception {
		// Plain names and names under a folder are clean; a colon or a .. segment makes a name
		// bad, and both lists keep input order.
		File list = write("list.txt", "a.arc.gz\ndir/b.warc.gz\nc:d.arc.gz\nx/../y.arc.gz\n");
		File bad = new File(tmp.getRoot(), "bad.txt");
		File clean = new File(tmp.getRoot(), "clean.txt");
		DetectBadFileNames.main(new String[] { "-listFile", list.getPath(), "-bad", bad.getPath(), "-clean", clean.getPath() });
		assertEquals("a.arc.gz\ndir/b.warc.gz\n", read(clean));
		assertEquals("c:d.arc.gz\nx/../y.arc.gz\n", read(bad));
	}

	private static List<String> sortedLines(File file) throws Exception {
		List<String> lines = FileUtils.readLines(file, "UTF-8");
		Collections.sort(lines);
		return lines;
	}

	@Test
	public void updateCaptureMappingsCreatesThenAddsNewCaptures() throws Exception {
		// Two archive names share the IM_ab pattern and one follows the crawl-abc pattern; only
		// the first has records, the others are empty files from touch.
		File archives = tmp.newFolder("archives");
		File arc = ArchiveFiles.write(new File(archives, "IM_ab_x1_123456_host.org-12345678901234-00001.arc.gz"),
				new ArrayList<Long>(), ArchiveFiles.arc("http://www.example.com/a.html", ArchiveFiles.http(200, "a")));
		FileUtils.touch(new File(archives, "IM_ab_x1_123456_host.org-12345678901234-00002.arc.gz"));
		FileUtils.touch(new File(archives, "crawl-abc.host.net-12345678901234-00001.arc.gz"));
		File mappings = new File(tmp.getRoot(), "mappings");
		String path = mappings.getAbsolutePath();

		// Without -create and with no mappings file, the tool exits with 1 and writes nothing.
		LocalHBase.Run run = LocalHBase.run("net.alribex.migration.UpdateCaptureMappings", "-mappings", path, "-archives",
				archives.getAbsolutePath());
		assertEquals(1, run.status);
		assertFalse(mappings.exists());

		run = LocalHBase.run("net.alribex.migration.UpdateCaptureMappings", "-mappings", path, "-archives",
				archives.getAbsolutePath(), "-create");
		// With -create, the two name patterns give two mappings, ab_host.org and abc_host.net,
		// each followed by ::: and an id.
		assertTrue(run.out, run.out.contains("Successfully updated 2 new mappings."));
		List<String> lines = sortedLines(mappings);
		assertEquals(2, lines.size());
		assertTrue(lines.toString(), lines.get(0).startsWith("ab_host.org:::") && lines.get(1).startsWith("abc_host.net:::"));

		// A second -create over an existing mappings file fails with status 1.
		assertEquals(1, LocalHBase.run("net.alribex.migration.UpdateCaptureMappings", "-mappings", path, "-archives",
				archives.getAbsolutePath(), "-create").status);

		// other.txt fits neither pattern, so it is mapped to defaultCapture with id 3, and the two
		// earlier lines stay as they were.
		FileUtils.touch(new File(archives, "other.txt"));
		run = LocalHBase.run("net.alribex.migration.UpdateCaptureMappings", "-mappings", path, "-archives",
				archives.getAbsolutePath());
		assertTrue(run.out, run.out.contains("Successfully updated 1 new mappings."));
		List<String> updated = sortedLines(mappings);
		assertEquals(Arrays.asList(lines.get(0), lines.get(1), "defaultCapture:::3"), updated);

		// the view extractor CaptureIdExtractor gives a record of the archive its capture's id
		File def = new File(tmp.getRoot(), "capture.json");
		FileUtils.writeStringToFile(def, "{\"name\":\"capture\",\"className\":\"net.alribex.extraction.CaptureIdExtractor\","
				+ "\"rank\":1,\"filterFactory\":{\"name\":\"all\",\"className\":\"none\",\"components\":[]},"
				+ "\"projectedFields\":[{\"fieldName\":\"captureId\",\"fieldClass\":\"java.lang.Long\"}],\"extractorParams\":"
				+ "[{\"key\":\"im.captureId.mappingFile\",\"value\":\"" + path + "\"}]}", "UTF-8");
		File dump = tmp.newFolder("dump");
		LocalHBase.run("net.alribex.util.ExtractorRunner", "-extractor", def.getPath(), "-input", arc.getPath(), "-iter", "1",
				"-numResource", "1", "-dump", dump.getPath());
		// The id after ::: on the ab_host.org line is the one the extractor must report for the
		// record of the first archive.
		String id = lines.get(0).substring(lines.get(0).indexOf(":::") + 3);
		String result = read(new File(dump, "0_result.txt"));
		assertTrue(result, result.endsWith("[(captureId: " + id + ")]\n"));
	}

	/**
	 * Archive name and offset go under meta, the values the takedown job compares with the CDX
	 * columns.
	 */
	private static void put(ResourceColl coll, String key, long timestamp, String archive, long offset) throws Exception {
		Resource res = new Resource();
		res.setKey(key);
		ResourceVersion version = res.createRowVersion(timestamp);
		version.setStatusCode("200");
		version.setQualifierValue("meta", "archiveName", archive);
		version.setQualifierValue("meta", "archiveOffset", offset);
		coll.putRow(res);
	}

	@Test
	public void takedownListHasTheUnpairedCaptures() throws Exception {
		ResourceColl coll = new ResourceColl(LocalHBase.conf());
		coll.createTable("takedown");
		// Both a.html versions have matching CDX lines; gone.html exists only in HBase and
		// new.html only in the CDX, so only those two are listed.
		put(coll, "com.example.www/a.html", 1000L, "a.arc.gz", 0);
		put(coll, "com.example.www/a.html", 2000L, "b.arc.gz", 50);
		put(coll, "com.example.www/gone.html", 1000L, "a.arc.gz", 700);
		File dir = new File(LocalHBase.root(), "datasets/takedown");
		FileUtils.writeStringToFile(new File(dir, "part.cdx"), cdx("www.example.com/a.html", 0, "a.arc.gz")
				+ cdx("www.example.com/a.html", 50, "b.arc.gz") + cdx("www.example.com/new.html", 300, "a.arc.gz"), "UTF-8");

		LocalHBase.Run run = LocalHBase.run("net.alribex.migration.TakedownListExtractor", "-cdx", "/datasets/takedown",
				"-table", "takedown", "-output", "/mapred/takedown", "-reducers", "1");
		assertEquals(run.out, 0, run.status);
		// Each line starts with archive:offset and names the side the capture came from; the HBase
		// key keeps its stored reversed form, the CDX key stays as indexed.
		assertEquals("a.arc.gz:300\t1988\tCDX\twww.example.com/new.html\n"
				+ "a.arc.gz:700\t1000\tHBase\tcom.example.www/gone.html\n",
				read(new File(LocalHBase.root(), "mapred/takedown/part-r-00000")));
	}
}
