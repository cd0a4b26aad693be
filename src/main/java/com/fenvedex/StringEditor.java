/*
 * Keeps a cell's value as text, shows it on one line with each newline as '|', and edits it in a
 * modal OK/Cancel dialog whose text area starts from that text.
 */
package com.fenvedex;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Multi-line string editor: the text is edited in a dialog with a text area.
 */
public class StringEditor extends DialogEditor {

	private String text = "";

	public StringEditor() {
	}

	void loadValue(Object value) {
		// A null value loads as empty text, so the display and the dialog never get null.
		text = value == null ? "" : value.toString();
	}

	String getDisplayText() {
		return text.replace('\n', '|');
	}

	boolean showDialog(Component parent) {
		JTextArea area = new JTextArea(text);
		JScrollPane scroll = new JScrollPane(area);
		scroll.setPreferredSize(new Dimension(420, 220));
		int answer = JOptionPane.showConfirmDialog(parent, scroll, "Edit Text", JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.PLAIN_MESSAGE);
		// Cancel or closing the dialog keeps the old text and returns false.
		if (answer != JOptionPane.OK_OPTION) {
			return false;
		}
		text = area.getText();
		return true;
	}

	public Object getCellEditorValue() {
		return text;
	}
}
