/*
 * Runs LostTooLargeRemover and TooLargeStats as separate programs through LocalHBase.run, on files
 * written under LocalHBase.root(). It then checks their printed output and exit status. The
 * remover gets a keep list and a folder name under /too_large, and reports every other file in
 * that folder, subfolders included, as a candidate.
 */
package net.alribex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import net.alribex.LocalHBase;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** LostTooLargeRemover and TooLargeStats on the /too_large content store. */
public class TooLargeStoreTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static File write(String path, String text) throws Exception {
		// Paths are relative to LocalHBase.root(), so "too_large/lost/a" is what the tools see as
		// /too_large/lost/a.
		File file = new File(LocalHBase.root(), path);
		FileUtils.writeStringToFile(file, text, "UTF-8");
		return file;
	}

	@Test
	public void removesFilesNotInTheKeepList() throws Exception {
		File kept = write("too_large/lost/a", "kept");
		File lost = write("too_large/lost/b", "lost");
		File lostDeeper = write("too_large/lost/sub/c", "lost");
		File keep = tmp.newFile();
		// The single kept path ends with a blank, yet a is still kept after the real run.
		FileUtils.writeStringToFile(keep, "/too_large/lost/a \n", "UTF-8");

		// With -dry the candidates are only listed: the count of removed files is 0 and b still
		// exists.
		String out = LocalHBase.run("net.alribex.utils.LostTooLargeRemover", "-f", keep.getPath(), "-t", "lost", "-dry").out;
		assertTrue(out, out.contains("Candidate: /too_large/lost/b\n") && out.contains("Candidate: /too_large/lost/sub/c\n"));
		assertTrue(out, out.contains("Candidates files: 2\nRemoved files: 0") && lost.exists());

		out = LocalHBase.run("net.alribex.utils.LostTooLargeRemover", "-f", keep.getPath(), "-t", "lost").out;
		assertTrue(out, out.contains("Removed files: 2"));
		// The files in sub are deleted but the sub directory itself remains.
		assertTrue(kept.exists() && !lost.exists() && !lostDeeper.exists() && lostDeeper.getParentFile().isDirectory());
	}

	@Test
	public void countsFilesSizesAndDuplicates() throws Exception {
		// the local file system gives no checksums, so the duplicate count (uniqueFileCounter) needs HDFS
		write("too_large/stats/a", "0123456789");
		write("too_large/stats/sub/b", "0123456789");
		String out = LocalHBase.run("net.alribex.mapred.TooLargeStats", "-path", "/too_large/stats").out;
		// Two files of 10 bytes give fileCounter 2 and sizeCounter 20, while uniqueSizeCounter,
		// the last line printed, counts the equal content once as 10.
		assertTrue(out, out.contains("fileCounter: 2\nsizeCounter: 20\n") && out.endsWith("uniqueSizeCounter: 10\n"));

		LocalHBase.Run run = LocalHBase.run("net.alribex.mapred.TooLargeStats", "-path", "/too_large/stats/a");
		// A file rather than a folder as -path makes the program exit with status 1.
		assertEquals(1, run.status);
		assertTrue(run.out, run.out.contains("is not a directory"));
	}
}
