/*
 * Describes one view column by field name, type and owner class, with an optional "Class.field"
 * display name set by qualify. Equality and hashing use the name and the owner class. The natural
 * ordering uses the name alone, so same-named fields of different classes compare as 0. The
 * two-argument compareTo can rank by a type group before the name.
 */
package com.fenvedex;

import java.io.Serializable;

public final class FieldDescriptor implements Serializable, Comparable {

  private String fieldName;
  private String fieldType;
  private String className;

  private transient String qualifiedName;

  FieldDescriptor(WriteContext fld) {
    fieldName = fld.getName();
    fieldType = fld.getType();
    className = fld.getOwner().getClassName();
  }

  /**
   * Builds the "<id>" pseudo column, using the given string as name, type and class.
   */
  FieldDescriptor(String id) {
    fieldName = fieldType = className = id;
  }

  /**
   * Sets the display name only once. Because the field is transient, a deserialized descriptor
   * shows its plain name until it is qualified again.
   */
  public void qualify() {
    if (qualifiedName == null) {
      qualifiedName = className + "." + fieldName;
    }
  }

  public String getFieldName() {
    return fieldName;
  }

  public String getFieldType() {
    return fieldType;
  }

  public String getClassName() {
    return className;
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof FieldDescriptor)) {
      return false;
    }
    FieldDescriptor fd = (FieldDescriptor)obj;
    return fd.fieldName.equals(fieldName) && fd.className.equals(className);
  }

  public int hashCode() {
    return fieldName.hashCode() * 31 + className.hashCode();
  }

  /**
   * Name-only ordering, used for the hidden list and by markDuplicates.
   */
  public int compareTo(Object obj) {
    return fieldName.compareTo(((FieldDescriptor)obj).fieldName);
  }

  public int compareTo(FieldDescriptor fd, boolean sortByType) {
    if (sortByType) {
      int r = typeRank() - fd.typeRank();
      if (r != 0) {
        return r;
      }
    }
    return fieldName.compareTo(fd.fieldName);
  }

  /**
   * Example for sorting by type: java.lang.String (2) comes before java.util.List (4), which comes
   * before an array type starting with '[' (5). Types that ObjectDbInfo.forName maps to a nonzero
   * value rank 1, right after "<id>" at 0.
   */
  private int typeRank() {
    if ("<id>".equals(fieldType)) {
      return 0;
    }
    if (ObjectDbInfo.forName(fieldType, false) != 0) {
      return 1;
    }
    if (fieldType.startsWith("java.lang.")) {
      return fieldType.equals("java.lang.Object") ? 3 : 2;
    }
    if (fieldType.startsWith("java.util.")) {
      return fieldType.equals("java.util.Date") ? 2 : 4;
    }
    if (fieldType.charAt(0) == '[') {
      return 5;
    }
    return 3;
  }

  public String toString() {
    return qualifiedName == null ? getFieldName() : qualifiedName;
  }
}
