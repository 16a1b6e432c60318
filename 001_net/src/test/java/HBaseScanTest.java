/*
 * Runs the HBaseScan tool on a table of three rows and checks its printed output for each option:
 * an equality filter on a column, keys only, a row limit and a family list. It also checks the
 * message for a table that does not exist.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.alribex.LocalHBase;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;

import org.junit.BeforeClass;
import org.junit.Test;

/** HBaseScan prints the rows of a resource table. */
public class HBaseScanTest {

	/**
	 * Runs once for the class. Both tests read this table, and the second one only needs its own
	 * table name to be absent.
	 */
	@BeforeClass
	public static void fillTable() throws Exception {
		ResourceColl coll = new ResourceColl(LocalHBase.conf());
		coll.createTable("scanned");
		put(coll, "com.example.www/a.html", "200", "text/html", "page a");
		put(coll, "com.example.www/b.pdf", "200", "application/pdf", "pdf b");
		put(coll, "org.example.www/c.html", "404", "text/html", "gone");
	}

	private static void put(ResourceColl coll, String key, String status, String mime, String content) throws Exception {
		Resource res = new Resource();
		res.setKey(key);
		// Every version gets timestamp 1000, so the rows differ only in key and cells.
		ResourceVersion version = res.createRowVersion(1000L);
		version.setStatusCode(status);
		version.setMime(mime);
		version.setContent(content.getBytes("UTF-8"));
		coll.putRow(res);
	}

	@Test
	public void printsRowsWithFilterFamiliesKeysAndLimit() throws Exception {
		String all = LocalHBase.run("HBaseScan", "-table", "scanned").out;
		assertTrue(all, all.contains("com.example.www/a.html") && all.contains("org.example.www/c.html"));
		// Each printed cell ends with its qualifier and then the value in braces, as in statusCode
		// { 404 }.
		assertTrue(all, all.contains("qualifier=content]") && all.contains("qualifier=statusCode] { 404 }"));

		// -feq keeps the rows whose meta:mime equals text/html, which are a.html and c.html. -ko
		// prints only their keys, one per line.
		String html = LocalHBase.run("HBaseScan", "-table", "scanned", "-feq", "meta:mime=text/html", "-ko").out;
		assertTrue(html, html.contains("com.example.www/a.html\n") && html.contains("org.example.www/c.html\n"));
		assertFalse(html, html.contains("b.pdf"));
		String htmlRows = LocalHBase.run("HBaseScan", "-table", "scanned", "-feq", "meta:mime=text/html").out;
		assertTrue(htmlRows, htmlRows.contains("qualifier=content]") && htmlRows.contains("qualifier=statusCode]"));

		String limited = LocalHBase.run("HBaseScan", "-table", "scanned", "-ko", "-limit", "2").out;
		// Each key holds www/ once, so two occurrences mean two rows.
		assertEquals(limited, 2, limited.split("www/").length - 1);

		String meta = LocalHBase.run("HBaseScan", "-table", "scanned", "-cfs", "meta", "-limit", "1").out;
		// -cfs meta prints only the meta family, so no content cell appears. With -limit 1 only
		// the first row in key order, a.html, is printed.
		assertTrue(meta, meta.contains("com.example.www/a.html") && !meta.contains("qualifier=content]"));
	}

	@Test
	public void reportsAMissingTable() throws Exception {
		String out = LocalHBase.run("HBaseScan", "-table", "nosuchtable").out;
		assertTrue(out, out.contains("Error during HBase scan") && out.contains("nosuchtable"));
	}
}
