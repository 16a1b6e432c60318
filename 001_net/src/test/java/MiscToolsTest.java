/*
 * Runs two HBase tools through LocalHBase.run on tables filled by ViewsTest.fill and checks what
 * they print or write. The cell-size test passes the ZooKeeper quorum and the client port from the
 * local configuration as -p properties. The feed test imports a view definition first, so that its
 * baseline family exists, then puts one row into that family.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.alribex.LocalHBase;

import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** HBaseCellSizeStat and RSSFeedList. */
public class MiscToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void cellSizeStatPrintsHistogramsAndCellsAtThreshold() throws Exception {
		ViewsTest.fill("cellsizes");
		String port = LocalHBase.conf().get("hbase.zookeeper.property.clientPort");
		// -o content:content:82 names a column and a size, and the run lists the one cell of that
		// column at that size before the row total.
		LocalHBase.Run run = LocalHBase.run("HBaseCellSizeStat", "-t", "cellsizes", "-p", "hbase.zookeeper.quorum=127.0.0.1",
				"-p", "hbase.zookeeper.property.clientPort=" + port, "-o", "content:content:82");
		assertEquals(run.out, 0, run.status);
		assertTrue(run.out, run.out.startsWith("com.example.www/a.html\t1000\tcontent:content\t82\nTotal: 2 rows\n"));
		// The histogram per family and qualifier reports the smallest and largest cell sizes, 16
		// and 82 for the rows ViewsTest.fill writes.
		assertTrue(run.out, run.out.contains("content - content:\n               min = 16.00\n               max = 82.00"));
	}

	@Test
	public void rssFeedListWritesRowsHoldingTheViewsFamily() throws Exception {
		ViewsTest.fill("feeds");
		File def = tmp.newFile();
		Files.write(def.toPath(), ("{\"name\":\"feeds\",\"extractorFactories\":[{\"name\":\"mime\",\"className\":"
				+ "\"net.alribex.extraction.impl.MimeTypeExtractor\",\"rank\":1,\"filterFactory\":{\"name\":\"all\","
				+ "\"className\":\"none\",\"components\":[]},\"projectedFields\":[{\"fieldName\":\"detectedMime\","
				+ "\"fieldClass\":\"java.lang.String\"}]}],\"outputPipeFactory\":{\"name\":\"baseline\",\"className\":"
				+ "\"net.alribex.views.outputpipe.FamilyOutputPipe\"}}").getBytes("UTF-8"));
		// Import adds the view's output family to the table, which the put below needs.
		LocalHBase.run("Views", "-op", "import", "-table", "feeds", "-view", "feeds", "-json", def.getPath());
		HTable table = new HTable(LocalHBase.conf(), "feeds");
		// Only this row gets a baseline value, so the written list has exactly one key.
		Put put = new Put(Bytes.toBytes("com.example.www/b.txt"));
		put.add(Bytes.toBytes("baseline"), Bytes.toBytes("detectedMime"), Bytes.toBytes("text/plain"));
		table.put(put);
		table.close();
		File out = new File(tmp.getRoot(), "feeds.txt");
		LocalHBase.Run run = LocalHBase.run("RSSFeedList", "-t", "feeds", "-f", "feeds", "-o", out.getPath());
		assertTrue(run.out, run.out.contains("Read RSS feeds: 1"));
		assertEquals("com.example.www/b.txt\n", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
	}
}
