/*
 * Supplies a table cell editor built on a combo box, which can be editable or a fixed choice list.
 * The constructor links the combo back to this editor and attaches one focus handler to both the
 * combo and its inner text field, plus an Escape binding that cancels editing. When a cell starts
 * editing, the value is selected and a deferred focus request reaches the inner text field, which
 * selects all its text unless skipSelectAll was set first by shouldSelectCell or by a typed key.
 * On stop, typed text is committed as the selected item before DefaultCellEditor finishes.
 */
package com.fenvedex;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.EventObject;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * A ComboCellEditor offers to the user a combo box to edit.
 */
public final class ComboCellEditor extends ValueEditor {
    public ComboCellEditor(Object[] options, boolean editable) {
        super(new EditableComboBox(options, editable));
        // getComponent returns the combo handed to super; the back link lets the combo set
        // skipSelectAll and call startEditWithKey on this editor.
        comboBox = (EditableComboBox) getComponent();
        comboBox.editorOwner = this;

        // One handler is shared because focus moves between the combo and its inner text field,
        // and leaving either must be checked.
        FocusHandler focusHandler = new FocusHandler(this);
        comboBox.addFocusListener(focusHandler);
        JTextField edit = (JTextField) comboBox.getEditor().getEditorComponent();
        edit.addFocusListener(focusHandler);

        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Escape fire while the inner text field, a
        // descendant, holds the focus.
        comboBox.registerKeyboardAction(new EscapeKeyListener(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    static class FocusHandler extends FocusAdapter {
        FocusHandler(ComboCellEditor editor) {
            owner = editor;
        }
        public void focusLost(FocusEvent evt) {
            /*
             * Stop editing once the focus has moved outside the combo box, then give the focus back to its new owner.
             */
            SwingUtilities.invokeLater(new Runnable() {
                // Runs later so the focus transfer has finished and getFocusOwner reports the new
                // owner, not the component that just lost it.
                public void run() {
                    MainWindow context = MainWindow.instance;
                    Component focusOwner = MainWindow.getMainWindow().getFocusOwner();
                    // Moving between the combo and its own text field does not stop editing; only
                    // focus outside the combo and its descendants does.
                    if (focusOwner != owner.comboBox && !owner.comboBox.isAncestorOf(focusOwner)) {
                        owner.stopCellEditing();
                    }
                    if (focusOwner != null) {
                        focusOwner.requestFocus();
                    }
                }
            });
        }

        final ComboCellEditor owner;
    }

    class EscapeKeyListener implements ActionListener {
        public void actionPerformed(ActionEvent aEvent) {
            cancelCellEditing();
        }
    }

    /**
     * Returning true lets the table select the cell; the flag keeps the clicked caret position
     * instead of selecting all text.
     */
    public boolean shouldSelectCell(EventObject anEvent) {
        // Skip selecting the whole text in the pending focus request
        skipSelectAll = true;
        return true;
    }

    /**
     * Sets the selected item now, while focus and text selection wait for the event queue so the
     * combo is in place in the table first.
     */
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        comboBox.setSelectedItem(value);

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JTextField field = (JTextField) comboBox.getEditor().getEditorComponent();
                field.requestFocus();
                if (!skipSelectAll) {
                    field.selectAll();
                }
                // Clearing the flag after each run limits its effect to the one pending focus
                // request.
                skipSelectAll = false;
            }
        });
        return comboBox;
    }

    /**
     * An editable combo keeps typed text in its text field until an action commits it; copying it
     * to the selected item here makes the value returned by super reflect what was typed.
     */
    public boolean stopCellEditing() {
        /*
         * Commit the typed text as the selected item.
         */
        if (comboBox.isEditable()) {
            JTextField editor = (JTextField) comboBox.getEditor().getEditorComponent();
            comboBox.setSelectedItem(editor.getText());
        }
        return super.stopCellEditing();
    }

    EditableComboBox comboBox;
    private boolean skipSelectAll;

    /**
     * Combo used as the editor component; it forwards typed keys to its owning editor and handles
     * Delete.
     */
    static class EditableComboBox extends JComboBox {
        EditableComboBox(Object[] options, boolean editable) {
            super(options);
            setEditable(editable);
        }

        protected boolean processKeyBinding(KeyStroke aKeyStroke, KeyEvent aKeyEvent, int aCondition, boolean pressed) {
            switch (aKeyEvent.getID()) {
                case KeyEvent.KEY_TYPED:
                    /*
                     * A typed key starts editing with the typed character.
                     */
                    {
                        // The pending focus request must not select the typed key's text, or
                        // the next key replaces it.
                        editorOwner.skipSelectAll = true;
                        // editorOwner is set by the ComboCellEditor constructor; the deferred call
                        // replaces the text with the typed character.
                        editorOwner.startEditWithKey(aKeyEvent, this);
                        break;
                    }
                case KeyEvent.KEY_PRESSED:
                    // Delete empties the text field later in the event queue and focuses it, so
                    // the cell can be cleared without opening the popup.
                    if (aKeyEvent.getKeyCode() == KeyEvent.VK_DELETE) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                JTextField edit = (JTextField) getEditor().getEditorComponent();
                                edit.setText("");
                                edit.requestFocus();
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
            // Every key event still goes to the default bindings after the special handling above.
            return super.processKeyBinding(aKeyStroke, aKeyEvent, aCondition, pressed);
        }

        public void actionPerformed(ActionEvent aActionEvent) {
            // Ignore actions while the popup is visible
            if (!isPopupVisible()) {
                // Actions are forwarded only when the popup list is hidden.
                super.actionPerformed(aActionEvent);
            }
        }

        ComboCellEditor editorOwner;
    }
}
