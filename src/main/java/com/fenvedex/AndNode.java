package com.fenvedex;

/**
 * Logic AND.
 */

public class AndNode extends BinaryNode {

  // The flag of the left operand of the AND operator.
  private BooleanHolder leftFlag;
  
  // The flag of the right operand of the AND operator.
  private BooleanHolder rightFlag;
  
  // The flag of this node.
  private BooleanHolder resultFlag;
  
  // Constructor with a specific TokenNode.
  public AndNode(Token tnode) {
    super(tnode);
  }

  // Default constructor.
  public AndNode() {
    super(2, "AND", -1);
  }

  // Initialize this AndNode.
  public void init(QueryHandler context) {
    // Both operands must carry type code 12; otherwise a mismatch is reported, and this node takes
    // code 12 either way.
    super.init(context);
    ExprNode left = this.left;
    ExprNode right = this.right;
    if (left.getDataType().getJdbcType() != 12 || right.getDataType().getJdbcType() != 12) {
      reportTypeError();
    }
    setTypeCode(12);
    
    // The cast requires this.value to hold a BooleanHolder once the type code is set.
    resultFlag = (BooleanHolder)this.value;
    resolveType();
    bindFlags();
  }

  // Derive the type, owner and index of this node from the operands.
  private void resolveType() {
    // Both codes 4 give 4; one code 4 copies owner and index from the other operand and gives 6;
    // two other simple codes give 7 with a shared owner, or 8 if the owners differ. Any non-simple
    // code gives 8.
    int lt = left.nodeType;
    int rt = right.nodeType;

    if (NodeTypes.isSimpleType(lt) && NodeTypes.isSimpleType(rt)) {
      if (lt == 4) {
        if (rt == 4) {
          nodeType = 4;
        } else {
          owner = right.owner;
          indexNode = right.indexNode;
          nodeType = 6;
        }
      } else if (rt == 4) {
        owner = left.owner;
        indexNode = left.indexNode;
        nodeType = 6;
      } else if (left.owner != right.owner) {
        nodeType = 8;
      } else {
        owner = left.owner;
        nodeType = 7;
      }
    } else {
      nodeType = 8;
    }
  }

  // Prepare helper flags of the operands of this AND node.
  public void bindFlags() {
    // Must run again whenever an operand is replaced, because the flags are read from the
    // operands' current value holders.
    this.leftFlag = (BooleanHolder) this.left.value;
    this.rightFlag = (BooleanHolder) this.right.value;
  }

  // Try to restrict a node to be evaluated only for a specific alias.
  public ExprNode restrict(ExecutionContext alias, ExprNode top, ExprNode excluded) {
    AndNode andNode = this;
    // The excluded result from the left side is passed on to the right side, so every detached
    // term ends up in one result.
    ExprNode node = pushDown(andNode.left, alias, top, excluded);
    return pushDown(andNode.right, alias, top, node);
  }

  /**
   * Detaches terms that reference the alias, except top itself. Returns null if none are found,
   * the single term if there is one, or new AndNodes chaining several.
   */
  private ExprNode pushDown(ExprNode node, ExecutionContext alias, ExprNode top, ExprNode excluded) {
    
    if (node != top) {
      if (node.operator == 2) {
        AndNode andNode = (AndNode)node;
        excluded = andNode.restrict(alias, top, excluded);
      } else if (node.countBindings(this.context, alias) > 0) {
        // The parent must be an AndNode; detaching replaces it with the term's sibling.
        AndNode andNode = (AndNode)node.getParent();        
        andNode.detachChild(node);
        if (excluded == null) {
          excluded = node;
        } else {
          // Two or more detached terms form a left-leaning AND chain.
          andNode = new AndNode();
          excluded.attachChild(andNode);
          node.attachChild(andNode);
          excluded = andNode;
        }
      }
    }
    return excluded;
  }

