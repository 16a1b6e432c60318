/*
 * Builds an identifier for one SAX element: an XPath-like step string (the clue) made from the
 * element name and chosen attributes, plus the element's depth-first position read from its pos
 * attribute. The constructor picks the attributes and passes them to setElementClue, which writes
 * the clue. equals and hashCode compare only the clue and that position, so two elements with the
 * same clue at different positions are distinct. Text, level and the term map are carried along
 * but take no part in identity, and level is set separately through setLevel.
 */
package net.alribex.forest.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.xml.sax.Attributes;

public class SaxElementIdentifier {

    protected String elemClue;
    /**
     * Depth-first position parsed from the pos attribute; it is 0 when the element has none.
     */
    protected short dfsPos;
    protected short level;

    String nodeText;
    HashMap<String, ArrayList<String>> terms;

    public SaxElementIdentifier(String currentElementName, Attributes currentElementAttributes, String leafText,  HashMap<String, ArrayList<String>> stemsWithAssociatedTerms ) {

        this.nodeText = leafText;
        String attrVal = "-> ";
        for (int i = 0; i < currentElementAttributes.getLength(); i++) {
            attrVal += currentElementAttributes.getLocalName(i) + "=" + currentElementAttributes.getValue(i) + ";  ";
        }
        System.out.println("\nlocalName=" + currentElementName + ", attributes=" + attrVal);
        //Keeps values for the attributes of the node
        HashSet<Attribute> attributes = new HashSet<>();

        short dfsVal = 0;

        String posValue = currentElementAttributes.getValue("pos");
        System.out.println("posValue=" + posValue);

        if (posValue != null) {
            // Short.parseShort throws NumberFormatException for a pos value that is not a whole
            // number within -32768..32767, so construction fails on such input.
            dfsVal = Short.parseShort(posValue);
        }

        //Keeps the value of an id/class attribute. It can apear only withing the same xpath expr
        //So if the xpath contains one we will use it only
        String newValue = "";
        // An id wins over class: class is read only when there is no id, so at most one of the two
        // enters the set here.
        String idValue = currentElementAttributes.getValue("id");

        if (idValue != null) {
            newValue = truncateValue(idValue);
            attributes.add(new Attribute("id", newValue));
        } else {
            String classValue = currentElementAttributes.getValue("class");
            if (classValue != null) {
                newValue = truncateValue(classValue);
                attributes.add(new Attribute("class", newValue));
            }
        }

        //No id or class was found
        if (newValue.isEmpty()) {
            // Reached when there is neither id nor class, or when truncation left an empty value
            // (for example id "12" becomes ""); each other attribute except pos is then added with
            // its untruncated value.
            for (int i = 0; i < currentElementAttributes.getLength(); i++) {
                String attName = currentElementAttributes.getLocalName(i);
                String attVal = currentElementAttributes.getValue(i);

                //this is the subtree position DFS
                if (!attName.equals("pos")) {
                    attributes.add(new Attribute(attName, attVal));
                }
            }

            //set default value for the position
            if (attributes.isEmpty()) {
                // When the element has no other attributes, the pos value becomes the only
                // predicate, so elements with the same name but different pos values get different
                // clues.
                attributes.add(new Attribute("pos", posValue));
            }
        }

        setElementClue(currentElementName, attributes);
        this.dfsPos = dfsVal;
        this.terms = stemsWithAssociatedTerms;
    }

    /*From a given node name, we construct/update the node clue
     * from the set of attributes */
    protected void setElementClue(String nodeName, HashSet<Attribute> attributes) {

        if (this != null) {
            String attributesContrib = "";
            if (attributes != null) {
                // size counts down as attributes are consumed, so " and " follows every predicate
                // except the last; the order is the HashSet's iteration order, not the insertion
                // order.
                int size = attributes.size();
                for (Iterator<Attribute> it = attributes.iterator(); it.hasNext();) {
                    size--;
                    Attribute attr = it.next();
                    String propName = attr.getName();
                    String propValue = attr.getValue();
                    if (attr.getContains()) {
                        attributesContrib += ("contains(@" + propName + ",\"" + propValue + "\")" + (size > 0 ? " and " : "") + "");
                    } else {
                        attributesContrib += ("@" + propName + "=\"" + propValue + "\"" + (size > 0 ? " and " : "") + "");
                    }
                }
            }

            // Example: name div with id "main" gives /div[@id="main"; with no attributes the clue
            // is just /div.
            elemClue = "/" + nodeName + (!attributesContrib.equals("") ? "[" + attributesContrib : "");
        }
    }

    @Override
    public int hashCode() {
        // Combines only elemClue and dfsPos, matching equals, so level, nodeText and terms never
        // affect hash-based lookups.
        int hash = 3;
        hash = 97 * hash + (this.elemClue != null ? this.elemClue.hashCode() : 0);
        hash = 97 * hash + this.dfsPos;
        return hash;
    }

    public short getDfsPos() {
        return dfsPos;
    }

    @Override
    public String toString() {
        return "clue= " + elemClue + ", dfsPos= " + dfsPos;
    }

    public String getElemClue() {
        return elemClue;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SaxElementIdentifier other = (SaxElementIdentifier) obj;
        if (this.elemClue == null ? other.getElemClue() != null : !this.elemClue.equals(other.getElemClue())) {
            return false;
        }
        if (this.dfsPos != other.getDfsPos()) {
            return false;
        }
        return true;
    }

    public void setLevel(short l) {
        this.level = l;
    }

    public short getLevel() {
        return level;
    }

    /* Identify kinds of patterns for attribute values and
     * remove them
     */
    public static String truncateValue(String attVal) {

        // First case: at least one character followed by trailing digits; all digits anywhere are
        // stripped, so "item12" becomes "item" and "a1b2" becomes "ab".
        if (attVal.matches(".+(\\p{Digit}+)")) {
            attVal = attVal.replaceAll("[0-9]", "");
        } else if (attVal.matches("(\\p{Digit}+).+") && !attVal.matches(".+(\\p{Digit}+).+")) {
            attVal = attVal.replaceAll("[0-9]", "");
        }
        return attVal;
    }

    public String getNodeText() {
        return nodeText;
    }
}
