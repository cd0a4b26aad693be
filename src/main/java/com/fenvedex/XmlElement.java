/*
 * A node of a parsed XML tree, typed as element, text or CDATA; a text node keeps its text in
 * name. The children list and attribute map stay null until filled by package code, and null means
 * none. Lookups by child name scan the children in insertion order. The text accessors join only
 * direct TEXT children and skip CDATA and nested elements.
 */
package com.fenvedex;

import java.util.ArrayList;
import java.util.HashMap;

public class XmlElement {
    static final int ELEMENT = 1;
    static final int TEXT = 2;
    static final int CDATA = 3;

    private int type;
    private String name;
    int line;
    /**
     * getAttribute casts each value to String, so a non-String value would throw
     * ClassCastException.
     */
    HashMap attributes;
    ArrayList children;

    XmlElement(String name, int type, int line) {
        this.name = name;
        this.type = type;
        this.line = line;
    }

    public int getType() {
        return this.type;
    }

    public String getName() {
        return this.name;
    }

    void addChild(XmlElement child) {
        if (this.children == null) {
            // The list starts small, with capacity 4, and is created only on the first child.
            this.children = new ArrayList(4);
        }
        this.children.add(child);
    }

    public XmlElement getChild(String name) {
        if (this.children != null) {
            for (int i = 0, n = this.children.size(); i < n; i++) {
                XmlElement child = (XmlElement) this.children.get(i);
                // name.equals is used, so a null name throws NullPointerException; the first match
                // in insertion order wins.
                if (name.equals(child.name)) {
                    return child;
                }
            }
        }
        return null;
    }

    public XmlElement[] getChildren(String name) {
        ArrayList array = new ArrayList();
        if (this.children != null) {
            for (int i = 0, n = this.children.size(); i < n; i++) {
                XmlElement child = (XmlElement) this.children.get(i);
                if (name.equals(child.name)) {
                    array.add(child);
                }
            }
        }
        // When nothing matches, the result is an empty array, never null.
        return (XmlElement[]) array.toArray(new XmlElement[array.size()]);
    }

    public String getAttribute(String name) {
        if (this.attributes == null) {
            return null;
        }
        return (String) this.attributes.get(name);
    }

    public Boolean getBooleanAttribute(String name) {
        String text = getAttribute(name);
        if (text == null) {
            return null;
        } else if ("true".equalsIgnoreCase(text)) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }
    
    public String getText() {
        // An element with no children yields "", while getChildText returns null only when the
        // child itself is absent.
        if (this.children == null) return "";
        StringBuffer text = new StringBuffer();
        for (int i = 0, n = this.children.size(); i < n; i++) {
            XmlElement child = (XmlElement) this.children.get(i);
            // Text pieces are joined and then trimmed as a whole, so " a" and "b " give "ab".
            if (child.type == TEXT) text.append(child.name);
        }
        return text.toString().trim();
    }

    public String getChildText(String name) {
        XmlElement child = getChild(name);
        if (child == null) return null;
        return child.getText();
    }

    public String[] getChildTexts(String name) {
        ArrayList list = new ArrayList();
        if (this.children != null) {
            for (int i = 0, n = this.children.size(); i < n; i++) {
                XmlElement child = (XmlElement) this.children.get(i);
                if (name.equals(child.name)) {
                    list.add(child.getText());
                }
            }
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    public String[] getChildAttributes(String name, String attr) {
        ArrayList list = new ArrayList();
        if (this.children != null) {
            for (int i = 0, n = this.children.size(); i < n; i++) {
                XmlElement child = (XmlElement) this.children.get(i);
                if (name.equals(child.name)) {
                    String attribute = child.getAttribute(attr);
                    // Children lacking the attribute are skipped, so the result can be shorter
                    // than getChildren(name).
                    if (attribute != null) {
                        list.add(attribute);
                    }
                }
            }
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    String getTitle() {
        return "'" + this.name + "' (line " + this.line + ")";
    }
    
}
