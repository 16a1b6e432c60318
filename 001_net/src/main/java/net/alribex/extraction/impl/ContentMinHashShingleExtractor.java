package net.alribex.extraction.impl;

import net.alribex.extraction.util.HashFamily;
import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.conf.Configuration;

/**
 * Builds a min-hash fingerprint over sliding windows of up to 8 space-separated term hashes.
 */
public class ContentMinHashShingleExtractor extends Extractor {
    public static final String CONTENT_FINGERPRINT_FEATURE = "contentFingerprint";
    private static final int WINDOW_SIZE = 8;
    private static final int NUM_HASH_FUNCTIONS = 10;

    public ContentMinHashShingleExtractor(String configurationURI, Configuration conf) {
        super(configurationURI, conf);
    }

    private String contentFamily = "content";
    private String contentQualifier = "content";

    @Override
    protected void createOutputSchema() {
        addFeatureToOutputSchema(CONTENT_FINGERPRINT_FEATURE, "[B");
    }

    @Override
    public ExtractionResult extract(ResourceVersion resource) throws ExtractionException {
        ExtractionResult result = new ExtractionResult(this.getOutputSchema());

        byte[] shingle;
        String text = new String(resource.getContent());
        // new String never yields null, so this test is always true.
        if (text != null) {
            shingle = getTextShingle(text);
        } else {
            shingle = new byte[WINDOW_SIZE];
        }
        result.addFeature(new Feature(CONTENT_FINGERPRINT_FEATURE, shingle));

        return result;
    }

    private byte[] getTextShingle(String text) {
        int[] window = new int[WINDOW_SIZE];
        // Starts at zero, and Math.min keeps every entry at or below zero; only negative hashes
        // move it.
        int[] shingle = new int[NUM_HASH_FUNCTIONS];
        int[] hashes = new int[NUM_HASH_FUNCTIONS];

        int insertPos = 0;

        String[] terms = text.split(" ");

        for (int i = 0; i < terms.length; i++) {
            // Move the contents of the sliding window one cell to the left if we're about to go over its limit
            if (insertPos == WINDOW_SIZE) {
                System.arraycopy(window, 1, window, 0, WINDOW_SIZE - 1);
                insertPos--;
            }
            // Hash the term and put its hash on the free window slot
            window[insertPos++] = hashTerm(terms[i]);

            // Calculate n hashes from the content of the window
            HashFamily.createHashes(toBytes(window), hashes);

            // Use as shingle the minimum (in an element-by-element way) value between the current value of the shingle and the n hashes we computed
            for (int j = 0; j < NUM_HASH_FUNCTIONS; j++) {
                shingle[j] = Math.min(shingle[j], hashes[j]);
            }
        }

        // Only the first 8 of the 10 minima are kept, each truncated to its low byte.
        byte[] result = new byte[WINDOW_SIZE];
        for (int i = 0; i < WINDOW_SIZE; i++) {
            result[i] = (byte) shingle[i];
        }
        return result;
    }

    private int hashTerm(String term) {
        return term.hashCode();
    }

    /**
     * A simple utility function to convert an integer array to a byte array in a stable manner
     *
     * @param values the integers to convert, each written big-endian
     * @return the bytes, four per integer
     */
    private static final byte[] toBytes(int[] values) {
        byte[] bytes = new byte[4 * values.length];
        for (int i = 0; i < values.length; i++) {
            int value = values[i];
            int byteIndex = i * 4;
            // Big-endian, e.g. 0x01020304 becomes bytes 1, 2, 3, 4.
            bytes[byteIndex + 0] = (byte) (value >>> 24);
            bytes[byteIndex + 1] = (byte) (value >>> 16);
            bytes[byteIndex + 2] = (byte) (value >>> 8);
            bytes[byteIndex + 3] = (byte) value;
        }
        return bytes;
    }

    @Override
    public boolean withTimeOut() {
        return false;
    }
}
