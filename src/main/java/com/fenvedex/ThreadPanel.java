/*
 * Shows tool threads in a vertical split pane. The upper list holds ToolThread objects, and the
 * lower list shows the log lines of whichever thread is selected. The lower list's model does not
 * copy the log; it keeps only a row count and reads rows directly from the selected thread. For
 * that reason, every change of selection or log length must go through updateOutputRange so the
 * count is resynchronised and the list is notified. addThread registers callbacks that move log
 * and finish notifications onto the Swing event thread, and ThreadActions supplies the copy,
 * delete and stop behaviour reached through getActions.
 */
package com.fenvedex;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A split pane panel used for accumulated output of tool threads.
 * 
 */
public class ThreadPanel extends JPanel implements ThreadView {

    private MainWindow mainWindow;

    private int pendingIndex;

    private JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    /**
     * Holds ToolThread objects in the order they were added; the renderer draws each one with a
     * running or stopped icon.
     */
    private DefaultListModel threadModel = new DefaultListModel();
    private JList threadList = new JList(threadModel);
    private OutputListModel outputModel = new OutputListModel(this);
    private JList outputList = new JList(outputModel);

    private ObjectAction threadActions = new ThreadActions();
    private ThreadPopupListener popupListener = new ThreadPopupListener(this);
    private ActionMenu rootsMenu;

