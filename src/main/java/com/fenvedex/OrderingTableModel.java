package com.fenvedex;

import javax.swing.JTextField;

/**
 * Defines the model providing access to the values in the ordering list table.
 */
public class OrderingTableModel
	extends TableModelBase
{
	// Constructor:
	
	/**
	 * Initialise table model.
	 */
	
	public OrderingTableModel (DatabaseContext context)
	{
		super (context);
	}
	
	// Methods:

	/**
	 * Return a cell editor for the given cell, with its text field named "ordering".
	 */
	
	protected ValueEditor getEditor (
		int row,
		int col)
	{
		ValueEditor editor = super.getEditor (row, col);
		// The editor's component must be a JTextField, or this cast fails.
		context.setComponentName (((JTextField) editor.getComponent ()), "ordering");
		return editor;
	}
	
	protected int getColumnCount () {return 1;}

	protected String getColumnName (int col)
	{
		switch (col)
		{
		case 0: return "Ordering Expressions";
		default: throw Logger.newInternalException ();
		}
	}
}
