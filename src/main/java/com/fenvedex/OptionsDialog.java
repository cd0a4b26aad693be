/*
 * Builds an options dialog whose tabs depend on the constructor arguments. With no views and no
 * class it shows General, SSL and Fonts tabs. With exactly one of the two given it becomes "Set
 * Views". With both it shows one preset FieldLayoutPanel per view name for that class. Views tabs
 * are added only while the main window has a database open. OK saves whichever settings panels
 * were created, persists the settings and disposes; other buttons go to BaseDialog.
 */
package com.fenvedex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;

public class OptionsDialog extends BaseDialog {

  private GeneralOptionsPanel generalPanel;
  private KeystorePanel sslPanel;


  public OptionsDialog(Frame parent, boolean modal) {
    this(parent, modal, null, null);
  }

  public OptionsDialog(Frame parent, boolean modal, String[] views, ManagedClassMeta classMeta) {
    super(parent, modal);
    initComponents();

    if (views == null || classMeta == null) {
      // Add main tabs
      if (views == null && classMeta == null) {
        tabbedPane.addTab("General", generalPanel = new GeneralOptionsPanel());
        tabbedPane.addTab("SSL", sslPanel = new KeystorePanel());
        tabbedPane.addTab("Fonts", new FontEditorPanel());
      }
      else {
        setTitle("Set Views");
      }

      // Add views tab (only when a database is open)
      if (MainWindow.instance!=null && MainWindow.instance.getDatabase()!=null) {
        tabbedPane.addTab("Views", new FieldLayoutPanel());
      }
    }
    else if (MainWindow.instance!=null && MainWindow.instance.getDatabase()!=null) {
      setTitle("Set " + classMeta.getClassName() + " View ");
      // Add fixed tab for each view
      for (int i = 0; i < views.length; i++) {
        String viewname = views[i];
        FieldLayoutPanel layoutPanel = new FieldLayoutPanel();
        layoutPanel.selectViewAndClass(viewname, classMeta);
        tabbedPane.addTab(viewname, layoutPanel);
      }
      // Keeps the width set in initComponents and lowers the height from 460 to 350.
      setSize(getWidth(), 350);
    }

    if (tabbedPane.getTabCount() > 0) {
      tabbedPane.setSelectedIndex(0);
    }
    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
  }


  public void dispose() {
    super.dispose();
    ValueCodec.resetInstance(); // releases ViewSettings
    MainWindow.release(); // releases AppContext
  }

  public void actionPerformed(ActionEvent evt) {
    if (evt.getSource() == okButton) {
      // Only the full options mode creates these panels, so in the view modes they stay null and
      // OK just saves and closes.
      if (generalPanel != null) {
        generalPanel.saveSettings();
      }
      if (sslPanel != null) {
        sslPanel.saveSettings();
      }

      // Runs before dispose because dispose resets the ValueCodec instance.
      ValueCodec.saveIfLoaded();
      dispose();
    }
    else {
      super.actionPerformed(evt);
    }
  }

  private void initComponents() {
    tabbedPane = new JTabbedPane();
    JPanel buttonsPanel = new JPanel();
    okButton = new JButton();
    cancelButton = new JButton();

    getContentPane().setLayout(new GridBagLayout());
    setTitle("Options");
    setBackground((Color)UIManager.getDefaults().get("Panel.background"));
    GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.fill = GridBagConstraints.BOTH;
    gridBagConstraints1.weightx = 1.0;
    gridBagConstraints1.weighty = 1.0;
    gridBagConstraints1.insets = new Insets(12, 12, 12, 0);
    getContentPane().add(tabbedPane, gridBagConstraints1);
    buttonsPanel.setLayout(new GridLayout(0, 1, 0, 8));
    okButton.setText("OK");
    okButton.setFocusPainted(false);
    buttonsPanel.add(okButton);
    cancelButton.setText("Cancel");
    cancelButton.setFocusPainted(false);
    buttonsPanel.add(cancelButton);
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTH;
    gbc.insets = new Insets(12, 16, 0, 12);
    getContentPane().add(buttonsPanel, gbc);
    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
    // Centers a 560x460 dialog; on a 1920x1080 screen that puts its top-left corner at (680, 310).
    setBounds((dim.width-560)/2, (dim.height-460)/2, 560, 460);
  }



  JTabbedPane tabbedPane;
  JButton okButton;
  JButton cancelButton;
}
