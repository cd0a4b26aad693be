package com.fenvedex;

/**
 * Unary operator node. Some operators are folded into the tree during init instead of being
 * evaluated.
 */
public class NotNode extends UnaryNode
{
    private Value  savedValue;

    public NotNode (Token token)
    {
        super(token);
    }

    public void init (QueryHandler context)
    {
    // Init operand
        super.init(context);
    // Verify operand type
       switch (this.operand.getDataType().getJdbcType())
       {
       // Type 12 passes for every operator, since the fall-through check then succeeds. Types 4 to
       // 9 pass unless the operator is 17. Everything else is a type error.
       case 12:
            if (this.operator == 17)
                break;
       case 4:
       case 5:
       case 6:
       case 7:
       case 8:
       case 9:
            if (this.operator != 17)
                break;
            // Fall
       default:
            reportTypeError();
       }
    // Handle sign operators
        if (this.operator == 15)
        {   this.parent.replaceChild(this, this.operand);
            // Unary plus has been replaced by its operand, so nothing is captured for this node.
            return;
        }
        // A negated field reference is folded into the field's complemented comparison, and this
        // node leaves the tree.
        if (this.operator == 17 && this.operand instanceof FieldRefNode)
        {
        // Set complemented comparison operator flag
            this.operand.operator = FieldRefNode.complementOperator(this.operand.operator, true);
        // Set the correct comparison type for operating native boolean
            if (this.operand.operator == 7 && this.operand.nodeType == 5)
                this.operand.nodeType = 6;
        // Remove from tree
            this.parent.replaceChild(this, this.operand);
            return;
        }
    // Inherit type of operand (if simple)
        setType(this.operand.getDataType());
        // Must run before bindFlags so the node's type is settled first.
        inheritOperand();
    // Save operand for execution
        bindFlags();
    }

    /**
     * The operand's Value object is kept itself; every operand.evaluate() refills it before
     * applyUnary reads it.
     */
    public void bindFlags ()
    {
        this.savedValue = this.operand.value;
    }

    /**
     * If the operand fails, false is passed on and this node's value is left unchanged.
     */
    public boolean evaluate ()
    {
    // Calculate nested expression
        if (!this.operand.evaluate())
            return false;
        // The sign operators leave a null number undefined; ! keeps null as null.
        if (this.operator != 17 && this.savedValue.isNull())
            return false;
    // Calculate value
        this.value.applyUnary(this.operator, this.savedValue);
    // Done
        return true;
    }

}
