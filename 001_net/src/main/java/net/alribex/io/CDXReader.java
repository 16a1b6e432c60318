/*
 * Reads CDX index lines from a UTF-8 stream and turns each usable line into a CDXEntry with the
 * URL, file name and offset. Call init once with the stream, then call next until it returns null,
 * then close. parseLine does the filtering, so malformed or header lines are logged and skipped
 * rather than returned. CDXEntry is a Hadoop Writable, so entries can pass through MapReduce.
 */
package net.alribex.io;

import java.io.BufferedReader;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.Writable;

public class CDXReader {

	private static final Log LOG = LogFactory.getLog(CDXReader.class);
	private static final Pattern WHITESPACE_PATTERN = Pattern.compile(" +");

	BufferedReader reader;

	public void init(InputStream is) {
		try {
			// The 5 MiB buffer cuts the number of reads on large index files.
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"),
					5 * 1024 * 1024);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("UTF-8 not supported", e);
		}
	}

	/**
	 * Skips every line that parseLine rejects. Returns null only at end of stream, never for a bad
	 * line.
	 */
	public CDXEntry next() throws IOException {
		String line = null;
		CDXEntry entry = null;

		while (true) {
			line = this.reader.readLine();
			if (line == null)
				return null;
			entry = parseLine(line);

			if (entry != null)
				return entry;
		}
	}

	public void close() throws IOException {
		this.reader.close();
	}

	public static class CDXEntry implements Writable {
		String url;
		String file;
		long position;

		public String getUrl() {
			return url;
		}

		public String getFile() {
			return file;
		}

		public long getPosition() {
			return position;
		}

		@Override
		public String toString() {
			return "CDXEntry [url=" + url + ", file=" + file + ", position="
					+ position + "]";
		}

		@Override
		public void write(DataOutput out) throws IOException {
			out.writeUTF(url);
			out.writeUTF(file);
			out.writeLong(position);
		}

		@Override
		public void readFields(DataInput in) throws IOException {
			// Must read the fields in the same order that write emits them: url, file, position.
			this.url = in.readUTF();
			this.file = in.readUTF();
			this.position = in.readLong();
		}

	}

	// TODO: junit test
	public static void main(String[] args) throws IOException {
		String file;
		if (args.length != 1) {
			file = "/home/user/migration/2012-08-06_13-10-01.1.cdx";
			System.out.println("Using default file " + file);
		} else {
			file = args[0];
		}

		// Reads every entry and discards it, so it only exercises the parser over a whole file.
		InputStream is = new FileInputStream(file);
		CDXReader reader = new CDXReader();

		reader.init(is);
		CDXEntry entry;
		while ((entry = reader.next()) != null) {
		}
	}

	public static CDXEntry parseLine(String line) {
		// CDX header lines start with a space, so they are filtered here with empty lines.
		if (line.isEmpty() || line.charAt(0) == ' ') {
			LOG.warn("Skipping empty/header line: " + line);
			return null;
		}
		// Only runs of spaces separate fields; a tab stays inside a field.
		String[] parts = WHITESPACE_PATTERN.split(line);
		// && binds tighter than ||. Lines with fewer than nine fields are rejected, and so are
		// longer lines whose tenth field does not start with "in_hdfs".
		if (parts.length < 9 || parts.length > 9 && !parts[9].startsWith("in_hdfs")) {
			LOG.warn("Skipping line: " + line);
			return null;
		}
		// For the line "u a b c d e f 1234 x.arc", url is u, position is 1234 and file is x.arc.
		CDXEntry entry = new CDXEntry();
		entry.url = parts[0];
		entry.file = parts[8];
		try {
			// Field 7 holds the offset and field 8 the file name. A non-numeric offset causes the
			// line to be skipped.
			entry.position = Long.parseLong(parts[7]);
		} catch (NumberFormatException ex) {
			LOG.error(ex);
			LOG.error(line);
			return null;
		}
		return entry;
	}

}
