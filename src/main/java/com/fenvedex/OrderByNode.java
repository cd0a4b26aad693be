package com.fenvedex;

/**
 * ORDER BY clause.
 */

public class OrderByNode extends ContainerNode2 {
  
    // Constructor.
    public OrderByNode() {
        super(34, "ORDER BY", -1);
    }

    // Get a printable name for this type of node.
    protected String getLabel() {
        // Only this name differs; children and evaluation come from ContainerNode2.
        return "ordering";
    }

}
