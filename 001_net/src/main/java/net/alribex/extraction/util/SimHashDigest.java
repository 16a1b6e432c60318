/*
 * Computes a SimHash fingerprint over overlapping byte windows of fixed length through the
 * standard MessageDigest update and digest calls. Each window is hashed with the wrapped digest,
 * and each distinct hash adds +1 or -1 per bit to a shared counter array. Calling digest() turns
 * each counter into one bit and then clears the counters, window buffer and seen-hash set, so the
 * instance can be reused. The static distance methods compare two fingerprints by counting
 * differing bits.
 */
package net.alribex.extraction.util;

import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.security.MessageDigest;

/**
 * MessageDigest implementation of the SimHash algorithm, which is implemented as a
 * token by token hash value bit counter and thresholding of the final digest.
 */
public class SimHashDigest extends MessageDigest {

    private static final String ALGORITHM_NAME_PREFIX = "SimHash";

    private static final String ALGORITHM_NAME_DELIMITER = "-";

    private final int[] counter;

    private final MessageDigest md;

    private final byte[] buf;

    private final int wordSize;

    private int bufSize = 0;

    /**
     * Holds the first bytes, up to 8, of each window hash already counted, so a window repeated in
     * the input votes only once until the next reset.
     */
    private final TLongSet processed = new TLongHashSet();

    public SimHashDigest(MessageDigest md, int digestSize, int wordSize) {
        // For a digestSize of 8 and an MD5 digest the name becomes SimHash64-MD5.
        super(ALGORITHM_NAME_PREFIX + digestSize*8 + ALGORITHM_NAME_DELIMITER + md.getAlgorithm());
        this.md = md;
        this.counter = new int[digestSize*8];
        this.wordSize = wordSize;
        this.buf = new byte[wordSize];
    }

    @Override
    protected void engineUpdate(byte input) {
        // Sliding window: buf keeps the last wordSize-1 bytes between calls, so a window can span
        // two updates; after each full window the oldest byte is dropped.
        buf[bufSize] = input;
        bufSize++;
        if (bufSize == wordSize) {
            updateDigestByHash(buf, 0, bufSize);
            for (int i = 0 ; i < wordSize-1 ; i++) {
                buf[i] = buf[i+1]; // remove token's first byte
            }
            bufSize--;
        }
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        // Feeds the first wordSize-1 bytes one at a time to finish windows begun in earlier input,
        // hashes each window lying wholly inside this chunk, then keeps the chunk's last
        // wordSize-1 bytes. With wordSize 3 and len 5, windows start at offsets 0, 1 and 2, and
        // buf keeps bytes 3 and 4.
        for (int i = 0 ; i < wordSize-1 ; i++) {
            // A chunk shorter than wordSize-1 bytes only extends buf.
            if (i >= len) {
                return;
            }
            engineUpdate(input[offset+i]);
        }
        for (int i = 0 ; i < len - wordSize + 1 ; i++) {
            updateDigestByHash(input, offset+i, wordSize);
        }
        for (int i = 0 ; i < wordSize-1 ; i++) {
            buf[i] = input[offset + len - wordSize + 1 + i];
        }
        bufSize = wordSize-1;
    }

    protected long toLong(byte[] input) {
        // Big-endian value of at most the first 8 bytes, e.g. {0x01, 0x02} gives 258.
        int len = (input.length > 8) ? 8 : input.length;
        long v = 0L;
        for (int i = 0 ; i < len ; i++) {
            v <<= 8;
            v |= input[i] & 0xFF;
        }
        return v;
    }

    protected void updateDigestByHash(byte[] input, int offset, int len) {
        md.reset();
        md.update(input, offset, len);
        byte[] hash = md.digest();

        // update counter with the hash's bit values, skipping already processed hashes
        if (! processed.add(toLong(hash)))
            return;
        // Only as many hash bytes as the fingerprint has bytes are used, most significant bit
        // first; if the hash is shorter, the remaining counters stay 0.
        int numBytes = counter.length / Byte.SIZE;
        if (numBytes > hash.length)
            numBytes = hash.length;
        for (int i = 0 ; i < numBytes ; i++) {
            int mask = 1 << (Byte.SIZE - 1);
            for (int j = 0 ; j < Byte.SIZE ; j++) {
                counter[i*Byte.SIZE + j] += ((hash[i] & mask) != 0) ? 1 : -1;
                mask >>= 1;
            }
        }
    }

    @Override
    protected byte[] engineDigest() {
        // The leftover buffer, shorter than a full window and possibly empty, is hashed as a final
        // token.
        updateDigestByHash(buf, 0, bufSize);

        byte[] digest = new byte[counter.length / Byte.SIZE];
        for (int i = 0 ; i < digest.length ; i++) {
            int v = 0;
            for (int j = 0 ; j < Byte.SIZE ; j++) {
                v <<= 1;
                // A counter of exactly zero, a tie, yields a 1 bit.
                if (counter[i*Byte.SIZE + j] >= 0) {
                    v |= 1;
                }
            }
            digest[i] = (byte)v;
        }
        engineReset();
        return digest;
    }

    @Override
    protected void engineReset() {
        for (int i = 0 ; i < counter.length ; i++) {
            counter[i] = 0;
        }
        bufSize = 0;
        processed.clear();
    }

    /**
     * Number of set bits for each byte value, e.g. DISTANCE[0b1011] is 3.
     */
    private static int[] DISTANCE = new int[256];
    static {
        for (int i = 0 ; i < 256 ; i++) {
            int v = i;
            int c = 0;
            for (int j = 0 ; j < 8 ; j++) {
                c += 1 & v;
                v >>= 1;
            }
            DISTANCE[i] = c;
        }
    }

    /**
     * Calculates the Hamming distance of two SimHash values.
     * Bytes are compared as unsigned values.
     *
     * @param digestA SimHash value
     * @param digestB SimHash value
     *
     * @return Hamming distance
     */
    public static int distance(byte[] digestA, byte[] digestB) {
        if ((digestA == null) || (digestB == null)) {
            throw new IllegalArgumentException("One of given digests is null.");
        }
        if (digestA.length != digestB.length) {
            throw new IllegalArgumentException("Length of digests are different.");
        }

        int dist = 0;
        for (int i = 0 ; i < digestA.length ; i++) {
            // Masking with 0xFF keeps negative bytes from producing negative table indexes.
            int a = (0 | digestA[i]) & 0xFF;
            int b = (0 | digestB[i]) & 0xFF;
            dist += DISTANCE[a ^ b];
        }
        return dist;
    }

    /**
     * Calculates the Hamming distance of two SimHash values.
     *
     * @param digestA SimHash value
     * @param digestB SimHash value
     *
     * @return Hamming distance
     */
    public static int distance(long digestA, long digestB) {
        int dist = 0;
        for (int i = 0 ; i < 8 ; i++) {
            int a = 0xFF & (int)(digestA >>> (8*i));
            int b = 0xFF & (int)(digestB >>> (8*i));
            dist += DISTANCE[a ^ b];
        }
        return dist;
    }

}
