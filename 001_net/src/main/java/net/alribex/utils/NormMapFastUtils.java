package net.alribex.utils;

import gnu.trove.map.hash.TFloatIntHashMap;

import java.util.Arrays;

/**
 * {@link NormMap} for primitive float values, without boxing: counts the occurrences of each value
 * and prints every value's share of all observations.
 */
public class NormMapFastUtils {

	private final TFloatIntHashMap counts = new TFloatIntHashMap();

	private int total = 0;

	/**
	 * Adds the value as the latest observation.
	 */
	public void putItemLast(float value) {
		// Puts 1 for a new value, or adds 1 to its count.
		counts.adjustOrPutValue(value, 1, 1);
		total++;
	}

	@Override
	public String toString() {
		float[] values = counts.keys();
		// keys() come in hash order, so they are sorted to print the values in ascending order.
		Arrays.sort(values);
		StringBuilder sb = new StringBuilder();
		for (float value : values) {
			int count = counts.get(value);
			// With no values the loop never runs, so this never divides by a zero total.
			sb.append(value).append(": ").append(count)
					.append(String.format(" (%.2f%%)", 100d * count / total)).append('\n');
		}
		sb.append("total: ").append(total);
		return sb.toString();
	}
}
