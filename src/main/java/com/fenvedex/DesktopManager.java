/*
 * Holds the ContentFrames, arranges them by cascading or tiling, closes them, lists them in the
 * window menu and reacts to their events. handleAction dispatches the MenuAction fields by
 * identity, and layout work is bracketed by MainWindow's beginUpdate and endUpdate. The cascade
 * position lives in two fields shared by cascade and cascadeFrame, which the ContentFrame
 * constructor also calls, so new frames continue the staircase. As the frames'
 * InternalFrameListener it swaps their icons, moves focus to the content and clears the main
 * window's active content when its frame closes.
 */
package com.fenvedex;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyVetoException;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

public class DesktopManager extends JDesktopPane implements
    InternalFrameListener, FrameEventHandler {

    public MenuAction cascadeAction =
        new MenuAction("Cascade", KeyEvent.VK_C, null, "cascade",
            "Arrange the windows as overlapping tiles", this);
    public MenuAction tileHorizontalAction =
        new MenuAction("Tile Horizontally", KeyEvent.VK_H, null, "tile_h",
            "Arrange the windows as horizontal, nonoverlapping tiles", this);
    public MenuAction tileVerticalAction =
        new MenuAction("Tile Vertically", KeyEvent.VK_V, null, "tile_v",
            "Arrange the windows as vertical, nonoverlapping tiles", this);
    public MenuAction closeAllAction =
        new MenuAction("Close All", KeyEvent.VK_L, null, "close_all",
            "Close all open windows", this);
    public MenuAction windowsAction =
        new MenuAction("Windows...", KeyEvent.VK_W, null, "windows",
            "Manage the currently open windows", this);

    /**
     * Actions are matched by reference against the fields above, so only these instances are
     * handled.
     */
    public void handleAction(MenuAction action) {
        if (action == cascadeAction) {
            cascade();
        } else if (action == tileHorizontalAction) {
            tile(true);
        } else if (action == tileVerticalAction) {
            tile(false);
        } else if (action == closeAllAction) {
            closeAll();
        } else if (action == windowsAction) {
            new WindowsDialog(MainWindow.getMainWindow(), true).show();
        }
    }

    /**
     * The windows dialog is always available; every other action needs at least one frame.
     */
    public boolean isActionEnabled(MenuAction action) {
        if (action == windowsAction) {
            return true;
        }
        return getAllFrames().length > 0;
    }

    /** Tile the JInternalFrames horizontally or vertically. */
    public void tile(boolean horizontal) {
        tileFrames(getAllFrames(), horizontal);
    }

    /** Tile the JInternalFrames horizontally or vertically. */
    public void tileFrames(Object[] frames, boolean horizontal) {
        int nFrames = frames.length;
        if (nFrames == 0)
            return;
        MainWindow.instance.beginUpdate();

        // near-square grid; the first rows get one frame less when cells are left over
        int rows = (int) Math.sqrt(nFrames);
        int cols = rows;
        for (int ii = 0; ii < 2; ii++) {
            if (rows * cols < nFrames) {
                cols++;
            }
        }
        if (rows * cols < nFrames) {
            rows++;
        }
        int spaces = rows * cols - nFrames;
        int colsWithoutSpaces = cols - 1;
        Dimension size = getSize();
        // In horizontal mode the bands run along x and frames in a band stack along y; vertical
        // mode swaps the axes.
        int w = horizontal ? size.width : size.height;
        int h = horizontal ? size.height : size.width;

        int r = 0;

        for (int y = 0; y < rows; y++) {
            // Integer division makes the bands abut with no gaps: a width of 1000 over 3 bands
            // gives edges 0, 333, 666, 1000.
            int s1 = y * w / rows;
            int s2 = (y + 1) * w / rows;
            int height = s2 - s1;
            // From this band on, each band holds one more frame.
            if (y == spaces) {
                colsWithoutSpaces++;
            }
            for (int xx2 = 0; xx2 < colsWithoutSpaces; xx2++) {
                JInternalFrame f = (JInternalFrame) frames[r++];
                try {
                    // A vetoed selection is ignored.
                    f.setSelected(true);
                } catch (java.beans.PropertyVetoException e2) {
                }
                try {
                    // An iconified or maximized frame is restored first so it is shown at the tile
                    // bounds set below.
                    if (!f.isClosed()) {
                        if (f.isIcon()) {
                            f.setIcon(false);
                        } else if (f.isMaximum()) {
                            f.setMaximum(false);
                        }
                    }
                } catch (java.beans.PropertyVetoException e2) {
                }

                int r1 = xx2 * h / colsWithoutSpaces;
                int r2 = (xx2 + 1) * h / colsWithoutSpaces;
                int width = r2 - r1;
                if (horizontal) {
                    f.setBounds(s1, r1, height, width);
                } else {
                    f.setBounds(r1, s1, width, height);
                }
            }
        }
        MainWindow.instance.endUpdate();
    }

    /**
     * Per-frame step of the cascade staircase.
     */
    static final int cascadeOffsetY = 20;

    static final int cascadeOffsetX = 24;
    /**
     * Top-left corner for the next cascaded frame; kept between calls and reset only by cascade.
     */
    private int cascadeY;
    private int cascadeX;

    /** Cascade all internal frames */
    public void cascade() {
        MainWindow.instance.beginUpdate();
        cascadeY = 0;
        cascadeX = 0;

        JInternalFrame allFrames[] = getAllFrames();

        // Walks the array from the end, so the last frame in it gets the top-left corner.
        for (int i = allFrames.length; i-- > 0;) {
            try {
                JInternalFrame f = allFrames[i];
                if (!f.isClosed()) {
                    if (f.isIcon()) {
                        f.setIcon(false);
                    } else if (f.isMaximum()) {
                        f.setMaximum(false);
                    }
                }
            } catch (java.beans.PropertyVetoException e2) {
            }
            cascadeFrame(allFrames[i]);
        }
        MainWindow.instance.endUpdate();
    }

    /**
     * Each frame gets 70% of the desktop, and each axis wraps to 0 on its own when the frame would
     * reach the edge: on a 1000x800 desktop frames are 700x560, X resets at 312 and Y at 240.
     */
    void cascadeFrame(JInternalFrame f) {
        Dimension s = getSize();
        int w = (s.width * 7) / 10;
        int h = (s.height * 7) / 10;
        if (cascadeX + w >= s.width)
            cascadeX = 0;
        if (cascadeY + h >= s.height)
            cascadeY = 0;

        f.setBounds(cascadeX, cascadeY, w, h);
        cascadeX += cascadeOffsetX;
        cascadeY += cascadeOffsetY;
    }

    /** Close all internal frames */
    public void closeAll() {
        MainWindow.instance.beginUpdate();
        JInternalFrame allFrames[] = getAllFrames();
        for (int i = allFrames.length; i-- > 0;) {
            try {
                allFrames[i].setClosed(true);
            } catch (java.beans.PropertyVetoException e) {
                System.out.println("VETO");
            }
        }
        MainWindow.instance.endUpdate();
    }

    public void populateWindowMenu(JMenu windowMenu) {
        // remove existing content from window menu
        int i = windowMenu.getItemCount() - 1;
        while (i-- > 0) {
            JMenuItem item = windowMenu.getItem(i);
            if (item == windowMenu || item == null) {
                break;
            }
            windowMenu.remove(i);
        }

        JInternalFrame[] frames = this.getAllFrames();
        Font font = ColorScheme.getMenuFont();
        for (int frameIndex = 0; frameIndex < frames.length; frameIndex++) {
            // Assumes every frame on this desktop is a ContentFrame.
            final ContentFrame frame = (ContentFrame) frames[frameIndex];
            String num = Integer.toString(frameIndex + 1);
            String text =
                frame.fitText(frame.getMenuText(), getGraphics(),
                        font, 400);
            JMenuItem item = new JMenuItem(num + " " + text);
            // Entries are inserted in order just after the separator.
            windowMenu.insert(item, ++i);
            // The mnemonic is only the first digit, so frame 12 shares '1' with frame 1.
            item.setMnemonic(num.charAt(0));
            item.setIcon(IconLoader.getWindowIcon());
            item.setMargin(ActionMenuItem.menuMargin);
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        frame.setSelected(true);
                    } catch (PropertyVetoException ex) {
                    }
                }

            });
        }
    }

    public void deselectFirst() {
        JInternalFrame frames[] = getAllFrames();
        if (frames.length > 0) {
            try {
                frames[0].setSelected(false);
            } catch (java.beans.PropertyVetoException e) {
            }
        }
    }

    public void refreshAll() {
        JInternalFrame[] frames = getAllFrames();
        for (int i = frames.length; i-- > 0;) {
            ((ContentFrame) frames[i]).content.refresh();
        }
    }

    public void applyStyleToAll() {
        JInternalFrame[] frames = getAllFrames();
        for (int i = frames.length; i-- > 0;) {
            ((ContentFrame) frames[i]).applyStyle();
        }
    }

    public void internalFrameOpened(InternalFrameEvent evt) {
    }

    public void internalFrameClosing(InternalFrameEvent evt) {
    }

    /**
     * Clears the main window's active content only if it belongs to the frame that closed.
     */
    public void internalFrameClosed(InternalFrameEvent evt) {
        ContentFrame frame = (ContentFrame) evt.getSource();
        if (MainWindow.instance.getActiveContent() == frame.content) {
            MainWindow.instance.clearActiveContent();
        }
    }

    public void internalFrameIconified(InternalFrameEvent evt) {
    }

    public void internalFrameDeiconified(InternalFrameEvent evt) {
    }

    /**
     * Switches to the focused icon and gives keyboard focus to the content.
     */
    public void internalFrameActivated(InternalFrameEvent evt) {
        ContentFrame frame = (ContentFrame) evt.getSource();
        frame.setIconImage(true);
        ((Component) frame.content).requestFocus();
    }

    public void internalFrameDeactivated(InternalFrameEvent evt) {
        ContentFrame frame = (ContentFrame) evt.getSource();
        frame.setIconImage(false);
    }

}
