package net.alribex.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.fs.permission.FsPermission;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An existing directory of a Hadoop FileSystem, with the operations the tools run on it.
 */
public class HdfsDir {

	private static final Logger LOG = LoggerFactory.getLogger(HdfsDir.class);

	private final FileSystem fs;
	private final Path path;
	private final boolean dir;

	/**
	 * @throws java.io.FileNotFoundException if the path does not exist, which callers use as the
	 *             test of existence
	 */
	public HdfsDir(FileSystem fs, Path path) throws IOException {
		this.fs = fs;
		FileStatus status = fs.getFileStatus(path);
		// The path from the status is fully qualified, which may differ from the one passed in.
		this.path = status.getPath();
		this.dir = status.isDirectory();
	}

	public Path getPath() {
		return path;
	}

	/**
	 * False when the path names a file rather than a directory.
	 */
	public boolean isDir() {
		return dir;
	}

	/**
	 * Creates the directory (and missing parents).
	 *
	 * @return true only when this call created it; false when it already existed or could not be
	 *         created (the failure is logged)
	 */
	public static boolean createDir(FileSystem fs, Path path) {
		try {
			// An existing path yields false, so callers can tell it apart from a directory this
			// call made.
			if (fs.exists(path)) {
				return false;
			}
			// mkdirs also creates missing parents.
			return fs.mkdirs(path);
		} catch (IOException ex) {
			LOG.warn("Could not create directory " + path + ": " + ex.getMessage());
			return false;
		}
	}

	/**
	 * Creates the subdirectory name if missing.
	 *
	 * @return true when this call created it
	 */
	public boolean createDir(String name) {
		return createDir(fs, new Path(path, name));
	}

	/**
	 * Creates the subdirectory name, failing if it already exists.
	 */
	public HdfsDir createSubdir(String name) throws IOException {
		Path sub = new Path(path, name);
		// False covers both an existing directory and a failed mkdirs, so both end here.
		if (!createDir(fs, sub)) {
			throw new IOException("Directory " + sub + " already exists or cannot be created");
		}
		return new HdfsDir(fs, sub);
	}

	/**
	 * Deletes the directory with all its content.
	 */
	public boolean delete() throws IOException {
		return fs.delete(path, true);
	}

	/**
	 * The entries directly under this directory, subdirectories included.
	 */
	public List<HdfsFile> getListOfFiles() throws IOException {
		List<HdfsFile> files = new ArrayList<HdfsFile>();
		for (FileStatus status : fs.listStatus(path)) {
			files.add(new HdfsFile(fs, status));
		}
		return files;
	}

	/**
	 * The files (not subdirectories) directly under dir that the filter accepts.
	 */
	public static List<Path> getListOfFilePaths(Path dir, PathFilter filter, FileSystem fs) throws IOException {
		List<Path> paths = new ArrayList<Path>();
		for (FileStatus status : fs.listStatus(dir, filter)) {
			if (!status.isDirectory()) {
				paths.add(status.getPath());
			}
		}
		return paths;
	}

	public void setPermission(FsPermission permission) throws IOException {
		fs.setPermission(path, permission);
	}

	/**
	 * Sets the permission on the directory and everything below it; the first failure stops.
	 */
	public void setPermissionsRecursive(FsPermission permission) throws IOException {
		setPermissions(path, permission, false);
	}

	/**
	 * Like setPermissionsRecursive, but an entry that cannot be changed (another owner, deleted
	 * meanwhile) is logged and skipped.
	 */
	public void setPermissionsRecursiveSafe(FsPermission permission) throws IOException {
		setPermissions(path, permission, true);
	}

	private void setPermissions(Path p, FsPermission permission, boolean safe) throws IOException {
		// Stays null when setting the permission failed, so in safe mode the subtree under a
		// failed entry is not visited.
		FileStatus[] children = null;
		try {
			// The entry is changed before its children are listed, so a directory comes before its
			// contents.
			fs.setPermission(p, permission);
			if (fs.getFileStatus(p).isDirectory()) {
				children = fs.listStatus(p);
			}
		} catch (IOException ex) {
			// Without safe mode the first failure ends the walk; entries already changed stay
			// changed.
			if (!safe) {
				throw ex;
			}
			LOG.warn("Could not set permission of " + p + ": " + ex.getMessage());
		}
		if (children != null) {
			for (FileStatus child : children) {
				setPermissions(child.getPath(), permission, safe);
			}
		}
	}

	/**
	 * Unzips a local zip file into this directory, keeping the paths of its entries.
	 *
	 * @throws java.io.FileNotFoundException if the zip file does not exist
	 */
	public void loadZipFile(String zipPath) throws IOException {
		ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath));
		// The trailing slash keeps a sibling such as "dir2" from passing the prefix test for
		// "dir".
		String root = path.toString().endsWith("/") ? path.toString() : path.toString() + "/";
		try {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				Path target = new Path(path, entry.getName());
				// Entries whose target leaves the directory, or whose name has a ".." segment with
				// either slash, stop the whole unzip; "a/../b" and "..\x" are rejected, "a..b" is
				// not.
				if (!target.toString().startsWith(root)
						|| entry.getName().matches("(.*[/\\\\])?\\.\\.([/\\\\].*)?")) {
					throw new IOException("Zip entry " + entry.getName() + " lies outside " + path);
				}
				if (entry.isDirectory()) {
					fs.mkdirs(target);
				} else {
					// create reads only up to the end of the current entry and leaves the zip
					// stream open for the next one.
					long size = new HdfsFile(fs, target, true, false).create(zip);
					LOG.info("Unzipped " + entry.getName() + " to " + target + " (" + size + " bytes)");
				}
				// Moves the zip stream to the next entry.
				zip.closeEntry();
			}
		} finally {
			zip.close();
		}
	}
}
