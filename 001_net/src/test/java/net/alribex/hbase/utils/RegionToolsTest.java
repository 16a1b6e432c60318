/*
 * Runs the region tools as command-line programs against the local HBase and checks both their
 * printed output and the table's resulting region layout. The first test fills one region with
 * about 800 KB, lists it, dry-runs compaction and splitting, splits it for real, then merges and
 * balances. Each of these steps acts on the state the previous one left, so their order matters.
 * The second test derives split keys from a list of URL sizes and creates a table pre-split on
 * them.
 */
package net.alribex.hbase.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import net.alribex.LocalHBase;
import net.alribex.hbase.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** RegionUtility, TableSplitAdmin, BalanceTableRegions and TableSplitLimits. */
public class RegionToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void listsSplitsAndBalancesRegionsBySizeOnDisk() throws Exception {
		HBaseAdmin admin = new HBaseAdmin(LocalHBase.conf());
		HTableDescriptor desc = Collection.createInitialHTableDescriptor("regions");
		// A 10,000,000-byte max file size keeps HBase from splitting the roughly 800 KB region on
		// its own, so any second region comes from the split tool.
		desc.setMaxFileSize(10000000);
		admin.createTable(desc);
		// 8 x 100 KB in "meta" (256 KB blocks): a store file of several blocks, so it has a midkey
		HTable table = new HTable(LocalHBase.conf(), "regions");
		Random random = new Random(1);
		for (int i = 0; i < 8; i++) {
			byte[] value = new byte[100000];
			random.nextBytes(value);
			table.put(new Put(Bytes.toBytes("row" + i)).add(Bytes.toBytes("meta"), Bytes.toBytes("x"), value));
		}
		admin.flush("regions");
		// The table has a single region at this point, so the first key of the location map is
		// that region.
		String region = table.getRegionLocations().firstKey().getEncodedName();

		String out = LocalHBase.run("net.alribex.hbase.utils.TableSplitAdmin", "regions").out;
		assertTrue(out, out.contains("maxFileSize: 10000000\n1: " + region + ", ") && out.contains(" GB - false - false:false"));

		out = LocalHBase.run("net.alribex.hbase.utils.RegionUtility", "-t", "regions", "-c", "m", "-dry").out;
		assertTrue(out, out.contains("1: Region: " + region) && out.contains("1: CANDIDATE") && out.contains("not compacting, dry run"));

		// Without -size the threshold is the table's 10,000,000 bytes, which the region does not
		// reach, so no split is proposed. With -size 500000, the roughly 800,000 bytes exceed it.
		out = LocalHBase.run("net.alribex.hbase.utils.RegionUtility", "-t", "regions", "-split", "-dry").out;
		assertTrue(out, out.contains("1: Region: " + region) && !out.contains("Spliting region"));
		out = LocalHBase.run("net.alribex.hbase.utils.RegionUtility", "-t", "regions", "-split", "-size", "500000", "-dry").out;
		assertTrue(out, out.contains("Spliting region: " + region + "\n ::: not compacting, dry run"));
		assertEquals(1, table.getRegionLocations().size());

		LocalHBase.run("net.alribex.hbase.utils.RegionUtility", "-t", "regions", "-split", "-size", "500000");
		// The split completes asynchronously, so this polls every 100 ms, for up to 30 s, until
		// the second region appears.
		for (int i = 0; i < 300 && table.getRegionLocations().size() < 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(2, table.getRegionLocations().size());

		out = LocalHBase.run("net.alribex.hbase.utils.RegionUtility", "-t", "regions", "-m").out;
		assertTrue(out, out.contains("Merge size: 2\n") && out.endsWith("After merge regions: 1\n"));

		out = LocalHBase.run("net.alribex.hbase.utils.BalanceTableRegions", "-t", "regions", "-dry").out;
		assertTrue(out, out.contains("Regions of table: regions") && out.contains("average region number: 2.0"));
	}

	@Test
	public void computesBoundariesAndCreatesAPreSplitTable() throws Exception {
		File urls = tmp.newFile();
		Files.write(urls.toPath(), "com.a/\t100\ncom.b/\t100\ncom.c/\t100\ncom.d/\t100\n".getBytes("UTF-8"));
		File limits = new File(tmp.getRoot(), "limits");
		LocalHBase.run("net.alribex.hbase.utils.TableSplitLimits", "-i", urls.getPath(), "-n", "3", "-o", limits.getPath());
		// 400 bytes over 2 split points: a key where every 200 bytes are reached
		assertEquals("com.b/\ncom.d/\n", FileUtils.readFileToString(limits, "UTF-8"));

		LocalHBase.run("net.alribex.hbase.utils.TableSplitLimits", "-b", limits.getPath(), "-t", "presplit");
		// Region locations are keyed in region order, so index 0 is the region with the empty
		// start key, and indexes 1 and 2 start at the two boundaries.
		HRegionInfo[] regions = new HTable(LocalHBase.conf(), "presplit").getRegionLocations().keySet()
				.toArray(new HRegionInfo[0]);
		assertEquals(3, regions.length);
		assertArrayEquals(Bytes.toBytes("com.b/"), regions[1].getStartKey());
		assertArrayEquals(Bytes.toBytes("com.d/"), regions[2].getStartKey());
	}
}
