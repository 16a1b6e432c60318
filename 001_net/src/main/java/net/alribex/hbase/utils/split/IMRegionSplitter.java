package net.alribex.hbase.utils.split;

/**
 * Splitting of a table's key space into regions. The algorithm is pluggable, e.g.
 * {@link PrecomputedSplitAlgorithm} splits at boundaries read from a file.
 */
public class IMRegionSplitter {

	/**
	 * Chooses split points. Rows are exchanged as strings (rowToStr/strToRow), joined by
	 * separator() where a list of rows is written.
	 */
	public interface SplitAlgorithm {

		/**
		 * The row that splits the region [start, end), null if the region should not be split.
		 */
		byte[] split(byte[] start, byte[] end);

		/**
		 * numberOfSplits - 1 rows that split the whole key space into numberOfSplits regions.
		 */
		byte[][] split(int numberOfSplits);

		/**
		 * The first row of the key space.
		 */
		byte[] firstRow();

		/**
		 * The last row of the key space.
		 */
		byte[] lastRow();

		/**
		 * Parses a row from the string form rowToStr writes.
		 */
		byte[] strToRow(String input);

		String rowToStr(byte[] row);

		/**
		 * Must not occur inside a rowToStr result, or a written list of rows cannot be split apart
		 * again.
		 */
		String separator();
	}
}
