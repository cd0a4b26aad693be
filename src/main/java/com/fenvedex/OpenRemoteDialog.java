/*
 * Dialog that opens a remote database. Host, port, security, user name and password come from a
 * ConnectionPanel, the path from a PathPanel, and the read-only flag from a check box. When Open
 * is pressed, the path is normalized and saved in AppSettings under a key for the host, an
 * objectdb or objectdbs URL is built, and the request goes to the main window. The dialog closes
 * only if that open succeeds. All other actions go to BaseDialog, and dispose also closes the
 * connection panel.
 */
package com.fenvedex;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class OpenRemoteDialog extends BaseDialog {

    public OpenRemoteDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // The path panel gets the connection panel before the saved path is restored.
        pathPanel.setConnectionPanel(connectionPanel);

        // The key is per host and uses the host shown when the dialog is created; if nothing is
        // saved, the path panel keeps its default.
        String savedRemotePath = (String) AppSettings.getInstance()
                .getAttribute("remotePath#" + connectionPanel.getHost());
        if (savedRemotePath != null) {
            pathPanel.setPath(savedRemotePath);
        }

        // Places the dialog 100 px right of and below the parent's top-left corner, or at (100,
        // 100) with no parent.
        Point parentLocation = (getParent() != null) ? getParent().getLocation() : new Point(0, 0);
        setLocation(100 + parentLocation.x, 100 + parentLocation.y);

        // The dialog handles both buttons itself, and actionPerformed tells them apart by event
        // source.
        openButton.addActionListener(this);
        cancelButton.addActionListener(this);
    }

    public void dispose() {
        // The connection panel is closed before the window is released.
        connectionPanel.close();
        super.dispose();
    }

    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() == openButton) {
            String host = connectionPanel.getHost();
            String port = connectionPanel.getPort();
            boolean secure = connectionPanel.isSecure();
            String userName = connectionPanel.getUserName();
            String password = connectionPanel.getPassword();
            String path = pathPanel.getPath();

            // Ensures a leading slash: "db/test.odb" becomes "/db/test.odb", and an empty path
            // becomes "/".
            if (path.length() == 0 || path.charAt(0) != '/') {
                path = "/" + path;
            }

            // The path is saved before the open attempt, so it is remembered even when opening
            // fails.
            AppSettings.getInstance().setAttribute("remotePath#" + host, path);
            AppSettings.saveInstance();

            String url = secure ? "objectdbs://" : "objectdb://";
            url += host + ":" + port;
            url += path;
            boolean readOnly = readOnlyBox.isSelected();

            // With no main window, or if openDatabase returns false, the dialog stays open so the
            // user can correct the input.
            if (MainWindow.instance != null
                    && MainWindow.instance.openDatabase(url, readOnly, userName, password, false)) {
                dispose();
            }
        } else {
            // Cancel and any other source go to BaseDialog.
            super.actionPerformed(evt);
        }
    }

    /**
     * Builds the grid: the connection panel, path panel and read-only box stacked in column 0, and
     * the Open and Cancel buttons stacked in their own panel anchored to the top.
     */
    private void initComponents() {
        connectionPanel = new ConnectionPanel();
        pathPanel = new PathPanel();
        JPanel buttonPanel = new JPanel();
        openButton = new JButton();
        cancelButton = new JButton();
        readOnlyBox = new JCheckBox();
        GridBagConstraints gridBagConstraints1;
        getContentPane().setLayout(new GridBagLayout());
        // With DO_NOTHING_ON_CLOSE, the window's close button does not dispose the dialog on its
        // own.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setTitle("Open Remote Database");
        setBackground((Color) UIManager.getDefaults().get("Panel.background"));
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = GridBagConstraints.NORTH;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        gridBagConstraints1.insets = new Insets(12, 12, 0, 0);
        getContentPane().add(connectionPanel, gridBagConstraints1);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(16, 12, 0, 0);
        getContentPane().add(pathPanel, gridBagConstraints1);

        buttonPanel.setLayout(new GridBagLayout());

        openButton.setText("Open");
        openButton.setFocusPainted(false);
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        buttonPanel.add(openButton, gridBagConstraints1);

        cancelButton.setText("Cancel");
        cancelButton.setFocusPainted(false);
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(8, 0, 0, 0);
        buttonPanel.add(cancelButton, gridBagConstraints1);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.anchor = GridBagConstraints.NORTH;
        gridBagConstraints1.insets = new Insets(12, 16, 0, 12);
        getContentPane().add(buttonPanel, gridBagConstraints1);

        readOnlyBox.setText("Read Only");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(8, 12, 12, 0);
        getContentPane().add(readOnlyBox, gridBagConstraints1);

        // pack runs before the constructor sets the location, so the dialog already has its
        // preferred size.
        pack();
    }

    JButton cancelButton;
    JButton openButton;
    JCheckBox readOnlyBox;
    ConnectionPanel connectionPanel;
    PathPanel pathPanel;
}
