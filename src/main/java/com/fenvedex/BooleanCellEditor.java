package com.fenvedex;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Edits a boolean value as "true" or "false" text.
 */

public final class BooleanCellEditor extends ValueEditor {
    public BooleanCellEditor() {
        // The document is created before the field, so it is given the field afterwards to select
        // the text after each replacement.
        super(new JTextField(new BooleanDocument(), "", 1));
        JTextField field = (JTextField) editorComponent;
        BooleanDocument document = (BooleanDocument) field.getDocument();
        document.editor = field;
    }

    public void setEditorValue(Object value) {
        JTextField field = (JTextField) editorComponent;
        // Reset the editor text using only "t" or "f" symbols to invoke the document handler
        field.setText(value.toString().equals("true") ? "t" : "f");
    }

    public Object getCellEditorValue() {
        JTextField field = (JTextField) editorComponent;
        // Any text other than exactly "true", including an empty field, reads as false.
        return field.getText().equals("true") ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * The document that restricts the user to "true" or "false" text. The only accepted input is "t"/"T" and "f"/"F" characters that are replaced by the
     * document with "true" and "false" respectively. Other input and removals are ignored.
     */
    private final static class BooleanDocument extends PlainDocument {
        public void remove(int aOffset, int aLength) {
        }

        public void insertString(int aOffset, String aStringInput, AttributeSet aSet) {
            // Only the first character counts: "tx" gives "true"; null or empty input changes
            // nothing.
            if (aStringInput != null && aStringInput.length() >= 1) {
                char c = aStringInput.charAt(0);
                if (c == 'T' || c == 't') {
                    replaceText("true");
                } else if (c == 'F' || c == 'f') {
                    replaceText("false");
                }
            }
        }

        private void replaceText(String aNewText) {
            try {
                // Calls the superclass methods because this class's own remove ignores every
                // removal.
                super.remove(0, getLength());
                super.insertString(0, aNewText, null);
                if (editor != null) {
                    editor.selectAll();
                }
            } catch (BadLocationException e) {
            }
        }

        JTextField editor;
    }
}
