package net.alribex.gate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import net.alribex.LocalHBase;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job T3: GATE batch run of a saved application, and the MR tool over whole XML files. */
public class GateTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void extractionRunnerRunsTheShippedApplicationOnEachFile() throws Exception {
		File app = new File(getClass().getResource("/gate/lookup.xgapp").toURI());
		File doc = tmp.newFile("feed.txt");
		FileUtils.writeStringToFile(doc, "Feeds come as RSS or Atom.", "UTF-8");
		// its own JVM: the output file goes to the working directory, and GATE's XStream needs these opens on Java 17
		List<String> cmd = Arrays.asList(System.getProperty("java.home") + "/bin/java", "--add-opens",
				"java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.lang.reflect=ALL-UNNAMED", "--add-opens",
				"java.base/java.text=ALL-UNNAMED", "--add-opens", "java.desktop/java.awt.font=ALL-UNNAMED", "-cp",
				System.getProperty("java.class.path"), ExtractionRunner.class.getName(), "-g", app.getPath(), "-e", "UTF-8",
				doc.getPath());
		Process process = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).start();
		String out = new String(org.apache.commons.io.IOUtils.toByteArray(process.getInputStream()), "UTF-8");
		assertEquals(out, 0, process.waitFor());
		assertTrue(out, out.contains("Processing document " + doc + "...\nnull\n\nAll done"));
		String html = FileUtils.readFileToString(new File(tmp.getRoot(), "extraction-runner-output.html"), "UTF-8");
		assertTrue(html, html.contains("Analysis of " + doc + "\nnull\n\n</pre></body></html>"));
	}

	@Test
	public void extractionToolCountsEachXmlFileOnce() throws Exception {
		File in = tmp.newFolder("in");
		FileUtils.writeStringToFile(new File(in, "a.xml"), "<a/>", "UTF-8");
		FileUtils.writeStringToFile(new File(in, "b.xml"), "<b/>", "UTF-8");
		FileUtils.writeStringToFile(new File(in, "c.txt"), "c", "UTF-8");
		File out = new File(tmp.getRoot(), "out");
		LocalHBase.Run run = LocalHBase.run(ExtractionTool.class.getName(), in.getPath(), out.getPath());
		assertEquals(run.out, 0, run.status);
		assertEquals("viewfs://imtest" + in + "/a.xml\t1\nviewfs://imtest" + in + "/b.xml\t1\n",
				FileUtils.readFileToString(new File(out, "part-r-00000"), "UTF-8"));
	}
}
