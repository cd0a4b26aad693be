/*
 * Builds the application's menu bar from ActionMenus filled with action objects held by the single
 * MainWindow instance, so that instance must already exist when a MainMenuBar is constructed.
 * File, Tools and Help are always present, while Edit and Window are added only in desktop mode.
 * Two menus change their contents whenever they are opened. The recent-files submenu is rebuilt
 * from the local paths saved in AppSettings. The Window menu is handed to the desktop to be
 * populated.
 */
package com.fenvedex;

import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JMenuBar;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The application menu bar.
 * 
 */
public final class MainMenuBar extends JMenuBar {

    /**
     * Menus are added in left-to-right order, so the desktop-only Edit and Window menus sit
     * between File and Tools and between Tools and Help.
     */
    public MainMenuBar(boolean desktop) {
        
        add(createFileMenu());
        if (desktop) {
            add(createEditMenu());
        }
        add(createToolsMenu());
        if (desktop) {
            add(createWindowMenu());
        }
        add(createHelpMenu());
    }
    
    private ActionMenu createFileMenu() {

        ActionMenu menu = new ActionMenu("File", KeyEvent.VK_F, getFont());
        
        menu.addAction(MainWindow.instance.newFileAction);
        menu.addAction(MainWindow.instance.openFileAction);
        menu.addAction(MainWindow.instance.saveFileAction);
        menu.addAction(MainWindow.instance.saveFileAsAction);

        menu.addSeparator();

        menu.addAction(MainWindow.instance.closeFileAction);
        menu.addAction(MainWindow.instance.reloadFileAction);
        menu.addAction(MainWindow.instance.printFileAction);

        menu.addSeparator();

        menu.addAction(MainWindow.instance.exitAction);
        
        menu.addSeparator();

        menu.add(createRecentFilesMenu());
        
        menu.addSeparator();
        
        menu.addAction(MainWindow.instance.preferencesAction);
        
        return menu;
    }

    /**
     * Starts empty; RecentFilesListener creates its entries each time it is opened.
     */
    private ActionMenu createRecentFilesMenu() {
        
        ActionMenu menu = new ActionMenu("Recent Local Files", KeyEvent.VK_F, getFont());

        menu.addMenuListener(new RecentFilesListener());
        
        menu.setIcon(IconLoader.getMenuIcon());
        menu.setMargin(ActionMenuItem.menuMargin);
        
        return menu;
    }
    
    private class RecentFilesListener implements MenuListener {
        
        public void menuSelected(MenuEvent e) {

            // The submenu is cleared and rebuilt on every opening, so it mirrors the current list
            // of recent paths; an empty list leaves it with no entries.
            ActionMenu menu = (ActionMenu) e.getSource();
            menu.removeAll();

            ArrayList list = AppSettings.getInstance().getRecentLocalPaths();
            int count = list.size();
            for (int i = 0; i < count; i++) {
                // Each entry gets the position-based digit from digitForIndex, which also begins
                // its label.
                menu.addAction(new RecentFileItem(MainMenuBar.this, i, (String) list.get(i), digitForIndex(i)));
            }

        }
        
        public void menuCanceled(MenuEvent e) { }
        
        public void menuDeselected(MenuEvent e) { }
    }

    /**
     * Maps list positions to keyboard digits: indices 0 to 8 give '1' to '9', index 9 gives '0',
     * and any higher index gives the null character. For example, index 3 yields '1' + 3 = '4'.
     */
    private static char digitForIndex(int index) {
        return (char) (index <= 8 ? '1' + index : index == 9 ? '0' : 0);
    }

    /**
     * A menu action for one recent path; executing it opens that path through
     * MainWindow.openDatabase.
     */
    private static class RecentFileItem extends MenuAction {

        private final MainMenuBar mainMenuBar;
        private String fileName;
        
        RecentFileItem(MainMenuBar mainMenuBar, int index, String fileName, char digit) {

        	// The label is the digit, a space and the path, so index 1 with path notes.db reads "2
        	// notes.db".
        	super(digit + " " + fileName, digit, null, null, "Open " + fileName, null);
        	
            this.mainMenuBar = mainMenuBar;
            this.fileName = fileName;
        }
        
        public void execute() {
        	MainWindow.instance.openDatabase(fileName, false, null, null, false);
        }
        
    }
    
