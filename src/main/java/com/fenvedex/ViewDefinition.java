/*
 * Keeps a named, serializable list of per-class field views, looked up by class name and created
 * on first request. getEntry reuses an existing entry, reloading it first, or builds a new one
 * with this view's groupByClass flag and appends it; refreshEntries invalidates them all at once.
 */
package com.fenvedex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public final class ViewDefinition implements Serializable {
   private String viewName;
   private boolean groupByClass;
   private ArrayList classEntries;

   public ViewDefinition(
           String viewName,
           boolean groupByClass
   ) {
      this.viewName = viewName;
      this.groupByClass = groupByClass;
      classEntries = new ArrayList();
   }

   public void setName(String name) {
      this.viewName = name;
   }

   public String getName() {
      return viewName;
   }

   int getClassCount() {
      return classEntries.size();
   }

   public String[] getClassNames() {
      String names[] = new String[classEntries.size()];
      for (int i = classEntries.size(); i-- > 0; ) {
         names[i] = classEntries.get(i).toString();
      }
      return names;
   }

   /**
    * A found entry is reloaded before being returned; a newly created one is not.
    */
   public ClassFieldView getEntry(ManagedClassMeta objectEntry) {
      ClassFieldView entry = findEntry(objectEntry.getClassName());
      if (entry != null) {
         return entry;
      } else {
         return createEntry(objectEntry);
      }
   }

   private ClassFieldView findEntry(String className) {
      for (int i = classEntries.size(); i-- > 0; ) {
         ClassFieldView entry = (ClassFieldView) classEntries.get(i);
         if (className.equals(entry.getClassName())) {
            entry.reload();
            return entry;
         }
      }
      return null;
   }

   /**
    * Appends without checking for an existing entry of the same class; since lookups scan from the
    * end, the newest such entry is the one found.
    */
   public ClassFieldView createEntry(ManagedClassMeta objectEntry) {
      ClassFieldView entry = new ClassFieldView(objectEntry, groupByClass);
      classEntries.add(entry);
      return entry;
   }

   public void refreshEntries() {
      for (Iterator iter = classEntries.iterator(); iter.hasNext(); ) {
         ((ClassFieldView) iter.next()).invalidate();
      }
   }

   public String toString() {
      return viewName;
   }
}
