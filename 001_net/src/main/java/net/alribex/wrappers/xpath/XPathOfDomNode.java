package net.alribex.wrappers.xpath;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * Absolute XPath of a DOM node, one positional step per ancestor: "/html[1]/body[1]/div[2]/text()[1]".
 */
public class XPathOfDomNode {

	public static String getXPath(Node node) {
		StringBuilder path = new StringBuilder();
		Node current = node;
		// An attribute has no parent node, so the walk goes on from its owner element.
		if (current.getNodeType() == Node.ATTRIBUTE_NODE) {
			path.append("/@").append(current.getNodeName());
			current = ((Attr) current).getOwnerElement();
		}
		// Stops at the document, or at null for a detached node.
		while (current != null && current.getNodeType() != Node.DOCUMENT_NODE) {
			String step = current.getNodeType() == Node.TEXT_NODE ? "text()" : current.getNodeName();
			// The walk goes up from the node, so each step is put in front.
			path.insert(0, "/" + step + "[" + position(current) + "]");
			current = current.getParentNode();
		}
		return path.toString();
	}

	/**
	 * 1-based position among the preceding siblings of the same type and name.
	 */
	private static int position(Node node) {
		int pos = 1;
		for (Node sibling = node.getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling()) {
			// For example, a div after two div siblings is div[3]. Text nodes share one node name,
			// so they are counted only against other text nodes.
			if (sibling.getNodeType() == node.getNodeType() && sibling.getNodeName().equals(node.getNodeName())) {
				pos++;
			}
		}
		return pos;
	}
}
