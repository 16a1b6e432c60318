package net.alribex.extraction.impl;

import net.alribex.extraction.util.HashFamily;
import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.conf.Configuration;

/**
 * Implements the method used for Near Duplicate detection between pages.
 * The method is based on the minHashShingle technique.
 * A queue (FIFO) of terms is filled iteratively.
 * For combination of WINDOW_SIZE number of terms in the queue, NUM_HASH_FUNCTIONS number of hash codes are computed.
 * The method keeps the minimum among each corresponding group of hashes, while new hashes are available.
 *
 */
public class TextMinHashShingleExtractor extends Extractor {
  /**
   * unique feature identifier.
   */
  public static final String TEXT_FINGERPRINT_FEATURE = "textFingerprint";
  /**
   * words tokens. Every WINDOW_SIZE number of tokens a hash is composited.
   */
  private static final int WINDOW_SIZE = 8;
  /**
   * number of hashcodes defined for each window.
   */
  private static final int NUM_HASH_FUNCTIONS = 10;
  /**
   * family holding the text column.
   */
  private String textFamily = "baseline";
  /**
   * textContent column qualifier in the text family.
   */
  private String textQualifier = "textContent";

  /**
   * Default constructor.
   *
   * @param name   id name.
   * @param config config files
   */
  public TextMinHashShingleExtractor(String name, Configuration config) {
    super(name, config);
  }

  /**
   * create outputSchema object.
   */
  @Override
  protected void createOutputSchema() {
    addFeatureToOutputSchema(TEXT_FINGERPRINT_FEATURE, byte[].class.getName());
  }

  @Override
  public boolean withTimeOut() {
    return false;
  }

  @Override
  public ExtractionResult extract(ResourceVersion res)
          throws ExtractionException {
    ExtractionResult er = new ExtractionResult(getOutputSchema());
    String content = res.getQualifierValue(textFamily, textQualifier);

    // With no text the fingerprint is 8 zero bytes, the same length as a computed one.
    byte[] shingle;
    if (content != null) {
      shingle = getTextShingle(content);

    } else {
      //no baseline text
      shingle = new byte[WINDOW_SIZE];
    }

    er.addFeature(new Feature(TEXT_FINGERPRINT_FEATURE, shingle));
    return er;
  }

  /**
   * Terms of the given document are split and hashed.
   * The minHashShingle algorithm is applied: keep the min for each column.
   * TODO: code more generic, avoid use of magic numbers, use LongBuffer
   *
   * @param content given text
   * @return the minHashShingle fingerprint of the text content
   */
  private byte[] getTextShingle(String content) {

    //values that fill the sliding window
    int[] slidingWindow = new int[WINDOW_SIZE];
    // Starts at zero, so each slot can only fall to a negative hash; non-negative hashes leave it
    // at zero.
    int[] minHashes = new int[NUM_HASH_FUNCTIONS];
    // hash code buffer
    int[] hashes = new int[NUM_HASH_FUNCTIONS];
    int hashCount = 0;

    // word tokenizer
    String[] terms = content.split(" ");

    for (int i = 0; i < terms.length; i++) {
      // Once the window holds WINDOW_SIZE terms, the oldest is dropped by shifting left one slot,
      // so the newest term always lands in the last slot.
      if (hashCount == WINDOW_SIZE) {
        System.arraycopy(slidingWindow, 1, slidingWindow, 0, WINDOW_SIZE - 1);
        hashCount--;
      }
      slidingWindow[hashCount++] = hashTerm(terms[i]);
      // Until the window is full, the unfilled slots are still zero and are hashed as part of the
      // window, e.g. the first term alone is hashed with seven zero ints after it.
      HashFamily.createHashes(toBytes(slidingWindow), hashes);
      for (int j = 0; j < NUM_HASH_FUNCTIONS; j++) minHashes[j] = Math.min(minHashes[j], hashes[j]);
    }

    // Only the first WINDOW_SIZE (8) of the NUM_HASH_FUNCTIONS (10) minimums are kept, each cut to
    // its low byte, so the fingerprint is always 8 bytes.
    byte[] sketch = new byte[WINDOW_SIZE];
    for (int j = 0; j < WINDOW_SIZE; j++) {
      sketch[j] = (byte)minHashes[j];
    }

    return sketch;
  }

  /**
   * Terms are hashed : current setting is the identity between the term and its hash code.
   *
   * @param term word token
   * @return the hashcode representing the term
   */
  private int hashTerm(String term) {
    return term.hashCode();
  }

  /**
   * Big-endian packing, four bytes per int: 0x01020304 becomes {1, 2, 3, 4}; an 8-int window gives
   * 32 bytes.
   */
  private static final byte[] toBytes(int[] v) {
    byte[] b = new byte[v.length * 4];
    for (int i = 0; i < v.length; i++) {
      int off = (i) * 4;
      b[off + 0] = (byte) (v[i] >>> 24);
      b[off + 1] = (byte) (v[i] >>> 16);
      b[off + 2] = (byte) (v[i] >>> 8);
      b[off + 3] = (byte) (v[i]);
    }
    return b;
  }

}
