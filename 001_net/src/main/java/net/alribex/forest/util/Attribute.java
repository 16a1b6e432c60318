/*
 * An immutable name and value pair whose value equality lets a HashSet drop repeated attribute
 * tests; the one constructor always sets contains to false.
 */
package net.alribex.forest.util;

/**
 * A name and value pair of an element clue; contains marks a value matched as a substring
 * (contains(@name,"value")) rather than exactly (@name="value").
 */
public class Attribute {

    private final String name;
    private final String value;
    private final boolean contains;

    public Attribute(String name, String value) {
        this.name = name;
        this.value = value;
        this.contains = false;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean getContains() {
        return contains;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + (name != null ? name.hashCode() : 0);
        hash = 31 * hash + (value != null ? value.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        // Comparing classes rather than using instanceof keeps objects of different classes from
        // ever being equal.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final Attribute other = (Attribute) obj;
        return (name == null ? other.name == null : name.equals(other.name))
                && (value == null ? other.value == null : value.equals(other.value))
                && contains == other.contains;
    }
}
