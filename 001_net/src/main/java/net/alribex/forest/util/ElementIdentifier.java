package net.alribex.forest.util;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Clue of a DOM node for path signatures: "/name", with an open predicate on the node's id, or
 * else its class, or else all its attributes ("/div[@id='main'"); the caller closes it.
 */
public class ElementIdentifier {

    private final String elemClue;

    public ElementIdentifier(Node node) {
        StringBuilder clue = new StringBuilder("/").append(node.getNodeName());
        NamedNodeMap attributes = node.getAttributes();
        // An element without attributes gets no predicate at all, as in "/p".
        if (attributes != null && attributes.getLength() > 0) {
            Node id = attributes.getNamedItem("id");
            Node cls = attributes.getNamedItem("class");
            clue.append("[");
            // The id wins over the class, so a node with both gives "/div[@id='main'".
            if (id != null) {
                appendTest(clue, id);
            } else if (cls != null) {
                appendTest(clue, cls);
            } else {
                // Tests follow the order of the NamedNodeMap, so two nodes with the same
                // attributes in another order give different clues.
                for (int i = 0; i < attributes.getLength(); i++) {
                    if (i > 0) {
                        clue.append(" and ");
                    }
                    appendTest(clue, attributes.item(i));
                }
            }
        }
        elemClue = clue.toString();
    }

    private static void appendTest(StringBuilder clue, Node attribute) {
        clue.append("@").append(attribute.getNodeName()).append("='").append(attribute.getNodeValue()).append("'");
    }

    public String getElemClue() {
        return elemClue;
    }
}
