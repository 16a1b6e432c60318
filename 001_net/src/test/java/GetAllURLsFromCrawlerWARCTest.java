/*
 * Runs GetAllURLsFromCrawlerWARC over WARC files written for the test and compares its single
 * reducer output with the expected lengths per URL. The expected sums are body lengths of response
 * records only: "<html>A</html>" is 14, "<html>AA</html>" is 15 and "gone" is 4, while the request
 * record adds nothing and the .arc.gz file is not read.
 */
import static net.alribex.mapred.reader.ArchiveFiles.http;
import static net.alribex.mapred.reader.ArchiveFiles.warc;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;

import net.alribex.LocalHBase;
import net.alribex.mapred.reader.ArchiveFiles;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** GetAllURLsFromCrawlerWARC sums the response lengths of each reversed URL of WARC files. */
public class GetAllURLsFromCrawlerWARCTest {

	@BeforeClass
	public static void writeWarcs() throws Exception {
		File dir = new File(LocalHBase.root(), "datasets/warcs");
		ArchiveFiles.write(new File(dir, "one.warc.gz"), new ArrayList<Long>(),
				warc("response", "http://www.example.com/a.html", http(200, "<html>A</html>")),
				warc("request", "http://www.example.org/b.html", "GET /b.html HTTP/1.1\r\n\r\n"),
				warc("response", "http://www.example.org/b.html", http(404, "gone")));
		ArchiveFiles.write(new File(dir, "two.warc.gz"), new ArrayList<Long>(),
				warc("response", "http://www.example.com:80/a.html#top", http(200, "<html>AA</html>")));
		ArchiveFiles.write(new File(dir, "skipped.arc.gz"), new ArrayList<Long>(),
				warc("response", "http://www.example.net/c.html", http(200, "c")));
	}

	private static String run(String out, String... options) throws Exception {
		// -t w selects WARC input; the test's options are appended after these fixed arguments.
		String[] args = new String[] { "-i", "/datasets/warcs", "-o", out, "-t", "w" };
		String[] all = new String[args.length + options.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(options, 0, all, args.length, options.length);
		LocalHBase.run("net.alribex.mapred.GetAllURLsFromCrawlerWARC", all);
		return FileUtils.readFileToString(new File(LocalHBase.root(), out + "/part-r-00000"), "UTF-8");
	}

	@Test
	public void sumsRecordLengthsPerReversedUrl() throws Exception {
		assertEquals("http://com.example.www/a.html\t14\nhttp://com.example.www:80/a.html#top\t15\n"
				+ "http://org.example.www/b.html\t4\n",
				run("/mapred/inventory"));
	}

	@Test
	public void canonicalizedUrlsShareOneKey() throws Exception {
		// With -canonicalize the www, the port and the fragment are dropped, so both a.html
		// records share one key and their lengths add up to 14 + 15 = 29.
		assertEquals("http://com.example/a.html\t29\nhttp://org.example/b.html\t4\n", run("/mapred/canonical", "-canonicalize"));
	}
}
