package net.alribex.wrappers;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.map.DefaultedMap;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DomDump {

    /**
     * A map containing the number of occurrences of the entire hierarchy path
     * (represented as an XPath-like path) of a subtree from the current DOM
     * document.
     */
    
    public HashMap<String,Integer> getStatsOnIdenticPaths(){
        return this.statsOnIdenticPaths;
    }
    private final HashMap<String, Integer> statsOnIdenticPaths
            = new HashMap<String, Integer>();

    /**
     * Prints every element path in document order, starting at the root with position 1.
     */
    public static void printElement(Document doc) {
        printElement(doc.getDocumentElement(), "/", 1);
    }

    /**
     * Positions are 1-based and counted per tag name among sibling elements. For example,
     * /html[1]/body[1]/div[2] is the second div under body. Text and other non-element nodes are
     * skipped.
     */
    public static void printElement(Element e, String prefix,int pos) {
        String path = prefix + e.getTagName() + "[" + pos + "]";
        System.out.println(path);
        prefix = path + "/";
        {
            // A DefaultedMap returns 0 for tags not yet seen, so the first child with a given tag
            // gets position 1.
            Map<String, Integer> count = DefaultedMap.decorate(
                    new HashMap<String, Integer>(), 0);
            for (int i = 0; i < e.getChildNodes().getLength(); i++) {
                Node n = e.getChildNodes().item(i);
                if (n instanceof Element) {
                    Element ce = (Element) n;                            
                    pos = count.get(ce.getTagName()) + 1;
                    count.put(ce.getTagName(), pos);
                    printElement(ce, prefix, pos);
                }
            }
        }
    }

    /**
     * Same walk as printElement but typed on Node, so it can start from a Document or any other
     * node using getNodeName.
     */
    public static void printNodeLocationPath(Node e, String prefix,
            int pos) {
        String path = prefix + e.getNodeName() + "[" + pos + "]";
        prefix = path + "/";
        System.out.println(path);
        {
            Map<String, Integer> count = DefaultedMap.decorate(
                    new HashMap<String, Integer>(), 0);

            for (int i = 0; i < e.getChildNodes().getLength(); i++) {
                Node n = e.getChildNodes().item(i);
                if (n instanceof Element) {
                    Element ce = (Element) n;
                    pos = count.get(ce.getTagName()) + 1;
                    count.put(ce.getTagName(), pos);
                    printNodeLocationPath(ce, prefix, pos);
                }
            }
        }
    }

    /**
     * Get the hash map containing all subtree path as key and its occurrence
     * (number) as value. Note that the pos refers to the order of the subtree
     * kind in the current level (of the current subtree).
     *
     * @param e
     * @param prefix
     * @param pos
     */
    public void getSubtreePaths(Node e, String prefix, int pos) {

        String path = prefix + e.getNodeName() + "[" + pos + "]";
        prefix = path + "/";

        // Add the path to the global hash map of paths.
        if (!statsOnIdenticPaths.containsKey(prefix)) {
            statsOnIdenticPaths.put(prefix, new Integer(1));
        } else {
            statsOnIdenticPaths.put(prefix, statsOnIdenticPaths.get(prefix) + 1);
        }

        Map<String, Integer> count = DefaultedMap.decorate(
                new HashMap<String, Integer>(), 0);

        for (int i = 0; i < e.getChildNodes().getLength(); i++) {
            Node n = e.getChildNodes().item(i);
            if (n instanceof Element) {
                Element ce = (Element) n;
                pos = count.get(ce.getTagName()) + 1;
                count.put(ce.getTagName(), pos);
                getSubtreePaths(ce, prefix, pos);
            }
        }

    }

}
