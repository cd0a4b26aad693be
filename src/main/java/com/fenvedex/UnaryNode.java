package com.fenvedex;

/**
 * Base for single-operand nodes. getChild and setChild ignore the index and always use operand.
 */
public abstract class UnaryNode extends ExprNode
{
    public ExprNode  operand;

    public UnaryNode (Token source)
    {
        super(source);
    }

    public UnaryNode (int operator, String label, int typeCode)
    {
        super(operator, label, typeCode);
    }

    /**
     * The context is stored before the operand is initialised; a null operand is skipped.
     */
    public void init (QueryHandler context)
    {
    // Store resolution context
        this.context = context;
    // Attempt to resolve operand
        if (this.operand != null)
            this.operand.init(context);
    }

    protected void inheritOperand ()
    {
    // Inherit type of operand
        if (NodeTypes.isSimpleType(this.operand.nodeType))
        {
            this.owner = this.operand.owner;
            this.indexNode = this.operand.indexNode;
        // Get logical type
            this.nodeType = this.operand.nodeType;
            // Operand type codes 1 and 5 become 6 for this node.
            if (this.nodeType == 1 || this.nodeType == 5)
                this.nodeType = 6;
        }
        else
            useDefault();
    }

    /**
     * Only valid for operator 17. Nested 17 nodes cancel in pairs: two give the plain operand
     * term, three give the negated one.
     */
    public FilterChain buildTerm (ExecutionContext phase, DatabaseSession context)
    {
        if (this.operator != 17)
            throw Logger.newInternalException();

        boolean neg = false;
        ExprNode node = this;
        while (node.operator == 17)
        {   node = ((UnaryNode)node).operand;
            neg = !neg;
        }
    // Build nested expression
        FilterChain expression = node.buildTerm(phase, context);
        // Negation is built from the full extent of the phase and the operand term, combined in
        // mode 3.
        if (neg)
        {
        // Construct row source
            expression = new NegatedTerm(
            // Matches all instances
                               phase.createExtentSource(), expression, 3);
        }
        return expression;
    }

    /**
     * A prefix operator takes the parsed operand as its child when it is popped, not when it is
     * pushed.
     */
    public boolean isOptional (boolean attach)
    {
        return attach;
    }

    public int getChildCount ()
    {
        return 1;
    }

    public ExprNode getChild (int index)
    {
        return this.operand;
    }

    public void setChild (int index, ExprNode child)
    {
        this.operand = child;
    }

    /**
     * Returns its argument unchanged.
     */
    public boolean coerce (boolean strict)
    {
        return strict;
    }

}
