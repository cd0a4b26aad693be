/*
 * Wraps a component that implements FrameContent in a scrollable, closable, maximizable internal
 * frame on a DesktopManager, and keeps the frame's title and icon in step with that content. The
 * constructor lays out and styles the frame, adds it to the desktop at the next cascade position,
 * maximizes it, shows it and only then fits the title, because fitting needs graphics. Titles are
 * shortened to the frame width by fitText, which DesktopManager also uses for its window menu.
 * Closing the frame closes the content and the query.
 */
package com.fenvedex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyVetoException;

import javax.jdo.Query;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class ContentFrame extends JInternalFrame {

    private JPanel contentPanel = new JPanel();
    /**
     * Set from the constructor's component, which must implement FrameContent or the cast throws
     * ClassCastException.
     */
    FrameContent content;
    /**
     * The content's title at construction, later looked up as an object id by isStale.
     */
    String contentId;

    Query query; /* This query might need to be closed at the end */

    public ContentFrame(DesktopManager desktop, Query query, Component c) {

        contentPanel.setLayout(new BorderLayout());
        Color bg = ValueCodec.getInstance().getGeneralTestStyle().getBackground();

        getContentPane().setLayout(new BorderLayout());
        JScrollPane scroll = new JScrollPane(c);
        contentPanel.add(scroll, BorderLayout.CENTER);
        getContentPane().add(contentPanel, BorderLayout.CENTER);

        content = (FrameContent) c;
        contentId = content.getTitle();
        ColorScheme.setupScrollPane(c, scroll);
        // Must follow the assignment of content, since applyStyle also styles the content.
        applyStyle();
        contentPanel.setBackground(bg);
        scroll.getViewport().setBackground(bg);

        this.query = query;

        setClosable(true);
        setMaximizable(true);
        setIconifiable(true);
        setResizable(true);
        setIconImage(true);

        // The frame is added before cascadeFrame because placement reads the desktop's size and
        // advances its shared cascade position.
        desktop.add(this);

        desktop.cascadeFrame(this);

        // A vetoed maximize is ignored and the frame keeps its cascade bounds.
        try {
            setMaximum(true);
        } catch (PropertyVetoException ex) {
        }

        this.addInternalFrameListener(desktop);
        this.setVisible(true);
        c.requestFocus();

        // Set again here, after setVisible, so getGraphics is no longer null and the title is
        // fitted to the real width.
        setTitle(content.getTitle());
        addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent e) {
                // Refits from the content's full title rather than the stored one, which may
                // already be shortened.
                setTitle(content.getTitle());
                repaint(); // trigger title repaint in case its size decreased
            }
        });

        addInternalFrameListener(new InternalFrameAdapter() {

            @Override
            public void internalFrameClosed(InternalFrameEvent e) {
                // Exceptions are swallowed so a failing close does not escape the listener; if
                // content.close throws, the query is not closed.
                try {
                    content.close();
                    if (ContentFrame.this.query != null) {
                        ContentFrame.this.query.closeAll();
                    }
                } catch (RuntimeException ex) {
                }

            }
        });
    }

    public void applyStyle() {
        Style style = ValueCodec.getInstance().getGeneralTestStyle();
        style.applyTo(this);
        style.applyTo(contentPanel);
        content.applyStyle();
    }

    /**
     * Walks up the parent chain to the enclosing frame; does nothing if the content is not inside
     * a ContentFrame.
     */
    public static void refreshTitle(FrameContent frameContent) {
        Component comp = (Component) frameContent;
        while (comp != null && !(comp instanceof ContentFrame)) {
            comp = comp.getParent();
        }
        if (comp != null) {
            ((ContentFrame) comp).setTitle(frameContent.getTitle());
            comp.repaint(); // trigger title repaint in case its size decreased
        }
    }

    /**
     * Closes the enclosing frame only when isStale reports its object gone; a veto is just
     * printed.
     */
    public static void closeFrameOf(FrameContent frameContent) {
        Component comp = (Component) frameContent;
        while (comp != null && !(comp instanceof ContentFrame)) {
            comp = comp.getParent();
        }
        if (comp != null) {
            ContentFrame frame = (ContentFrame) comp;
            if (frame.isStale()) {
                try {
                    frame.setClosed(true);
                } catch (java.beans.PropertyVetoException e) {
                    System.out.println("VETO");
                }
            }
        }
    }

    @Override
    public void setTitle(String t) {
        Font font =
            UIManager.getFont("InternalFrame.titleFont");
        // Before layout this can be zero or negative, and fitText then reduces any text to "...".
        int w = getSize().width - 80;
        // A content that renames itself while the frame is built (an extent) comes before the
        // frame has graphics; the constructor fits the title once the frame is shown.
        Graphics g = getGraphics();

        super.setTitle(g == null ? t : fitText(t, g, font, w));
    }

    /**
     * Collapses text between pairs of "=>" markers, then trims from the end; e.g.
     * "a=>bcdefghij=>k" has markers at 1 and 12, a gap of 11 over 7, so it becomes "a=> ... =>k".
     * A gap of 7 or less holds at most 5 characters and is left alone, since " ... " would not be
     * shorter.
     */
    String fitText(String t, Graphics g,
            Font font, int textWidth) {
        FontMetrics m = g.getFontMetrics(font);

        if (m.stringWidth(t) > textWidth) {
            int ix0 = -1;
            do {
                ix0 = t.indexOf("=>", ix0 + 1);
                if (ix0 < 0)
                    break;
                int ix1 = t.indexOf("=>", ix0 + 2);
                if (ix1 < 0)
                    break;
                if (ix1 - ix0 > 7)
                    t =
                        t.substring(0, ix0 + 2) + " ... "
                                + t.substring(ix1);
            } while (m.stringWidth(t) > textWidth);

            // Drops one character at a time until the text plus "..." fits; if nothing fits, the
            // result is "...".
            if (m.stringWidth(t) > textWidth) {
                while (t.length() > 0
                        && m.stringWidth(t + "...") > textWidth) {
                    t = t.substring(0, t.length() - 1);
                }
                t = t + "...";
            }
        }
        return t;
    }

    /**
     * DesktopManager passes true on activation and false on deactivation to switch icons.
     */
    public void setIconImage(boolean focused) {
        setFrameIcon(IconLoader.getIcon(content.getIconName(focused)));
    }

    String getMenuText() {
        return content.getMenuText();
    }

    /**
     * A null contentId is never stale; any Throwable from the lookup counts as stale.
     */
    public boolean isStale() {
        if (contentId != null)
            try {
                MainWindow.instance.getDatabase().getPersistenceManager().getObjectById(contentId, true);
            } catch (Throwable t) {
                return true;
            }
        return false;
    }

    public String toString() {
        return content.getTitle();
    }

}
