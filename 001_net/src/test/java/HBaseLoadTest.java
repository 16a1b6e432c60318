/*
 * Drives the HBaseLoad, HBaseInsert and HBaseLoadOneByOne tools through LocalHBase.run against a
 * local HBase, then checks the rows they leave behind. Each test writes its input archives or
 * files under exchange/import of the LocalHBase root and runs a tool with arguments that name that
 * input directory. It then reads the table back with rows(), which keeps every version of every
 * cell, and asserts on single cells through value(). The load helper adds the options the
 * HBaseLoad runs share, and fails at once on a non-zero exit status or when the output lacks the
 * insert message.
 */
import static net.alribex.mapred.reader.ArchiveFiles.arc;
import static net.alribex.mapred.reader.ArchiveFiles.http;
import static net.alribex.mapred.reader.ArchiveFiles.warc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.alribex.LocalHBase;
import net.alribex.coprocessor.RemoveOlderVersionsCoProcessor;
import net.alribex.extraction.impl.MimeTypeExtractor;
import net.alribex.extractor.ExtractorFactory;
import net.alribex.hbase.ResourceColl;
import net.alribex.mapred.reader.ArchiveFiles;
import net.alribex.views.ExtractionViewFactory;
import net.alribex.views.outputpipe.FamilyOutputPipe;
import net.alribex.views.outputpipe.OutputPipeFactory;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * HBaseLoad, HBaseInsert and HBaseLoadOneByOne on archives the test writes.
 * HBaseLoad keeps its options in static fields (bin/im starts a JVM per run), so the runs go in
 * name order: the -views run before any -noviews run, the -coprocessor run last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HBaseLoadTest {

	private static final String A = "http://www.example.com/a.html";
	private static final String B = "http://www.example.org/b.html";
	private static final String KEY_A = "http://com.example.www/a.html";
	private static final String KEY_B = "http://org.example.www/b.html";

	private static File importDir(String input) throws Exception {
		// The tools look up each -input name under this directory, so each test writes its
		// archives here under the same name it passes.
		return new File(LocalHBase.root(), "exchange/import/" + input);
	}

	private static File warcFile(String input, String date, String bodyA, String bodyB) throws Exception {
		File file = new File(importDir(input), input + ".warc.gz");
		// The archive holds three records for two URLs: a 200 response for A, and a request plus a
		// 404 response for B, all with the same WARC date. The tests expect one row per URL.
		ArchiveFiles.write(file, new ArrayList<Long>(), warc("response", A, date, http(200, bodyA)),
				warc("request", B, date, "GET /b.html HTTP/1.1\r\n\r\n"), warc("response", B, date, http(404, bodyB)));
		return file;
	}

	private static LocalHBase.Run load(String table, String input, String... more) throws Exception {
		// These options are shared by every HBaseLoad run here. The HFile output directory is
		// named after the input, so runs with different inputs do not share it.
		String[] args = { "-table", table, "-input", input, "-output", input + "_hfiles", "-storage", "datamining",
				"-exconerror", "-maxiters", "1" };
		// Appends the caller's extra options after the shared ones, e.g. -source warc -create
		// -noviews.
		String[] all = new String[args.length + more.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		LocalHBase.Run run = LocalHBase.run("HBaseLoad", all);
		// The tool output is the assertion message, so a failing run shows what the tool printed.
		assertEquals(run.out, 0, run.status);
		assertTrue(run.out, run.out.contains("(W)arcs inserted"));
		return run;
	}

	/** Rows of a table by key, all versions. */
	private static Map<String, Result> rows(String table) throws Exception {
		HTable hTable = new HTable(LocalHBase.conf(), table);
		Scan scan = new Scan();
		// Without setMaxVersions a scan returns only the newest version of each cell, and the
		// coprocessor test counts the older versions too.
		scan.setMaxVersions();
		ResultScanner scanner = hTable.getScanner(scan);
		Map<String, Result> rows = new HashMap<String, Result>();
		for (Result result : scanner) {
			// The key is the row key as text, which is what KEY_A and KEY_B are compared against.
			rows.put(Bytes.toString(result.getRow()), result);
		}
		scanner.close();
		hTable.close();
		return rows;
	}

	private static String value(Result row, String family, String qualifier) {
		// Returns the newest value of the cell as UTF-8 text, or null if the row lacks that cell.
		return Bytes.toString(row.getValue(Bytes.toBytes(family), Bytes.toBytes(qualifier)));
	}

	@Test
	public void load1WarcWithAViewAndArcWithoutViews() throws Exception {
		// The table is made before the view import and the first load, and that load passes no
		// -create.
		new ResourceColl(LocalHBase.conf()).createTable("loaded");
		ExtractorFactory mime = new ExtractorFactory("mime", MimeTypeExtractor.class.getName());
		mime.addField(MimeTypeExtractor.DETECTED_MIME_FEATURE, String.class.getName());
		// A family pipe with familyName mimes, which is where the detectedMime assertion below
		// reads the detected mime.
		OutputPipeFactory pipe = new OutputPipeFactory("family", FamilyOutputPipe.class.getName());
		pipe.addData("familyName", "mimes");
		ExtractionViewFactory view = new ExtractionViewFactory("mimeview");
		view.addExtractorFactory(mime);
		view.setOutputPipeFactory(pipe);
		File json = new File(importDir("viewdef"), "view.json");
		// The view is encoded to JSON and imported for the table by the Views tool, whose exit
		// status is not checked; the load then names the view with -views.
		FileUtils.writeStringToFile(json, view.encode(), "UTF-8");
		LocalHBase.run("Views", "-op", "import", "-table", "loaded", "-view", "mimeview", "-json", json.getPath());

		warcFile("viewwarc", "2014-03-01T12:30:00Z", "<html><body>A</body></html>", "gone");
		load("loaded", "viewwarc", "-source", "warc", "-views", "mimeview");
		Map<String, Result> rows = rows("loaded");
		// The request record for B adds no row of its own, so two rows remain.
		assertEquals(rows.keySet().toString(), 2, rows.size());
		assertEquals("200", value(rows.get(KEY_A), "meta", "statusCode"));
		assertEquals("<html><body>A</body></html>", value(rows.get(KEY_A), "content", "content"));
		assertEquals("text/html", value(rows.get(KEY_A), "mimes", "detectedMime"));
		assertEquals("404", value(rows.get(KEY_B), "meta", "statusCode"));
		// The cell timestamp equals the record date written above, in epoch milliseconds
		// (1393677000000), so cells carry the archive date and not the load time.
		assertEquals(1393677000000L, rows.get(KEY_B).getColumnLatest(Bytes.toBytes("meta"),
				Bytes.toBytes("statusCode")).getTimestamp());

		String desc = "1 0 test\nURL IP-address Archive-date Content-type Archive-length\n";
		// The ARC file starts with its filedesc record, whose last header field is the byte length
		// of the version block that follows. Here desc is 9 + 56 = 65 characters.
		ArchiveFiles.write(new File(importDir("arcs"), "arcs.arc.gz"), new ArrayList<Long>(),
				"filedesc://arcs.arc 0.0.0.0 20140301123000 text/plain " + desc.length() + "\n" + desc + "\n", arc(A, http(200, "arc A")), arc(B, http(404, "arc B")));
		// A second table, created by the tool through -create and loaded from ARC records without
		// views.
		load("arcloaded", "arcs", "-source", "arc", "-create", "-noviews");
		rows = rows("arcloaded");
		assertEquals("arc A", value(rows.get(KEY_A), "content", "content"));
		assertEquals("404", value(rows.get(KEY_B), "meta", "statusCode"));
	}

	@Test
	public void load2InsertsFilesAsResourcesAndLoadsWarcsOneByOne() throws Exception {
		FileUtils.writeStringToFile(new File(importDir("files"), "one.txt"), "first file", "UTF-8");
		FileUtils.writeStringToFile(new File(importDir("files"), "two.txt"), "second file", "UTF-8");
		LocalHBase.Run run = LocalHBase.run("HBaseInsert", "-table", "inserted", "-source", "file", "-input", "files",
				"-create");
		assertEquals(run.out, 0, run.status);
		Map<String, Result> rows = rows("inserted");
		assertEquals(rows.keySet().toString(), 2, rows.size());
		Map<String, String> contents = new HashMap<String, String>();
		for (Map.Entry<String, Result> row : rows.entrySet()) {
			// Only the part after the last slash is compared, so the test does not depend on the
			// key prefix the insert uses; e.g. a key ending in /files/one.txt gives one.txt.
			contents.put(row.getKey().replaceAll(".*/", ""), value(row.getValue(), "content", "content"));
		}
		assertEquals("first file", contents.get("one.txt"));
		assertEquals("second file", contents.get("two.txt"));
		run = LocalHBase.run("HBaseLoad", "-table", "filesloaded", "-source", "file", "-input", "files", "-create",
				"-noviews", "-storage", "datamining");
		// Loading the same two files with HBaseLoad must also give two rows; their contents are
		// not checked here.
		assertEquals(run.out, 2, rows("filesloaded").size());

		new ResourceColl(LocalHBase.conf()).createTable("onebyone");
		warcFile("onebyone", "2014-03-01T12:30:00Z", "one by one", "gone");
		// HBaseLoadOneByOne takes absolute file system paths for input and output, not a name
		// under the import directory. Its exit status is not asserted, only the rows it writes.
		LocalHBase.run("HBaseLoadOneByOne", "-t", "onebyone", "-o", "/mapred/onebyone", "-i", "/exchange/import/onebyone");
		rows = rows("onebyone");
		assertEquals("one by one", value(rows.get(KEY_A), "content", "content"));
		assertEquals("404", value(rows.get(KEY_B), "meta", "statusCode"));
	}

	@Test
	public void load3CoprocessorDropsVersionsNotNewerThanTheStoredOne() throws Exception {
		// The first load stores both URLs with the later date.
		warcFile("first", "2014-03-01T12:30:00Z", "A of March 1", "B of March 1");
		load("versioned", "first", "-source", "warc", "-create", "-noviews");
		// The second input directory holds older copies of A and B, plus a later record for B in a
		// second file.
		warcFile("second", "2014-02-28T12:30:00Z", "A of February 28", "B of February 28");
		ArchiveFiles.write(new File(importDir("second"), "later.warc.gz"), new ArrayList<Long>(),
				warc("response", B, "2014-03-02T12:30:00Z", http(404, "B of March 2")));
		// The coprocessor is given only on the second load, when the table already holds the first
		// versions.
		load("versioned", "second", "-source", "warc", "-noviews", "-coprocessor",
				RemoveOlderVersionsCoProcessor.class.getName());
		Map<String, Result> rows = rows("versioned");
		List<KeyValue> a = rows.get(KEY_A).getColumn(Bytes.toBytes("content"), Bytes.toBytes("content"));
		// The older A was dropped, so the stored A stays the only version.
		assertEquals(1, a.size());
		assertEquals("A of March 1", Bytes.toString(a.get(0).getValue()));
		List<KeyValue> b = rows.get(KEY_B).getColumn(Bytes.toBytes("content"), Bytes.toBytes("content"));
		// For B the older copy was dropped and the newer one kept. HBase returns versions newest
		// first, so index 0 is the newer one.
		assertEquals(2, b.size());
		assertEquals("B of March 2", Bytes.toString(b.get(0).getValue()));
		assertEquals("B of March 1", Bytes.toString(b.get(1).getValue()));
	}

	/** A round whose job fails counts as failed: the batch is retried, and the load stops after the third failure. */
	@Test(timeout = 60000)
	public void load4StopsAfterThreeFailedRounds() throws Exception {
		warcFile("failing", "2014-03-01T12:30:00Z", "A", "B");
		// java.lang.String is passed as the coprocessor class, which makes the job of each round
		// fail. No -maxiters is passed here.
		LocalHBase.Run run = LocalHBase.run("HBaseLoad", "-table", "failing", "-input", "failing", "-output", "failing_hf",
				"-storage", "datamining", "-source", "warc", "-create", "-noviews", "-coprocessor", "java.lang.String");
		// Splitting on the marker gives one more piece than there are occurrences when text
		// follows the last one, so three failures give four pieces.
		assertEquals(run.out, 3, run.out.split("Something failed:").length - 1);
		assertTrue(run.out, run.out.contains("Round: 3") && !run.out.contains("Round: 4"));
		// No round succeeded, so the table created by -create stays empty.
		assertEquals(0, rows("failing").size());
	}

	/**
	 * Digits sort before a capital N, so under name order this test runs after the numbered ones.
	 */
	@Test
	public void loadNeedsViewsOrNoViews() throws Exception {
		LocalHBase.Run run = LocalHBase.run("HBaseLoad", "-table", "any", "-source", "warc", "-input", "x", "-output",
				"y", "-storage", "datamining");
		// Without -noviews or -views the tool exits with status 1 and prints the message below.
		assertEquals(1, run.status);
		assertTrue(run.out, run.out.contains("Either -noviews or -views have to be set"));
	}
}
