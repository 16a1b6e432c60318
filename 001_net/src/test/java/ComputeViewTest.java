/*
 * Checks that ComputeView evaluates a view definition straight from a WARC file. Only rows whose
 * detected mime matches ^text/plain reach the print pipe, while the per-mime tally covers every
 * response record.
 */
import static net.alribex.mapred.reader.ArchiveFiles.http;
import static net.alribex.mapred.reader.ArchiveFiles.warc;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import net.alribex.LocalHBase;
import net.alribex.hbase.ResourceColl;
import net.alribex.mapred.reader.ArchiveFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ComputeView dry-runs a view JSON on the records of a WARC file and prints results and a mime tally. */
public class ComputeViewTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void printsTheResultsOfTheRowsPassingTheFilterAndTheMimeTally() throws Exception {
		new ResourceColl(LocalHBase.conf()).createTable("dryrun");
		// Three records: an HTML response, a request, and a plain-text response whose
		// Content-Length of 16 is exactly the length of "plain words here".
		ArchiveFiles.write(new File(LocalHBase.root(), "datasets/dryrun/a.warc.gz"), new ArrayList<Long>(),
				warc("response", "http://www.example.com/a.html",
						http(200, "<html><head><title>Hello page</title></head><body><p>Hello world</p></body></html>")),
				warc("request", "http://www.example.com/b.txt", "GET /b.txt HTTP/1.1\r\n\r\n"),
				warc("response", "http://www.example.com/b.txt",
						"HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 16\r\n\r\nplain words here"));
		File def = tmp.newFile("plaintext.json");
		Files.write(def.toPath(), ("{\"name\":\"plaintext\",\"extractorFactories\":[{\"name\":\"plain\","
				+ "\"className\":\"net.alribex.extraction.impl.PlainTextExtractor\",\"rank\":1,\"filterFactory\":"
				+ "{\"name\":\"plain\",\"className\":\"net.alribex.views.filters.RegexFilter\",\"family\":\"meta\","
				+ "\"qualifier\":\"detectedMime\",\"regex\":\"^text/plain\",\"components\":[]},\"projectedFields\":"
				+ "[{\"fieldName\":\"textContent\",\"fieldClass\":\"java.lang.String\"}]}],"
				+ "\"outputPipeFactory\":{\"name\":\"print\",\"className\":\"net.alribex.views.outputpipe.PrintOutputPipe\"}}")
				.getBytes("UTF-8"));

		String out = LocalHBase.run("ComputeView", "-json", def.getPath(), "-input", "/datasets/dryrun", "-source", "warc",
				"-table", "dryrun").out;
		// The HTML body must not appear, because its mime fails the regex filter even though the
		// text extractor could read it.
		assertTrue(out, out.contains("(textContent: plain words here)") && !out.contains("Hello world"));
		// Two rows are counted, so the request record is not treated as a row, and only one of
		// them passes the filter.
		assertTrue(out, out.contains("Totals rows processed dryrun : 2\nNumber of rows which pass the filter:1\n"));
		assertTrue(out, out.contains("mimeType: text/html: count=1") && out.contains("mimeType: text/plain: count=1"));
	}
}
