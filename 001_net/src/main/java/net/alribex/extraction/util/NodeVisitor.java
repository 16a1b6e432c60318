package net.alribex.extraction.util;

import org.w3c.dom.Node;

/**
 * Visitor pattern for code encapsulation around DOM tree enumeration
 */
public interface NodeVisitor
{

    /**
     * {@code beforeNode} will be called before visiting children of given node.
     * @param node node whose children will be visited
     *
     * @return true, if visit into node tree is required, false otherwise.
     */
    public boolean beforeNode(Node node);

    /**
     * {@code afterNode} will be called after visiting children of given node.
     * @param node node whose children were visited
     *
     * @return true, if visit of others/parents nodes is required, false otherwise.
     */
    public boolean afterNode(Node node);

    /**
     * {@code true} if attribute nodes should be visited
     */
    public boolean visitAttributes();
}
