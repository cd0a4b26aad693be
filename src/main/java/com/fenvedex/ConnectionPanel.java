package com.fenvedex;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Host, port, user and password of a server connection, with the SSL and save-password choices.
 * The combo boxes offer the recent entries of AppSettings; close() stores the entries in use as
 * the most recent ones.
 */
public class ConnectionPanel extends JPanel implements ActionListener {

	private JComboBox hostCombo;

	private JComboBox portCombo;

	private JComboBox userCombo;

	private JPasswordField passwordField = new JPasswordField();

	private JCheckBox secureBox = new JCheckBox("Use SSL");

	private JCheckBox savePasswordBox = new JCheckBox("Save Password");

	public ConnectionPanel() {
		AppSettings settings = AppSettings.getInstance();
		hostCombo = createCombo(settings.getServers());
		portCombo = createCombo(settings.getPorts());
		userCombo = createCombo(settings.getUsers());

		secureBox.setSelected("true".equals(settings.getAttribute(AppSettings.USE_SSL)));
		// Saving passwords is on unless it was turned off.
		savePasswordBox.setSelected(!"false".equals(settings.getAttribute(AppSettings.SAVE_PASSWORD)));
		loadPassword();
		userCombo.addActionListener(this);

		setLayout(new GridBagLayout());
		addRow(0, "Host:", hostCombo);
		addRow(1, "Port:", portCombo);
		addRow(2, "User:", userCombo);
		addRow(3, "Password:", passwordField);

		JPanel boxes = new JPanel(new GridBagLayout());
		boxes.add(secureBox);
		boxes.add(savePasswordBox);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 4;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(4, 0, 0, 0);
		add(boxes, c);
	}

	private static JComboBox createCombo(ArrayList items) {
		JComboBox combo = new JComboBox(items.toArray());
		combo.setEditable(true);
		return combo;
	}

	private void addRow(int row, String text, JComponent field) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = row;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(row == 0 ? 0 : 4, 0, 0, 8);
		add(new JLabel(text), c);
		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = row;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.insets = new Insets(row == 0 ? 0 : 4, 0, 0, 0);
		add(field, c);
	}

	/**
	 * A different user shows that user's saved password.
	 */
	public void actionPerformed(ActionEvent e) {
		loadPassword();
	}

	private void loadPassword() {
		Object password = AppSettings.getInstance().getPasswords().get(getUserName());
		passwordField.setText(password != null ? password.toString() : "");
	}

	private static String getText(JComboBox combo) {
		Object item = combo.getEditor().getItem();
		return item != null ? item.toString().trim() : "";
	}

	public String getHost() {
		return getText(hostCombo);
	}

	public String getPort() {
		return getText(portCombo);
	}

	public boolean isSecure() {
		return secureBox.isSelected();
	}

	public String getUserName() {
		return getText(userCombo);
	}

	public String getPassword() {
		return new String(passwordField.getPassword());
	}

	/**
	 * Stores the host, port and user as the most recent entries, the password of the user if it
	 * is to be saved, and both check boxes.
	 */
	public void close() {
		AppSettings settings = AppSettings.getInstance();
		addRecent(settings.getServers(), getHost());
		addRecent(settings.getPorts(), getPort());
		String user = getUserName();
		addRecent(settings.getUsers(), user);
		HashMap passwords = settings.getPasswords();
		if (savePasswordBox.isSelected()) {
			passwords.put(user, getPassword());
		} else {
			passwords.remove(user);
		}
		settings.setAttribute(AppSettings.USE_SSL, String.valueOf(isSecure()));
		settings.setAttribute(AppSettings.SAVE_PASSWORD, String.valueOf(savePasswordBox.isSelected()));
		AppSettings.saveInstance();
	}

	private static void addRecent(ArrayList list, String item) {
		if (item.length() > 0) {
			AppSettings.addToRecent(list, item);
		}
	}
}
