package com.fenvedex;

import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Single-line editor. The value is the text; subclasses convert the text to their type in
 * convert(), and editing cannot be stopped while the text does not convert.
 */
public class TextFieldEditor extends ValueEditor {

	public TextFieldEditor() {
		super(new JTextField());
	}

	public void setEditorValue(Object value) {
		((JTextField) editorComponent).setText(value == null ? "" : toText(value));
	}

	/**
	 * The text shown for a value.
	 */
	String toText(Object value) {
		return value.toString();
	}

	/**
	 * The value for a text. Throws a RuntimeException when the text does not fit the type.
	 */
	Object convert(String text) {
		return text;
	}

	/**
	 * Null when the text does not convert.
	 */
	public Object getCellEditorValue() {
		try {
			return convert(((JTextField) editorComponent).getText());
		} catch (RuntimeException e) {
			return null;
		}
	}

	public boolean stopCellEditing() {
		try {
			convert(((JTextField) editorComponent).getText());
		} catch (RuntimeException e) {
			UIManager.getLookAndFeel().provideErrorFeedback(editorComponent);
			return false;
		}
		return super.stopCellEditing();
	}
}
