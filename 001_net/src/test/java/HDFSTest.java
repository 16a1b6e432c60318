/*
 * Checks two actions of the HDFS tool on the LocalHBase file system. mkimportdir makes a named
 * directory under exchange/import, and importzip unpacks a local zip into it. A missing zip is
 * reported as a problem, and the tool still prints Done.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.alribex.LocalHBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The HDFS tool works under the fixed /exchange/import/ of the default file system, here
 * the test file system of LocalHBase.
 */
public class HDFSTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Arguments alternate entry name and entry content, so an even count is expected. Entries are
	 * written in that order as UTF-8.
	 */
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
		// The parent import directory is made first; the tool is asked only for batch1 inside it.
		new File(LocalHBase.root(), "exchange/import").mkdirs();
		LocalHBase.run("HDFS", "-action", "mkimportdir", "-hdfsdir", "batch1");
		File dir = new File(LocalHBase.root(), "exchange/import/batch1");
		assertTrue(dir.isDirectory());

		// The sub/b.txt entry checks that entries in subfolders are unpacked with their path.
		File zip = zip("a.warc", "first archive", "sub/b.txt", "second file");
		String printed = LocalHBase.run("HDFS", "-action", "importzip", "-hdfsdir", "batch1", "-zip", zip.getPath()).out;
		assertEquals("first archive", new String(Files.readAllBytes(new File(dir, "a.warc").toPath()), "UTF-8"));
		assertEquals("second file", new String(Files.readAllBytes(new File(dir, "sub/b.txt").toPath()), "UTF-8"));
		// A successful unpack prints no Problem line.
		assertFalse(printed, printed.contains("Problem"));
	}

	@Test
	public void reportsMissingZip() throws Exception {
		String missing = new File(tmp.getRoot(), "missing.zip").getPath();
		String printed = LocalHBase.run("HDFS", "-action", "importzip", "-hdfsdir", "batch1", "-zip", missing).out;
		// The problem line names the missing file, and Done is still printed after it.
		assertTrue(printed, printed.contains("Problem: ") && printed.contains("missing.zip"));
		assertTrue(printed.contains("Done"));
	}
}
