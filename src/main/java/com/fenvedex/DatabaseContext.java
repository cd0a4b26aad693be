package com.fenvedex;

import java.util.ArrayList;

import javax.swing.JTextField;

/**
 * What the query tables take from the open database: the type names offered for parameters and
 * variables, and the names of their text fields.
 */
public class DatabaseContext {

	private static final String[] BASIC_TYPES = { "boolean", "byte", "char", "short", "int", "long", "float",
		"double", "String", "java.util.Date" };

	/**
	 * The primitive types, String and Date, then the persistent classes of the open database.
	 */
	public Object[] getTypeNames() {
		ArrayList names = new ArrayList();
		for (int i = 0; i < BASIC_TYPES.length; i++) {
			names.add(BASIC_TYPES[i]);
		}
		Database database = MainWindow.instance != null ? MainWindow.instance.getDatabase() : null;
		if (database != null) {
			ExpressionType[] types = database.getSchema().getAllSchemes(false);
			for (int i = 0; i < types.length; i++) {
				names.add(types[i].getClassName());
			}
		}
		return names.toArray();
	}

	public void setComponentName(JTextField field, String name) {
		field.setName(name);
	}
}
