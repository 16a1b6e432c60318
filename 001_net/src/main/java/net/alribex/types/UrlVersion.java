package net.alribex.types;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

/**
 * A URL seen in a given version (timestamp) of a resource.
 */
public class UrlVersion implements Writable {

	private String url;

	private long timestamp;

	// need default constructor to call readFields()
	public UrlVersion() {
	}

	public UrlVersion(String url, long timestamp) {
		this.url = url;
		this.timestamp = timestamp;
	}

	public String getUrl() {
		return url;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * The field order here must match readFields.
	 */
	@Override
	public void write(DataOutput out) throws IOException {
		// url must not be null, and its modified UTF-8 form is limited to 65535 bytes by writeUTF.
		out.writeUTF(url);
		out.writeLong(timestamp);
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		url = in.readUTF();
		timestamp = in.readLong();
	}

	@Override
	public String toString() {
		// Example: a URL read at timestamp 1000 prints as its text followed by "@1000".
		return url + "@" + timestamp;
	}
}
