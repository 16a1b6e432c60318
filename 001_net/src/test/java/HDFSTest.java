import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The HDFS tool works under the fixed /exchange/import/ of the default file system. The tool reads
 * its file system from the Hadoop configuration on the class path, so the test gives it a
 * core-site.xml whose default file system mounts /exchange on a temporary folder (viewfs).
 */
public class HDFSTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File importRoot;
	private ClassLoader savedLoader;
	private PrintStream savedOut;
	private ByteArrayOutputStream out = new ByteArrayOutputStream();

	@Before
	public void setUp() throws Exception {
		File exchange = tmp.newFolder("exchange");
		importRoot = new File(exchange, "import");
		assertTrue(importRoot.mkdirs());
		File confDir = tmp.newFolder("conf");
		String site = "<configuration>"
				+ "<property><name>fs.defaultFS</name><value>viewfs://imtest/</value></property>"
				+ "<property><name>fs.viewfs.impl.disable.cache</name><value>true</value></property>"
				+ "<property><name>fs.viewfs.mounttable.imtest.link./exchange</name><value>"
				+ exchange.toURI() + "</value></property></configuration>";
		Files.write(new File(confDir, "core-site.xml").toPath(), site.getBytes(StandardCharsets.UTF_8));
		savedLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(
				new URLClassLoader(new URL[] { confDir.toURI().toURL() }, savedLoader));
		savedOut = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
	}

	@After
	public void tearDown() {
		System.setOut(savedOut);
		Thread.currentThread().setContextClassLoader(savedLoader);
	}

	private File zip(String... namesAndContents) throws Exception {
		File zip = tmp.newFile("input.zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		for (int i = 0; i < namesAndContents.length; i += 2) {
			zos.putNextEntry(new ZipEntry(namesAndContents[i]));
			zos.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			zos.closeEntry();
		}
		zos.close();
		return zip;
	}

	@Test
	public void makesImportDirAndUnzipsIntoIt() throws Exception {
		HDFS.main(new String[] { "-action", "mkimportdir", "-hdfsdir", "batch1" });
		File dir = new File(importRoot, "batch1");
		assertTrue(dir.isDirectory());

		File zip = zip("a.warc", "first archive", "sub/b.txt", "second file");
		HDFS.main(new String[] { "-action", "importzip", "-hdfsdir", "batch1", "-zip", zip.getPath() });
		assertEquals("first archive", new String(Files.readAllBytes(new File(dir, "a.warc").toPath()), "UTF-8"));
		assertEquals("second file", new String(Files.readAllBytes(new File(dir, "sub/b.txt").toPath()), "UTF-8"));
		assertFalse(out.toString("UTF-8").contains("Problem"));
	}

	@Test
	public void reportsMissingZip() throws Exception {
		String missing = new File(tmp.getRoot(), "missing.zip").getPath();
		HDFS.main(new String[] { "-action", "importzip", "-hdfsdir", "batch1", "-zip", missing });
		String printed = out.toString("UTF-8");
		assertTrue(printed, printed.contains("Problem: ") && printed.contains("missing.zip"));
		assertTrue(printed.contains("Done"));
	}
}
