package com.fenvedex;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes an XML file: the print methods of PrintWriter plus elements and escaped text.
 */
public class SchemaWriter extends PrintWriter {

	public SchemaWriter(String path) throws IOException {
		super(new FileWriter(path));
	}

	/**
	 * Writes the start tag of an element.
	 */
	public void startElement(String name) {
		print('<');
		print(name);
		print('>');
	}

	/**
	 * Writes the end tag of an element.
	 */
	public void endElement(String name) {
		print("</");
		print(name);
		print('>');
	}

	/**
	 * Writes text with the XML special characters escaped.
	 */
	public void printText(String text) {
		if (text == null) {
			return;
		}
		for (int i = 0, n = text.length(); i < n; i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<': print("&lt;"); break;
				case '>': print("&gt;"); break;
				case '&': print("&amp;"); break;
				case '"': print("&quot;"); break;
				case '\'': print("&apos;"); break;
				default: print(c);
			}
		}
	}
}
