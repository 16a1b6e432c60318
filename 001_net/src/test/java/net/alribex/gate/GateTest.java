package net.alribex.gate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.alribex.LocalHBase;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job T3: GATE batch run of a saved application, and the MR tool over whole XML files. */
public class GateTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs ExtractionRunner in its own JVM in the temp folder (the output file goes to the working directory). */
	private String runner(int status, String... args) throws Exception {
		// GATE's XStream needs these opens on Java 17
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "--add-opens",
				"java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.lang.reflect=ALL-UNNAMED", "--add-opens",
				"java.base/java.text=ALL-UNNAMED", "--add-opens", "java.desktop/java.awt.font=ALL-UNNAMED", "-cp",
				System.getProperty("java.class.path"), ExtractionRunner.class.getName()));
		cmd.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).start();
		String out = new String(IOUtils.toByteArray(process.getInputStream()), "UTF-8");
		assertEquals(out, status, process.waitFor());
		return out;
	}

	@Test
	public void extractionRunnerRunsTheShippedApplicationOnEachFile() throws Exception {
		File app = new File(getClass().getResource("/gate-apps/lookup.xgapp").toURI());
		File doc = tmp.newFile("feed.txt");
		FileUtils.writeStringToFile(doc, "Feeds come as RSS or Atom.", "UTF-8");
		String out = runner(0, "-g", app.getPath(), "-e", "UTF-8", doc.getPath());
		// the runner prints the document feature stored under the key null, which no processing resource of gate-core sets
		assertTrue(out, out.contains("Processing document " + doc + "...\nnull\n\nAll done"));
		String html = FileUtils.readFileToString(new File(tmp.getRoot(), "extraction-runner-output.html"), "UTF-8");
		assertTrue(html, html.contains("Analysis of " + doc + "\nnull\n\n</pre></body></html>"));
	}

	@Test
	public void extractionRunnerWithoutApplicationExitsWithUsage() throws Exception {
		assertTrue(runner(1, "-e", "UTF-8").contains("No .gapp file specified\nUsage:"));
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
