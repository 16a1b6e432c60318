/*
 * Runs spec classes through the MapReduce and HDFSMapReduce launchers on text files written under
 * LocalHBase.root(), then checks the single reducer output or the rows left in an HBase table.
 * Each test writes its input with write() before the run and reads part-r-00000 through output(),
 * so each expected string holds every reduced key in sorted key order. The launchers get paths
 * starting with a slash, while write() and output() take the same paths relative to the root.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import net.alribex.LocalHBase;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

/** MapReduce and HDFSMapReduce run a named spec over files (Hadoop local mode). */
public class MapReduceTest {

	/**
	 * FileUtils creates missing parent folders, so a dataset directory exists before a run reads
	 * it.
	 */
	private static void write(String path, String text) throws Exception {
		FileUtils.writeStringToFile(new File(LocalHBase.root(), path), text, "UTF-8");
	}

	/**
	 * Reads only part-r-00000, which holds the whole result only when the job ran a single
	 * reducer.
	 */
	private static String output(String dir) throws Exception {
		return FileUtils.readFileToString(new File(LocalHBase.root(), dir + "/part-r-00000"), "UTF-8");
	}

	@Test
	public void mapReduceCountsBadUrlsOfACrawlLog() throws Exception {
		// Three URLs carry a session parameter, and two are plain; goodUrl counts both c.html
		// (200) and e.html (404), so the status column does not decide the class.
		write("datasets/crawllog/crawl.log", "2014-03-01T12:30:00Z 200 1234 L - http://www.example.com/a.html?sid=1\n"
				+ "2014-03-01T12:30:01Z 200 1234 L - http://www.example.com/b.php?x=1&jsessionid=2\n"
				+ "2014-03-01T12:30:02Z 200 1234 L - http://www.example.com/c.html\n"
				+ "2014-03-01T12:30:03Z 200 1234 L - http://www.example.com/d?PHPSESSID=3\n"
				+ "2014-03-01T12:30:04Z 404 1234 L - http://www.example.com/e.html\n");
		LocalHBase.Run run = LocalHBase.run("MapReduce", "-c", "net.alribex.mapred.CrawlLogBadUrlsAnalyzer", "-i",
				"/datasets/crawllog", "-o", "/mapred/badurls");
		// run.out is the assertion message, so a non-zero exit shows the launcher's output.
		assertEquals(run.out, 0, run.status);
		assertEquals("&jsessionid=\t1\n?PHPSESSID=\t1\n?sid=\t1\ngoodUrl\t2\n", output("mapred/badurls"));
		// An input folder that was never written makes the launcher exit with 1 rather than
		// produce an empty result.
		run = LocalHBase.run("MapReduce", "-c", "net.alribex.mapred.CrawlLogBadUrlsAnalyzer", "-i", "/datasets/nocrawllog",
				"-o", "/mapred/nobadurls");
		assertEquals(run.out, 1, run.status);
	}

	@Test
	public void hdfsMapReduceCountsCdxRecordsPerArchiveFile() throws Exception {
		// The header line is not counted; a.warc.gz appears twice and b.warc.gz once, and keys
		// come out sorted although b comes first in the file.
		String cdx = " CDX N b a m s k r V g\n"
				+ "com,example)/a.html 20140301123000 http://www.example.com/a.html text/html 200 AAAA - 100 b.warc.gz\n"
				+ "com,example)/b.html 20140301123000 http://www.example.com/b.html text/html 200 BBBB - 200 a.warc.gz\n"
				+ "com,example)/c.html 20140301123000 http://www.example.com/c.html text/html 404 CCCC - 300 a.warc.gz\n";
		write("datasets/cdx/index.cdx", cdx);
		// The same lines in a .txt file leave the counts at 2 and 1, so only the .cdx file is
		// read.
		write("datasets/cdx/notes.txt", cdx);
		LocalHBase.Run run = LocalHBase.run("HDFSMapReduce", "-c", "net.alribex.mapred.GetAllArchiveFilesFromCDX", "-i",
				"/datasets/cdx", "-o", "/mapred/archives");
		assertEquals(run.out, 0, run.status);
		assertEquals("a.warc.gz\t2\nb.warc.gz\t1\n", output("mapred/archives"));
	}

	@Test
	public void mapReduceRemovesTheListedUrlsFromTheTableGivenByP() throws Exception {
		ResourceColl coll = new ResourceColl(LocalHBase.conf());
		coll.createTable("removing");
		for (String url : new String[] { "http://www.example.com/a.html", "http://www.example.com/b.html" }) {
			Resource res = new Resource();
			res.setKey(url);
			ResourceVersion version = res.createRowVersion(1000L);
			version.setStatusCode("200");
			coll.putRow(res);
		}
		write("exchange/remove/urls.txt", "http://www.example.com/a.html\n");
		// -Pim.tablename=removing passes the target table as a job property; only a.html is listed
		// for removal.
		LocalHBase.Run run = LocalHBase.run("MapReduce", "-c", "net.alribex.mapred.ResourcesRemover", "-i", "/exchange/remove",
				"-o", "/mapred/removed", "-Pim.tablename=removing");
		assertEquals(run.out, 0, run.status);
		HTable table = new HTable(LocalHBase.conf(), "removing");
		assertTrue(table.get(new Get(Bytes.toBytes("http://com.example.www/a.html"))).isEmpty());
		assertFalse(table.get(new Get(Bytes.toBytes("http://com.example.www/b.html"))).isEmpty());
		table.close();
	}
}
