package net.alribex.extraction.util;

/**
 * A family of independent 32-bit hash functions over byte arrays, for min-hash sketches: function
 * i is MurmurHash3 (x86, 32 bit) seeded with the i-th seed, so every function spreads over the
 * whole int range, negative values included.
 */
public class HashFamily {

	private static final int C1 = 0xcc9e2d51;
	private static final int C2 = 0x1b873593;

	/**
	 * Fills hashes with one value per function of the family: hashes[i] is function i applied to
	 * data. The same data always gives the same values.
	 */
	public static void createHashes(byte[] data, int[] hashes) {
		// The length of hashes picks how many functions are applied. Earlier contents are
		// overwritten.
		for (int i = 0; i < hashes.length; i++) {
			hashes[i] = murmur3(data, seed(i));
		}
	}

	/**
	 * Seeds are multiples of the golden-ratio constant, which spreads them over all 32 bits.
	 */
	private static int seed(int i) {
		// Multiplying by an odd constant is one-to-one modulo 2^32, so distinct i give distinct
		// seeds. Overflow wraps as int.
		return (i + 1) * 0x9e3779b9;
	}

	private static int murmur3(byte[] data, int seed) {
		int h = seed;
		int len = data.length;
		int blocks = len / 4;
		for (int i = 0; i < blocks; i++) {
			int off = i * 4;
			// Bytes are read little-endian. The top byte needs no mask, because shifting it left
			// by 24 drops its sign extension.
			int k = (data[off] & 0xff) | ((data[off + 1] & 0xff) << 8) | ((data[off + 2] & 0xff) << 16) | (data[off + 3] << 24);
			h ^= mixK(k);
			h = Integer.rotateLeft(h, 13);
			h = h * 5 + 0xe6546b64;
		}
		// the 1 to 3 trailing bytes
		int k = 0;
		int tail = blocks * 4;
		// The cases fall through on purpose, so 3 trailing bytes add all three. With a length
		// divisible by 4, no tail is mixed.
		switch (len & 3) {
		case 3:
			k ^= (data[tail + 2] & 0xff) << 16;
		case 2:
			k ^= (data[tail + 1] & 0xff) << 8;
		case 1:
			k ^= data[tail] & 0xff;
			h ^= mixK(k);
		}
		// Mixing in the length makes inputs that differ only in trailing zero bytes hash apart.
		// The shifts and multiplies that follow spread every input bit over the whole result.
		h ^= len;
		h ^= h >>> 16;
		h *= 0x85ebca6b;
		h ^= h >>> 13;
		h *= 0xc2b2ae35;
		h ^= h >>> 16;
		return h;
	}

	private static int mixK(int k) {
		k *= C1;
		k = Integer.rotateLeft(k, 15);
		return k * C2;
	}
}