  // Build the filter chain for a given alias.
  public FilterChain buildPlan(ExprNode node, ExecutionContext alias) {
    FilterChain chain1 = null; // plain operands.
    FilterChain chain2 = null; // negated operands.
    int mode1 = this.operator; // 1 (OR) or 2 (AND)
    int mode2 = (mode1 == 1) ? 2 : 1;
    
    // Move the operands of type 4 from node to a separate (reversed) list.
    ExprNode nots = null;
    // Type-4 operands are unlinked in reverse order; node is advanced when the head itself moves.
    ExprNode prev = null;
    ExprNode curr = node; 
    while (curr != null) {
      if (curr.nodeType == 4) {
        ExprNode n = curr;
        curr = curr.next;
        if (prev != null) {
          prev.next = curr;
        } else {
          node = curr;
        }
        n.next = nots;
        nots = n;
      } else {
        ExprNode n = curr;
        curr = curr.next;
        prev = n;
      }
    }
    
    while (node != null) {
      NodeTypes.LeafIndexNode index = (NodeTypes.LeafIndexNode)node.indexNode;

      FilterChain chain;
      boolean not = false;
      ExprNode op;
      if (index != null) {
        // Keep the terms with the same index, move the others to the rest list.
        op = null;
        prev = node;
        // Terms are grouped by the identity of their index object. The other terms collect in op,
        // in reverse order, for later passes.
        while ((curr = prev.next) != null) {
          if (curr.indexNode != index) {
            prev.next = curr.next;
            curr.next = op;
            op = curr;
          } else {
            prev = curr;
          }
        }
        
        // Skip NOT nodes.
        curr = node;
        while (curr.operator == 17) {
          curr = ((UnaryNode)curr).operand;
          not = !not;
        }
        // An odd number of NOT wrappers sends the chain to the negated group.
        chain = new QueryResultBuilder(alias, curr, this.operator, this.context.session);

      } else {
        op = node.next;
        node.next = null;
        
        // Skip NOT nodes (and nodes of mode 28).
        while (node.operator == 17 || node.operator == 28) {
          if (node.operator == 17) {
            not = !not;
          }
          node = ((UnaryNode)node).operand;
        }
        AndNode chainBuilder = (AndNode)node;
        chain = chainBuilder.buildPlan(alias);
      }

      if (!not) {
        if (chain1 == null) {
          chain1 = chain;
        } else {
          chain1 = new NegatedTerm(chain1, chain, mode1);
        }
      } else {
        if (chain2 == null) {
          chain2 = chain;
        } else {
          // Negated chains are joined with the opposite mode because NOT a OR NOT b equals NOT (a
          // AND b).
          chain2 = new NegatedTerm(chain2, chain, mode2);
        }
      }
      node = op;
    }

    if (chain2 == null) {
      // nothing;
    } else if (chain1 != null) {
      chain1 = new NegatedTerm(chain1, chain2, 3);
    } else {
      // With no plain chain, the alias extent is used as the left side.
      chain1 = new NegatedTerm(alias.createExtentSource(), chain2, 3);
    }

    // Apply the separated operands as a filter.
    if (nots != null) {
      chain1 = new FilterEvaluator(alias, chain1, nots, this.operator);
    }
    // Null when the list held no operands at all.
    return chain1;
  }

  // Build the combined filter chain for a given alias.
  public FilterChain buildTerm(ExecutionContext alias, DatabaseSession options) {
    // Both sides are built in full; there is no short-circuit while building.
    FilterChain builder1 = this.left.buildTerm(alias, options);
    FilterChain builder2 = this.right.buildTerm(alias, options);
    return new NegatedTerm(builder1, builder2, this.operator);
  }
  
  public FilterChain buildPlan(ExecutionContext alias) {
    ExprNode node = null;
    node = collectOperands(node, null);
    return buildPlan(node, alias);
  }

  /**
   * Flattens nested nodes of the same mode into a list linked through next, newest first. This
   * overwrites each operand's next field.
   */
  public ExprNode collectOperands(ExprNode head, ExecutionContext alias) {
    head = collectOperand(head, this.left, alias);
    head = collectOperand(head, this.right, alias);
    return head;
  }

  private ExprNode collectOperand(ExprNode head, ExprNode operand, ExecutionContext alias) {
    if (operand.operator == this.operator) {
      head = ((AndNode)operand).collectOperands(head, alias);
    } else if (alias == null  ||  operand.owner == alias) {
      operand.next = head;
      head = operand;
    }
    return head;
  }

  public void detachChild(ExprNode child) {
    if (child == this.left) {
      this.parent.replaceChild(this, this.right);
    } else if (child == this.right) {
      this.parent.replaceChild(this, this.left);
    } else {
      // The child must be one of the two operands.
      throw Logger.newInternalException();
    }
  }

  // Evaluate this AND node.
  public boolean evaluate() {

    this.left.evaluateOperand();
    boolean flag = this.leftFlag.booleanValue();
    
    // The right side runs only in mode 1 with a false left flag, or in mode 2 with a true one; the
    // result is then the right flag.
    if (this.operator == 1 && !flag || this.operator == 2 && flag) {
      this.right.evaluateOperand();
      flag = this.rightFlag.booleanValue();
    }
    this.resultFlag.set(flag);
    return true;
  }
}
