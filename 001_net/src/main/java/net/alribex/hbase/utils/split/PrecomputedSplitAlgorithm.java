/*
 * Splits HBase regions only at row keys read from a file, one key per line, named by the
 * Configuration property "im.split.file". The keys are loaded and sorted once, on the first call
 * to split. split(start, end) finds the range of loaded keys that falls inside the region. It then
 * returns the key at the middle index of that range, or null when no key lies inside. An empty
 * start or end key counts as the open end of the table. Row keys are converted to and from strings
 * as Base64.
 */
package net.alribex.hbase.utils.split;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.xerces.impl.dv.util.Base64;

public class PrecomputedSplitAlgorithm implements
		IMRegionSplitter.SplitAlgorithm {

	private Configuration config;
	private boolean initialized = false;
	/**
	 * Boundary keys in ascending unsigned byte order. A blank line in the file becomes an empty
	 * key, which sorts first.
	 */
	private List<byte[]> desiredBoundaries;

	/**
	 * Orders keys byte by byte as unsigned values, the same order HBase uses for row keys, so
	 * boundaries and region keys compare consistently.
	 */
	private static Comparator<byte[]> BYTE_COMP = new Comparator<byte[]>() {

		@Override
		public int compare(byte[] left, byte[] right) {
			return Bytes.compareTo(left, right);
		}
	};

	public PrecomputedSplitAlgorithm() {

	}

	/**
	 * The no-argument constructor leaves config null, so only an instance built with a
	 * configuration can run split.
	 */
	public PrecomputedSplitAlgorithm(Configuration config) {
		this.config = config;
	}

	/**
	 * Reads the file once per instance; later calls return at once because of the initialized
	 * flag.
	 */
	private void init() {
		if (initialized)
			return;
		String file = config.get("im.split.file", null);
		if (file == null)
			throw new RuntimeException("im.split.file param not set");

		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line = null;
			desiredBoundaries = new ArrayList<byte[]>();
			while ((line = reader.readLine()) != null) {
				desiredBoundaries.add(Bytes.toBytes(line));
			}
			reader.close();

		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// Both walks in split assume ascending order; an unsorted file would give wrong ranges.
		Collections.sort(desiredBoundaries, BYTE_COMP);
		initialized = true;
	}

	@Override
	public byte[] split(byte[] start, byte[] end) {
		init();

		int boundariesIndex = 0;
		byte[] regionStartKey = start;
		byte[] regionEndKey = end;

		byte[] boundaryStartKey = null;
		byte[] boundaryEndKey = null;

		int boundaryStartIndex;
		int boundaryEndIndex = -1;

		// look for the first boundary strictly after region start
		while (true) {
			if (boundariesIndex == desiredBoundaries.size() - 1) {
				// last boundary can never be a split point
				return null;
			}

			// boundaryStartKey is the candidate first key inside the region; boundaryEndKey starts
			// as the key just after it.
			boundaryStartKey = desiredBoundaries.get(boundariesIndex);
			boundaryEndKey = desiredBoundaries.get(boundariesIndex + 1);
			// regionStartKey < boundaryKey
			int regionStartComp = (regionStartKey.length != 0) ? BYTE_COMP.compare(
					boundaryStartKey, regionStartKey) : 1;
			if (regionStartComp > 0) {
				// region start is before boundary
				break;
			}
			boundariesIndex++;
		}
		boundaryStartIndex = boundariesIndex;

		// boundaryKey < regionEnd
		int regionEndComp = (regionEndKey.length != 0) ? BYTE_COMP
				.compare(boundaryStartKey, regionEndKey) : -1;

		// check if region end is at or before that same boundary, which means
		// there's no split
		if (regionEndComp >= 0)
			return null;
		// At this point the start boundary lies strictly inside the region, so a split key exists;
		// the second walk only widens the range.
		boundaryEndIndex = boundaryStartIndex;

		// look for the last boundary strictly before region end
		while (true) {
			regionEndComp = (regionEndKey.length != 0) ? BYTE_COMP
					.compare(boundaryEndKey, regionEndKey) : -1;
			if (regionEndComp > 0) {
				// region end is before boundary
				break;
			}
			// boundaryEndIndex takes the index of the previous step, because boundaryEndKey is
			// re-read at the new index. For example, with boundaries a,b,c,d, an empty start and
			// end c: the start index is 0 and the walk ends with boundaryEndIndex 2.
			boundaryEndIndex = boundariesIndex;
			boundariesIndex++;
			if (boundariesIndex == desiredBoundaries.size()) {
				// last boundary may be a split point
				break;
			}
			boundaryEndKey = desiredBoundaries.get(boundariesIndex);
		}

		// The middle index rounds down by integer division. Tracing the example above gives 0 + (2
		// - 0) / 2 = 1, so b is returned.
		int splitKeyIndex = boundaryStartIndex
				+ (boundaryEndIndex - boundaryStartIndex) / 2;

		byte[] splitPoint = desiredBoundaries.get(splitKeyIndex);

		// new String uses the platform default charset, so binary keys may print garbled.
		System.out.println("Start: " + new String(start));
		System.out.println("End: " + new String(end));
		System.out.println("Split: " + new String(splitPoint));

		return splitPoint;
	}

	@Override
	public byte[][] split(int numberOfSplits) {
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 * An empty key marks the first and last row of the table, which split treats as unbounded.
	 */
	@Override
	public byte[] firstRow() {
		return HConstants.EMPTY_BYTE_ARRAY;
	}

	@Override
	public byte[] lastRow() {
		return HConstants.EMPTY_BYTE_ARRAY;
	}

	@Override
	public byte[] strToRow(String input) {
		// Region keys given as text must be Base64, matching rowToStr.
		return Base64.decode(input);
	}

	@Override
	public String rowToStr(byte[] row) {
		return Base64.encode(row);
	}

	@Override
	public String separator() {
		// Separates the start and end key strings when they are written as one line.
		return " ";
	}

}
