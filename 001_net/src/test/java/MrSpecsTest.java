/*
 * Builds one table per class and runs mapred spec classes over it through HBaseMapReduce,
 * comparing part-r-00000 or reading rows back. a.pdf has versions at 1000 (status 200) and 2000
 * (status 404), and b.html one version at 1000, all with digest, length 4 and content. Extra cells
 * on a.pdf give the column-delete and content-cleaner specs something to act on.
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
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Spec classes run through HBaseMapReduce over a table the test makes (plus a
 * "candidates" family, since DeleteHBaseColumn deletes candidates:candidates and meta:wrapper).
 */
public class MrSpecsTest {

	private static final String TABLE = "specs";

	/**
	 * The candidates family is added with the table disabled, in the order disable, addColumn,
	 * enable that HBaseAdmin requires.
	 */
	@BeforeClass
	public static void fillTable() throws Exception {
		ResourceColl coll = new ResourceColl(LocalHBase.conf());
		coll.createTable(TABLE);
		HBaseAdmin admin = new HBaseAdmin(LocalHBase.conf());
		admin.disableTable(TABLE);
		admin.addColumn(TABLE, new HColumnDescriptor("candidates"));
		admin.enableTable(TABLE);
		admin.close();
		put(coll, "com.example.www/a.pdf", 1000L, "200", "application/pdf", "d1");
		put(coll, "com.example.www/a.pdf", 2000L, "404", "application/pdf", "d1");
		put(coll, "org.example.www/b.html", 1000L, "200", "text/html", "d2");
		HTable table = new HTable(LocalHBase.conf(), TABLE);
		Put extra = new Put(Bytes.toBytes("com.example.www/a.pdf"));
		// The fingerprint and change flag sit at 2000, the 404 version of a.pdf; the wrapper sits
		// at 1000 and the candidates cell at 2000.
		extra.add(Bytes.toBytes("meta"), Bytes.toBytes("textFingerprint"), 2000L, Bytes.toBytes("fp"));
		extra.add(Bytes.toBytes("meta"), Bytes.toBytes("changeFlag"), 2000L, Bytes.toBytes(1L));
		extra.add(Bytes.toBytes("meta"), Bytes.toBytes("wrapper"), 1000L, Bytes.toBytes("w"));
		extra.add(Bytes.toBytes("candidates"), Bytes.toBytes("candidates"), 2000L, Bytes.toBytes("c"));
		table.put(extra);
		table.close();
	}

	private static void put(ResourceColl coll, String key, long time, String status, String mime, String digest)
			throws Exception {
		Resource res = new Resource();
		res.setKey(key);
		ResourceVersion version = res.createRowVersion(time);
		version.setStatusCode(status);
		version.setDetectedMime(mime);
		version.setDigest(digest);
		version.setLength(4L);
		version.setContent("page".getBytes("UTF-8"));
		coll.putRow(res);
	}

	/**
	 * Asserts exit 0 with the output as message, then returns the single reducer file.
	 */
	private static String run(String spec, String out) throws Exception {
		LocalHBase.Run run = LocalHBase.run("HBaseMapReduce", "-c", "net.alribex.mapred." + spec, "-t", TABLE, "-o", out);
		assertEquals(run.out, 0, run.status);
		return FileUtils.readFileToString(new File(LocalHBase.root(), out + "/part-r-00000"), "UTF-8");
	}

	private static Result row(String key) throws Exception {
		HTable table = new HTable(LocalHBase.conf(), TABLE);
		Get get = new Get(Bytes.toBytes(key));
		// setMaxVersions returns every stored version, so the column sizes checked below count
		// versions, not just the latest one.
		get.setMaxVersions();
		Result result = table.get(get);
		table.close();
		return result;
	}

	@Test
	public void versionNumberFrequencyCountsRowsByVersionCount() throws Exception {
		// a.pdf has two versions and b.html one, so counts 1 and 2 each occur once.
		assertEquals("1\t1\n2\t1\n", run("VersionNumberFrequency", "/mapred/vnf"));
	}

	@Test
	public void digestDuplicateFinderCountsVersionsPerDigestAndLength() throws Exception {
		// Keys join digest and length: d1:4 comes from both a.pdf versions, d2:4 from b.html.
		assertEquals("d1:4\t2\nd2:4\t1\n", run("DigestDuplicateFinder", "/mapred/ddf"));
	}

	@Test
	public void getAllUrlsWithSC200KeepsRowsWhoseStatusStartsWith2() throws Exception {
		// Only b.html is written, twice: once with an empty value and once with its timestamp
		// 1000.
		assertEquals("org.example.www/b.html\t\norg.example.www/b.html\t1000\n", run("GetAllUrlsWithSC200", "/mapred/sc200"));
	}

	@Test
	public void deleteHBaseColumnDeletesCandidatesAndWrapper() throws Exception {
		run("DeleteHBaseColumn", "/mapred/delcol");
		Result row = row("com.example.www/a.pdf");
		assertTrue(row.getColumn(Bytes.toBytes("candidates"), Bytes.toBytes("candidates")).isEmpty());
		assertTrue(row.getColumn(Bytes.toBytes("meta"), Bytes.toBytes("wrapper")).isEmpty());
		// statusCode is still there, so only the two named columns are removed.
		assertFalse(row.getColumn(Bytes.toBytes("meta"), Bytes.toBytes("statusCode")).isEmpty());
	}

	@Test
	public void binaryContentCleanerDropsContentOfFingerprintedBinaryVersions() throws Exception {
		// The job writes no lines; its effect is that a.pdf keeps content only at 1000, the
		// version without a fingerprint.
		assertEquals("", run("BinaryContentCleaner", "/mapred/bcc"));
		Result row = row("com.example.www/a.pdf");
		assertEquals(1, row.getColumn(Bytes.toBytes("content"), Bytes.toBytes("content")).size());
		assertEquals(1000L, row.getColumnLatest(Bytes.toBytes("content"), Bytes.toBytes("content")).getTimestamp());
		// b.html has no fingerprint and keeps its content.
		assertEquals(1, row("org.example.www/b.html").getColumn(Bytes.toBytes("content"), Bytes.toBytes("content")).size());
	}
}
