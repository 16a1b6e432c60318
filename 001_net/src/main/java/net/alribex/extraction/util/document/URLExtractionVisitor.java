/*
 * Collects link targets from the element nodes of a DOM tree as a NodeVisitor sees them. For each
 * element, beforeNode reads the href attribute of a and link elements, or the src attribute of
 * img, frame and script elements, and adds any non-null value to one set. afterNode and
 * visitAttributes do nothing but return false.
 */
package net.alribex.extraction.util.document;

import java.util.HashSet;

import net.alribex.extraction.util.NodeVisitor;

import org.w3c.dom.Node;

public class URLExtractionVisitor implements NodeVisitor {
    /**
     * A set, so a target that appears on several elements is stored once.
     */
    private final HashSet<String> urls = new HashSet<String>();

    /**
     * Returns the live set rather than a copy, so it keeps growing if the visitor is used again.
     */
    public HashSet<String> getUrls() {
        return urls;
    }

    @Override
    public boolean beforeNode(Node node) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            Node url = null;

            // Names are compared exactly and case-sensitively, so an element named "A" or "IMG" is
            // not matched.
            if (node.getNodeName().equals("a")) {
                url = node.getAttributes().getNamedItem("href");
            } else if (node.getNodeName().equals("link")) {
                url = node.getAttributes().getNamedItem("href");
            } else if (node.getNodeName().equals("img")) {
                url = node.getAttributes().getNamedItem("src");
            } else if (node.getNodeName().equals("frame")) {
                url = node.getAttributes().getNamedItem("src");
            } else if (node.getNodeName().equals("script")) {
                url = node.getAttributes().getNamedItem("src");
            }

            // getNamedItem gives null when the element lacks the attribute, so such elements add
            // nothing.
            if (url != null) {
                String urlValue = url.getNodeValue();

                if (urlValue != null) {
                    urls.add(urlValue);
                }
            }
        }

        return false;
    }

    @Override
    public boolean afterNode(Node node) {
        return false;
    }

    @Override
    public boolean visitAttributes() {
        return false;
    }

}
