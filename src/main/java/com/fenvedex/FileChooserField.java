package com.fenvedex;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/**
 * A labelled path field with a Browse button that opens a file chooser.
 */
public class FileChooserField extends JPanel implements ActionListener {

	private JLabel titleLabel = new JLabel();

	private JTextField pathField = new JTextField();

	private JButton browseButton = new JButton("Browse...");

	private FileFilter filter;

	public FileChooserField() {
		setLayout(new BorderLayout(6, 2));
		add(titleLabel, BorderLayout.NORTH);
		add(pathField, BorderLayout.CENTER);
		add(browseButton, BorderLayout.EAST);
		browseButton.setFocusPainted(false);
		browseButton.addActionListener(this);
	}

	public void setTitle(String title) {
		titleLabel.setText(title);
	}

	/**
	 * Null lets the chooser show every file.
	 */
	public void setFilter(FileFilter filter) {
		this.filter = filter;
	}

	public void setPath(String path) {
		pathField.setText(path);
	}

	/**
	 * Null when the field is empty, so that an empty field means no path.
	 */
	public String getPath() {
		String path = pathField.getText().trim();
		return path.length() > 0 ? path : null;
	}

	public void actionPerformed(ActionEvent e) {
		JFileChooser chooser = new JFileChooser();
		String path = getPath();
		if (path != null) {
			chooser.setSelectedFile(new File(path));
		}
		if (filter != null) {
			chooser.setFileFilter(filter);
		}
		chooser.setDialogTitle(titleLabel.getText());
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			pathField.setText(chooser.getSelectedFile().getAbsolutePath());
		}
	}
}
