/*
 * Runs HBase repair tools against tables on a local HBase, whose region folders live under the
 * home folder's "hbase" directory. Region state is set up directly: a table is split, a daughter's
 * folder is renamed away, and ".regioninfo" files are written for regions that META does not hold.
 * The tests then check the tools' printed reports. Moves and catalog changes use dry-run flags,
 * and folders that are renamed or written are restored or deleted in finally blocks. The HFile
 * test works on a copy of a store file and checks the rewritten copy.
 */
package net.alribex.hbase.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import net.alribex.LocalHBase;
import net.alribex.hbase.Collection;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.Resource;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** MetaUtility, FixHBaseRegionInfo, CorruptedHFileRewriter and TestGhostRegions. */
public class MetaRepairTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The flush writes the puts out as store files on disk, which the HFile test needs to find.
	 */
	private static HTable createTable(String name, String... rows) throws Exception {
		HBaseAdmin admin = new HBaseAdmin(LocalHBase.conf());
		admin.createTable(Collection.createInitialHTableDescriptor(name));
		HTable table = new HTable(LocalHBase.conf(), name);
		for (String row : rows) {
			table.put(new Put(Bytes.toBytes(row)).add(Bytes.toBytes("meta"), Bytes.toBytes("x"), Bytes.toBytes(row)));
		}
		admin.flush(name);
		return table;
	}

	/**
	 * Writes only a serialized HRegionInfo as ".regioninfo", which is enough to make a folder look
	 * like a region folder.
	 */
	private static void writeRegionInfo(File regionDir, HRegionInfo info) throws Exception {
		regionDir.mkdirs();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(regionDir, ".regioninfo")));
		info.write(out);
		out.close();
	}

	@Test
	public void listsChecksAndDryMovesSplitParentsAndRegionsNotInMeta() throws Exception {
		HTable table = createTable("metautil", "row1", "row2", "row3");
		// The region key is taken before the split, so it still names the region that becomes the
		// split parent.
		HRegionInfo parent = table.getRegionLocations().firstKey();
		new HBaseAdmin(LocalHBase.conf()).split("metautil", "row2");
		// The split happens asynchronously, so this polls for up to 300 × 100 ms, about 30
		// seconds, until two regions appear.
		for (int i = 0; i < 300 && table.getRegionLocations().size() < 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(2, table.getRegionLocations().size());
		String p = parent.getEncodedName();

		String out = LocalHBase.run("net.alribex.hbase.utils.MetaUtility", "-t", "metautil", "-oa").out;
		assertTrue(out, out.contains("1: Region: " + p + "\n") && out.contains("SplitParent: true") && out.contains("3: Region: ")
				&& !out.contains("DIR NOT FOUND"));
		out = LocalHBase.run("net.alribex.hbase.utils.MetaUtility", "-t", "metautil", "-seq", "-region", p).out;
		assertTrue(out, out.contains("Split parent: \n1: Region: " + p) && out.contains("Sequence complete."));
		// a daughter whose folder is missing breaks the sequence
		File daughter = new File(System.getProperty("user.home"), "hbase/metautil/" + table.getRegionLocations().firstKey().getEncodedName());
		File aside = new File(daughter.getPath() + ".aside");
		assertTrue(daughter.renameTo(aside));
		try {
			out = LocalHBase.run("net.alribex.hbase.utils.MetaUtility", "-t", "metautil", "-seq", "-region", p).out;
			assertTrue(out, out.contains("DIR NOT FOUND") && out.contains("There was at least one hole"));
		} finally {
			// Restoring the folder even if the assertion fails keeps the later "-top" and move
			// checks working on a complete sequence.
			aside.renameTo(daughter);
		}
		out = LocalHBase.run("net.alribex.hbase.utils.MetaUtility", "-t", "metautil", "-top").out;
		assertTrue(out, out.contains("Streak: 1\n") && out.contains("daughterSequenceOK: true"));

		File moveDir = tmp.newFolder("moved");
		out = LocalHBase.run("net.alribex.hbase.utils.MetaUtility", "-t", "metautil", "-move", moveDir.getPath(), "-dry").out;
		// The tool prints paths under "/hbase-0.90", while the test reaches the same folders on
		// disk under the home folder's "hbase" directory.
		assertTrue(out, out.contains("Moving: /hbase-0.90/metautil/" + p + "\n") && out.contains("--- DRY RUN")
				&& out.contains("Move candidates: 1\nMoved regions: 0"));

		// a region folder left behind without a META row, covered by the upper daughter
		HRegionInfo ghost = new HRegionInfo(Bytes.toBytes("metautil"), Bytes.toBytes("row2"), HConstants.EMPTY_END_ROW, false,
				System.currentTimeMillis() + 100000);
		File ghostDir = new File(System.getProperty("user.home"), "hbase/metautil/" + ghost.getEncodedName());
		try {
			writeRegionInfo(ghostDir, ghost);
			out = LocalHBase.run("net.alribex.hbase.utils.MetaUtility", "-t", "metautil", "-moveNotInMeta", moveDir.getPath(), "-dry").out;
			assertTrue(out, out.contains("Moving: /hbase-0.90/metautil/" + ghost.getEncodedName() + "\n")
					&& out.contains("Sequence complete.") && out.contains("--- DRY RUN"));
			assertTrue(ghostDir.isDirectory() && new File(System.getProperty("user.home"), "hbase/metautil/" + p).isDirectory());

			out = LocalHBase.run("net.alribex.hbase.utils.FixHBaseRegionInfo", "-pri",
					"/hbase-0.90/metautil/" + ghost.getEncodedName() + "/.regioninfo", "-dry").out;
			assertTrue(out, out.contains("Added to catalog: {NAME => '" + ghost.getRegionNameAsString() + "'"));
			// The run was a dry run, so META still has no row for the ghost region.
			assertFalse(new HTable(LocalHBase.conf(), HConstants.META_TABLE_NAME).exists(new Get(ghost.getRegionName())));
		} finally {
			FileUtils.deleteDirectory(ghostDir);
		}
	}

	@Test
	public void rewritesACopiedHFileAndSwapsItIn() throws Exception {
		createTable("rewrite", "a", "b", "c", "d");
		File store = new File(System.getProperty("user.home"), "hbase/rewrite");
		File hfile = null;
		// This keeps the last non-hidden file found in a "meta" family folder, which is a store
		// file written by the flush.
		for (File file : FileUtils.listFiles(store, null, true)) {
			if (file.getParentFile().getName().equals("meta") && !file.getName().startsWith(".")) {
				hfile = file;
			}
		}
		// the live store file stays untouched: the tool works on a copy
		File copy = new File(LocalHBase.root(), "recovery/copy/" + hfile.getName());
		FileUtils.copyFile(hfile, copy);
		File list = tmp.newFile();
		String path = "/recovery/copy/" + hfile.getName();
		Files.write(list.toPath(), (path + "\n").getBytes("UTF-8"));

		String out = LocalHBase.run("net.alribex.hbase.utils.CorruptedHFileRewriter", "-f", list.getPath(), "-r", "-c").out;
		assertTrue(out, out.contains("KVs recovered: 4\n") && out.contains("corrPath: " + path));
		// A "~" backup of the copied file is expected under recovery/recovery/copy.
		assertTrue(new File(LocalHBase.root(), "recovery/recovery/copy/" + hfile.getName() + "~").isFile());
		HFile.Reader reader = HFile.createReader(FileSystem.getLocal(LocalHBase.conf()), new Path(copy.getPath()),
				new CacheConfig(LocalHBase.conf()));
		reader.loadFileInfo();
		// The four entries are the four rows put into the table.
		assertEquals(4, reader.getEntries());
		reader.close();
	}

	@Test
	public void deletesGhostRegionFoldersWhoseKeysAreInTheTable() throws Exception {
		ResourceColl coll = new ResourceColl(LocalHBase.conf());
		coll.createTable("ghosts");
		// With only "row1" and "row3" in the table, the range [row1, row3) has both its keys
		// present. The range [row1, row9) lacks its end key.
		for (String key : new String[] { "row1", "row3" }) {
			Resource res = new Resource();
			res.setKey(key);
			((ResourceVersion) res.createRowVersion(1000L)).setMime("text/html");
			coll.putRow(res);
		}
		File covered = tmp.newFolder("covered");
		File open = tmp.newFolder("open");
		writeRegionInfo(covered, new HRegionInfo(Bytes.toBytes("ghosts"), Bytes.toBytes("row1"), Bytes.toBytes("row3")));
		writeRegionInfo(open, new HRegionInfo(Bytes.toBytes("ghosts"), Bytes.toBytes("row1"), Bytes.toBytes("row9")));
		File list = tmp.newFile();
		// Each line holds a folder path; the covered folder's line also carries a tab and "1".
		Files.write(list.toPath(), (covered.getPath() + "\t1\n" + open.getPath() + "\n").getBytes("UTF-8"));

		String out = LocalHBase.run("net.alribex.test.TestGhostRegions", "ghosts", list.getPath()).out;
		// Only the folder whose start and end keys both exist in the table is deleted. The other
		// is reported by its missing end key and kept.
		assertTrue(out, out.contains("Read regions info: 2") && out.contains("DELETED: true : " + covered.getPath())
				&& out.contains("End key not found: row9"));
		assertFalse(covered.exists());
		assertTrue(open.exists());
	}
}
