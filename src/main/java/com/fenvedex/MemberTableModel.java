/*
 * Serves TableModelBase as a two-column table of type and name pairs. Only the Type column is
 * editable, and it offers the context's type names as options. Rows are joined with "; ", and each
 * row becomes a special-type MemberItem built from its two values.
 */
package com.fenvedex;

/**
 * Table model for managing tables of type/name pairs.
 * 
 */

public class MemberTableModel extends TableModelBase {
    public MemberTableModel(DatabaseContext aContext) {
        super(aContext);
    }

    protected int getColumnCount() {
        return 2;
    }

    protected String getColumnName(int aColumnIndex) {
        switch (aColumnIndex) {
            case 0:
                return "Type";
            case 1:
                return "Name";
            default:
                // Any index other than 0 or 1 is treated as an internal error.
                throw Logger.newInternalException();
        }
    }

    protected boolean isColumnEditable(int aColumnIndex) {
        return aColumnIndex == 0;
    }

    protected Object[] getColumnOptions(int aColumnIndex) {
        if (aColumnIndex == 0) {
            return context.getTypeNames();
        } else {
            // Other columns take the base class options.
            return super.getColumnOptions(aColumnIndex);
        }
    }

    protected String getSeparator() {
        return "; ";
    }

    protected MemberItem createItem(Object[] aValue) {
        // aValue[0] is the type and aValue[1] the name; true makes the item KIND_SPECIAL_TYPE.
        return new MemberItem(aValue[0].toString(), aValue[1].toString(), true);
    }
}