    public ThreadPanel(MainWindow owner) {
        
        super();

        setLayout(new BorderLayout());

        splitPane.setRequestFocusEnabled(false);
        this.add(splitPane, BorderLayout.CENTER);

        mainWindow = owner;

        // A prototype value lets JList size its cells from one sample instead of measuring every
        // row.
        threadList.setPrototypeCellValue("dummy");

        JPanel threadPane = new JPanel();
        threadPane.setLayout(new BorderLayout());
        JLabel threadsLabel = new JLabel("Threads");
        threadsLabel.setBorder(ColorScheme.getLabelBorder());
        threadPane.add(threadsLabel, BorderLayout.NORTH);
        threadPane.add(new JScrollPane(threadList), BorderLayout.CENTER);
        splitPane.setTopComponent(threadPane);

        threadList.setCellRenderer(new DefaultListCellRenderer() {

            private ImageIcon runningIcon;

            private ImageIcon stoppedIcon;

            {
                runningIcon = IconLoader.loadIcon("running.gif");
                stoppedIcon = IconLoader.loadIcon("stopped.gif");
            }

            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {

                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                // Values that are not threads keep the default label with no icon; the label text
                // comes from the value's toString.
                if (value instanceof ToolThread) {

                    if (((ToolThread) value).isRunning()) {
                        label.setIcon(runningIcon);
                    } else {
                        label.setIcon(stoppedIcon);
                    }
                }

                return label;
            }
        });

        threadList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {

                // Whenever the thread selection changes, the output rows are recounted for the new
                // thread. Any output selection left from the previous thread is dropped, and the
                // view scrolls back to the top.
                outputModel.updateOutputRange(false);
                outputList.getSelectionModel().clearSelection();
                outputList.ensureIndexIsVisible(0);
            }
        });

        outputList.setPrototypeCellValue("dummy");

        JPanel outputPane = new JPanel();
        outputPane.setLayout(new BorderLayout());
        JLabel outputLabel = new JLabel("Output");
        outputLabel.setBorder(ColorScheme.getLabelBorder());
        outputPane.add(outputLabel, BorderLayout.NORTH);
        outputPane.add(new JScrollPane(outputList), BorderLayout.CENTER);
        splitPane.setBottomComponent(outputPane);

        // The same popup listener is attached to the panel and to both lists, so a right-click
        // anywhere opens the Roots menu.
        addMouseListener(popupListener);
        threadList.addMouseListener(popupListener);
        outputList.addMouseListener(popupListener);

        splitPane.setDividerLocation(240);

        doLayout();

        owner.registerFocusComponent(this, true);
    }

    public void refresh() {
        updateRowHeight();
        doLayout();
    }
    
    public void refreshFonts() {
        
        updateRowHeight();

        Style style = ValueCodec.getInstance().getLeftTabStyle();
        style.applyToTree(threadList);
        style.applyToTree(outputList);
        
        ColorScheme.applyFont(this, ValueCodec.getInstance().getLeftTabStyle().getFont());
    }
    
    /**
     * Row height is the style font's line height plus 2 pixels, so a 15-pixel font gives both
     * lists 17-pixel rows. getGraphics returns null while the main window is not displayable, and
     * in that case the heights are left unchanged.
     */
    private void updateRowHeight() {
        
        if (mainWindow != null) {
            Graphics g = MainWindow.getMainWindow().getGraphics();
            if (g != null) {
                int height = g.getFontMetrics(ValueCodec.getInstance().getLeftTabStyle().getFont()).getHeight() + 2;
                threadList.setFixedCellHeight(height);
                outputList.setFixedCellHeight(height);
            }
        }
    }

    /**
     * Registers two callbacks on the thread, then appends and selects it. Selecting it fires the
     * selection listener, which shows its output.
     */
    public void addThread(final ToolThread toolThread) {

        toolThread.invokeOnLogChange(new Runnable() {

            public void run() {

                // The work is posted with invokeLater so the list models are only touched on the
                // Swing event thread, whichever thread reports the log change.
                SwingUtilities.invokeLater(new Runnable() {

                    private int updateCount = 0;

                    public void run() {

                        int index = threadModel.indexOf(toolThread);
                        if (index >= 0) {
                            // Putting the same element back makes the model fire a change event,
                            // so the row repaints and can switch between the running and stopped
                            // icons.
                            threadModel.set(index, toolThread);
                        }

                        // Only the thread being viewed needs its output recounted; the list is
                        // then scrolled to the newest line.
                        if (getSelectedThread() == toolThread) {

                            outputModel.updateOutputRange(false);
                            outputList.ensureIndexIsVisible(outputModel.getSize() - 1);
                        }
                    }
                });
            }
        });

        toolThread.invokeOnFinish(new Runnable() {

            public void run() {

                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {

                        mainWindow.update(31);
                    }
                });
            }
        });

        threadModel.addElement(toolThread);
        threadList.setSelectedIndex(threadModel.getSize() - 1);
    }

    public void clear() {
        threadModel.clear();
        // Once the model is emptied nothing is selected, so this call reports every output row as
        // removed.
        outputModel.updateOutputRange(false);
    }

    ToolThread getSelectedThread() {
        return (ToolThread) threadList.getSelectedValue();
    }

    static class ThreadPopupListener extends MouseAdapter {

        private final ThreadPanel threadPanel;

        ThreadPopupListener(ThreadPanel threadPanel) {
            this.threadPanel = threadPanel;
        }

        public void mousePressed(MouseEvent e) {

            // isMetaDown is also true for a right-button press, so the menu opens on press even on
            // platforms where the popup trigger is reported only on release.
            if (e.isPopupTrigger() || e.isMetaDown()) {

                Point point = e.getPoint();
                // The point is converted from the clicked component's coordinates to screen
                // coordinates before it is passed to showPopupMenu.
                SwingUtilities.convertPointToScreen(point, (Component) e.getSource());

                threadPanel.threadList.requestFocus();
                threadPanel.mainWindow.showPopupMenu(threadPanel.getRootsMenu(), point);
            }
        }
    }

    public ActionMenu getRootsMenu() {
        
        // The menu is built once on first use and then reused. MainWindow.instance must already
        // be set by then.
        if (rootsMenu == null) {
        	
            rootsMenu = new ActionMenu("Roots", 0, null);
            
            rootsMenu.addAction(MainWindow.instance.startThreadAction);
            rootsMenu.addSeparator();
            
            rootsMenu.addAction(MainWindow.instance.stopThreadAction);
            rootsMenu.addAction(MainWindow.instance.restartThreadAction);
            rootsMenu.addSeparator();
            
            rootsMenu.addAction(MainWindow.instance.clearOutputAction);
            rootsMenu.addAction(MainWindow.instance.clearThreadsAction);
            rootsMenu.addAction(MainWindow.instance.showLogAction);
            
            rootsMenu.addSeparator();
            
            rootsMenu.addAction(MainWindow.instance.refreshThreadsAction);
            // Delete and Copy reuse the Edit menu's action objects, with labels that describe
            // their effect in this panel.
            rootsMenu.addActionWithText(MainWindow.instance.deleteAction, "Delete Thread");
            rootsMenu.addActionWithText(MainWindow.instance.copyAction, "Copy Selected Output");
        }
        
        return rootsMenu;
    }

    public ObjectAction getActions() {
        return threadActions;
    }

    class ClipboardCallback implements ClipboardOwner {

        public void lostOwnership(Clipboard clipboard, Transferable contents) {
            // Uninteresting.
        }
    }

    private class ThreadActions extends ObjectAction {

        public boolean canCut() {
            // Enabled only when this panel is the active view and at least one output row is
            // selected.
            return (mainWindow.getActiveView() == ThreadPanel.this && outputList.getSelectedIndex() >= 0);
        }

        public void copyToClipboard() {

            if (getSelectedThread() == null) {
                return;
            }

            // Each selected output row is appended with a trailing newline. If the text exceeds
            // 16384 characters, an error dialog is shown and nothing is copied; for example, 300
            // rows of 60 characters give 18300 characters and are refused.
            StringBuffer selection = new StringBuffer(4096);
            Object[] selectedValues = outputList.getSelectedValues();
            for (int i = 0; i < selectedValues.length; i++) {
                selection.append(selectedValues[i] + "\n");
            }

            if (selection.length() > 16384) {
                JOptionPane.showMessageDialog(mainWindow.getMainWindow(), "Selected output is too large for Copy.",
                        "Output Copy Error", JOptionPane.ERROR_MESSAGE);
                return;
            }

            ThreadPanel.this.getToolkit().getSystemClipboard().setContents(new StringSelection(selection.toString()),
                    new ClipboardCallback());
        }

        /**
         * Deletion is allowed only when at least one thread is selected and none of the selected
         * threads is running.
         */
        public boolean canDelete() {
            Object[] selectedValues = threadList.getSelectedValues();
            if (selectedValues == null || selectedValues.length == 0) {
                return false;
            }
            for (int i = selectedValues.length; i-- > 0;) {
                if (((ToolThread) selectedValues[i]).isRunning()) {
                    return false;
                }
            }
            return true;
        }

        public void delete() {

            int[] selectedIndices = threadList.getSelectedIndices();
            if (selectedIndices == null || selectedIndices.length <= 0) {
                return;
            }

            // Indices are walked from last to first so that removing a row does not shift the rows
            // still waiting to be processed. Running threads are skipped and stay in the list.
            for (int i = selectedIndices.length; i-- > 0;) {
                int index = selectedIndices[i];

                ToolThread toolThread = (ToolThread) threadModel.get(index);
                if (!toolThread.isRunning()) {
                    toolThread.execute();
                    threadModel.remove(index);
                }
            }

            // Reselects the row at the first selected position, clamped to the new end: removing
            // rows 2 and 3 of 5 leaves 3 rows and selects index 2. An empty list gives -1, so the
            // output is cleared instead.
            int newIndex = Math.min(selectedIndices[0], threadModel.getSize() - 1);
            if (newIndex >= 0) {
                threadList.setSelectedIndex(newIndex);
            } else {
                outputModel.updateOutputRange(false);
            }
        }

        /**
         * The opposite test to canDelete: true only when every selected thread is still running.
         */
        public boolean canShowDetails() {
            Object[] selectedValues = threadList.getSelectedValues();
            if (selectedValues == null || selectedValues.length == 0) {
                return false;
            }
            for (int i = selectedValues.length; i-- > 0;) {
                if (!((ToolThread) selectedValues[i]).isRunning()) {
                    return false;
                }
            }
            return true;
        }

        public void showDetails() {
            // Asks for confirmation first. JOptionPane's YES_OPTION and OK_OPTION share the value
            // 0, so answering Yes proceeds and any other answer returns.
            if (ColorScheme.showConfirmDialog(mainWindow.getMainWindow(),
                    "Are you sure you want to stop the selected thread[s] ?", "Thread Stopping",
                    JOptionPane.YES_NO_OPTION, 3) != JOptionPane.OK_OPTION) {
                return;
            }

            Object[] selectedValues = threadList.getSelectedValues();
            for (int i = selectedValues.length; i-- > 0;) {
                ((ToolThread) selectedValues[i]).execute();
            }
        }
    }

    /**
     * A list model that stores no rows. size mirrors the selected thread's log length as of the
     * last updateOutputRange, and getElementAt reads the log directly, so rows may only be
     * requested while a thread is selected.
     */
    static class OutputListModel extends AbstractListModel {

        private final ThreadPanel threadPanel;

        int size;

        OutputListModel(ThreadPanel threadPanel) {
            this.threadPanel = threadPanel;
        }

        public int getSize() {
            return size;
        }

        public Object getElementAt(int index) {
            return threadPanel.getSelectedThread().getLog().get(index);
        }

        /**
         * Tells the list how the cached size differs from the log's current size. With size 5 and
         * an 8-line log, it reports rows 0 to 4 changed, adds rows 5 to 7 and stores 8; with
         * setToEnd, only the last old row, 4, is reported changed. With no thread selected, every
         * row is reported removed and size becomes 0.
         */
        void updateOutputRange(boolean setToEnd) {

            ToolThread selectedThread = threadPanel.getSelectedThread();
            if (selectedThread == null) {
                if (size > 0) {
                    fireIntervalRemoved(threadPanel.outputList, 0, size - 1);
                }
                size = 0;
                return;
            }

            int currentSize = selectedThread.getLog().size();
            fireContentsChanged(threadPanel.outputList, setToEnd ? size - 1 : 0, size - 1);
            if (size < currentSize) {
                fireIntervalAdded(threadPanel.outputList, size, currentSize - 1);
            } else if (currentSize < size) {
                fireIntervalRemoved(threadPanel.outputList, currentSize, size - 1);
            }

            size = currentSize;
        }
    }

    public void onDeactivate() {
    }

    public void deselectAll() {
        outputList.getSelectionModel().clearSelection();
    }
}
