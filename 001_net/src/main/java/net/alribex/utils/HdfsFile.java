package net.alribex.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;

/**
 * A file (or directory entry) of a Hadoop FileSystem. Opened for reading it must exist; opened for
 * writing it may not exist yet, and its content is replaced, or appended to when asked.
 */
public class HdfsFile {

	/**
	 * Copy buffer of 64 KiB: 64 * 1024 = 65536 bytes.
	 */
	private static final int BUFFER = 64 * 1024;

	private final FileSystem fs;
	private final Path path;
	private final boolean append;
	private FileStatus status;

	/**
	 * Opens an existing file or directory entry.
	 *
	 * @throws FileNotFoundException if the path does not exist
	 */
	public HdfsFile(FileSystem fs, Path path) throws IOException {
		this(fs, path, false, false);
	}

	/**
	 * @param create the file is to be written and need not exist yet
	 * @param append writes go to the end of an existing file instead of replacing it
	 */
	public HdfsFile(FileSystem fs, Path path, boolean create, boolean append) throws IOException {
		this.fs = fs;
		this.append = append;
		if (create) {
			// For a file to be written only the path is qualified; status stays null until it is
			// read again.
			this.path = fs.makeQualified(path);
		} else {
			this.status = fs.getFileStatus(path);
			this.path = status.getPath();
		}
	}

	/**
	 * Used for directory listings, where the status is already known and no lookup is needed.
	 */
	HdfsFile(FileSystem fs, FileStatus status) {
		this.fs = fs;
		this.append = false;
		this.status = status;
		this.path = status.getPath();
	}

	public Path getPath() {
		return path;
	}

	public boolean isDir() {
		// Also false for a file that has not been written yet.
		return status != null && status.isDirectory();
	}

	/**
	 * Size in bytes, 0 for a file not written yet.
	 */
	public long getSize() throws IOException {
		refresh();
		return status == null ? 0 : status.getLen();
	}

	public long getModificationTime() throws IOException {
		refresh();
		if (status == null) {
			throw new FileNotFoundException("File does not exist: " + path);
		}
		return status.getModificationTime();
	}

	public FSDataInputStream getInputStream() throws IOException {
		return fs.open(path);
	}

	/**
	 * The whole content of the file; meant for files that fit in memory.
	 */
	public byte[] getContent() throws IOException {
		long size = getSize();
		// A byte array holds at most Integer.MAX_VALUE bytes.
		if (size > Integer.MAX_VALUE) {
			throw new IOException("File too large to be read in memory: " + path + " (" + size + " bytes)");
		}
		byte[] content = new byte[(int) size];
		FSDataInputStream in = fs.open(path);
		try {
			// A positional read of the whole array from offset 0; it fails if fewer bytes are
			// there.
			in.readFully(0, content);
		} finally {
			in.close();
		}
		return content;
	}

	public FSDataOutputStream getOutputStream() throws IOException {
		// Without the append flag, or for a file not there yet, the file is created and any old
		// content replaced.
		if (append && fs.exists(path)) {
			return fs.append(path);
		}
		return fs.create(path, true);
	}

	/**
	 * Writes the rest of the stream into the file; the stream is left open.
	 *
	 * @return the number of bytes written
	 */
	public long create(InputStream in) throws IOException {
		FSDataOutputStream out = getOutputStream();
		long total = 0;
		try {
			byte[] buffer = new byte[BUFFER];
			int read;
			// read returns -1 at the end of the stream; it gives 0 only for an empty buffer, which
			// this one never is.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
				total += read;
			}
		} finally {
			// Only the output is closed here; the input belongs to the caller.
			IOUtils.closeStream(out);
		}
		return total;
	}

	/**
	 * Reads the status again, since the file may have been written since it was opened.
	 */
	private void refresh() throws IOException {
		try {
			status = fs.getFileStatus(path);
		} catch (FileNotFoundException ex) {
			status = null;
		}
	}
}
