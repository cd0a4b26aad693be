package com.fenvedex;

public class PathsTableModel extends TableModelBase {
   public PathsTableModel(DatabaseContext context) {
      super(context);
   }

   protected int getColumnCount() {
      return 1;
   }

   /**
    * The paths are imports, such as "a.b.C" or "a.b.*", separated by semicolons.
    */
   protected String getSeparator() {
      return "; ";
   }

   /**
    * Single column only; any index other than 0 is an internal error.
    */
   protected String getColumnName(int col) {
      switch (col) {
         case 0:
            return "Paths";
         default:
            throw Logger.newInternalException();
      }
   }
}
