/*
 * Fills a source table with three pages and their outlinks, runs Outlinks2InlinksTable with
 * -create, and scans the new table to check the inverted links. Each row key of the result joins
 * target URL, newline and source URL, and the anchor:anchor cell holds the link text at the source
 * version's timestamp. The run is then repeated to check that -create refuses an existing table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import net.alribex.LocalHBase;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

/** Outlinks2InlinksTable inverts webgraph:outlinks into an inlink table through HFiles and a bulk load. */
public class Outlinks2InlinksTableTest {

	/**
	 * outlinks alternates URL and anchor text, so each pair of arguments is one link.
	 */
	private static void put(ResourceColl coll, String url, String status, String... outlinks) throws Exception {
		Resource res = new Resource();
		res.setKey(url);
		ResourceVersion version = res.createRowVersion(1000L);
		version.setStatusCode(status);
		version.setOutlinks(Arrays.asList(outlinks));
		coll.putRow(res);
	}

	@Test
	public void invertsTheOutlinksOfStatus2xxRowsIntoANewTable() throws Exception {
		ResourceColl coll = new ResourceColl(LocalHBase.conf());
		coll.createTable("linkers");
		// The PNG link, the non-URL entry and every link of the 404 page are absent from the
		// expected rows, leaving three.
		put(coll, "http://www.example.com/a.html", "200", "http://www.other.org/c.html", "see c",
				"http://www.example.com/logo.PNG", "logo", "no-url", "bad", "http://www.example.com/b.html", "b");
		put(coll, "http://www.other.org/c.html", "200", "http://www.example.com/b.html", "back to b");
		put(coll, "http://www.example.com/gone.html", "404", "http://www.example.com/b.html", "gone");

		LocalHBase.Run run = LocalHBase.run("net.alribex.mapred.Outlinks2InlinksTable", "-tin", "linkers", "-tout",
				"inlinks", "-output", "/mapred/inlinks", "-create");
		assertEquals(run.out, 0, run.status);

		HTable table = new HTable(LocalHBase.conf(), "inlinks");
		ResultScanner scanner = table.getScanner(new Scan());
		StringBuilder rows = new StringBuilder();
		for (Result result : scanner) {
			KeyValue kv = result.getColumnLatest(Bytes.toBytes("anchor"), Bytes.toBytes("anchor"));
			// The newline inside each key is shown as < so the expected string stays on one line.
			rows.append(Bytes.toString(result.getRow()).replace('\n', '<')).append('=').append(Bytes.toString(kv.getValue()))
					.append('@').append(kv.getTimestamp()).append(';');
		}
		scanner.close();
		table.close();
		assertEquals("http://com.example.www/b.html<http://com.example.www/a.html=b@1000;"
				+ "http://com.example.www/b.html<http://org.other.www/c.html=back to b@1000;"
				+ "http://org.other.www/c.html<http://com.example.www/a.html=see c@1000;", rows.toString());
		// The HFile output folder no longer exists after the bulk load moved its files into the
		// table.
		assertFalse(new File(LocalHBase.root(), "mapred/inlinks").exists());

		// -create never reuses an existing table: the run stops before any job
		run = LocalHBase.run("net.alribex.mapred.Outlinks2InlinksTable", "-tin", "linkers", "-tout", "inlinks", "-output",
				"/mapred/inlinks", "-create");
		assertTrue(run.out, run.out.contains("Error during HBase scan: Table inlinks already exists.")
				&& !run.out.contains("Execute the Job."));
	}
}
