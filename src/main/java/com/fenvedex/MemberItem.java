/*
 * Represents one entry of a member completion list, which can be a field, method, keyword, type,
 * special type or an empty entry. Each constructor sets the kind and four strings: the type
 * prefix, name and suffix shown by MemberCellRenderer, and the text to insert. The kind alone
 * chooses the color, badge icon and keyword bolding. insertAtCaret splices the insert text into a
 * text field, either replacing the partial identifier before the caret or padding a keyword with
 * spaces. Equality compares the displayed strings, and ordering uses the name only.
 */
package com.fenvedex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.Icon;
import javax.swing.JTextField;

/**
 * The class MemberItem handles items to be edited by the member drop-down list box.
 */

public final class MemberItem implements Comparable {
    /**
     * Empty entry: KIND_NONE gives a white color and the blank icon.
     */
    public MemberItem() {
        kind = KIND_NONE;

        suffix = "";
        typePrefix = "";
        memberName = "";

        insertText = "";
    }

    /**
     * The reflected type name is padded with a space on each side, for example " int ".
     */
    public MemberItem(Field field) {
        this.kind = KIND_FIELD;

        typePrefix = " " + WriteContext.toJavaTypeName(field.getType().getName()) + " ";

        memberName = field.getName();

        insertText = memberName;
        suffix = "";
    }

    public MemberItem(WriteContext field) {
        this.kind = KIND_FIELD;

        typePrefix = " " + WriteContext.toJavaTypeName(field.getType()) + " ";

        memberName = field.getName();

        insertText = memberName;
        suffix = "";
    }

    /**
     * Example: a method taking two ints and returning String gets prefix " String ", suffix
     * "(int,int)" with no spaces, and insert text "name(". Only a method with no parameters
     * inserts the closing "()".
     */
    public MemberItem(Method method) {
        this.kind = KIND_METHOD;

        memberName = method.getName();

        Class[] args = method.getParameterTypes();

        typePrefix = " " + WriteContext.toJavaTypeName(method.getReturnType().getName()) + " ";

        StringBuffer sb = new StringBuffer();
        sb.append("(");
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(WriteContext.toJavaTypeName(args[i].getName()));
        }
        sb.append(")");

        suffix = sb.toString();

