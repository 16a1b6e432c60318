package net.alribex.forest.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Identifies an element of a cleaned page (see HtmlToXml) by an XPath-like clue plus its
 * depth-first position, like SaxElementIdentifier does for SAX elements; equals and hashCode use
 * only those two.
 */
public class DomElementIdentifier {

    /** Attributes HtmlToXml adds to every element: depth-first position and depth. */
    private static final String DFS = "dfs";
    private static final String LEVEL = "level";

    protected String elemClue;
    protected short dfsPos;
    protected short level;

    HashMap<String, ArrayList<String>> terms;

    /**
     * The clue uses the id or else the class of the element (digits trimmed as in
     * SaxElementIdentifier), or else all its other attributes; an element without any is
     * identified by its dfs position alone.
     */
    public DomElementIdentifier(String nodeName, Map<String, String> attributeMap, HashMap<String, ArrayList<String>> stemsWithAssociatedTerms) {
        HashSet<Attribute> attributes = new HashSet<Attribute>();
        // The dfs and level marks come from HtmlToXml. Without them both stay 0.
        String dfsValue = attributeMap == null ? null : attributeMap.get(DFS);
        String levelValue = attributeMap == null ? null : attributeMap.get(LEVEL);
        if (dfsValue != null) {
            // A non-numeric mark throws NumberFormatException. The value is kept as a short.
            dfsPos = (short) Integer.parseInt(dfsValue);
        }
        if (levelValue != null) {
            level = (short) Integer.parseInt(levelValue);
        }
        if (attributeMap != null) {
            String idValue = attributeMap.get("id");
            String classValue = attributeMap.get("class");
            if (idValue != null && !idValue.isEmpty()) {
                // The id wins over the class, and only a non-empty value counts.
                attributes.add(new Attribute("id", SaxElementIdentifier.truncateValue(idValue)));
            } else if (classValue != null && !classValue.isEmpty()) {
                attributes.add(new Attribute("class", SaxElementIdentifier.truncateValue(classValue)));
            } else {
                for (Map.Entry<String, String> entry : attributeMap.entrySet()) {
                    if (!entry.getKey().equals(DFS) && !entry.getKey().equals(LEVEL)) {
                        attributes.add(new Attribute(entry.getKey(), entry.getValue()));
                    }
                }
            }
        }
        // An element with neither id, class nor other attributes gets its position as the clue, as
        // in "/td[@dfs="12"".
        if (attributes.isEmpty() && dfsValue != null) {
            attributes.add(new Attribute(DFS, dfsValue));
        }
        setElementClue(nodeName, attributes);
        // The map is stored as given, shared with the caller, and plays no part in equality.
        this.terms = stemsWithAssociatedTerms;
    }

    /**
     * Identifies an element by its name and its 1-based position among same-named siblings
     * (0 when it has none): "/li[2", or "/div" for position 0. It has no dfs position or level.
     */
    public DomElementIdentifier(String nodeName, int index, HashMap<String, ArrayList<String>> stemsWithAssociatedTerms) {
        elemClue = "/" + nodeName + (index > 0 ? "[" + index : "");
        this.terms = stemsWithAssociatedTerms;
    }

    /**
     * Same form as SaxElementIdentifier: the predicate is left open, "/div[@id="main"".
     */
    private void setElementClue(String nodeName, HashSet<Attribute> attributes) {
        StringBuilder attributesContrib = new StringBuilder();
        int size = attributes.size();
        for (Iterator<Attribute> it = attributes.iterator(); it.hasNext();) {
            // size counts the attributes still to come, so " and " goes only between two tests.
            size--;
            Attribute attr = it.next();
            attributesContrib.append("@").append(attr.getName()).append("=\"").append(attr.getValue()).append("\"");
            if (size > 0) {
                attributesContrib.append(" and ");
            }
        }
        elemClue = "/" + nodeName + (attributesContrib.length() > 0 ? "[" + attributesContrib : "");
    }

    public String getElemClue() {
        return elemClue;
    }

    public short getLevel() {
        return level;
    }

    public HashMap<String, ArrayList<String>> getTerms() {
        return terms;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 97 * hash + (this.elemClue != null ? this.elemClue.hashCode() : 0);
        // dfsPos tells apart elements with the same clue. Identifiers built from a name and index
        // all have dfsPos 0.
        hash = 97 * hash + this.dfsPos;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final DomElementIdentifier other = (DomElementIdentifier) obj;
        if (this.elemClue == null ? other.elemClue != null : !this.elemClue.equals(other.elemClue)) {
            return false;
        }
        return this.dfsPos == other.dfsPos;
    }

    @Override
    public String toString() {
        return "clue= " + elemClue + ", dfsPos= " + dfsPos;
    }
}
