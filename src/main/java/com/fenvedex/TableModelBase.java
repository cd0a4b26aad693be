package com.fenvedex;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Base of the editable tables of a query form (parameters, variables, ordering, paths). Each row
 * is an Object[] with one entry per column. The last row is always empty: a value entered there
 * adds a new empty row. tableModel is the Swing model over the rows; subclasses describe the
 * columns and their editors through the hooks below.
 */
public abstract class TableModelBase {

	protected DatabaseContext context;

	protected List rows = new ArrayList();

	protected AbstractTableModel tableModel = new RowModel();

	protected TableModelBase(DatabaseContext context) {
		this.context = context;
		rows.add(new Object[getColumnCount()]);
	}

	protected abstract int getColumnCount();

	protected abstract String getColumnName(int col);

	protected boolean isCellEditable(int row, int col) {
		return true;
	}

	/**
	 * True for a column whose cells are chosen from getColumnOptions in a combo box, where other
	 * text may be typed as well.
	 */
	protected boolean isColumnEditable(int col) {
		return false;
	}

	protected Object[] getColumnOptions(int col) {
		return new Object[0];
	}

	/**
	 * A combo box for a column with options, otherwise a text field.
	 */
	protected ValueEditor getEditor(int row, int col) {
		if (isColumnEditable(col)) {
			return new ComboCellEditor(getColumnOptions(col), true);
		}
		return new TextFieldEditor();
	}

	/**
	 * Called after a cell has received a new value.
	 */
	protected void updateEditedCell(int row, int col) {
	}

	/**
	 * The text between two rows of a clause.
	 */
	protected String getSeparator() {
		return ", ";
	}

	/**
	 * The completion item for the name a row declares, or null when rows declare no names.
	 */
	protected MemberItem createItem(Object[] row) {
		return null;
	}

	/**
	 * True when the first columns of the row all hold text. Other rows, the last one among them,
	 * are left out of the clause.
	 */
	boolean isFilled(int row, int columns) {
		Object[] cells = (Object[]) rows.get(row);
		for (int col = 0; col < columns; col++) {
			if (cells[col] == null || cells[col].toString().trim().length() == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The filled rows as a clause: each row is the prefix and its first columns, joined by
	 * spaces; the rows are joined by the separator. Empty when no row is filled.
	 */
	String getClause(int columns, String prefix) {
		StringBuffer clause = new StringBuffer();
		for (int row = 0; row < rows.size(); row++) {
			if (isFilled(row, columns)) {
				if (clause.length() > 0) {
					clause.append(getSeparator());
				}
				clause.append(prefix);
				for (int col = 0; col < columns; col++) {
					clause.append(col > 0 ? " " : "").append(((Object[]) rows.get(row))[col].toString().trim());
				}
			}
		}
		return clause.toString();
	}

	private class RowModel extends AbstractTableModel {

		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			return TableModelBase.this.getColumnCount();
		}

		public String getColumnName(int col) {
			return TableModelBase.this.getColumnName(col);
		}

		public boolean isCellEditable(int row, int col) {
			return TableModelBase.this.isCellEditable(row, col);
		}

		public Object getValueAt(int row, int col) {
			return ((Object[]) rows.get(row))[col];
		}

		public void setValueAt(Object value, int row, int col) {
			((Object[]) rows.get(row))[col] = value;
			updateEditedCell(row, col);
			fireTableCellUpdated(row, col);
			if (row == rows.size() - 1 && value != null && value.toString().length() > 0) {
				rows.add(new Object[TableModelBase.this.getColumnCount()]);
				fireTableRowsInserted(row + 1, row + 1);
			}
		}
	}
}
