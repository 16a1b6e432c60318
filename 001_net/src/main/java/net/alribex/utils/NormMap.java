package net.alribex.utils;

import java.util.Map;
import java.util.TreeMap;

/**
 * Weighted histogram of items: each item collects a weight (1 per occurrence by default), and the
 * printed form gives every item's share of the total.
 */
public class NormMap {

	/**
	 * TreeMap keeps the items sorted by name, so toString always lists them in the same order.
	 */
	private final Map<String, Double> weights = new TreeMap<String, Double>();

	private double total = 0;

	/**
	 * Counts one more occurrence of the item.
	 */
	public void putItem(String item) {
		putItem(item, 1d);
	}

	public void putItem(String item, double weight) {
		Double old = weights.get(item);
		// The first weight of an item creates its entry, and later weights add to it.
		weights.put(item, old == null ? weight : old + weight);
		total += weight;
	}

	/**
	 * The total weight of all items.
	 */
	public double sum() {
		return total;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Double> e : weights.entrySet()) {
			sb.append(e.getKey()).append(": ").append(e.getValue());
			// With a zero total (no items, or weights that cancel out) the share is left out
			// rather than printed as NaN or Infinity.
			if (total != 0) {
				sb.append(String.format(" (%.2f%%)", 100 * e.getValue() / total));
			}
			sb.append('\n');
		}
		sb.append("total: ").append(total);
		return sb.toString();
	}
}
