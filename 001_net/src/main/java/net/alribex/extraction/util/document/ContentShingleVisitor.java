/*
 * Computes a signature of page text. Each space-separated term inside body or title elements is
 * hashed into a sliding window of the last windowSize term hashes, and the whole window is run
 * through HashFamily. Each of the numHashFunctions slots of the shingle vector then keeps the
 * smallest value seen. State builds up across every visited node, so one instance serves one
 * document, and the vector is read with getShingleVector after traversal.
 */
package net.alribex.extraction.util.document;

import net.alribex.extraction.util.HashFamily;
import net.alribex.extraction.util.NodeVisitor;

import org.w3c.dom.Node;

public class ContentShingleVisitor implements NodeVisitor {

    private final int windowSize;
    private final int numHashFunctions;
    /**
     * Holds the hashes of the latest terms; slots not yet filled stay 0 and are part of every
     * hashed window until windowSize terms have been seen.
     */
    private final int[] window;
    private int insertPos;
    private final int[] shingle;
    private final int[] hashes;

    /**
     * Set on entering body or title and cleared when either element closes, so text outside them
     * is not hashed.
     */
    private boolean extractContent = false;

    public ContentShingleVisitor(final int windowSize,
            final int numHashFunctions) {
        this.windowSize = windowSize;
        this.numHashFunctions = numHashFunctions;
        window = new int[windowSize];
        insertPos = 0;
        shingle = new int[numHashFunctions];
        hashes = new int[numHashFunctions];
    }

    @Override
    public boolean beforeNode(Node node) {
        // start extracting at body or title, skip scripts
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            if ("body".equals(node.getNodeName())) {
                extractContent = true;
            } else if ("title".equals(node.getNodeName())) {
                extractContent = true;
            } else if ("script".equals(node.getNodeName())) {
                // Script elements return true without touching extractContent; text is read only
                // while that flag is on.
                return true;
            }
        }

        // add text
        if (extractContent && node.getNodeType() == Node.TEXT_NODE) {
            String content = node.getNodeValue();
            // extract terms from node
            String terms[] = content.split(" ");
            for (int i = 0; i < terms.length; i++) {

                // Once the window is full it drops its oldest hash; e.g. with windowSize 3, after
                // terms t1 to t4 it holds [h(t2), h(t3), h(t4)].
                if (insertPos == windowSize) {
                    // shift window to the left insert at back
                    System.arraycopy(window, 1, window, 0, windowSize - 1);
                    insertPos--;
                }
                // append at end
                window[insertPos++] = hashTerm(terms[i]);

                // calculate hashes
                HashFamily
                        .createHashes(toBytes(window), hashes);

                // compare hashes with current shingle
                for (int j = 0; j < numHashFunctions; j++) {
                    // Each slot keeps the minimum over every window hashed so far, starting from
                    // the 0 it holds after construction.
                    shingle[j] = Math.min(shingle[j], hashes[j]);
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public boolean afterNode(Node node) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            if ("body".equals(node.getNodeName())) {
                extractContent = false;
            } else if ("title".equals(node.getNodeName())) {
                extractContent = false;
            }
        }
        return false;
    }

    @Override
    public boolean visitAttributes() {
        return false;
    }

    public int[] getShingleVector() {
        // Returns the live array, which further traversal keeps updating.
        return shingle;
    }

    private int hashTerm(String term) {
        return term.hashCode();
    }


    /**
     * Writes each int big-endian into 4 bytes, so a window of n ints becomes 4n bytes in the same
     * order.
     */
    private static final byte[] toBytes(final int[] values) {
        final byte[] bytes = new byte[values.length * 4];

        for (int i = 0; i < values.length; i++) {
            final int value = values[i];
            bytes[i * 4 + 0] = (byte) (value >>> 24);
            bytes[i * 4 + 1] = (byte) (value >>> 16);
            bytes[i * 4 + 2] = (byte) (value >>> 8);
            bytes[i * 4 + 3] = (byte) (value >>> 0);
        }

        return bytes;
    }
}
