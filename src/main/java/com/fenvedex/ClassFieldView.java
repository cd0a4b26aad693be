/*
 * Keeps, for one persistent class, two ordered lists of FieldDescriptor columns, visible and
 * hidden, built from the class's WriteContext fields plus an "<id>" pseudo column that starts
 * hidden. Getters call reload, which after invalidate pulls fresh metadata from the open
 * database's schema and merges it in. Each existing field stays in whichever list it was in. After
 * construction and after each reload, both lists are sorted and any name shared by several fields
 * is qualified with its owner class. moveUp and moveDown switch to manual order, which later sorts
 * keep for the visible list.
 */
package com.fenvedex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * ClassFieldView is a visible/hidden field list for a given class.
 */
public final class ClassFieldView implements Serializable {

  // Sort modes
  public static final int SORT_MANUAL = 0;
  public static final int SORT_BY_TYPE = 1;
  public static final int SORT_BY_NAME = 2;

  /**
   * Transient, so a deserialized view starts unloaded and refreshes from the schema on its first
   * getter call.
   */
  private transient boolean loaded;

  private String className;
  private ArrayList visibleFields;
  private ArrayList hiddenFields;
  private int sortMode = SORT_BY_TYPE;
  private boolean useVisible;

  // Build the field lists for a given class
  ClassFieldView(ManagedClassMeta classMeta, boolean useVisible) {
    this.className = classMeta.getClassName();
    this.useVisible = useVisible;

    visibleFields = new ArrayList();
    hiddenFields = new ArrayList();

    // Every real field goes into the one list chosen by useVisible, and the other list gets only
    // the "<id>" column.
    ArrayList list = useVisible ? visibleFields : hiddenFields;

    WriteContext[] fields = classMeta.getFields();
    // Fields are read last to first, but their order here is lost anyway because sortFields runs
    // right after.
    for (int i = fields.length; i-- > 0; ) {
      list.add(new FieldDescriptor(fields[i]));
    }
    hiddenFields.add(new FieldDescriptor("<id>"));

    sortFields();
    markDuplicates();

    loaded = true;
  }

  // Reload the field lists
  void reload() {
    if (loaded) {
      return;
    }
    // Set before the lookup, so if the class is no longer in the schema the lists stay as they
    // were, and there is no retry until invalidate is called again.
    loaded = true;

    // Get the fresh class metadata
    ClassRegistry mm = MainWindow.instance.getDatabase().getSchema();
    ManagedClassMeta classMeta = (ManagedClassMeta)mm.getSchemeByName(className, true);
    if (classMeta == null) {
      return;
    }

    ArrayList list = useVisible ? visibleFields : hiddenFields;

    // Load new fields into the proper list
    WriteContext[] fields = classMeta.getFields();

    for (int i = fields.length; i-- > 0; ) {

      WriteContext f = fields[i];
      // A field already present in either list stays in that list; only fields not found in either
      // go to the list chosen by useVisible.
      boolean found = mergeField(visibleFields, f) || mergeField(hiddenFields, f);
      if (!found) {
        list.add(new FieldDescriptor(f));
      }
    }

    // Removal runs after merging so that fields dropped from the class disappear from both lists.
    removeMissing(visibleFields, classMeta);
    removeMissing(hiddenFields, classMeta);

    sortFields();
    markDuplicates();
  }

  /**
   * Returns true when a descriptor with the same field name exists. If that field's type changed,
   * the old descriptor is replaced by a fresh one appended to the end of the same list. Returning
   * right after the removal means the iterator is never used on the modified list.
   */
  private boolean mergeField(ArrayList list, WriteContext field) {
    for (Iterator it = list.iterator(); it.hasNext(); ) {
      FieldDescriptor fd = (FieldDescriptor)it.next();
      if (fd.getFieldName().equals(field.getName())) {
        if (!fd.getFieldType().equals(field.getType())) {
          list.remove(fd);
          list.add(new FieldDescriptor(field));
        }
        return true;
      }
    }
    return false;
  }

