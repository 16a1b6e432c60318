import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import net.alribex.LocalHBase;

import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job E1: HBasePostProcess runs a stored view over a table as MR, writes HFiles and bulk loads them back. */
public class HBasePostProcessTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String cell(String key, String qualifier) throws Exception {
		HTable table = new HTable(LocalHBase.conf(), "postproc");
		Result result = table.get(new Get(Bytes.toBytes(key)));
		table.close();
		return Bytes.toString(result.getValue(Bytes.toBytes("baseline"), Bytes.toBytes(qualifier)));
	}

	@Test
	public void writesTheViewColumnsOfTheFilteredRowsBackIntoTheTable() throws Exception {
		ViewsTest.fill("postproc");
		File def = tmp.newFile("plaintext.json");
		String filter = "\"rank\":1,\"filterFactory\":{\"name\":\"plain\",\"className\":\"net.alribex.views.filters.RegexFilter\","
				+ "\"family\":\"meta\",\"qualifier\":\"mime\",\"regex\":\"^text/plain\",\"components\":[]},\"projectedFields\":";
		Files.write(def.toPath(), ("{\"name\":\"plaintext\",\"extractorFactories\":[{\"name\":\"mime\","
				+ "\"className\":\"net.alribex.extraction.impl.MimeTypeExtractor\"," + filter
				+ "[{\"fieldName\":\"detectedMime\",\"fieldClass\":\"java.lang.String\"}]},{\"name\":\"plain\","
				+ "\"className\":\"net.alribex.extraction.impl.PlainTextExtractor\"," + filter
				+ "[{\"fieldName\":\"textContent\",\"fieldClass\":\"java.lang.String\"}]}],"
				+ "\"outputPipeFactory\":{\"name\":\"baseline\",\"className\":\"net.alribex.views.outputpipe.FamilyOutputPipe\"}}")
				.getBytes("UTF-8"));
		LocalHBase.run("Views", "-op", "import", "-table", "postproc", "-view", "plaintext", "-json", def.getPath());

		LocalHBase.Run run = LocalHBase.run("HBasePostProcess", "-table", "postproc", "-view", "plaintext", "-output",
				"/mapred/postproc");
		assertEquals(run.out, 0, run.status);
		assertEquals("plain words here", cell("com.example.www/b.txt", "textContent"));
		assertEquals("text/plain", cell("com.example.www/b.txt", "detectedMime"));
		assertNull(cell("com.example.www/a.html", "textContent"));
		assertFalse(new File(LocalHBase.root(), "mapred/postproc").exists());
	}
}
