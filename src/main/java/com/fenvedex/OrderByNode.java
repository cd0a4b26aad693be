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
        return "ordering";
    }

    // Evaluate every key. A key that is undefined for the object (a null along its path) sorts
    // as null, instead of keeping the value of the previous object.
    public boolean evaluate() {
        for (int i = 0; i < this.childCount; i++) {
            ExprNode key = this.children[i];
            if (!key.evaluate()) {
                key.value.set(null);
            }
        }
        return true;
    }

}
