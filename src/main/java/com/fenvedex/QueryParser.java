package com.fenvedex;

import java.util.ArrayList;

/**
 * An LL parser for query filters, driven by a stack of parsing actions.
 */
public final class QueryParser
		implements TypeCodes, StateCodes {

	// Private constants: (used for the stack indexes)
	private static final int ACT_START				=  0;
	private static final int ACT_ONE				=  1;
	private static final int ACT_TWO				=  2;
	private static final int ACT_THREE				=  3;
	private static final int ACT_FOUR				=  4;
	private static final int ACT_FIVE				=  5;
	private static final int ACT_SIX				=  6;
	private static final int ACT_SEVEN				=  7;
	private static final int ACT_EIGHT				=  8;
	private static final int ACT_NINE				=  9;
	private static final int ACT_TEN				= 10;
	private static final int ACT_ELEVEN				= 11;
	private static final int ACT_TWELVE				= 12;
	private static final int ACT_THIRTEEN			= 13;
	private static final int ACT_FOURTEEN			= 14;
	private static final int ACT_FIFTEEN			= 15;
	private static final int ACT_SIXTEEN			= 16;
	private static final int ACT_SEVENTEEN			= 17;
	private static final int ACT_EIGHTEEN			= 18;
	private static final int ACT_NINETEEN			= 19;
	private static final int ACT_TWENTY				= 20;
	private static final int ACT_TWENTY_ONE			= 21;
	private static final int ACT_TWENTY_TWO			= 22;
	private static final int ACT_TWENTY_THREE		= 23;
	private static final int ACT_TWENTY_FOUR		= 24;
	private static final int ACT_END				= -1;  // pop node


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
			case ACT_END:			actionPopNode(); return;
			case ACT_START:			actionStart	(); return;
			case ACT_ONE:			actionOne	(); return;
			case ACT_TWO:			actionTwo	(); return;
			case ACT_THREE:			actionThree	(); return;
			case ACT_FOUR:			actionFour	(); return;
			case ACT_FIVE:			actionFive	(); return;
			case ACT_SIX:			actionSix	(); return;
			case ACT_SEVEN:			actionSeven	(); return;
			case ACT_EIGHT:			actionEight	(); return;
			case ACT_NINE:			actionNine	(); return;
			case ACT_TEN:			actionTen	(); return;
			case ACT_ELEVEN:		actionEleven(); return;
			case ACT_TWELVE:		actionTwelve(); return;
			case ACT_THIRTEEN:		actionThirteen(); return;
			case ACT_FOURTEEN:		actionFourteen(); return;
			case ACT_FIFTEEN: 		actionFifteen(); return;
			case ACT_SIXTEEN: 		actionSixteen(); return;
			case ACT_SEVENTEEN:		actionSeventeen(); return;
			case ACT_EIGHTEEN:		actionEighteen(); return;
			case ACT_NINETEEN:		actionNineteen(); return;
			case ACT_TWENTY: 		actionTwenty(); return;
			case ACT_TWENTY_ONE:	actionTwentyOne(); return;
			case ACT_TWENTY_TWO:	actionTwentyTwo(); return;
			case ACT_TWENTY_THREE:	actionTwentyThree(); return;
			case ACT_TWENTY_FOUR:	actionTwentyFour(); return;
			default: throw Logger.newInternalException();
		}
	}

	private void actionStart() {
		pushAction(ACT_ONE);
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

	private void actionOne() {
		pushAction(ACT_TWO);
		pushAction(ACT_THREE);
	}

	private void actionTwo() {
		Token token;
		// Pushed as TWO, node, THREE, these run as THREE (right operand), pop node, then TWO again
		// for a further operator.
		if ((token = input.matchToken(1)) != null) {
			pushAction(ACT_TWO);
			pushNode(new AndNode(token));
			pushAction(ACT_THREE);
		}
	}

	private void actionThree() {
		pushAction(ACT_FOUR);
		pushAction(ACT_FIVE);
	}

	private void actionFour() {
		Token token;
		if ((token = input.matchToken(2)) != null) {
			pushAction(ACT_FOUR);
			pushNode(new AndNode(token));
			pushAction(ACT_FIVE);
		}
	}

	private void actionFive() {
		pushAction(ACT_SIX);
		pushAction(ACT_SEVEN);
	}

	private void actionSix() {
		Token token = input.matchToken(4);
		if (token != null) {
			pushAction(ACT_SIX);
			// Retyped to 1 so the node is built as for the operator matched in actionTwo.
			token.type = 1;
			pushNode(new AndNode(token));
			pushAction(ACT_SEVEN);
		}
	}

	private void actionSeven() {
		pushAction(ACT_EIGHT);
		pushAction(ACT_NINE);
	}

	private void actionEight() {
		Token token = input.matchToken(5);
		if (token != null) {
			pushAction(ACT_EIGHT);
			// Retyped to 2, as for the operator matched in actionFour.
			token.type = 2;
			pushNode(new AndNode(token));
			pushAction(ACT_NINE);
		}
	}

	private void actionNine() {
		pushAction(ACT_TEN);
		pushAction(ACT_ELEVEN);
	}

	private static int[] ACTION_TEN_TOKENS = {6, 7};

	private void actionTen() {
		Token token = input.matchAnyToken(ACTION_TEN_TOKENS);
		if (token != null) {
			pushAction(ACT_TEN);
			pushNode(new FieldRefNode(token));
			pushAction(ACT_ELEVEN);
		}
	}

	private void actionEleven() {
		pushAction(ACT_TWELVE);
		pushAction(ACT_THIRTEEN);
	}

	private static int[] ACTION_TWELVE_TOKENS = {8, 9, 10, 11};

	private void actionTwelve() {
		Token token = input.matchAnyToken(ACTION_TWELVE_TOKENS);
		if (token != null) {
			pushAction(ACT_TWELVE);
			pushNode(new FieldRefNode(token));
			// The right operand is of the next level, so "a < b < c" groups from the left.
			pushAction(ACT_THIRTEEN);
		}
	}


	private void actionThirteen() {
		pushAction(ACT_FOURTEEN);
		pushAction(ACT_FIFTEEN);
	}

	private static int[] ACTION_FOURTEEN_TOKENS = {15, 16};

	private void actionFourteen() {
		Token token = input.matchAnyToken(ACTION_FOURTEEN_TOKENS);
		if (token != null) {
			pushAction(ACT_FOURTEEN);
			pushNode(new ComparisonNode(token));
			pushAction(ACT_FIFTEEN);
		}
	}

	private void actionFifteen() {
		pushAction(ACT_SIXTEEN);
		pushAction(ACT_SEVENTEEN);
	}

	private static int[] ACTION_SIXTEEN_TOKENS = {12, 13, 14};

	private void actionSixteen() {
		Token token = input.matchAnyToken(ACTION_SIXTEEN_TOKENS);
		if (token != null) {
			pushAction(ACT_SIXTEEN);
			pushNode(new ComparisonNode(token));
			pushAction(ACT_SEVENTEEN);
		}
	}

	private static int[] ACTION_SEVENTEEN_TOKENS = {15, 16, 17, 18};

	private void actionSeventeen() {
		Token token = input.matchAnyToken(ACTION_SEVENTEEN_TOKENS);
		if (token != null) {
			// Prefix tokens repeat: SEVENTEEN is queued again for the operand.
			pushNode(new NotNode(token));
			pushAction(ACT_SEVENTEEN);
		} else {
			if ((token = input.matchToken(28)) != null) {
				if (isCastable(token, input.takeToken(false))) {
					pushNode(new CastNode(token));
					pushAction(ACT_SEVENTEEN);
				} else {
					// The VariableNode's ACT_END runs first, so it is root by the time ACT_TWENTY
					// runs; "this" skips ACT_TWENTY.
					pushAction(ACT_NINETEEN); if (!token.text.equals("this")) pushAction(ACT_TWENTY);
					pushNode(new VariableNode(token));
				}
			} else {
				pushAction(ACT_EIGHTEEN);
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

	private void actionEighteen() {
		Token token = input.takeToken(true);
		if (token==null) QueryHandler.unexpectedToken(token, input);
		final int tc = token.type;
		if (tc == 27) {
			pushNode(new LiteralNode(token));
		} else if (tc == 26) { // (no field path for "this")
			pushAction(ACT_NINETEEN); if (!token.text.equals("this")) pushAction(ACT_TWENTY);
			pushNode(new VariableNode(token));
		} else if (tc == 19) { // (nested filter)
			// Runs as START (inner filter), TWENTY_FOUR (closing token), then NINETEEN for field
			// access after the group.
			pushAction(ACT_NINETEEN); pushAction(ACT_TWENTY_FOUR);
			pushAction(ACT_START);
		} else {
			QueryHandler.unexpectedToken(token, input);
		}
	}

	private void actionNineteen() {
		if (input.matchToken(24) != null) {
			Token token = input.takeToken(true);
			// Each matched token 24 must be followed by a name of type 26; ACT_NINETEEN is queued
			// again for further accesses.
			if (token==null||token.type!=26) QueryHandler.unexpectedToken(token, input);

			pushAction(ACT_NINETEEN);
			pushNode(new FieldAccessNode(token));
			pushAction(ACT_TWENTY);
		}
	}

	private void actionTwenty() {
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
		pushAction(ACT_TWENTY_ONE);
	}

	private void actionTwentyOne() {
		// Token 20 at once means an empty argument list.
		if (input.matchToken(20) == null) {
			Token token = input.matchToken(28);
			if (token != null) {
				// A dotted name is expanded into a field path and attached to the top node.
				buildFieldPath(token.text, token.position).attachChild(peekNode());
			} else {
				// Otherwise one argument is parsed (START) and attached (TWENTY_THREE), then
				// TWENTY_TWO handles what follows.
				pushAction(ACT_TWENTY_TWO);
				pushAction(ACT_TWENTY_THREE);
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

	private void actionTwentyTwo() {
		if (input.matchToken(20) == null) {
			Token token = input.takeToken(true);
			// Type 23 separates arguments; anything but 20 or 23 is reported.
			if (token!=null&&token.type==23) {
				pushAction(ACT_TWENTY_TWO);
				pushAction(ACT_TWENTY_THREE);
				pushAction(ACT_START);
			} else {
				QueryHandler.unexpectedToken(token, input);
			}
		}
	}

	private void actionTwentyThree() {
		final ExprNode node = peekNode();
		root.attachChild(node);
	}

	private void actionTwentyFour() {
		Token token = input.takeToken(true);
		// Any other token, or the end of the input, is rejected.
		if (token==null || token.type!=20) {
			QueryHandler.unexpectedToken(token, input);
		}
	}

}
