/*
 * Lets the user type a database path or pick one from the server's files. Browse reads the
 * connection details from the connection panel, builds the whole remote tree at once, and writes
 * the chosen node's absolute path into the text field.
 */
package com.fenvedex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * The path of a database on a server. Browse lists the server's files, through the connection
 * data of the connection panel, and takes the chosen file's path.
 */
public class PathPanel extends JPanel implements ActionListener {

	private JTextField pathField = new JTextField();

	private JButton browseButton = new JButton("Browse...");

	private ConnectionPanel connectionPanel;

	public PathPanel() {
		setLayout(new BorderLayout(6, 2));
		add(new JLabel("Database Path:"), BorderLayout.NORTH);
		add(pathField, BorderLayout.CENTER);
		add(browseButton, BorderLayout.EAST);
		browseButton.setFocusPainted(false);
		browseButton.addActionListener(this);
	}

	/**
	 * Must be called before Browse is pressed, because each press reads the connection details
	 * from this panel.
	 */
	public void setConnectionPanel(ConnectionPanel connectionPanel) {
		this.connectionPanel = connectionPanel;
	}

	public void setPath(String path) {
		pathField.setText(path);
	}

	public String getPath() {
		return pathField.getText().trim();
	}

	public void actionPerformed(ActionEvent e) {
		File root;
		try {
			// A port that is not a number fails parseInt here and is reported in the same error
			// dialog as a failed connection.
			root = Utilities.getServerFileSystem(connectionPanel.getHost(), Integer.parseInt(connectionPanel.getPort()),
				connectionPanel.getUserName(), connectionPanel.getPassword(), connectionPanel.isSecure());
		} catch (Throwable t) {
			MainWindow.showMessageDialog("Remote Browsing Error", t);
			return;
		}
		// Each FileNode lists its children in its constructor, so everything below root is read
		// before the dialog shows.
		JTree tree = new JTree(new FileNode(root), true);
		JScrollPane scroll = new JScrollPane(tree);
		scroll.setPreferredSize(new Dimension(360, 300));
		int answer = JOptionPane.showConfirmDialog(this, scroll, "Select a Database", JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.PLAIN_MESSAGE);
		// With Cancel or no selection the field keeps its text, and a folder can be chosen as well
		// as a file.
		TreePath selection = tree.getSelectionPath();
		if (answer == JOptionPane.OK_OPTION && selection != null) {
			setPath(((FileNode) selection.getLastPathComponent()).file.getAbsolutePath());
		}
	}

	/**
	 * A tree node of a remote file, shown by its name; a folder shows as one when it is empty.
	 */
	private static final class FileNode extends DefaultMutableTreeNode {

		final File file;

		FileNode(File file) {
			super(null, file.isDirectory());
			this.file = file;
			// listFiles gives null for a plain file, so that node gets no children.
			File[] children = file.listFiles();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					add(new FileNode(children[i]));
				}
			}
		}

		public String toString() {
			String name = file.getName();
			// A file system root has an empty name, so its absolute path is shown instead.
			return name.length() > 0 ? name : file.getAbsolutePath();
		}
	}
}
