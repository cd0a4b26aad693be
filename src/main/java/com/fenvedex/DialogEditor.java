package com.fenvedex;

import java.awt.Component;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * An editor that edits its value in a modal dialog. The in-place field only shows the value; the
 * dialog opens once editing has started. While it is open, editing cannot be stopped (the field
 * loses the focus to the dialog); OK then stops editing with the new value and Cancel cancels it.
 */
public abstract class DialogEditor extends ValueEditor {

	private boolean dialogShowing;

	DialogEditor() {
		super(new JTextField());
		((JTextField) editorComponent).setEditable(false);
	}

	public void setEditorValue(Object value) {
		loadValue(value);
		((JTextField) editorComponent).setText(getDisplayText());
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				openDialog();
			}
		});
	}

	private void openDialog() {
		// Editing may have ended before this runs; then no dialog is needed.
		if (dialogShowing || !editorComponent.isShowing()) {
			return;
		}
		boolean accepted;
		dialogShowing = true;
		try {
			accepted = showDialog(editorComponent);
		} finally {
			dialogShowing = false;
		}
		if (accepted) {
			stopCellEditing();
		} else {
			cancelCellEditing();
		}
	}

	public boolean stopCellEditing() {
		return !dialogShowing && super.stopCellEditing();
	}

	/**
	 * Takes the value to edit.
	 */
	abstract void loadValue(Object value);

	/**
	 * The one-line text shown in place while the dialog is open.
	 */
	abstract String getDisplayText();

	/**
	 * Shows the modal dialog; returns true when the user accepted the new value.
	 */
	abstract boolean showDialog(Component parent);
}
