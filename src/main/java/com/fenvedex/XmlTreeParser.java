/*
 * Builds an element tree from XmlParser callbacks, keeping a stack of open elements under a
 * synthetic ROOT element pushed at document start. Start callbacks attach a new element to the
 * stack top and push it, end callbacks pop it and check the name, and text and comment nodes are
 * attached to the top without being pushed. parseDocument runs the scan and then requires ROOT to
 * hold exactly one child, which it returns.
 */
package com.fenvedex;

import java.util.HashMap;
import java.util.Stack;

/**
* XML document parser that reads an XML document into an in-memory element tree.
*
*/
public class XmlTreeParser extends XmlParser {

	private Stack openElements = new Stack();
	/**
	 * Also suppresses every comment, not only whitespace-only text.
	 */
	private boolean ignoreWhitespace;
	private boolean ignoreText;

	/**
	* Creates a new XML tree parser.
	*/
	public XmlTreeParser(boolean ignoreWhitespace, boolean ignoreText) {
		this.ignoreWhitespace = ignoreWhitespace;
		this.ignoreText = ignoreText;
	}

	// --- XmlParser relays:

	/**
	* Parses an XML document and returns its root element.
	*/
	public XmlElement parseDocument(String xml) {

		super.parse(xml);

		// Only ROOT remains here, because onEndDocument fails on more; top-level text and comments
		// are ROOT children too, so they can trigger the more-than-one-root error.
		XmlElement root = (XmlElement) openElements.pop();
		if (root.children == null || root.children.isEmpty()) {
			throw Logger.newUserException("Empty XML (no content)");
		} else if (root.children.size() > 1) {
			throw Logger.newUserException("More than one XML root");
		} else { // root.children.size() == 1
			return (XmlElement) root.children.get(0);
		}
	}

	// --- XmlParser callbacks:

	protected void onStartDocument() {
		openElements.push(new XmlElement("ROOT", 1, this.lineNumber)); // element node
	}

	protected void onEndDocument() {
		if (openElements.isEmpty()) {
			fail("Unexpected XML end");
		} else if (openElements.size() > 1) {
			XmlElement lastOpen = (XmlElement) openElements.pop();
			fail("Closing tag for element " + lastOpen.getTitle() + " is expected");
		}
	}

	protected void onStartElement(String tag, int attrCount, String[] attrNames, String[] attrValues) {

		XmlElement element = new XmlElement(tag, 1, this.lineNumber); // element node

		if (attrCount > 0) {
			// Filled from the last attribute back, so with a duplicate name the earlier value is
			// put last and wins: a="1" a="2" keeps "1".
			HashMap attrMap = new HashMap((attrCount<<1) + 1);
			while (attrCount-- > 0) {
				attrMap.put(attrNames[attrCount], attrValues[attrCount]);
			}
			element.attributes = attrMap;
		}

		XmlElement parent = (XmlElement) openElements.peek();
		parent.addChild(element);

		openElements.push(element);
	}

	protected void onEndElement(String tag) {
		// Popping ROOT empties the stack, which is how an end tag with no start tag is detected.
		XmlElement open = (XmlElement) openElements.pop();

		if (openElements.isEmpty()) {
			fail("Closing tag </" + tag + "> with no matching opening tag");
		}

		if (!tag.equals(open.getName())) {
			fail("Closing tag for element " + open.getTitle() + " is expected");
		}
	}

	protected void onText(String text) {

		if (this.ignoreText) {
			return;
		}

		if (this.ignoreWhitespace) {
			if (text.trim().length() == 0) {
				return;
			}
		}

		XmlElement element = new XmlElement(text, 2, this.lineNumber); // text node

		XmlElement parent = (XmlElement) openElements.peek();
		parent.addChild(element);
	}

	protected void onComment(String text) {

		if (this.ignoreWhitespace) {
			return;
		}

		XmlElement element = new XmlElement(text, 3, this.lineNumber); // comment node

		XmlElement parent = (XmlElement) openElements.peek();
		parent.addChild(element);
	}
}
