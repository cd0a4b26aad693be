package com.fenvedex;

/**
 * Container nodes.
 */

public abstract class ContainerNode2 extends ExprNode {

    // The children nodes of this container.
    protected ExprNode[] children = new ExprNode[4];

    // The highest index of children plus 1.
    protected int childCount;
    
    // Constructor.
    public ContainerNode2(Token tnode) {
        super(tnode);
    }

    public ContainerNode2(int mode, String name, int column) {
        super(mode, name, column);
    }

    // Initialize this container.
    public void init(QueryHandler context) {
        this.context = context;
        int i = this.childCount;
        // Children are initialized from last to first, and null slots are skipped.
        while (i-- > 0) {
            ExprNode child = this.children[i];
            if (child != null) {
                child.init(context);
            }
        }
    }
    
    // Return the number of child nodes.
    public int getChildCount() {
        return this.childCount;
    }

    // Return the child node on a given position.
    public ExprNode getChild(int position) {
        return this.children[position];
    }
    
    // Set a child node in a given position.
    public void setChild(int position, ExprNode child) {
        if (position >= this.childCount) {
            if (position >= children.length) {
                // Grow capacity to fit the position.
                ExprNode[] children = new ExprNode[position + 1];
                ObjectDbInfo.arraycopy(this.children, 0, children, 0, this.childCount);
                this.children = children;
            }
            this.childCount = position + 1;
        }
        this.children[position] = child;
    }

    // Evaluate this container node.
    public boolean evaluate() {
        ExprNode[] children = this.children;
        int count = this.childCount;
        // Runs children in order and stops at the first false. Every slot below childCount must be
        // set by then.
        for (int i = 0; i < count; i++) {
            ExprNode child = children[i];
            if (!child.evaluate()) {
                return false;
            }
        }
        return true;
    }
}
