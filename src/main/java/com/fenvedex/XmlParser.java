/*
 * Scans an XML string one character at a time with a state machine and reports document start and
 * end, elements, text and comments through overridable callbacks, in the order the markup occurs.
 * Line and column counters are updated before each character is handled, so fail can report the
 * current line, and the base fail throws. Entity references are decoded into the same buffer that
 * collects text and attribute values. A self-closing tag produces a start callback immediately
 * followed by an end callback. Declarations and DOCTYPE are skipped without callbacks.
 */
package com.fenvedex;

/**
* XML document parser implementation.
*
*/
public abstract class XmlParser {

	private static final int STATE_TEXT = 1;
	private static final int STATE_ENTITY = 2;
	private static final int STATE_TAG_START = 3;
	private static final int STATE_TAG_NAME = 4;
	private static final int STATE_IN_TAG = 5;
	private static final int STATE_SLASH = 6;
	private static final int STATE_CLOSE_TAG = 7;
	private static final int STATE_CDATA = 8;
	private static final int STATE_DECLARATION = 9;
	private static final int STATE_COMMENT = 10;
	private static final int STATE_ATTR_NAME = 11;
	private static final int STATE_ATTR_EQUALS = 12;
	private static final int STATE_ATTR_VALUE_START = 13;
	private static final int STATE_ATTR_VALUE = 14;
	private static final int STATE_ENTITY_IN_ATTR = 15;

	/**
	 * Updated during parse and read by fail and by subclasses that tag nodes with their line.
	 */
	int lineNumber = 1;
	int columnNumber = 0;

