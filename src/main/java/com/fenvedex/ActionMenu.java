/*
 * A JMenu that listens to its own selection and, each time it opens, asks every ActionMenuItem
 * among its entries to refresh before validating the menu's layout. Entries are built by the
 * MenuAction objects passed in.
 */
package com.fenvedex;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * A menu that refreshes the state of its items when selected.
 * 
 */
public class ActionMenu extends JMenu implements MenuListener {

    public ActionMenu(String name, int keycode, Font font) {
        
        super(name);
        
        // A keycode of 0 means no mnemonic; the Roots popup in ThreadPanel passes 0.
        if (keycode != 0) {
            setMnemonic(keycode);
        }
        
        addMenuListener(this);
    }
    
    public void addAction(MenuAction action) {
        
        add(action.createMenuItem());
    }

    public void addActionWithText(MenuAction action, String text) {
        
        JMenuItem item = action.createMenuItem();
        item.setText(text);
        add(item);
    }
    
    public void menuSelected(MenuEvent e) {
        refresh();
    }

    public void menuCanceled(MenuEvent e) { }

    public void menuDeselected(MenuEvent e) { }
    
    public void refresh() {

        Component[] components = getMenuComponents();
        // Separators and nested submenus are skipped, since only ActionMenuItem entries have a
        // refresh method.
        for (int i = components.length; i-- > 0; ) {
            if (components[i] instanceof ActionMenuItem) {
                ((ActionMenuItem) components[i]).refresh();
            }
        }
        
        validate();
    }
}