  private void removeMissing(ArrayList list, ManagedClassMeta classMeta) {
    for (Iterator it = list.iterator(); it.hasNext(); ) {
      FieldDescriptor fd = (FieldDescriptor)it.next();
      // The "<id>" pseudo column is recognised by its type and is never removed.
      if ("<id>".equals(fd.getFieldType())) {
        continue;
      }
      WriteContext fm = classMeta.getField(fd.getFieldName());
      if (fm == null) {
        it.remove();
      }
    }
  }

  // Qualify field names that appear more than once (ClassName.FieldName)
  private void markDuplicates() {
    // Both lists are merged and sorted by name only, so equal names end up adjacent. Equality also
    // checks the owner class, which is how two entries can share a name. For example, field "id"
    // from class A and field "id" from class B display as "A.id" and "B.id".
    int sz = visibleFields.size() + hiddenFields.size();
    if (sz == 0) {
      return;
    }
    FieldDescriptor[] fields = new FieldDescriptor[sz];

    int idx = 0;
    for (int i = visibleFields.size(); i-- > 0; ) {
      fields[idx++] = (FieldDescriptor)visibleFields.get(i);
    }
    for (int i = hiddenFields.size(); i-- > 0; ) {
      fields[idx++] = (FieldDescriptor)hiddenFields.get(i);
    }

    Arrays.sort(fields);

    for (int i = 1; i < sz; i++) {
      if (fields[i-1].getFieldName().equals(fields[i].getFieldName())) {
        fields[i-1].qualify();
        fields[i].qualify();
      }
    }
  }

  /**
   * Only marks the view stale; the next getter call does the actual reload.
   */
  public void invalidate() {
    loaded = false;
  }

  public FieldDescriptor[] getVisibleFields() {
    reload();
    return (FieldDescriptor[])visibleFields.toArray(new FieldDescriptor[visibleFields.size()]);
  }

  public String[] getVisibleNames() {
    reload();
    String[] names = new String[visibleFields.size()];
    for (int i = names.length; i-- > 0; ) {
      names[i] = ((FieldDescriptor)visibleFields.get(i)).toString();
    }
    return names;
  }

  public FieldDescriptor[] getHiddenFields() {
    reload();
    return (FieldDescriptor[])hiddenFields.toArray(new FieldDescriptor[hiddenFields.size()]);
  }

  public int getSortMode() {
    return sortMode;
  }

  /**
   * Any value other than SORT_MANUAL and SORT_BY_TYPE sorts the visible fields by name.
   */
  public void setSortMode(int sortMode) {
    this.sortMode = sortMode;
    sortFields();
  }

  /**
   * With SORT_MANUAL, the visible order is whatever showField, moveUp and moveDown left.
   */
  private void sortFields() {
    if (sortMode != SORT_MANUAL) {
      Collections.sort(visibleFields, new Comparator() {
        public int compare(Object o1, Object o2) {
          return ((FieldDescriptor)o1).compareTo((FieldDescriptor)o2, sortMode == SORT_BY_TYPE);
        }
      });
    }
    Collections.sort(hiddenFields); // hidden fields are always sorted by name
  }

  public void showField(FieldDescriptor column) {
    visibleFields.add(column);
    hiddenFields.remove(column);
    sortFields();
  }

  /**
   * Only the hidden list is resorted, so a manual visible order survives hiding a column.
   */
  public void hideField(FieldDescriptor column) {
    hiddenFields.add(column);
    visibleFields.remove(column);
    Collections.sort(hiddenFields); // hidden fields are always sorted by name
  }

  /**
   * Even when idx is 0 and nothing moves, the mode switches to SORT_MANUAL so that later
   * sortFields calls keep the user's order.
   */
  public void moveUp(FieldDescriptor column) {
    int idx = visibleFields.indexOf(column);
    if (idx > 0) {
      visibleFields.remove(idx);
      visibleFields.add(idx-1, column);
    }
    sortMode = SORT_MANUAL;
  }

  public void moveDown(FieldDescriptor column) {
    int idx = visibleFields.indexOf(column);
    if (idx < visibleFields.size()-1) {
      visibleFields.remove(idx);
      visibleFields.add(idx+1, column);
    }
    sortMode = SORT_MANUAL;
  }

  public String getClassName() {
    return className;
  }

  public String toString() {
    return className;
  }
}