    private ActionMenu createEditMenu() {

        ActionMenu menu = new ActionMenu("Edit", KeyEvent.VK_E, getFont());
        
        menu.addAction(MainWindow.instance.undoAction);

        menu.addAction(MainWindow.instance.copyAction);
        menu.addAction(MainWindow.instance.cutAction);
        menu.addAction(MainWindow.instance.deleteAction);
        menu.addAction(MainWindow.instance.selectAllAction);

        menu.addSeparator();

        menu.addAction(MainWindow.instance.findAction);
        menu.addAction(MainWindow.instance.findNextAction);

        menu.addSeparator();

        menu.addAction(MainWindow.instance.insertAction);
        menu.addAction(MainWindow.instance.renameAction);
        menu.addAction(MainWindow.instance.propertiesAction);
        menu.add(createMoveElementMenu());
        
        return menu;
    }

    /**
     * A submenu at the end of Edit that uses the same menu icon and ActionMenuItem margin as the
     * recent-files submenu.
     */
    private ActionMenu createMoveElementMenu() {

        ActionMenu menu = new ActionMenu("Move Element", 118, getFont());
        menu.setIcon(IconLoader.getMenuIcon());
        menu.setMargin(ActionMenuItem.menuMargin);

        menu.addAction(MainWindow.instance.moveFirstAction);
        menu.addAction(MainWindow.instance.moveLastAction);
        
        menu.addAction(MainWindow.instance.moveUpAction);
        menu.addAction(MainWindow.instance.moveDownAction);
        menu.addAction(MainWindow.instance.moveToAction);
        
        return menu;
    }
    
    /**
     * Reuses the same action objects that ThreadPanel's Roots popup adds.
     */
    private ActionMenu createToolsMenu() {
        
        ActionMenu menu = new ActionMenu("Tools", KeyEvent.VK_T, getFont());
        
        menu.addAction(MainWindow.instance.connectAction);
        menu.addAction(MainWindow.instance.disconnectAction);

        menu.addSeparator();

        menu.addAction(MainWindow.instance.startThreadAction);
        menu.addAction(MainWindow.instance.stopThreadAction);
        menu.addAction(MainWindow.instance.restartThreadAction);

        menu.addSeparator();

        menu.addAction(MainWindow.instance.clearOutputAction);
        menu.addAction(MainWindow.instance.clearThreadsAction);
        menu.addAction(MainWindow.instance.showLogAction);

        menu.addAction(MainWindow.instance.refreshThreadsAction);
        
        menu.addSeparator();

        menu.addAction(MainWindow.instance.optionsAction);
        
        return menu;
    }

    private ActionMenu createWindowMenu() {
        
        ActionMenu menu = new ActionMenu("Window", KeyEvent.VK_W, getFont());

        // Each time the menu opens, the listener passes it to the desktop's populateWindowMenu, so
        // its entries can reflect the windows open at that moment.
        menu.addMenuListener(new WindowMenuListener());
        
        menu.addAction(MainWindow.instance.nextWindowAction);
        menu.addAction(MainWindow.instance.previousWindowAction);
        menu.addAction(MainWindow.instance.closeCurrentWindowAction);

        menu.addSeparator();
        
        // Cascading, tiling and window-list actions belong to the desktop rather than to
        // MainWindow itself.
        DesktopManager desktop = MainWindow.getMainWindow().getDesktop();

        menu.addAction(desktop.cascadeAction);
        menu.addAction(desktop.tileHorizontalAction);
        menu.addAction(desktop.tileVerticalAction);
        menu.addAction(desktop.closeAllAction);

        menu.addSeparator();
        
        menu.addAction(desktop.windowsAction);

        return menu;
    }
    
    private class WindowMenuListener implements MenuListener {
        
        public void menuSelected(MenuEvent e) {
            MainWindow.instance.getDesktop().populateWindowMenu((ActionMenu) e.getSource());
        }
        
        public void menuCanceled(MenuEvent e) { }
        
        public void menuDeselected(MenuEvent e) { }
    }

    private ActionMenu createHelpMenu() {

        ActionMenu menu = new ActionMenu("Help", KeyEvent.VK_H, getFont());
        
        menu.addAction(MainWindow.instance.aboutAction);
        
        return menu;
    }
}
