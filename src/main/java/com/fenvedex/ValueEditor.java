/*
 * Base class and factory for the cell editors that edit object values in tables and trees. The
 * static getEditor methods pick a concrete editor from the runtime type of a sample value, or from
 * a type name mapped to such a value. An instance can be bound to a target component and item,
 * which isCellEditable checks before allowing an edit. Editing starts on a double click. Enter or
 * focus loss commits. When the target is a JTree, Up and Down commit and move the tree selection.
 * Before DefaultCellEditor loads a value, getTableCellEditorComponent unwraps ObjectNode values
 * and turns Booleans and Dates into text.
 */
package com.fenvedex;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.EventObject;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Base class of the cell editors used to edit field values.
 */

public abstract class ValueEditor extends DefaultCellEditor {
    /**
     * Returns null for any other type, including Number subclasses not listed below.
     */
    public static ValueEditor getEditor(Object value, boolean canBreakLines) {
        ValueEditor editor = null;
        if (value instanceof Number) {
            if (value instanceof Integer) {
                editor = new FieldEditors.IntegerEditor();
            } else if (value instanceof Byte) {
                editor = new FieldEditors.ByteEditor();
            } else if (value instanceof Short) {
                editor = new FieldEditors.ShortEditor();
            } else if (value instanceof Long) {
                editor = new FieldEditors.LongEditor();
            } else if (value instanceof Float) {
                editor = new FieldEditors.FloatEditor();
            } else if (value instanceof Double) {
                editor = new FieldEditors.DoubleEditor();
            } else if (value instanceof BigInteger) {
                editor = new FieldEditors.BigIntegerEditor();
            } else if (value instanceof BigDecimal) {
                editor = new FieldEditors.BigDecimalEditor();
            }
        } else if (value instanceof Boolean) {
            editor = new com.fenvedex.BooleanCellEditor();
        } else if (value instanceof Character) {
            editor = new FieldEditors.CharacterEditor();
        } else if (value instanceof Date) {
            editor = new DateEditor(value.getClass());
        } else if (value instanceof Locale) {
            editor = new FieldEditors.LocaleEditor();
        } else if (value instanceof String) {
            // The multi-line editor is used when the caller asks for it or when the string already
            // contains a newline.
            if (canBreakLines || ((String)value).indexOf('\n') >= 0) {
                editor = new com.fenvedex.StringEditor();
            } else {
                editor = new TextFieldEditor();
            }
        }

        return editor;
    }

    public static ValueEditor getEditor(String type) {
        // A non-zero result yields a default value whose runtime type selects the editor through
        // getEditor(Object, boolean).
        int arrayType = ObjectDbInfo.forName(type, true);
        if (arrayType != 0) {
            Object value = ObjectDbInfo.defaultValue(arrayType);
            return getEditor(value, false);
        } else if ("String".equals(type) || "java.lang.String".equals(type)) {
            return getEditor("", false);
        } else if ("Date".equals(type) || "java.util.Date".equals(type)) {
            return getEditor(new Date(), false);
        } else {
            // Any other type name is edited as an object id.
            return new FieldEditors.ObjectIdEditor();
        }
    }

    public static void showEditError() {
        // Deferred so the message box opens after the current event, such as an isCellEditable
        // check, has been handled.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(MainWindow.getMainWindow(), "Field cannot be modified", "Edit Error", JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    public void setTargetComponent(JComponent component) {
        targetComponent = component;
    }

    /**
     * The item read by isCellEditable; it is never read unless a target component is set.
     */
    public void setBoundItem(ObjectNode item) {
        boundItem = item;
    }

    ValueEditor(JTextField aTextField) {
        super(aTextField);
        // Both constructors call init after super, so editorComponent already exists.
        init();
    }

    ValueEditor(JComboBox comboBox) {
        super(comboBox);
        init();
    }

