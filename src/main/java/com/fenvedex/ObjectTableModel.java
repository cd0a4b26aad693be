package com.fenvedex;

import javax.jdo.PersistenceManager;
import javax.swing.table.TableCellEditor;

/**
 * Handles values for persistent objects.
 */
public class ObjectTableModel
	extends TableModelBase
{
	// Constructor:
	
	public ObjectTableModel (DatabaseContext context)
	{
		super (context);
	}
	
	// Methods:

	protected int getColumnCount () {return 3;}

	protected String getColumnName (int col)
	{
		switch (col)
		{
		case 0: return "Type";
		case 1: return "Name";
		case 2: return "Value / OID";
		default: throw Logger.newInternalException ();
		}
	}

	/**
	 * Column 2 is editable once the row has a type.
	 */
	
	protected boolean isCellEditable (
		int row,
		int col)
	{
		if (col == 2)
		{
			// Column 0 holds the row's type. A null or blank type leaves the value cell read-only.
			Object type = ((Object []) rows.get (row)) [0];
			return (type != null) && (type.toString ().trim ().length () > 0);
		}
		else
			return super.isCellEditable (row, col);
	}
	
	/**
	 * Both column 0 and column 1 share the same operation; column 2's
	 * implementation is complicated by the fact that editors vary
	 * depending on the type being edited.
	 */
	
	protected ValueEditor getEditor (
		int row,
		int col)
	{
		if (col == 2)
		{
			Object type = ((Object []) (Object []) rows.get (row)) [0];
			if (type != null)
				return ValueEditor.getEditor (type.toString ());
			else
				return null;
		}
		else
			return super.getEditor (row, col);			
	}

	
	/**
	 * We use combos in column 0.
	 */
	
	protected boolean isColumnEditable (
		int col)
	{
		// Only column 0 edits a type through a combo of choices.
		return (col == 0);
	}
	
	/**
	 * Get choices for a column.
	 */
	
	protected Object [] getColumnOptions (
		int col)
	{
		if (col == 0)
			return context.getTypeNames ();
		else
			return super.getColumnOptions (col);
	}
	
	/**
	 * Handle update of column 0, which needs to trigger re-conversion of
	 * the value.
	 */
	
	protected void updateEditedCell (
		int row,
		int col)
	{
		if (col == 0)
		{
			Object [] keyVal = (Object []) (Object []) rows.get (row);
			TableCellEditor editor = getEditor (row, 2);
			// When the type changes, the existing value is run through the new type's editor: it
			// is seeded with the old value, then the converted result is read back.
			if (keyVal [2] != null)
			{
				if (editor instanceof ValueEditor)
					((ValueEditor) editor).setEditorValue (keyVal [2]);
				keyVal [2] = editor.getCellEditorValue ();
			}
			tableModel.fireTableCellUpdated (row, 2);
		}
	}
	
	/**
	 * Resolve an object value.
	 */
	
	protected Object resolveValue (
		Object [] item)
	{
		Object value = item [2];
		// A Long under any type other than long is treated as an object id and resolved through
		// JDO to the persistent object it names.
		if (value instanceof Long)
		{
			String type = item [0].toString ();
			if ("long".equals (type) || "Long".equals (type) || "java.lang.Long".equals (type))
				return value;
			else
			{
				PersistenceManager manager =
					MainWindow.instance.getDatabase ().getPersistenceManager ();
				Object id =
					manager.newObjectIdInstance (
						Object.class,
						item [2].toString ());
				value = manager.getObjectById (id, true);
			}
		}
		if (value instanceof String)
			return ValueCodec.getInstance ().encodeString ((String) value);
		return value;
	}
	
	/**
	 * Convert the given row into a property wrapper.
	 */
	
	protected MemberItem createItem (
		Object [] component)
	{
		return new MemberItem (component [0].toString (), component [1].toString (), false);
	}
	
	public String [] getTypes () {return getColumnStrings (0);}
	public String [] getNames () {return getColumnStrings (1);}
	
	private String [] getColumnStrings (
		int col)
	{
		// The last row is excluded; for example, 4 rows give 3 strings. The model must hold at
		// least one row, or the array size is negative.
		String [] retVal = new String [rows.size () - 1];
		for (int pos = retVal.length; pos-- > 0; )
		{
			Object value = ((Object []) rows.get (pos)) [col];
			retVal [pos] = (value != null) ? value.toString () : null;
		}
		return retVal;
	}
}
