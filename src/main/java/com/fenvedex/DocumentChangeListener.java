/*
 * Funnels every Swing document change, insertion and removal into one empty onChange hook, which
 * subclasses override to react to any edit.
 */
package com.fenvedex;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DocumentChangeListener implements DocumentListener {

   public void changedUpdate(DocumentEvent e) {
      onChange();
   }

   public void insertUpdate(DocumentEvent e) {
      onChange();
   }

   public void removeUpdate(DocumentEvent e) {
      onChange();
   }

   public void onChange() {
   }
}
