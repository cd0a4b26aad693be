/*
 * Parses a DTD string into element declarations and then checks an XmlElement tree against them.
 * The constructor goes through each '<...>' declaration: ELEMENT builds a ContentModel tree,
 * ATTLIST adds AttributeDefs to an ElementDecl that already exists, and DOCTYPE sets the expected
 * root name. validate walks the tree, letting each ElementDecl check and fill in attributes and
 * then match the child list against its ContentModel.
 */
package com.fenvedex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public final class DtdParser {
	
	private HashMap elementDecls = new HashMap(61);
	private String rootName;

	//
	//	Parsing
	//
	
	public DtdParser(String dtd) {
		// Each declaration runs from a '<' to the next '>'. substring(10) drops the nine-character
		// keyword and the space after it.
		for (int start = 0, end; (start = dtd.indexOf('<', start)) >= 0; start = end + 1) {
			end = dtd.indexOf('>', start);
			if (end < 0) throw Logger.newInternalException();
			String decl = dtd.substring(start, end);
			if (decl.startsWith("<!ATTLIST")) parseAttlist(decl.substring(10));
			else if (decl.startsWith("<!ELEMENT")) parseElement(decl.substring(10));
			else if (decl.startsWith("<!DOCTYPE")) parseDoctype(decl.substring(10));
			else if (decl.startsWith("<?xml")) {/* ignore xml declaration */}
			else throw Logger.newInternalException(decl);
		}
	}

	/**
	 * The root name is the text up to the first whitespace, so "root SYSTEM ..." yields "root".
	 */
	private void parseDoctype(String text) {
		int i = 0, len = text.length();
		while (i < len && !Character.isWhitespace(text.charAt(i))) i++;
		if (i > 0) text = text.substring(0, i);
		rootName = text;
	}

	private void parseElement(String text) {
		int i = text.indexOf(' ');
		if (i < 0) throw Logger.newInternalException();
		String name = text.substring(0, i);
		// Turns every whitespace character into a space and removes it, so "( a , b )" becomes "(a,b)".
		String model = stripSpaces(text.substring(i + 1).replaceAll("\\s", " "));
		ElementDecl e = ("ANY".equalsIgnoreCase(model)) ? new ElementDecl()
				: ("EMPTY".equalsIgnoreCase(model)) ? new ElementDecl(new ContentModel(ContentModel.KIND_EMPTY, null, null, '!'))
				: new ElementDecl(parseContentModel(model));
		elementDecls.put(name, e);
	}
	
	private static String stripSpaces(String text) {
		for (int i; (i = text.indexOf(' ')) >= 0;) {
			text = new StringBuffer().append(text.substring(0, i)).append(text.substring(i + 1)).toString();
		}
		return text;
	}
	
	/**
	 * Removes a trailing occurrence mark and the outer parentheses, then splits at ',' or '|' only
	 * at depth 0. For example "(a,b+)*" gives a sequence with '*' holding name a with '!' and name
	 * b with '+'. Mixing ',' and '|' at one level throws.
	 */
	private ContentModel parseContentModel(String text) {
		char oc = '!';
		if (text.endsWith("?") || text.endsWith("*") || text.endsWith("+")) {
			int len = text.length() - 1;
			oc = text.charAt(len);
			text = text.substring(0, len);
		}
		if (text.startsWith("(") && text.endsWith(")")) text = text.substring(1, text.length() - 1);
		int length = text.length();
		if (length == 0) throw Logger.newInternalException();
		ArrayList list = new ArrayList();
		char sc = '\0';
		int depth = 0, start = 0;
		for (int i = 0; i < length; i++) {
			char c = text.charAt(i);
			if (c == '(') depth++;
			else if (c == ')') depth--;
			else if (depth == 0 && (c == ',' || c == '|')) {
				if (sc != c) {
					if (sc == '\0') sc = c;
					else throw Logger.newInternalException();
				}
				list.add(parseContentModel(text.substring(start, i)));
				start = i + 1;
			}
		}
		if (list.isEmpty()) {
			if ("#PCDATA".equals(text)) return new ContentModel(ContentModel.KIND_PCDATA, null, null, '!');
			char c = text.charAt(length - 1);
			if (c == '?' || c == '*' || c == '+') {
				// An inner mark on top of an outer one collapses to '*', so "(a+)?" becomes name a
				// with '*'.
				oc = (oc == '!' ? c : '*');
				text = text.substring(0, length - 1);
			}
			return new ContentModel(ContentModel.KIND_NAME, text, null, oc);
		}
		else {
			list.add(parseContentModel(text.substring(start)));
			ContentModel[] array = (ContentModel[])list.toArray(new ContentModel[list.size()]);
			if (sc == ',') return new ContentModel(ContentModel.KIND_SEQUENCE, null, array, oc);
			else return new ContentModel(ContentModel.KIND_CHOICE, null, array, oc);
		}
	}

	/**
	 * An ELEMENT declaration must come before the ATTLIST for that name, because the lookup result
	 * is used without a check. Tokens are split at whitespace outside parentheses, so an
	 * enumerated type such as "(x | y)" stays one token.
	 */
	private void parseAttlist(String text) {
		int i = text.indexOf(' ');
		if (i < 0) throw Logger.newInternalException();
		String name = text.substring(0, i);
		ElementDecl e = (ElementDecl)elementDecls.get(name);
		int depth = 0, start = 0;
		text = text.substring(i + 1);
		ArrayList list = new ArrayList();
		int length = text.length();
		for (i = 0; i < length; i++) {
			char c = text.charAt(i);
			if (c == '(') depth++;
			else if (c == ')') depth--;
			else if (depth == 0 && Character.isWhitespace(c)) {
				list.add(text.substring(start, i));
				start = i + 1;
			}
		}
		if (start + 1 < i) list.add(text.substring(start, i));
		// A #FIXED keyword is dropped so that its quoted value is taken as the default.
		while (list.remove("#FIXED"));
		// What remains must be name, type, default triples, such as "id CDATA #REQUIRED".
		if (list.isEmpty() || list.size() % 3 != 0) throw Logger.newInternalException();
		for (Iterator it = list.iterator(); it.hasNext();) {
			String aname = (String)it.next();
			String atype = (String)it.next();
			String adefault = (String)it.next();
			e.addAttribute(aname, new AttributeDef(atype, adefault));
		}
	}
	
	//
	//	Validation
	//

	public void validate(XmlElement root) {
		// Depth-first walk with an explicit stack. Each child list is pushed whole, so siblings
		// are visited from last to first.
		Stack stack = new Stack();
		stack.push(root);
		if (rootName != null && !rootName.equals(root.getName())) {
			throw Logger.newUserException(new StringBuffer()
					.append("Root element (line ").append(root.line).append(") should be '")
					.append(rootName).append("' and not '")
					.append(root.getName()).append("'").toString());
		}
		while (!stack.isEmpty()) {
			XmlElement elem = (XmlElement)stack.pop();
			// Only type code 1 nodes are checked. Nodes of an undeclared element are skipped
			// together with their whole subtree, because their children are never pushed.
			if (elem.getType() != 1) continue;
			ElementDecl e = (ElementDecl)elementDecls.get(elem.getName());
			if (e == null) continue;
			e.validate(elem);
			if (elem.children != null) stack.addAll(elem.children);
		}
	}
	
	final static class ElementDecl {
		private ContentModel model;
		private HashMap attributes = new HashMap(11);
		ElementDecl() {model = new ContentModel(ContentModel.KIND_ANY, null, null, '!');}
		ElementDecl(ContentModel m) {model = m;}
		void addAttribute(String aname, AttributeDef attr) {attributes.put(aname, attr);}
		void validate(XmlElement elem) {
			HashMap attrs = elem.attributes;
			// A copy of the declared attributes is used, so each attribute found on the element
			// can be removed and whatever is left is a missing attribute.
			HashMap attrs2 = (HashMap)attributes.clone();
			if (attrs != null) {
				for (Iterator it = attrs.entrySet().iterator(); it.hasNext();) {
					Map.Entry entry = (Map.Entry)it.next();
					String aname = (String)entry.getKey();
					String value = (String)entry.getValue();
					AttributeDef ad = (AttributeDef)attrs2.get(aname);
					if (ad == null) {
						throw Logger.newUserException(new StringBuffer()
								.append("ElementFactory ").append(elem.getTitle())
								.append(" cannot have attribute '").append(aname).append("'").toString());
					}
					attrs2.remove(aname);
					if (ad.enumValues != null && !ad.enumValues.contains(value)) {
						throw Logger.newUserException(new StringBuffer()
								.append("Invalid value for attribute '").append(aname)
								.append("' in element ").append(elem.getTitle()).toString());
					}
				}
			}
			if (!attrs2.isEmpty()) {
				for (Iterator it = attrs2.entrySet().iterator(); it.hasNext();) {
					Map.Entry entry = (Map.Entry)it.next();
					String aname = (String)entry.getKey();
					AttributeDef ad = (AttributeDef)entry.getValue();
					if (ad.required) {
						throw Logger.newUserException(new StringBuffer()
								.append("ElementFactory ").append(elem.getTitle())
								.append(" requires attribute '").append(aname).append("'").toString());
					}
					else if (ad.defaultValue != null) {
						// Missing optional attributes that have a default are written into the
						// element, and the element's map is created if it had none.
						if (attrs == null) elem.attributes = attrs = new HashMap(5);
						attrs.put(aname, ad.defaultValue);
					}
				}
			}
			model.validate(elem);
		}
	}
	
	final static class ContentModel {
		private static final int KIND_ANY		= 1;
		private static final int KIND_EMPTY		= 2;
		private static final int KIND_PCDATA	= 3;
		private static final int KIND_NAME		= 4;
		private static final int KIND_SEQUENCE	= 5;
		private static final int KIND_CHOICE	= 6;
		private int kind;
		private char occurrence;
		private String name;
		private ContentModel[] children;
		ContentModel(int kind, String name, ContentModel[] children, char occurrence) {
			this.kind = kind;
			this.name = name;
			this.children = children;
			this.occurrence = occurrence;
		}
		/**
		 * matchFrom returns the index just past the matched children, or the bitwise complement of
		 * the index where matching failed (~0 is -1, so failing at 0 is still negative). Any
		 * result short of the full length is an error.
		 */
		void validate(XmlElement elem) {
			if (kind == KIND_ANY) return;
			ArrayList list = elem.children;
			if (kind == KIND_EMPTY) {
				if (list == null || list.isEmpty()) {
					return;
				}
				throw Logger.newUserException(new StringBuffer()
						.append("ElementFactory ").append(elem.getTitle())
						.append(" should not have child nodes").toString());
			}
			XmlElement[] elements = (list == null) ? new XmlElement[0] : (XmlElement[])list.toArray(new XmlElement[list.size()]);
			int i = matchFrom(elements, 0);
			if (i < elements.length) { // error
				if (i < 0) i = ~i;
				String msg;
				// A failure index equal to the length means required children were missing at the
				// end, which is reported as the element being empty.
				if (i < elements.length) {
					XmlElement invalidElem = elements[i];
					msg = new StringBuffer()
						.append("Unexpected element ").append(invalidElem.getTitle())
						.append(" in element ").append(elem.getTitle()).toString();
				}
				else {
					msg = new StringBuffer()
						.append("ElementFactory ").append(elem.getTitle())
						.append(" cannot be empty").toString();
				}
				throw Logger.newUserException(msg);
			}
		}
		/**
		 * '?' and '*' turn a failure into a zero-length match at i. '*' and '+' repeat while each
		 * match advances. For a* over [a, a, b]: 0 to 1, then 2, then the failure at 2 stops it
		 * and 2 is returned.
		 */
		int matchFrom(XmlElement[] elements, int i) {
			int  j = matchAt(elements, i);
			if (j < 0) {
				if (occurrence == '!' || occurrence == '+') return j;
				else return i;
			}
			if (occurrence == '!' || occurrence == '?') return j;
			int k = j;
			while ((j = matchAt(elements, k)) > k) k = j;
			return k;
		}
		/**
		 * Matching is greedy with no backtracking: a sequence stops at its first failing part, and
		 * a choice takes the first alternative that does not fail.
		 */
		int matchAt(XmlElement[] elements, int i) {
			switch (kind) {
				case KIND_PCDATA:
					if (i < elements.length && elements[i].getType() == 2) {
						return i + 1;
					}
					return ~i;
				case KIND_NAME:
					if (i < elements.length && elements[i].getType() == 1 && name.equals(elements[i].getName())) {
						return i + 1;
					}
					return ~i;
				case KIND_SEQUENCE:
					int j = i, k;
					for (int index = 0; index < children.length; index++) {
						if ((k = children[index].matchFrom(elements, j)) < 0) return k;
						j = k;
					}
					return j;
				case KIND_CHOICE:
					for (int index = 0; index < children.length; index++) {
						if ((k = children[index].matchFrom(elements, i)) >= 0) return k;
					}
					return ~i;
				default:
					throw Logger.newInternalException();
			}
		}
	}
	
	final static class AttributeDef {
		List enumValues;
		boolean required;
		String defaultValue;
		/**
		 * #REQUIRED sets required. #IMPLIED and #FIXED leave no default. Any other value has one
		 * pair of surrounding single or double quotes removed and becomes the default.
		 */
		AttributeDef(String type, String dflt) {
			required = "#REQUIRED".equals(dflt);
			if (!required && !"#IMPLIED".equals(dflt) && !"#FIXED".equals(dflt)) {
				if (dflt.startsWith("'") && dflt.endsWith("'")) dflt = dflt.substring(1, dflt.length() - 1);
				if (dflt.startsWith("\"") && dflt.endsWith("\"")) dflt = dflt.substring(1, dflt.length() - 1);
				defaultValue = dflt;
			}
			if (type.startsWith("(") && type.endsWith(")")) {
				// The type "(a|b)" splits on '|' or space into the allowed values a and b.
				enumValues = Arrays.asList(type.substring(1, type.length() - 1).split("[\\| ]"));
			}
		}
	}
}
