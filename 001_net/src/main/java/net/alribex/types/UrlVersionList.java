/*
 * Serializes a list of UrlVersion as an int count followed by each element's own fields, and reads
 * the same layout back.
 */
package net.alribex.types;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.io.Writable;

/**
 * List of {@link UrlVersion}, stored as one column value: the count, then each element.
 */
public class UrlVersionList extends ArrayList<UrlVersion> implements Writable {

	private static final long serialVersionUID = 1L;

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeInt(size());
		for (UrlVersion urlVersion : this) {
			urlVersion.write(out);
		}
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		// Clearing first means a reused list holds only what was just read; a count of 0 leaves it
		// empty.
		clear();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			UrlVersion urlVersion = new UrlVersion();
			urlVersion.readFields(in);
			add(urlVersion);
		}
	}
}
