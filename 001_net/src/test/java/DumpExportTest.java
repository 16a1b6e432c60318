/*
 * Checks the table export tools. ResourceDump writes either whole resources in binary form, which
 * ResourceImport reads back, or chosen columns as tab-separated lines. ViewResultExport writes the
 * columns of a computed view, one row per line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import net.alribex.LocalHBase;
import net.alribex.hbase.Resource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ResourceDump dumps a resource table, ViewResultExport exports a view's columns. */
public class DumpExportTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void resourceDumpWritesAllRowsOrTheChosenColumns() throws Exception {
		// The assertions below expect two rows in key order: a.html as text/html and b.txt as
		// text/plain.
		ViewsTest.fill("dumped");
		File bin = new File(tmp.getRoot(), "all.bin");
		assertEquals(0, LocalHBase.run("ResourceDump", "-table", "dumped", "-output", bin.getPath(), "-all").status);
		// Without -qualifier the file is a plain sequence of resources in readFields form. Exactly
		// two are read, and the next read returning -1 shows that nothing follows them.
		DataInputStream in = new DataInputStream(new FileInputStream(bin));
		Resource first = new Resource();
		first.readFields(in);
		Resource second = new Resource();
		second.readFields(in);
		assertEquals(-1, in.read());
		in.close();
		assertEquals("com.example.www/a.html", first.getKey());
		assertEquals("com.example.www/b.txt", second.getKey());
		LocalHBase.Run imported = LocalHBase.run("ResourceImport", "-table", "dumped", "-dump", bin.getPath());
		assertTrue(imported.out, imported.out.contains("text/html\n") && imported.out.contains("text/plain\n"));

		File tsv = new File(tmp.getRoot(), "cols.tsv");
		// With -qualifier each line is the key followed by one tab-separated value per column.
		// meta:language holds nothing for these rows, so it is written as null.
		LocalHBase.run("ResourceDump", "-table", "dumped", "-output", tsv.getPath(), "-all", "-qualifier", "meta:mime",
				"meta:language");
		assertEquals("com.example.www/a.html\ttext/html\tnull\ncom.example.www/b.txt\ttext/plain\tnull\n",
				new String(Files.readAllBytes(tsv.toPath()), "UTF-8"));
		// the family::qualifier form that the option's help names
		LocalHBase.run("ResourceDump", "-table", "dumped", "-output", tsv.getPath(), "-all", "-qualifier", "meta::mime");
		assertEquals("com.example.www/a.html\ttext/html\ncom.example.www/b.txt\ttext/plain\n",
				new String(Files.readAllBytes(tsv.toPath()), "UTF-8"));
	}

	@Test
	public void viewResultExportWritesOneLinePerRow() throws Exception {
		ViewsTest.fill("exported");
		File def = tmp.newFile();
		Files.write(def.toPath(), ("{\"name\":\"text\",\"extractorFactories\":[{\"name\":\"mime\",\"className\":"
				+ "\"net.alribex.extraction.impl.MimeTypeExtractor\",\"rank\":1,\"filterFactory\":{\"name\":\"all\","
				+ "\"className\":\"none\",\"components\":[]},\"projectedFields\":[{\"fieldName\":\"detectedMime\","
				+ "\"fieldClass\":\"java.lang.String\"}]},{\"name\":\"plain\",\"className\":"
				+ "\"net.alribex.extraction.impl.PlainTextExtractor\",\"rank\":1,\"filterFactory\":{\"name\":\"all\","
				+ "\"className\":\"none\",\"components\":[]},\"projectedFields\":[{\"fieldName\":\"textTitle\","
				+ "\"fieldClass\":\"java.lang.String\"}]}],\"outputPipeFactory\":{\"name\":\"baseline\",\"className\":"
				+ "\"net.alribex.views.outputpipe.FamilyOutputPipe\"}}").getBytes("UTF-8"));
		// The view is imported into the schema and then computed, so that its family holds values
		// before the export reads them.
		LocalHBase.run("Views", "-op", "import", "-table", "exported", "-view", "text", "-json", def.getPath());
		assertEquals(0, LocalHBase.run("Views", "-op", "compute", "-table", "exported", "-view", "text").status);

		File out = new File(tmp.getRoot(), "view.txt");
		LocalHBase.Run run = LocalHBase.run("ViewResultExport", "-t", "exported", "-f", "text", "-o", out.getPath());
		assertTrue(run.out, run.out.contains("Read resources: 2"));
		// Each line is the key, the title and then the mime, separated by semicolons. b.txt has no
		// title, so its field is empty.
		assertEquals("com.example.www/a.html;Hello page;text/html\ncom.example.www/b.txt;;text/plain\n",
				new String(Files.readAllBytes(out.toPath()), "UTF-8"));
	}
}
