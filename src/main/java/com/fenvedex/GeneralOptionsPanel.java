/*
 * Shows the general options tab and copies values between its controls and the shared ValueCodec
 * instance. The constructor loads every control from ValueCodec and only then registers listeners.
 * The encoding combo and the darker-branch checkbox write to ValueCodec at once and refresh the
 * main window. The other checkboxes and the classpath are written only when the owning dialog
 * calls saveSettings.
 */
package com.fenvedex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class GeneralOptionsPanel extends JPanel implements ActionListener {

  public GeneralOptionsPanel() {
    initComponents();
    ValueCodec vp = ValueCodec.getInstance();

    // The white option panels borrow the text field's border so they appear framed like an input
    // field.
    generalPanel.setBorder(classpathField.getBorder());
    displayPanel.setBorder(classpathField.getBorder());

    encodingComboBox.setModel(new DefaultComboBoxModel(CharsetEntry.CHARSETS));
    // findByName maps the stored charset name to its entry in CHARSETS, and the combo shows that
    // entry.
    encodingComboBox.setSelectedItem(CharsetEntry.findByName(vp.getCharset()));

    // Checkboxes pair with ValueCodec properties as follows: auto-open with sortColumns,
    // optimistic with wrapText, extents-subclasses with highlightRows, table-viewer with
    // useHexFormat, darker-branch with showRowNumbers, and multi-line editor with showNullValues.
    autoOpenCheckBox.setSelected(vp.isSortColumns());
    optimisticCheckBox.setSelected(vp.isWrapText());
    extentsSubclassesCheckBox.setSelected(vp.isHighlightRows());

    tableViewerCheckBox.setSelected(vp.isUseHexFormat());
    darkerBranchCheckBox.setSelected(vp.isShowRowNumbers());
    multiLineEditorCheckBox.setSelected(vp.isShowNullValues());

    classpathField.setText(vp.getClassPath());

    // Listeners are added after the initial values are set, so selecting the stored charset does
    // not fire actionPerformed, write the value back or refresh the display.
    encodingComboBox.addActionListener(this);
    darkerBranchCheckBox.addActionListener(this);
  }

  /**
   * Leaves out the encoding and darker-branch settings, which actionPerformed stores as soon as
   * they change.
   */
  void saveSettings() {
    ValueCodec vp = ValueCodec.getInstance();

    vp.setSortColumns(autoOpenCheckBox.isSelected());
    vp.setWrapText(optimisticCheckBox.isSelected());
    vp.setHighlightRows(extentsSubclassesCheckBox.isSelected());

    vp.setUseHexFormat(tableViewerCheckBox.isSelected());
    vp.setShowNullValues(multiLineEditorCheckBox.isSelected());

    vp.setClassPath(classpathField.getText());
  }

  public void actionPerformed(ActionEvent evt) {
    ValueCodec vp = ValueCodec.getInstance();
    if (evt.getSource() == encodingComboBox) {

      Object selobj = encodingComboBox.getSelectedItem();
      // A null selection, or the first CHARSETS entry, stores a null charset instead of a name.
      if (selobj!=null && selobj!=CharsetEntry.CHARSETS[0]) {
        String senc = ((CharsetEntry)encodingComboBox.getSelectedItem()).getName();
        vp.setCharset(senc);
      }
      else {
        vp.setCharset(null);
      }
      // The change takes effect right away through a display refresh, not only when OK is pressed.
      MainWindow.instance.refreshDisplay();
    }
    else if (evt.getSource() == darkerBranchCheckBox) {
      vp.setShowRowNumbers(darkerBranchCheckBox.isSelected());
      MainWindow.instance.refreshDisplay();
    }
  }

  /**
   * Lays out the controls in one GridBagLayout column, rows 0 to 8. Only the row-0 label sets
   * weightx, which lets the column take the panel's width. The empty classpathPanel in the last
   * row has weighty 1.0, so it absorbs extra height and keeps the controls at the top.
   */
  private void initComponents() {
    JLabel encodingLabel = new JLabel();
    encodingComboBox = new JComboBox();
    JLabel generalLabel = new JLabel();
    generalPanel = new JPanel();
    autoOpenCheckBox = new JCheckBox();
    optimisticCheckBox = new JCheckBox();
    extentsSubclassesCheckBox = new JCheckBox();
    JLabel displayLabel = new JLabel();
    displayPanel = new JPanel();
    tableViewerCheckBox = new JCheckBox();
    darkerBranchCheckBox = new JCheckBox();
    multiLineEditorCheckBox = new JCheckBox();
    JLabel classpathLabel = new JLabel();
    classpathField = new JTextField();
    classpathPanel = new JPanel();
    GridBagConstraints gridBagConstraints;

    setLayout(new GridBagLayout());
    encodingLabel.setText("Encoding:");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(8, 8, 0, 8);
    add(encodingLabel, gridBagConstraints);
    // The small preferred width does not matter, because HORIZONTAL fill stretches the combo to
    // the column width; the classpath field relies on the same rule.
    encodingComboBox.setPreferredSize(new Dimension(31, 22));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(2, 8, 0, 8);
    add(encodingComboBox, gridBagConstraints);
    generalLabel.setText("General:");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(12, 8, 2, 0);
    add(generalLabel, gridBagConstraints);
    // GridLayout(0, 1) stacks the checkboxes in one column, with as many rows as are added.
    generalPanel.setLayout(new GridLayout(0, 1));
    generalPanel.setBackground(Color.white);
    autoOpenCheckBox.setBackground(Color.white);
    autoOpenCheckBox.setText("Automatically open last local database at startup");
    generalPanel.add(autoOpenCheckBox);
    optimisticCheckBox.setBackground(Color.white);
    optimisticCheckBox.setText("Use optimistic transaction (affects next opened connections)");
    generalPanel.add(optimisticCheckBox);
    extentsSubclassesCheckBox.setBackground(Color.white);
    extentsSubclassesCheckBox.setText("Extents include subclasses");
    generalPanel.add(extentsSubclassesCheckBox);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(2, 8, 0, 8);
    add(generalPanel, gridBagConstraints);
    displayLabel.setText("Display:");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
    gridBagConstraints.insets = new Insets(12, 8, 2, 0);
    add(displayLabel, gridBagConstraints);
    displayPanel.setLayout(new GridLayout(0, 1));
    displayPanel.setBackground(Color.white);
    tableViewerCheckBox.setBackground(Color.white);
    tableViewerCheckBox.setText("Table (instead of browser) as a default viewer");
    displayPanel.add(tableViewerCheckBox);
    darkerBranchCheckBox.setBackground(Color.white);
    darkerBranchCheckBox.setText("Darker colors for open branches in browser");
    displayPanel.add(darkerBranchCheckBox);
    multiLineEditorCheckBox.setBackground(Color.white);
    multiLineEditorCheckBox.setText("Always use multi line editor for strings");
    displayPanel.add(multiLineEditorCheckBox);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(2, 8, 0, 8);
    add(displayPanel, gridBagConstraints);
    classpathLabel.setText("Classpath for persistent classes and metadata:");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 6;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(12, 8, 0, 8);
    add(classpathLabel, gridBagConstraints);
    classpathField.setPreferredSize(new Dimension(4, 22));
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 7;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(2, 8, 0, 8);
    add(classpathField, gridBagConstraints);
    classpathPanel.setLayout(new BorderLayout());
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 8;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.anchor = GridBagConstraints.NORTH;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new Insets(12, 8, 0, 8);
    add(classpathPanel, gridBagConstraints);
  }

  JComboBox encodingComboBox;
  JCheckBox autoOpenCheckBox;
  JCheckBox darkerBranchCheckBox;
  JCheckBox multiLineEditorCheckBox;
  JCheckBox optimisticCheckBox;
  JCheckBox extentsSubclassesCheckBox;
  JCheckBox tableViewerCheckBox;
  JPanel displayPanel;
  JPanel generalPanel;
  JPanel classpathPanel;
  JTextField classpathField;
}
