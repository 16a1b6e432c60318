/*
 * Collects the text of title elements and returns true for body. beforeNode turns collection on at
 * title, and afterNode turns it off when title or body ends. Text nodes are appended without
 * separators, so several titles run together, and getText returns the buffer.
 */
package net.alribex.extraction.util.document;

import net.alribex.extraction.util.NodeVisitor;

import org.w3c.dom.Node;

public class TitleExtractionVisitor implements NodeVisitor {

    private boolean extractContent = false;
    /**
     * Never cleared, so reusing an instance appends to the earlier text.
     */
    private final StringBuilder sb = new StringBuilder(0x1000);

    @Override
    public boolean beforeNode(Node node) {
        // start extracting at title, skip the body
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            if ("title".equals(node.getNodeName())) {
                extractContent = true;
            } else if ("body".equals(node.getNodeName())) {
                return true;
            }
        }


        // add text
        if (extractContent && node.getNodeType() == Node.TEXT_NODE) {            
            sb.append(node.getNodeValue());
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

    public String getText() {
        return sb.toString();
    }
}
