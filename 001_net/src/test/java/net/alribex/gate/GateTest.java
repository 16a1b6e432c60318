/*
 * Tests two GATE tools. ExtractionRunner runs in a child JVM inside the temp folder, on a shipped
 * application and on a generated application with a gazetteer and a JAPE grammar. ExtractionTool
 * runs on the local HBase and Hadoop through LocalHBase.run. japeApp writes a saved application
 * file by hand. It also writes the files that file refers to relative to itself, so everything
 * must stay in the same folder. The MR test checks that only .xml inputs are counted, one per
 * file.
 */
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

/** GATE batch runs of saved applications (one with a JAPE grammar), and the MR tool over whole XML files. */
public class GateTest {

	/**
	 * A new temp folder is created for each test, and it is also the child JVM's working
	 * directory.
	 */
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
		// Standard error is merged into the output, so error messages also appear in the returned
		// text.
		Process process = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so a full pipe cannot stall the child.
		String out = new String(IOUtils.toByteArray(process.getInputStream()), "UTF-8");
		// The output is the failure message, so a wrong exit status shows what the runner printed.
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

	/**
	 * Writes into dir a GATE application named name (name.xgapp): a gazetteer of feed formats and a
	 * JAPE grammar that counts their mentions in the document feature stored under the key null.
	 */
	public static File japeApp(File dir, String name) throws Exception {
		// Starts a saved-URL entry. $relpath$ makes the path relative to the .xgapp file.
		String url = "<gate.util.persistence.PersistenceManager-URLHolder><urlString>$relpath$";
		String map = "<mapType>gate.util.SimpleFeatureMapImpl</mapType>";
		// Template for a processing resource with three placeholders: the class under gate.creole,
		// the init parameter name, and the file it points to.
		String pr = "<gate.util.persistence.LanguageAnalyserPersistence><runtimeParams class=\"gate.util.persistence.MapPersistence\">"
				+ map + "<localMap/></runtimeParams><resourceType>gate.creole.%s</resourceType><initParams class=\"gate.util."
				+ "persistence.MapPersistence\">" + map + "<localMap><entry><string>%s</string>" + url + "%s</urlString>"
				+ "</gate.util.persistence.PersistenceManager-URLHolder></entry></localMap></initParams>"
				+ "</gate.util.persistence.LanguageAnalyserPersistence>";
		FileUtils.writeStringToFile(new File(dir, "creole.xml"), "<CREOLE-DIRECTORY><RESOURCE><CLASS>gate.creole.gazetteer."
				+ "DefaultGazetteer</CLASS></RESOURCE><RESOURCE><CLASS>gate.creole.Transducer</CLASS></RESOURCE></CREOLE-DIRECTORY>", "UTF-8");
		// Entries of feeds.lst get majorType "feed" and minorType "format".
		FileUtils.writeStringToFile(new File(dir, "lists.def"), "feeds.lst:feed:format\n", "UTF-8");
		FileUtils.writeStringToFile(new File(dir, "feeds.lst"), "RSS\nAtom\n", "UTF-8");
		// In appelt mode each match fires once. Each feed lookup adds 1 to the feature under the
		// key null, starting from 1.
		FileUtils.writeStringToFile(new File(dir, "feeds.jape"), "Phase: Feeds\nInput: Lookup\nOptions: control = appelt\n"
				+ "Rule: Feed\n({Lookup.majorType == \"feed\"}):f\n-->\n{\n  Object n = doc.getFeatures().get(null);\n"
				+ "  doc.getFeatures().put(null, n == null ? 1 : (Integer) n + 1);\n}\n", "UTF-8");
		File app = new File(dir, name + ".xgapp");
		FileUtils.writeStringToFile(app, "<gate.util.persistence.GateApplication><urlList class=\"gate.util.persistence."
				+ "CollectionPersistence\"><localList>" + url + "./</urlString></gate.util.persistence.PersistenceManager-URLHolder>"
				+ "</localList><collectionType>java.util.ArrayList</collectionType></urlList><application class=\"gate.util."
				+ "persistence.SerialAnalyserControllerPersistence\"><prList class=\"gate.util.persistence.CollectionPersistence\">"
				+ "<localList>" + String.format(pr, "gazetteer.DefaultGazetteer", "listsURL", "lists.def")
				+ String.format(pr, "Transducer", "grammarURL", "feeds.jape") + "</localList><collectionType>java.util.ArrayList"
				+ "</collectionType></prList><resourceType>gate.creole.SerialAnalyserController</resourceType><resourceName>" + name
				+ "</resourceName><initParams class=\"gate.util.persistence.MapPersistence\">" + map + "<localMap/></initParams>"
				+ "</application></gate.util.persistence.GateApplication>", "UTF-8");
		return app;
	}

	@Test
	public void extractionRunnerRunsAnApplicationWithAJapeGrammar() throws Exception {
		File doc = tmp.newFile("feed.txt");
		FileUtils.writeStringToFile(doc, "Feeds come as RSS or Atom.", "UTF-8");
		String out = runner(0, "-g", japeApp(tmp.newFolder("jape"), "feeds").getPath(), doc.getPath());
		// RSS and Atom are the two feed words in the text, so the count is 2.
		assertTrue(out, out.contains("Processing document " + doc + "...\n2\n"));
	}

	@Test
	public void extractionRunnerWithoutApplicationExitsWithUsage() throws Exception {
		// Without -g the runner exits with status 1 and prints the usage.
		assertTrue(runner(1, "-e", "UTF-8").contains("No .gapp file specified\nUsage:"));
	}

	@Test
	public void extractionToolCountsEachXmlFileOnce() throws Exception {
		File in = tmp.newFolder("in");
		FileUtils.writeStringToFile(new File(in, "a.xml"), "<a/>", "UTF-8");
		FileUtils.writeStringToFile(new File(in, "b.xml"), "<b/>", "UTF-8");
		FileUtils.writeStringToFile(new File(in, "c.txt"), "c", "UTF-8");
		File out = new File(tmp.getRoot(), "out");
		// The tool's main runs in this JVM against the local HBase, with its standard output
		// captured.
		LocalHBase.Run run = LocalHBase.run(ExtractionTool.class.getName(), in.getPath(), out.getPath());
		assertEquals(run.out, 0, run.status);
		// The input paths go through the viewfs default file system, whose top folders are mounted
		// as themselves. The output has a single reducer file with one line per .xml file in key
		// order, and c.txt is left out.
		assertEquals("viewfs://imtest" + in + "/a.xml\t1\nviewfs://imtest" + in + "/b.xml\t1\n",
				FileUtils.readFileToString(new File(out, "part-r-00000"), "UTF-8"));
	}
}