        insertText = method.getName() + (args.length == 0 ? "()" : "(");
    }

    /**
     * isPrimitive selects KIND_SPECIAL_TYPE (V badge), otherwise KIND_TYPE (P badge); both display
     * in magenta.
     */
    public MemberItem(String typeName, String nameOrValue, boolean isPrimitive) {
        this.kind = isPrimitive ? KIND_SPECIAL_TYPE : KIND_TYPE;

        typePrefix = " " + typeName + " ";

        suffix = " ";

        memberName = nameOrValue;
        insertText = memberName;
    }

    /**
     * spaceAfter decides whether buildInsertText pads the keyword with spaces.
     */
    public MemberItem(String keyword, boolean spaceAfter) {
        kind = KIND_KEYWORD;

        suffix = " ";
        typePrefix = " ";

        memberName = keyword;

        insertText = keyword;
        spaced = spaceAfter;
    }

    /**
     * The argument is not read; the entry is always the int field named length.
     */
    public MemberItem(boolean anArrayLength) {
        kind = KIND_FIELD;

        typePrefix = " int ";
        memberName = "length";

        insertText = memberName;
        suffix = "";
    }

    /**
     * Inserts this item's text at the caret, replacing a partially typed identifier before it, and moves the caret after the inserted text.
     */
    public void insertAtCaret(JTextField field) {
        String caretText = field.getText();
        int insertionPoint = field.getCaretPosition();

        // Only the text before the caret is rewritten. Example: text "obj.na", caret 6, insert
        // text "name" gives head "obj.name" and the caret at 8.
        String head = buildInsertText(caretText.substring(0, insertionPoint));
        caretText = head + caretText.substring(insertionPoint);
        field.setText(caretText);
        field.setCaretPosition(head.length());
    }

    /**
     * Receives only the text before the caret and returns its replacement.
     */
    private String buildInsertText(String caretText) {
        if (kind == KIND_KEYWORD) {
            if (!spaced) {
                return caretText + insertText;
            } else {
                /*
                 * Pad the keyword with spaces.
                 */
                if (caretText.endsWith(" ")) {
                    return caretText + insertText + " ";
                } else {
                    return caretText + " " + insertText + " ";
                }
            }
        } else {
            /*
             * Find the start of the identifier being typed before the caret and replace it.
             */
            int index = caretText.length();
            // The loop leaves index at the last character that cannot be part of a Java
            // identifier, or at -1 if every character can.
            while (--index >= 0 && Character.isJavaIdentifierPart(caretText.charAt(index))) {}
            // The whole head was one identifier, or it was empty, so the insert text replaces all
            // of it.
            if (index < 0) {
                return insertText;
            } else {
                // Keeps everything up to and including the separator. Example: "obj.na" stops at
                // the dot (index 3), giving "obj." plus the insert text.
                return caretText.substring(0, index + 1) + insertText;
            }
        }
    }

    public String getTypePrefix() {
        return typePrefix;
    }

    public String getName() {
        return memberName;
    }

    public Color getColor() {
        switch (kind) {
            case KIND_FIELD:
                return COLOR_FIELD;
            case KIND_METHOD:
                return COLOR_METHOD;
            case KIND_KEYWORD:
                return COLOR_KEYWORD;
            case KIND_TYPE:
                return COLOR_TYPE;
            case KIND_SPECIAL_TYPE:
                return COLOR_SPECIAL;
            case KIND_NONE:
                break;
        }
        // Reached only for KIND_NONE or an unknown kind.
        return Color.white;
    }

    public Icon getIcon() {
        switch (kind) {
            case KIND_FIELD:
                return FIELD_ICON;
            case KIND_METHOD:
                return METHOD_ICON;
            case KIND_KEYWORD:
                return KEYWORD_ICON;
            case KIND_TYPE:
                return TYPE_ICON;
            case KIND_SPECIAL_TYPE:
                return SPECIAL_ICON;
            case KIND_NONE:
                break;
        }
        return IconLoader.getBlankIcon();
    }

    public boolean isKeyword() {
        return kind == KIND_KEYWORD;
    }

    public String getSuffix() {
        return suffix;
    }

    /**
     * kind and insert text are not compared, so a field and a type with the same three display
     * strings are equal.
     */
    public boolean equals(Object anotherObject) {
        if (anotherObject == null) {
            return false;
        }
        MemberItem item = (MemberItem) anotherObject;
        return memberName.equals(item.getName()) && typePrefix.equals(item.getTypePrefix()) && suffix.equals(item.getSuffix());
    }

    /**
     * Orders by name alone; a null name on this side always sorts first.
     */
    public int compareTo(Object aMem) {
        if (memberName == null) {
            return -1;
        }
        MemberItem item = (MemberItem) aMem;
        return memberName.compareTo(item.getName());
    }

    /**
     * A 16x16 icon: a colored square with a white letter.
     */
    private static final class BadgeIcon implements Icon {

        /**
         * Draws a 16x16 badge: a square inset 2 px on each side, filled with the color, holding a
         * centered white letter.
         */
        BadgeIcon(char letter, Color color) {
            this.letter = letter;
            this.color = color;
        }

        public void paintIcon(Component component, Graphics g, int x, int y) {
            g.setColor(color);
            g.fillRect(x + 2, y + 2, getIconWidth() - 4, getIconHeight() - 4);
            Font origFont = g.getFont();
            g.setFont(FONT);
            FontMetrics fm = g.getFontMetrics(FONT);
            // Example: a letter 6 px wide gives x1 = (16 - 6) / 2 = 5; the baseline y1 is (16 +
            // 16) / 2 - 4 = 12.
            int x1 = (getIconWidth() - fm.charWidth(letter)) / 2;
            int y1 = (getIconHeight() + getIconHeight()) / 2 - 4;
            g.setColor(Color.white);
            g.drawString(String.valueOf(letter), x + x1, y + y1);
            // The caller's font is restored; the Graphics color is left white.
            g.setFont(origFont);
        }

        public int getIconWidth() {
            return 16;
        }

        public int getIconHeight() {
            return 16;
        }

        private char letter;
        private Color color;
        private static Font FONT = new Font("Dialog", Font.PLAIN, 10);
    }

    /**
     * Kind codes read by getColor, getIcon and isKeyword.
     */
    private static final int KIND_NONE = 0;
    private static final int KIND_FIELD = 1;
    private static final int KIND_METHOD = 2;
    private static final int KIND_KEYWORD = 3;
    private static final int KIND_TYPE = 4;
    private static final int KIND_SPECIAL_TYPE = 5;

    private static final Color COLOR_FIELD = new Color(0, 0, 255);
    private static final Color COLOR_METHOD = new Color(255, 0, 0);
    private static final Color COLOR_KEYWORD = new Color(0, 127, 0);
    private static final Color COLOR_TYPE = Color.magenta;
    private static final Color COLOR_SPECIAL = Color.magenta;

    /**
     * Each badge uses the same color as the name text of its kind.
     */
    private static final BadgeIcon FIELD_ICON = new BadgeIcon('F', COLOR_FIELD);
    private static final BadgeIcon METHOD_ICON = new BadgeIcon('M', COLOR_METHOD);
    private static final BadgeIcon KEYWORD_ICON = new BadgeIcon('O', COLOR_KEYWORD);
    private static final BadgeIcon TYPE_ICON = new BadgeIcon('P', COLOR_TYPE);
    private static final BadgeIcon SPECIAL_ICON = new BadgeIcon('V', COLOR_SPECIAL);

    private int kind;

    private String typePrefix;
    private String memberName;
    private String suffix;

    /**
     * Text placed at the caret by insertAtCaret; spaced is used only for keyword entries.
     */
    private String insertText;
    private boolean spaced;
}
