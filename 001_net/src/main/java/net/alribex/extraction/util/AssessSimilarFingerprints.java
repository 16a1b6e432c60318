package net.alribex.extraction.util;

/**
 * Compares two fingerprints of pages: SimHash values (see SimHashDigest), written as numbers, by
 * the Hamming distance of their bits; structure fingerprints written as "[a,b,...]" (see
 * ItemsFingerprint) by the number of positions in which they differ.
 */
public class AssessSimilarFingerprints {

	/**
	 * A null fingerprint is similar to nothing.
	 */
	public static boolean areSimilar(String fp1, String fp2, int maxDistance) {
		if (fp1 == null || fp2 == null) {
			return false;
		}
		// Both values must parse as longs to be compared as SimHashes. If either fails to parse,
		// both are compared as lists.
		try {
			return SimHashDigest.distance(Long.parseLong(fp1.trim()), Long.parseLong(fp2.trim())) <= maxDistance;
		} catch (NumberFormatException notSimHashes) {
			return distance(fp1, fp2) <= maxDistance;
		}
	}

	/**
	 * Positions are compared one by one; a position only one of the two has counts as a
	 * difference.
	 */
	private static int distance(String fp1, String fp2) {
		String[] e1 = elements(fp1);
		String[] e2 = elements(fp2);
		int common = Math.min(e1.length, e2.length);
		// Positions only one list has count first. For example, "[1,2,3]" against "[1,5]" gives 1
		// for the third position plus 1 for 2 against 5, a distance of 2.
		int d = Math.max(e1.length, e2.length) - common;
		for (int i = 0; i < common; i++) {
			if (!e1[i].equals(e2[i])) {
				d++;
			}
		}
		return d;
	}

	private static String[] elements(String fp) {
		String s = fp.trim();
		if (s.startsWith("[")) {
			s = s.substring(1);
		}
		if (s.endsWith("]")) {
			s = s.substring(0, s.length() - 1);
		}
		// "[]" yields one empty element, so "[]" against "[a]" is at distance 1.
		String[] elems = s.split(",");
		for (int i = 0; i < elems.length; i++) {
			elems[i] = elems[i].trim();
		}
		return elems;
	}
}
