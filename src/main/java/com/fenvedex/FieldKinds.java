/*
 * Groups integer constants for field kinds 1 to 11 and modes 1 to 4, which implementing classes
 * can use unqualified.
 */
package com.fenvedex;

public interface FieldKinds {

	// Kinds
	final public static int KIND_ONE   =  1;
	final public static int KIND_TWO   =  2;
	final public static int KIND_THREE =  3;
	final public static int KIND_FOUR  =  4;
	final public static int KIND_FIVE  =  5;
	final public static int KIND_SIX   =  6;
	final public static int KIND_SEVEN =  7;
	final public static int KIND_EIGHT =  8;
	final public static int KIND_NINE  =  9;
	final public static int KIND_TEN   = 10;
	final public static int KIND_ELEVEN= 11;

	// Modes:
	final public static int MODE_ONE      = 1;
	final public static int MODE_TWO      = 2;
	final public static int MODE_THREE    = 3;
	final public static int MODE_FOUR     = 4;
	/**
	 * Has the same value as MODE_FOUR, so code comparing mode values cannot tell the two apart.
	 */
	final public static int MODE_FOUR_ALIAS = 4;

}
