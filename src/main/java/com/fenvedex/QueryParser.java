package com.fenvedex;

import java.util.ArrayList;

/**
 * An LL parser for query filters, driven by a stack of parsing actions.
 */
public final class QueryParser
		implements TypeCodes, StateCodes {

	// Private constants: (used for the stack indexes)
	private static final int ACT_START					=  0;
	private static final int ACT_CONDITIONAL_OR			=  1;
	private static final int ACT_CONDITIONAL_OR_TAIL	=  2;
	private static final int ACT_CONDITIONAL_AND		=  3;
	private static final int ACT_CONDITIONAL_AND_TAIL	=  4;
	private static final int ACT_LOGICAL_OR				=  5;
	private static final int ACT_LOGICAL_OR_TAIL		=  6;
	private static final int ACT_LOGICAL_AND			=  7;
	private static final int ACT_LOGICAL_AND_TAIL		=  8;
	private static final int ACT_EQUALITY				=  9;
	private static final int ACT_EQUALITY_TAIL			= 10;
	private static final int ACT_RELATIONAL				= 11;
	private static final int ACT_RELATIONAL_TAIL		= 12;
	private static final int ACT_ADDITIVE				= 13;
	private static final int ACT_ADDITIVE_TAIL			= 14;
	private static final int ACT_MULTIPLICATIVE			= 15;
	private static final int ACT_MULTIPLICATIVE_TAIL	= 16;
	private static final int ACT_UNARY					= 17;
	private static final int ACT_PRIMARY				= 18;
	private static final int ACT_FIELD_ACCESS			= 19;
	private static final int ACT_METHOD_CALL			= 20;
	private static final int ACT_ARGUMENTS				= 21;
	private static final int ACT_ARGUMENTS_TAIL			= 22;
	private static final int ACT_ATTACH_ARGUMENT		= 23;
	private static final int ACT_CLOSING_PAREN			= 24;
	private static final int ACT_END					= -1;  // pop node


	private QueryLexer input;

	private int[] stack;
	private int stackSize;

	private ArrayList nodes; // Stores instances of ExprNode
	private ExprNode root;

	public QueryParser() {
		stack = new int[16];
		nodes = new ArrayList(16);
	}

	/**
	 * Resets all state, so one parser can be reused; actions run until the stack is empty.
	 */
	public ExprNode parse(QueryLexer input) {
		this.input = input; stackSize = 0; nodes.clear(); root = null;
		pushAction(ACT_START);
		while (stackSize > 0) runAction(stack[--stackSize]);
		return root;
	}

	/**
	 * Actions come off a LIFO stack, so each one pushes its follow-ups in reverse order of
	 * execution.
	 */
	private void runAction(final int action) {
		switch (action) {
			case ACT_END:					actionPopNode(); return;
			case ACT_START:					actionStart	(); return;
			case ACT_CONDITIONAL_OR:		parseConditionalOr(); return;
			case ACT_CONDITIONAL_OR_TAIL:	parseConditionalOrTail(); return;
			case ACT_CONDITIONAL_AND:		parseConditionalAnd(); return;
			case ACT_CONDITIONAL_AND_TAIL:	parseConditionalAndTail(); return;
			case ACT_LOGICAL_OR:			parseLogicalOr(); return;
			case ACT_LOGICAL_OR_TAIL:		parseLogicalOrTail(); return;
			case ACT_LOGICAL_AND:			parseLogicalAnd(); return;
			case ACT_LOGICAL_AND_TAIL:		parseLogicalAndTail(); return;
			case ACT_EQUALITY:				parseEquality(); return;
			case ACT_EQUALITY_TAIL:			parseEqualityTail(); return;
			case ACT_RELATIONAL:			parseRelational(); return;
			case ACT_RELATIONAL_TAIL:		parseRelationalTail(); return;
			case ACT_ADDITIVE:				parseAdditive(); return;
			case ACT_ADDITIVE_TAIL:			parseAdditiveTail(); return;
			case ACT_MULTIPLICATIVE:		parseMultiplicative(); return;
			case ACT_MULTIPLICATIVE_TAIL:	parseMultiplicativeTail(); return;
			case ACT_UNARY:					parseUnary(); return;
			case ACT_PRIMARY:				parsePrimary(); return;
			case ACT_FIELD_ACCESS:			parseFieldAccess(); return;
			case ACT_METHOD_CALL:			parseMethodCall(); return;
			case ACT_ARGUMENTS:				parseArguments(); return;
			case ACT_ARGUMENTS_TAIL:		parseArgumentsTail(); return;
			case ACT_ATTACH_ARGUMENT:		attachArgument(); return;
			case ACT_CLOSING_PAREN:			parseClosingParen(); return;
			default: throw Logger.newInternalException();
		}
	}

	private void actionStart() {
		pushAction(ACT_CONDITIONAL_OR);
	}

	/**
	 * ACT_END is queued under the operand's actions, so this runs after the operand is parsed. The
	 * node is attached as child 1 of the current root when it accepts that, then becomes root.
	 */
	private void actionPopNode() {
		final ExprNode child = (ExprNode)nodes.remove(nodes.size() - 1);
		if (child.isOptional(true)) root.attachChild(child, 1);
		root = child;
	}

	private void pushAction(int action) {
		int[] aux = stack; final int depth = stackSize++;
		// Doubles the stack when full: at depth 16 it grows to 32 entries.
		if (depth >= stack.length) {aux = new int[depth << 1]; ObjectDbInfo.arraycopy(stack, 0, aux, 0, depth); stack = aux;}
		aux[depth] = action;
	}

	/**
	 * The queued ACT_END pops this node again; actions pushed after it run first.
	 */
	private void pushNode(ExprNode nonNullNode) {
		if (nonNullNode.isOptional(false)) root.attachChild(nonNullNode, 0);
		nodes.add(nonNullNode);
		pushAction(ACT_END);
	}

	// Returns the last pushed node, or null if there is none.
	private ExprNode peekNode() {
		final ArrayList list = nodes;
		final int depth = list.size();
		return (depth == 0) ? null : (ExprNode)list.get(depth - 1);
	}

	private void parseConditionalOr() {
		pushAction(ACT_CONDITIONAL_OR_TAIL);
		pushAction(ACT_CONDITIONAL_AND);
	}

	private void parseConditionalOrTail() {
		Token token;
		// Pushed as CONDITIONAL_OR_TAIL, node, CONDITIONAL_AND, these run as CONDITIONAL_AND (right
		// operand), pop node, then CONDITIONAL_OR_TAIL again for a further operator.
		if ((token = input.matchToken(1)) != null) {
			pushAction(ACT_CONDITIONAL_OR_TAIL);
			pushNode(new AndNode(token));
			pushAction(ACT_CONDITIONAL_AND);
		}
	}

	private void parseConditionalAnd() {
		pushAction(ACT_CONDITIONAL_AND_TAIL);
		pushAction(ACT_LOGICAL_OR);
	}

	private void parseConditionalAndTail() {
		Token token;
		if ((token = input.matchToken(2)) != null) {
			pushAction(ACT_CONDITIONAL_AND_TAIL);
			pushNode(new AndNode(token));
			pushAction(ACT_LOGICAL_OR);
		}
	}

	private void parseLogicalOr() {
		pushAction(ACT_LOGICAL_OR_TAIL);
		pushAction(ACT_LOGICAL_AND);
	}

	private void parseLogicalOrTail() {
		Token token = input.matchToken(4);
		if (token != null) {
			pushAction(ACT_LOGICAL_OR_TAIL);
			// Retyped to 1 so the node is built as for the operator matched in
			// parseConditionalOrTail.
			token.type = 1;
			pushNode(new AndNode(token));
			pushAction(ACT_LOGICAL_AND);
		}
	}

	private void parseLogicalAnd() {
		pushAction(ACT_LOGICAL_AND_TAIL);
		pushAction(ACT_EQUALITY);
	}

	private void parseLogicalAndTail() {
		Token token = input.matchToken(5);
		if (token != null) {
			pushAction(ACT_LOGICAL_AND_TAIL);
			// Retyped to 2, as for the operator matched in parseConditionalAndTail.
			token.type = 2;
			pushNode(new AndNode(token));
			pushAction(ACT_EQUALITY);
		}
	}

	private void parseEquality() {
		pushAction(ACT_EQUALITY_TAIL);
		pushAction(ACT_RELATIONAL);
	}

	private static int[] EQUALITY_TOKENS = {6, 7};

	private void parseEqualityTail() {
		Token token = input.matchAnyToken(EQUALITY_TOKENS);
		if (token != null) {
			pushAction(ACT_EQUALITY_TAIL);
			pushNode(new FieldRefNode(token));
			pushAction(ACT_RELATIONAL);
		}
	}

	private void parseRelational() {
		pushAction(ACT_RELATIONAL_TAIL);
		pushAction(ACT_ADDITIVE);
	}

	private static int[] RELATIONAL_TOKENS = {8, 9, 10, 11};

	private void parseRelationalTail() {
		Token token = input.matchAnyToken(RELATIONAL_TOKENS);
		if (token != null) {
			pushAction(ACT_RELATIONAL_TAIL);
			pushNode(new FieldRefNode(token));
			// The right operand is of the next level, so "a < b < c" groups from the left.
			pushAction(ACT_ADDITIVE);
		}
	}


	private void parseAdditive() {
		pushAction(ACT_ADDITIVE_TAIL);
		pushAction(ACT_MULTIPLICATIVE);
	}

	private static int[] ADDITIVE_TOKENS = {15, 16};

	private void parseAdditiveTail() {
		Token token = input.matchAnyToken(ADDITIVE_TOKENS);
		if (token != null) {
			pushAction(ACT_ADDITIVE_TAIL);
			pushNode(new ComparisonNode(token));
			pushAction(ACT_MULTIPLICATIVE);
		}
	}

	private void parseMultiplicative() {
		pushAction(ACT_MULTIPLICATIVE_TAIL);
		pushAction(ACT_UNARY);
	}

	private static int[] MULTIPLICATIVE_TOKENS = {12, 13, 14};

	private void parseMultiplicativeTail() {
		Token token = input.matchAnyToken(MULTIPLICATIVE_TOKENS);
		if (token != null) {
			pushAction(ACT_MULTIPLICATIVE_TAIL);
			pushNode(new ComparisonNode(token));
			pushAction(ACT_UNARY);
		}
	}

	private static int[] UNARY_TOKENS = {15, 16, 17, 18};

	private void parseUnary() {
		Token token = input.matchAnyToken(UNARY_TOKENS);
		if (token != null) {
			// Prefix tokens repeat: UNARY is queued again for the operand.
			pushNode(new NotNode(token));
			pushAction(ACT_UNARY);
		} else {
			if ((token = input.matchToken(28)) != null) {
				if (isCastable(token, input.takeToken(false))) {
					pushNode(new CastNode(token));
					pushAction(ACT_UNARY);
				} else {
					// The VariableNode's ACT_END runs first, so it is root by the time
					// ACT_METHOD_CALL runs; "this" skips ACT_METHOD_CALL.
					pushAction(ACT_FIELD_ACCESS); if (!token.text.equals("this")) pushAction(ACT_METHOD_CALL);
					pushNode(new VariableNode(token));
				}
			} else {
				pushAction(ACT_PRIMARY);
			}
		}
	}

	// Decides whether a name token starts a cast, from the name and the token that follows it.
	private static boolean isCastable(final Token classToken, final Token token) {
		// A name that resolves to a class is always a cast; otherwise the following token type
		// decides, and no following token means no cast.
		if (ObjectDbInfo.forName(classToken.text, false) != 0) return true;
		if (token == null) return false;
		switch (token.type) {
			case 19:
			case 26:
			case 27:
			case 28: return true;
			default: return false;
		}
	}

	private void parsePrimary() {
		Token token = input.takeToken(true);
		if (token==null) QueryHandler.unexpectedToken(token, input);
		final int tc = token.type;
		if (tc == 27) {
			pushNode(new LiteralNode(token));
		} else if (tc == 26) { // (no field path for "this")
			pushAction(ACT_FIELD_ACCESS); if (!token.text.equals("this")) pushAction(ACT_METHOD_CALL);
			pushNode(new VariableNode(token));
		} else if (tc == 19) { // (nested filter)
			// Runs as START (inner filter), CLOSING_PAREN (closing token), then FIELD_ACCESS for
			// field access after the group.
			pushAction(ACT_FIELD_ACCESS); pushAction(ACT_CLOSING_PAREN);
			pushAction(ACT_START);
		} else {
			QueryHandler.unexpectedToken(token, input);
		}
	}

	private void parseFieldAccess() {
		if (input.matchToken(24) != null) {
			Token token = input.takeToken(true);
			// Each matched token 24 must be followed by a name of type 26; ACT_FIELD_ACCESS is
			// queued again for further accesses.
			if (token==null||token.type!=26) QueryHandler.unexpectedToken(token, input);

			pushAction(ACT_FIELD_ACCESS);
			pushNode(new FieldAccessNode(token));
			pushAction(ACT_METHOD_CALL);
		}
	}

	private void parseMethodCall() {
		Token token = input.matchToken(19);
		if (token == null) {
			token = input.takeToken(false);
			if (token == null || token.type != 28) return;
		}
		// A trailing field access is replaced in place by its copy; a bare variable at root gets a
		// copy pushed as a new node.
		final ExprNode iBound = peekNode();
		if (iBound instanceof FieldAccessNode) {
			final MethodCallNode bn = ((FieldAccessNode)iBound).copyNode();
			root.attachChild(bn, 0);
			nodes.set(nodes.size() - 1, bn);
		} else if (root instanceof VariableNode) {
			pushNode(((VariableNode)root).copyNode());
		} else {
			QueryHandler.unexpectedToken(token, input);
		}
		pushAction(ACT_ARGUMENTS);
	}

	private void parseArguments() {
		// Token 20 at once means an empty argument list.
		if (input.matchToken(20) == null) {
			Token token = input.matchToken(28);
			if (token != null) {
				// A dotted name is expanded into a field path and attached to the top node.
				buildFieldPath(token.text, token.position).attachChild(peekNode());
			} else {
				// Otherwise one argument is parsed (START) and attached (ATTACH_ARGUMENT), then
				// ARGUMENTS_TAIL handles what follows.
				pushAction(ACT_ARGUMENTS_TAIL);
				pushAction(ACT_ATTACH_ARGUMENT);
				pushAction(ACT_START);
			}
		}
	}

	// Builds a chain of field access nodes over a dotted path and returns the last one.
	private ExprNode buildFieldPath(final String q, final int p) {
		final int i;
		// For "a.b.c" it returns node c, attached to b, attached to variable a. Field nodes take
		// the dot's index in q as position (1 for b, 3 for c); only the variable takes p.
		if ((i = q.lastIndexOf(".")) < 0) {
			return new VariableNode(q, p);
		} else {
			final FieldAccessNode fan = new FieldAccessNode(q.substring(i + 1), i);
			buildFieldPath(q.substring(0, i), p).attachChild(fan);
			return fan;
		}
	}

	private void parseArgumentsTail() {
		if (input.matchToken(20) == null) {
			Token token = input.takeToken(true);
			// Type 23 separates arguments; anything but 20 or 23 is reported.
			if (token!=null&&token.type==23) {
				pushAction(ACT_ARGUMENTS_TAIL);
				pushAction(ACT_ATTACH_ARGUMENT);
				pushAction(ACT_START);
			} else {
				QueryHandler.unexpectedToken(token, input);
			}
		}
	}

	private void attachArgument() {
		final ExprNode node = peekNode();
		root.attachChild(node);
	}

	private void parseClosingParen() {
		Token token = input.takeToken(true);
		// Any other token, or the end of the input, is rejected.
		if (token==null || token.type!=20) {
			QueryHandler.unexpectedToken(token, input);
		}
	}

}