	/**
	* Parses an XML document.
	*/
	public final void parse(String xml) {

		int state = STATE_TEXT; // starts outside a tag

		int depth = 0;
		boolean newline = false; // (true when last char was \r)

		// Remembers which quote opened the current attribute value, so the other kind may appear
		// inside it.
		char quote = '"';

		int tagStart = -1;
		int attrStart = -1;
		int cdataStart = -1;
		int entityStart = -1;
		int commentStart = -1;

		String tag = null;
		String attr = null;
		// Collects element text and also attribute values; it is flushed at every '<', so it is
		// empty when a tag starts.
		StringBuffer text = new StringBuffer();

		// Reused for every element and grown when full; callbacks receive these arrays directly,
		// so they must copy what they keep, and only the first attrCount entries are current.
		String[] attrNames = new String[8];
		String[] attrValues = new String[8];
		int attrCount = 0;

		onStartDocument();

		final int len = xml.length();

		// "\r\n" and a lone "\r" are both handled as a single line end

		for (int i = 0; i < len; i++) {

			char c = xml.charAt(i);

			if (c == '\n') {
				// The '\n' of a "\r\n" pair is skipped entirely, because the preceding '\r'
				// already counted the line and was passed on as '\n'.
				if (newline) {
					newline = false;
					continue;
				} else {
					lineNumber++;
					columnNumber = 0;
				}
			} else {
				if (newline && c != '\r') {
					newline = false;
				} else if (c == '\r') {
					lineNumber++;
					columnNumber = 0;
					c = '\n';
					newline = true;
				} else {
					columnNumber++;
				}
			}

			switch (state) {

				case STATE_TEXT:

					if (c == '<') {
						if (text.length() > 0) {
							onText(text.toString());
							text.setLength(0);
						}
						// Cleared so STATE_TAG_NAME can tell whether the name was already taken
						// before a '/'.
						tag = null;
						state = STATE_TAG_START;
					} else if (c == '&') {
						entityStart = i+1;
						state = STATE_ENTITY;
					} else {
						text.append((char)c);
					}

					break;

				case STATE_CDATA:
					if (c == '>') {
						// Ends only on "]]>" and reports the content without entity decoding; e.g.
						// in <![CDATA[a]]> with '<' at 0, cdataStart is 9 and '>' is at 12, so the
						// text is "a".
						if (xml.regionMatches(i-2, "]]", 0, 2)) {
							onText(xml.substring(cdataStart, i-2));
							state = STATE_TEXT;
						}
					}

					break;

				case STATE_TAG_START:
					if (c == '/') {
						tagStart = i+1;
						state = STATE_CLOSE_TAG;
					} else if (c == '?') {
						state = STATE_DECLARATION;
					} else if (c == '>') {
						fail("Empty tag");
					} else {
						attrCount = 0;
						tagStart = i;
						state = STATE_TAG_NAME;
					}
					break;

				// The name runs until '>', '/' or whitespace, and the checks below recognise
				// comments, CDATA and DOCTYPE while the name is still being read.
				case STATE_TAG_NAME:

					if (c == '>') {
						tag = xml.substring(tagStart, i);
						onStartElement(tag, attrCount, attrNames, attrValues);
						depth++;
						state = STATE_TEXT;
					} else if (c == '/') {
						if (tag == null) {
							tag = xml.substring(tagStart, i);
						}
						state = STATE_SLASH;
					} else if (c == '-' && xml.regionMatches(tagStart, "!-", 0, 2)) {
						state = STATE_COMMENT;
						commentStart = tagStart;
					} else if (c == '[' && i == tagStart + 7 && xml.regionMatches(tagStart, "![CDATA", 0, 7)) {
						cdataStart = i+1;
						state = STATE_CDATA;
					} else if (c == 'E' && xml.regionMatches(tagStart, "!DOCTYP", 0, 7)) {
						state = STATE_DECLARATION;
					} else if (Character.isWhitespace((char)c)) {
						tag = xml.substring(tagStart, i);
						state = STATE_IN_TAG;
					}

					break;

				case STATE_IN_TAG:

					if (c == '>') {
						onStartElement(tag, attrCount, attrNames, attrValues);
						depth++;
						state = STATE_TEXT;
					} else if (c == '/') {
						state = STATE_SLASH;
					} else if (!Character.isWhitespace((char)c)) {
						attrStart = i;
						state = STATE_ATTR_NAME;
					}

					break;

				case STATE_SLASH:
					// Reached after a '/' inside a start tag; the base fail throws, so the
					// callbacks below run only when an override of fail returns.
					if (c != '>') {
						fail("Unclosed tag");
					}

					onStartElement(tag, attrCount, attrNames, attrValues);
					onEndElement(tag);

					state = STATE_TEXT;
					break;

				case STATE_CLOSE_TAG:
					if (c == '>') {
						// The name is everything between '/' and '>', including any whitespace
						// before '>'.
						onEndElement(xml.substring(tagStart, i));
						depth--;
						state = STATE_TEXT;
					}

					break;

				case STATE_DECLARATION:
					if (c == '>') {
						state = STATE_TEXT;
					}

					break;

				case STATE_COMMENT:
					if (c == '>') {
						// Ends at the first "-->", and the reported text keeps the markers:
						// <!--x--> reports "!--x--".
						if (xml.regionMatches(i-2, "--", 0, 2)) {
							onComment(xml.substring(commentStart, i));
							state = STATE_TEXT;
						}
					}

					break;

				case STATE_ATTR_NAME:

					if (c == '=') {
						attr = xml.substring(attrStart, i);
						state = STATE_ATTR_VALUE_START;
					} else if (Character.isWhitespace((char)c)) {
						attr = xml.substring(attrStart, i);
						state = STATE_ATTR_EQUALS;
					}

					break;

				case STATE_ATTR_EQUALS:

					if (c == '=') {
						state = STATE_ATTR_VALUE_START;
					} else if (!Character.isWhitespace((char)c)) {
						fail("Missing attribute's equals sign");
					}

					break;

				case STATE_ATTR_VALUE_START:

					if (c == '"' || c == '\'') {
						quote = c;
						state = STATE_ATTR_VALUE;
					} else if (!Character.isWhitespace((char)c)) {
						fail("Missing attribute's opening quotation mark");
					}

					break;

				case STATE_ENTITY_IN_ATTR:
				case STATE_ENTITY:

					// The entity name runs from after '&' to ';', and the decoded character goes
					// into text in both content and attribute values.
					if (c == ';') {
						String entity = xml.substring(entityStart, i);
						if (entity.equals("lt")) {
							text.append('<');
						} else if (entity.equals("gt")) {
							text.append('>');
						} else if (entity.equals("amp")) {
							text.append('&');
						} else if (entity.equals("quot")) {
							text.append('"');
						} else if (entity.equals("apos")) {
							text.append('\'');
						} else if (entity.startsWith("#x")) {
							// Numeric references are parsed by Integer.parseInt, which throws
							// NumberFormatException on bad digits, and cast to a single char; e.g.
							// "#x20" gives 32.
							text.append((char)Integer.parseInt(entity.substring(2), 16));
						} else if (entity.startsWith("#")) {
							text.append((char)Integer.parseInt(entity.substring(1)));
						} else {
							fail("Unknown entity: &" + entity + ";");
						}
						state = (state == STATE_ENTITY) ? STATE_TEXT : STATE_ATTR_VALUE;
					}

					break;

				case STATE_ATTR_VALUE:

					if (c == quote) {
						// The arrays grow only when the next slot would overflow; the value is
						// taken from the shared text buffer, which is then cleared for the next
						// value.
						if (attrCount >= attrNames.length) {
							attrNames = ArrayUtils.growStringArray(attrNames);
							attrValues = ArrayUtils.growStringArray(attrValues);
						}
						attrNames[attrCount] = attr;
						attrValues[attrCount] = text.toString();
						text.setLength(0);
						attrCount++;
						state = STATE_IN_TAG;
					} else if (c == '\r' || c == '\n' || c == '\t') {
						if (c != '\t') {
							lineNumber--; // report the line where the value started
						}
						fail("Missing attribute's closing quotation mark");
					} else if (c == '&') {
						entityStart = i+1;
						state = STATE_ENTITY_IN_ATTR;
					} else {
						text.append((char)c);
					}

					break;

				default:
					break;
			}
		}

		// Called after the last character whatever state the scan ended in, so the base class
		// raises no error here for an unfinished tag or value.
		onEndDocument();
	}

	// --- Parser callbacks:

	protected void onStartDocument() {
	}

	protected void onEndDocument() {
	}

	protected void onStartElement(String tag, int attrCount, String[] attrNames, String[] attrValues) {
	}

	protected void onEndElement(String tag) {
	}

	protected void onText(String text) {
	}

	protected void onComment(String text) {
	}

	protected void fail(String message) {
		// Appends the current line number to the message; subclasses may override fail.
		throw Logger.newUserException(message + " (line " + this.lineNumber + ")");
	}
}
