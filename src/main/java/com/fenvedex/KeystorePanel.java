/*
 * Edits the client keystore and server truststore settings kept in the shared ValueCodec instance.
 * The constructor copies each path and password into a file chooser or text field. saveSettings
 * writes the edited values back using the same pairing, and nothing is stored before it is called.
 * The keystore pair maps to the codec's primary key field and value, and the truststore pair maps
 * to the secondary ones.
 */
package com.fenvedex;

import javax.swing.JPanel;

/**
 * Edits settings for the client keystore and truststore.
 */
public class KeystorePanel
	extends JPanel
{
	// Constructor:
	
	/**
	 * Create keystore editor.
	 */
	
	public KeystorePanel ()
	{
		// Create layout:
		
		initComponents ();
		
			// Initialise settings:
			
		ValueCodec codec = ValueCodec.getInstance ();
		
		// The keystore path comes from the primary key field and its password from the primary key
		// value.
		keystoreChooser.setTitle ("Keystore Path:");
		keystoreChooser.setFilter (null);
		keystoreChooser.setPath (codec.getPrimaryKeyField ());
		keystorePasswordField.setText (codec.getPrimaryKeyValue ());

		// The truststore is set up the same way from the secondary field and value.
		truststoreChooser.setTitle ("Truststore Path:");
		truststoreChooser.setFilter (null);
		truststoreChooser.setPath (codec.getSecondaryKeyField ());
		truststorePasswordField.setText (codec.getSecondaryKeyValue ());
	}
	
	// Methods:
	
	/**
	 * Save the results of editing.
	 */
	
	void saveSettings ()
	{
		// Mirrors the constructor's mapping, so a value read into a field is written back to the
		// same codec property.
		ValueCodec codec = ValueCodec.getInstance ();
		codec.setPrimaryKeyField (keystoreChooser.getPath ());
		codec.setPrimaryKeyValue (keystorePasswordField.getText ());
		codec.setSecondaryKeyField (truststoreChooser.getPath ());
		codec.setSecondaryKeyValue (truststorePasswordField.getText ());
	}
	
	// Generated Code:
	
	private void initComponents() {//GEN-BEGIN:initComponents
		// Stacks two titled groups in one column. Only the truststore group has vertical weight,
		// and it is anchored north, so any extra height gathers below it and both groups stay at
		// the top.
		java.awt.GridBagConstraints gridBagConstraints;

		javax.swing.JPanel keystorePanel = new javax.swing.JPanel();
		keystoreChooser = new com.fenvedex.FileChooserField();
		javax.swing.JLabel jLabel1 = new javax.swing.JLabel();
		keystorePasswordField = new javax.swing.JTextField();
		javax.swing.JPanel truststorePanel = new javax.swing.JPanel();
		truststoreChooser = new com.fenvedex.FileChooserField();
		javax.swing.JLabel jLabel2 = new javax.swing.JLabel();
		truststorePasswordField = new javax.swing.JTextField();

		setLayout(new java.awt.GridBagLayout());

		keystorePanel.setLayout(new java.awt.GridBagLayout());

		keystorePanel.setBorder(new javax.swing.border.TitledBorder("Client Keystore"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(8, 8, 8, 8);
		keystorePanel.add(keystoreChooser, gridBagConstraints);

		jLabel1.setText("Keystore Password:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(0, 8, 2, 8);
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		keystorePanel.add(jLabel1, gridBagConstraints);

		// Only the height of 22 matters here; horizontal fill with weightx stretches the field to
		// the column width.
		keystorePasswordField.setPreferredSize(new java.awt.Dimension(4, 22));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(0, 8, 8, 8);
		gridBagConstraints.weightx = 1.0;
		keystorePanel.add(keystorePasswordField, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(8, 8, 0, 8);
		gridBagConstraints.weightx = 1.0;
		add(keystorePanel, gridBagConstraints);

		truststorePanel.setLayout(new java.awt.GridBagLayout());

		truststorePanel.setBorder(new javax.swing.border.TitledBorder("Server Truststore"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(8, 8, 8, 8);
		truststorePanel.add(truststoreChooser, gridBagConstraints);

		jLabel2.setText("Truststore Password:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(8, 8, 2, 8);
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
		truststorePanel.add(jLabel2, gridBagConstraints);

		truststorePasswordField.setPreferredSize(new java.awt.Dimension(4, 22));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(0, 8, 8, 8);
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		truststorePanel.add(truststorePasswordField, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(12, 8, 8, 8);
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		add(truststorePanel, gridBagConstraints);

	}//GEN-END:initComponents
	
	// Variables declaration - do not modify//GEN-BEGIN:variables
	javax.swing.JTextField keystorePasswordField;
	/**
	 * Created in initComponents and read in the constructor and in saveSettings.
	 */
	javax.swing.JTextField truststorePasswordField;
	com.fenvedex.FileChooserField keystoreChooser;
	com.fenvedex.FileChooserField truststoreChooser;
	// End of variables declaration//GEN-END:variables
	
}
