/*
 * Fills a local HBase table named "mapped" once for the whole class, then runs three named specs
 * through the HBaseMapReduce tool and checks the single reducer output file of each. Key
 * "com.example.www/a.html" is given two versions, so the data shows which specs see every version
 * of a row and which see only the latest one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import net.alribex.LocalHBase;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** HBaseMapReduce runs a named spec over a resource table (Hadoop local mode). */
public class HBaseMapReduceTest {

	@BeforeClass
	public static void fillTable() throws Exception {
		ResourceColl coll = new ResourceColl(LocalHBase.conf());
		coll.createTable("mapped");
		put(coll, "com.example.www/a.html", 1000L, "text/html");
		// This is the latest version of the row, and its MIME type differs only in case. The MIME
		// distribution test still expects a single "text/html" entry for it.
		put(coll, "com.example.www/a.html", 2000L, "Text/HTML");
		put(coll, "org.example.www/b.html", 1000L, "application/pdf");
	}

	private static void put(ResourceColl coll, String key, long time, String mime) throws Exception {
		Resource res = new Resource();
		res.setKey(key);
		ResourceVersion version = res.createRowVersion(time);
		version.setStatusCode("200");
		version.setDetectedMime(mime);
		version.setContent("page".getBytes("UTF-8"));
		coll.putRow(res);
	}

	private static String output(String dir) throws Exception {
		// Only part-r-00000 is read, so each spec must write all its output through one reducer.
		return FileUtils.readFileToString(new File(LocalHBase.root(), dir + "/part-r-00000"), "UTF-8");
	}

	@Test
	public void getAllUrlsWritesEveryVersionOfEveryRow() throws Exception {
		LocalHBase.Run run = LocalHBase.run("HBaseMapReduce", "-c", "net.alribex.mapred.GetAllUrls", "-t", "mapped", "-o",
				"/mapred/urls");
		assertEquals(run.out, 0, run.status);
		// There is one line per row version, as key, tab, timestamp. The three versions are
		// ordered by key and then by time.
		assertEquals("com.example.www/a.html\t1000\ncom.example.www/a.html\t2000\norg.example.www/b.html\t1000\n",
				output("mapred/urls"));
	}

	@Test
	public void countRowsAndCellsCountsRowsAndCellVersions() throws Exception {
		LocalHBase.Run run = LocalHBase.run("HBaseMapReduce", "-c", "net.alribex.mapred.CountRowsAndCells", "-t", "mapped",
				"-o", "/mapred/counts");
		assertEquals(run.out, 0, run.status);
		String counts = output("mapred/counts");
		// The two keys give "rowCounter 2". The statusCode cell counts all 3 versions, not just
		// the 2 rows.
		assertTrue(counts, counts.contains("rowCounter\t2\n") && counts.contains("meta:statusCode\t3\n"));
	}

	@Test
	public void mimeDistributionCountsTheLatestVersionOfEachRow() throws Exception {
		LocalHBase.Run run = LocalHBase.run("HBaseMapReduce", "-c", "mapred.MimeDistribution", "-t", "mapped", "-o",
				"/mapred/mimes");
		assertEquals(run.out, 0, run.status);
		assertEquals("application/pdf\t1\ntext/html\t1\n", output("mapred/mimes"));
	}
}
