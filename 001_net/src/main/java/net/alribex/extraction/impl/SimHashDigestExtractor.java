/*
 * Hashes a version's baseline text with a simhash and stores the first 8 digest bytes as a Long
 * feature. One SimHashDigest, built in the constructor over SHA-256 with 8-byte words and an
 * 8-byte digest, is reset before each page. Calls on one instance must therefore not overlap.
 */
package net.alribex.extraction.impl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.alribex.extraction.util.SimHashDigest;
import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.conf.Configuration;

/**
 * Compute simhash of the text content of the resource version.
 */
public class SimHashDigestExtractor extends Extractor {

    public static final String HASH_ALGORITHM_NAME = "SHA-256";
    public static final int WORD_SIZE_BYTES = 8;
    public static final int DIGEST_SIZE_BYTES = 8;
    public static final String SIM_HASH_NAME = "simHash";

    private SimHashDigest simHashDigest;

    public SimHashDigestExtractor(String name, Configuration config) {
        super(name, config);
        try
        {
            simHashDigest = new SimHashDigest(MessageDigest.getInstance(HASH_ALGORITHM_NAME),
            		WORD_SIZE_BYTES, DIGEST_SIZE_BYTES);
        }
        catch (NoSuchAlgorithmException ex)
        {
            // shouldn't happen, make this a fatal error.
            throw new RuntimeException(ex);
        }
    }

    /* (non-Javadoc)
     * @see net.alribex.extractor.Extractor#createInputSchema()
     */
    @Override
    protected void createInputSchema() {
        addFeatureToInputSchema("baseline", "textContent", String.class);
    }

    /* (non-Javadoc)
     * @see net.alribex.extractor.Extractor#createOutputSchema()
     */
    @Override
    protected void createOutputSchema() {
        addFeatureToOutputSchema(SIM_HASH_NAME, Long.class.getName());
    }

    /* (non-Javadoc)
     * @see net.alribex.extractor.Extractor#extract(net.alribex.hbase.ResourceVersion)
     */
    @Override
    public ExtractionResult extract(ResourceVersion resourceVersion) throws ExtractionException {
        ExtractionResult er = new ExtractionResult(getOutputSchema());

        String plainText = resourceVersion.getQualifierValue("baseline", "textContent");
        // Missing text gives a result with no simHash feature.
        if (plainText == null) {
            return er;
        }

        simHashDigest.reset();
        // getBytes uses the platform default charset, so the same text can hash differently on
        // JVMs with different defaults.
        byte[] digest = simHashDigest.digest(plainText.getBytes());
        er.addFeature(new Feature(SIM_HASH_NAME, new Long(bytesToLong(digest))));

        return er;
    }

    /*
     * Helper function, convert first 8 bytes of digest in a long.
     */
    private long bytesToLong(byte[] bytes) {
        long longValue = 0;

        int length = bytes.length > 8 ? 8 : bytes.length;

        for (int i = 0; i < length; i++) {
            longValue <<= 8;
            longValue |= (bytes[i] & 0xFFL);
        }

        return longValue;
    }

}
