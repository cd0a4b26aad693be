package com.fenvedex;

/**
 * Running this class does nothing and exits normally.
 */
public class EntryPoint {

	// --- Main entry point:
	public static void main(String[] args) {
	}
}
