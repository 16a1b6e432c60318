package net.alribex.hbase.impl;

import java.util.Arrays;

import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;

/**
 * Array of strings stored as Text values, so it can be a column value or a feature value.
 */
public class StringArrayWritable extends ArrayWritable {

	// need default constructor to call readFields(); it holds an empty array until then
	public StringArrayWritable() {
		super(Text.class, new Writable[0]);
	}

	public StringArrayWritable(String[] strings) {
		super(Text.class, toTexts(strings));
	}

	/**
	 * One Text per string, in the same order. An empty array gives an empty Writable array.
	 */
	private static Writable[] toTexts(String[] strings) {
		Writable[] texts = new Writable[strings.length];
		for (int i = 0; i < strings.length; i++) {
			texts[i] = new Text(strings[i]);
		}
		return texts;
	}

	/** The strings as Arrays.toString gives them: "[first, second]". */
	@Override
	public String toString() {
		// toStrings is inherited from ArrayWritable and reads the stored Text values back.
		return Arrays.toString(toStrings());
	}
}
