package com.fenvedex;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Writes an XML file: the print methods of PrintWriter plus elements and escaped text.
 */
public class SchemaWriter extends PrintWriter {

	/**
	 * The file is written in UTF-8, the encoding of an XML file without a declaration.
	 */
	public SchemaWriter(String path) throws IOException {
		super(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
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
