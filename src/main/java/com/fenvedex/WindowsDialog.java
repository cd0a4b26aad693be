/*
 * A dialog that lists the desktop's internal frames and lets the user close, tile or activate the
 * selected ones. The list is loaded from the desktop when the dialog is built and is reloaded only
 * after frames are closed. valueChanged keeps each button's enabled state in step with how many
 * frames are selected. Every button, and a double-click on the list, is handled by
 * actionPerformed. Tiling, Activate and OK dispose the dialog, while closing frames leaves it open
 * for further actions.
 */
package com.fenvedex;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyVetoException;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class WindowsDialog extends BaseDialog implements ListSelectionListener, MouseListener {
    
    JButton activateButton;
    JButton closeWindowsButton;
    JButton okButton;
    JButton tileHorizontalButton;
    JButton tileVerticalButton;
    JList windowList;
    
    public WindowsDialog(Frame parent, boolean modal) {
        
        super(parent, modal);

        initComponents();

        // Without a main window the list stays empty, and valueChanged then disables every action
        // button except OK.
        if (MainWindow.instance != null) {
            windowList.setListData(MainWindow.instance.getDesktop().getAllFrames());
        }
      
        // Called once directly, with no event, to set the initial button state before any listener
        // is registered; the event argument is not read.
        valueChanged(null);
        
        windowList.addMouseListener(this);
        windowList.addListSelectionListener(this);
        okButton.addActionListener(this);
        activateButton.addActionListener(this);
        tileHorizontalButton.addActionListener(this);
        tileVerticalButton.addActionListener(this);
        closeWindowsButton.addActionListener(this);
    }
    
    public void actionPerformed(ActionEvent e) {
        
        DesktopManager desktop = MainWindow.instance != null ? MainWindow.instance.getDesktop() : null;
        
        // The selection is captured before acting, because closing frames and reloading the list
        // would change it.
        Object[] selected = windowList.getSelectedValues();
        
        Object source = e.getSource();
        if (source == okButton) {
            
            dispose();
            
        } else if (source == closeWindowsButton) {
            
            // Remembers the first selected index so a nearby row can be reselected after the list
            // is reloaded.
            int index = windowList.getSelectedIndex();
            
            // Frames are closed from last to first. A frame that vetoes closing is left open, and
            // the remaining frames are still tried.
            for (int j = selected.length; j-- > 0; ) {
                try {
                    ((ContentFrame) selected[j]).setClosed(true);
                } catch (PropertyVetoException exc) { }
            }
            
            // The list is reloaded from the desktop so closed frames drop out, and the selection
            // is clamped to the new end: with index 4 and 3 frames left, index 2 is selected.
            windowList.setListData(desktop.getAllFrames());
            windowList.setSelectedIndex(Math.min(index, windowList.getModel().getSize() - 1));
            
        } else if (source == tileHorizontalButton) {
            
            // The boolean picks horizontal (true) or vertical (false) tiling, applied only to the
            // selected frames.
            desktop.tileFrames(selected, true);
            dispose();
            
        } else if (source == tileVerticalButton) {
            
            desktop.tileFrames(selected, false);
            dispose();
            
        } else if (source == activateButton) {
            
            // A veto leaves the frame unselected, but the dialog is closed either way.
            try {
                ((ContentFrame) windowList.getSelectedValue()).setSelected(true);
            } catch (PropertyVetoException exc) { }
            dispose();
            
        } else {
            // Other sources go to BaseDialog's handler.
            super.actionPerformed(e);
        }
    }

    public void valueChanged(ListSelectionEvent e) {

        int count;
        try {
            // Any exception while reading the selection counts as nothing selected.
            count = windowList.getSelectedValues().length;
        } catch (Exception exc) {
            count = 0;
        }
        
        // Close needs at least one frame, tiling needs at least two, and Activate needs exactly
        // one. With 2 frames selected, Close and both tile buttons are enabled and Activate is
        // disabled.
        closeWindowsButton.setEnabled(count > 0);
        tileHorizontalButton.setEnabled(count > 1);
        tileVerticalButton.setEnabled(count > 1);
        
        activateButton.setEnabled(count == 1);
    }

    public void mousePressed(MouseEvent e) {
        
        if (e.getClickCount() == 2) {
            
            // locationToIndex returns the nearest row, and -1 only for an empty list, so this
            // check only skips empty lists. The frame that gets activated is the one currently
            // selected.
            if (windowList.locationToIndex(e.getPoint()) >= 0) {
                actionPerformed(new ActionEvent(activateButton, 0, null));
            }
        }
    }

    public void mouseClicked(MouseEvent e) { }

    public void mouseEntered(MouseEvent e) { }

    public void mouseExited(MouseEvent e) { }

    public void mouseReleased(MouseEvent e) { }
    
    private void initComponents() {
        
        GridBagConstraints gridBagConstraints;
        
        javax.swing.JScrollPane jScrollPane1 = new javax.swing.JScrollPane();
        windowList = new javax.swing.JList();
        activateButton = new javax.swing.JButton();
        tileHorizontalButton = new javax.swing.JButton();
        tileVerticalButton = new javax.swing.JButton();
        closeWindowsButton = new javax.swing.JButton();
        okButton = new javax.swing.JButton();
        javax.swing.JPanel jPanel2 = new javax.swing.JPanel();

        getContentPane().setLayout(new java.awt.GridBagLayout());

        // Closing from the title bar does not dispose the dialog by itself.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Windows");
        setBackground((Color)javax.swing.UIManager.getDefaults().get("Panel.background"));
        jScrollPane1.setViewportView(windowList);

        gridBagConstraints = new java.awt.GridBagConstraints();
        // A gridheight of 0 is GridBagConstraints.REMAINDER, so the list spans every row down to
        // the last one, beside the button column. weightx 1 gives it all the extra width.
        gridBagConstraints.gridheight = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(12, 12, 12, 16);
        getContentPane().add(jScrollPane1, gridBagConstraints);

        activateButton.setMnemonic('A');
        activateButton.setText("Activate");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(12, 0, 0, 12);
        getContentPane().add(activateButton, gridBagConstraints);

        tileHorizontalButton.setMnemonic('H');
        tileHorizontalButton.setText("Tile Horizontally");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(8, 0, 0, 12);
        getContentPane().add(tileHorizontalButton, gridBagConstraints);

        tileVerticalButton.setMnemonic('V');
        tileVerticalButton.setText("Tile Vertically");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(8, 0, 0, 12);
        getContentPane().add(tileVerticalButton, gridBagConstraints);

        closeWindowsButton.setMnemonic('C');
        closeWindowsButton.setText("Close Windows");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(8, 0, 0, 12);
        getContentPane().add(closeWindowsButton, gridBagConstraints);

        okButton.setText("OK");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(8, 0, 0, 12);
        getContentPane().add(okButton, gridBagConstraints);

        // An empty panel with weighty 1 takes the spare vertical space, which keeps the buttons
        // packed at the top.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        getContentPane().add(jPanel2, gridBagConstraints);

        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // Centres a 600 by 300 dialog on the screen; on a 1920 by 1080 screen it is placed at
        // (660, 390).
        setBounds((screenSize.width-600)/2, (screenSize.height-300)/2, 600, 300);
    }
}