    private void init() {
        // Editing needs a double click; a single click only selects.
        setClickCountToStart(2);

        /*
         * A black line border with one pixel of empty space on the left.
         */
        editorComponent.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.black),
                BorderFactory.createEmptyBorder(0, 1, 0, 0)));

        // Only text-field editors get the Enter and arrow bindings; a combo editor such as
        // ComboCellEditor has its own key handling.
        if (editorComponent instanceof JTextField) {
            JTextField textField = (JTextField) editorComponent;
            textField.addActionListener(new EnterKeyListener());
            /*
             * Up and Down arrow keys stop editing and move the tree selection.
             */
            textField.registerKeyboardAction(new UpArrowListener(), KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, false), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            textField.registerKeyboardAction(new DownArrowListener(), KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, false), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }
    }

    /**
     * Example: Boolean.TRUE reaches the text field as "true", which BooleanCellEditor's
     * getCellEditorValue reads back as TRUE.
     */
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        if (value instanceof ObjectNode) {
            value = ((ObjectNode) value).getRawValue();
        }
        if (value instanceof Boolean) {
            value = value.toString();
        } else if (value instanceof Date) {
            value = IconLoader.formatDate((Date) value);
        }

        Component component = super.getTableCellEditorComponent(table, value, isSelected, row, column);
        // The text is selected so that typing replaces the old value.
        if (component instanceof JTextField) {
            ((JTextField) component).selectAll();
        }

        /*
         * Stop editing when the editor loses the focus, except for DialogEditor.
         */
        if (!(this instanceof DialogEditor) && focusLostListener == null) {
            focusLostListener = new FocusAdapter() {
                public void focusLost(FocusEvent evt) {
                    stopCellEditing();
                }
            };
            component.addFocusListener(focusLostListener);
        }
        return component;
    }

    /**
     * The base check (click count) comes first. With no target every cell is editable. With a
     * target, only an editable ValueNode passes; a non-editable one shows an error, and any other
     * item is refused without a message.
     */
    public boolean isCellEditable(EventObject e) {
        if (super.isCellEditable(e)) {
            if (targetComponent == null) {
                return true;
            } else if (boundItem instanceof ValueNode) {
                if (boundItem.isEditable()) {
                    return true;
                } else {
                    showEditError();
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Replaces the text of the editor component with the typed character and gives it the focus.
     * 
     * @param aKeyStroke
     *        KeyEvent The key stroke copied to the editor component replacing the value being edited.
     * @param component
     *        Component The editor component.
     */
    public void startEditWithKey(final KeyEvent aKeyStroke, final Component component) {
        // Deferred so it runs after the current key event. The text becomes the single typed
        // character, replacing the old value, in a plain text field or in an editable combo's text
        // field; other components are ignored.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JTextField editor = null;
                if (component instanceof JTextField) {
                    editor = (JTextField)component;
                } else if (component instanceof JComboBox) {
                    editor = (JTextField) ((JComboBox)component).getEditor().getEditorComponent();
                }

                if (editor != null) {
                    editor.setText(String.valueOf(aKeyStroke.getKeyChar()));
                    editor.requestFocus();
                }
            }
        });
    }

    /**
     * Does nothing by default; subclasses such as BooleanCellEditor override it to load a value.
     */
    public void setEditorValue(Object value) {

    }

    /**
     * Focus is requested later so the component is already shown in its table or tree.
     */
    public void requestEditorFocus() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                getComponent().requestFocus();
            }
        });
    }

    class EnterKeyListener implements ActionListener {
        public void actionPerformed(ActionEvent aEvent) {
            // Enter commits the edit.
            stopCellEditing();
        }
    }

    /**
     * The listener to Up arrow key stroke.
     */
    class UpArrowListener extends EnterKeyListener {
        /**
         * Acts only when the target is a JTree: it commits, then selects the row above the first
         * selected row and stays put at row 0. For any other target Up does nothing and editing
         * continues.
         */
        public void actionPerformed(ActionEvent aEvent) {
            if (targetComponent instanceof JTree) {
                super.actionPerformed(aEvent);
                JTree tree = (JTree) targetComponent;
                int[] rows = tree.getSelectionRows();
                if (rows != null && rows.length > 0) {
                    if (rows[0] > 0) {
                        tree.setSelectionRow(rows[0] - 1);
                    }
                }
            }
        }
    }

    /**
     * The listener to Down arrow key stroke.
     */
    class DownArrowListener extends EnterKeyListener {
        public void actionPerformed(ActionEvent aEvent) {
            if (targetComponent instanceof JTree) {
                super.actionPerformed(aEvent);
                JTree tree = (JTree) targetComponent;
                int[] rows = tree.getSelectionRows();
                if (rows != null) {
                    if (rows.length > 0) {
                        // Stops at the last row, getRowCount() - 1.
                        if (rows[0] < tree.getRowCount() - 1) {
                            tree.setSelectionRow(rows[0] + 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Set through setTargetComponent; it decides whether isCellEditable checks boundItem and
     * whether the arrow keys act.
     */
    JComponent targetComponent;
    ObjectNode boundItem;
    /**
     * Kept so the focus-lost listener is added only once per editor.
     */
    private FocusAdapter focusLostListener;
}
