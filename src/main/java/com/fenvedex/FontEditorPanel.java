/*
 * Builds a two-column Swing editor for the display styles that ValueCodec supplies. On the left is
 * a list of Style entries, each drawn in its own font and colors. On the right are controls for
 * face, size, style, background, foreground, preview and reset. Selecting entries runs
 * valueChanged, which loads the values that all selected entries share into the controls. Using a
 * control runs actionPerformed, which writes the change into every selected Style, restores the
 * selection and asks MainWindow to refresh. The updating flag stops the first path from feeding
 * back into the second while it sets the controls from code.
 */
package com.fenvedex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Listens to its own list and option controls, and the constructor registers it with them, so the
 * same instance is both the view and the handler for every edit.
 */
public final class FontEditorPanel extends JPanel implements ListSelectionListener, ActionListener {

  /**
   * Holds the Style objects shown in elementList, in the order getAllStyles returns them; both
   * listener methods cast the selected values back to Style.
   */
  private DefaultListModel elementModel = new DefaultListModel();
  /**
   * True while valueChanged copies style values into the controls. actionPerformed returns at once
   * while it is set, because setSelectedItem on a combo box fires an action event that would
   * otherwise be written back into the styles.
   */
  private boolean updating;

  JButton backgroundButton;
  JButton foregroundButton;
  JButton resetButton;
  JButton resetAllButton;
  JComboBox fontFaceCombo;
  JComboBox fontSizeCombo;
  JComboBox fontStyleCombo;
  JList elementList;
  JPanel optionsPanel;
  JTextField previewField;


  // _______________________________________________________________________
  /** Constructors. */

  public FontEditorPanel() {
    // Creates every control that the steps below use; the component fields stay null until this
    // returns.
    initComponents();

    elementList.setModel(elementModel);
    Style[] allStyles = ValueCodec.getInstance().getAllStyles();
    for (int i = 0; i < allStyles.length; i++) {
      elementModel.addElement(allStyles[i]);
    }
    // Rows are drawn by the custom renderer, so each style shows in its own font and colors rather
    // than as plain text.
    elementList.setCellRenderer(new FontElementRenderer());

    // Most of the fonts in this list are only with various combinations of styles
    // and we don't supply them for selection
    String[] allFonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    // The face combo starts with an empty model from initComponents, so it ends up holding only
    // the families that pass this filter, in the order the environment reports them. For example,
    // a family named "Arial Bold" is skipped because its lowercase name contains "bold".
    DefaultComboBoxModel comboModel = (DefaultComboBoxModel)fontFaceCombo.getModel();
    for (int i = 0; i < allFonts.length; i++) {
      String family = allFonts[i];
      String lcase = family.toLowerCase();
      if (lcase.indexOf("bold") < 0 && lcase.indexOf("italic") < 0) {
        comboModel.addElement(family);
      }
    }

    // Registered before setSelectedIndex below, so that first selection already runs valueChanged
    // and fills the controls.
    elementList.getSelectionModel().addListSelectionListener(this);

    // Wire up any added buttons and combo boxes dynamically
    Component[] comps = optionsPanel.getComponents();
    // Only the direct children of optionsPanel are checked. That covers the four buttons and three
    // combo boxes, while the labels, the preview field and the filler panel are skipped.
    for (int i = 0; i < comps.length; i++) {
      Component comp = comps[i];
      if (comp instanceof JButton) {
        ((JButton)comp).addActionListener(this);
      }
      else if (comp instanceof JComboBox) {
        ((JComboBox)comp).addActionListener(this);
      }
    }

    // Selecting row 0 fires valueChanged, which loads the first style into the controls.
    elementList.setSelectedIndex(0);
    elementList.requestFocus();
  }


  // _______________________________________________________________________
  /** Inner classes. */

  private static class FontElementRenderer extends JLabel implements ListCellRenderer {

    /**
     * Opaque, so the per-style background set below is actually painted; a JLabel is transparent
     * by default.
     */
    public FontElementRenderer() {
      super.setOpaque(true);
    }

    /**
     * Applies each Style's colors and font through the super setters, since this class turns its
     * own setters into no-ops. The list's selection colors are never used; selection and focus
     * show only through the border.
     */
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
      if (value instanceof Style) {
        Style fe = (Style)value;
        super.setBackground(fe.getBackground());
        super.setForeground(fe.getForeground());
        super.setFont(fe.getFont());
        setText(fe.getName());
      }
      else {
        // Any other value gets only its text; the colors and font stay as the previous Style left
        // them.
        setText(value.toString());
      }

      // Each of the three borders is 3 pixels wide, so text does not shift when a row is selected
      // or focused. The widths are 3 of list background, or 1 yellow plus 2 blue, or 1 of list
      // background plus 2 blue.
      Border border;
      if (!isSelected) {
        border = BorderFactory.createLineBorder(ColorScheme.getListBackground(), 3); // not selected
      }
      else if (hasFocus) {
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Color.yellow, 1),
            BorderFactory.createLineBorder(Color.blue, 2)); // focused & selected
      }
      else {
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(ColorScheme.getListBackground(), 1),
            BorderFactory.createLineBorder(Color.blue, 2)); // not focused but selected
      }

      // Wraps that in a 1-pixel black line and 2 pixels of side padding, giving 4 pixels top and
      // bottom and 6 on each side.
      setBorder(BorderFactory.createCompoundBorder(
          BorderFactory.createCompoundBorder(
              border,
              BorderFactory.createLineBorder(Color.black, 1)),
          BorderFactory.createEmptyBorder(0, 2, 0, 2)));

      return this;
    }

    // Outside changes are ignored; the renderer sets these through super only
    public void setBackground(Color c) {}
    public void setForeground(Color c) {}
    public void setFont(Font f) {}
  }

  // _______________________________________________________________________
  /** Interface implementations. */

  // -----------------------------------------------------------------------
  // Implementation of: ListSelectionListener
  //

  public void valueChanged(ListSelectionEvent e) {
    // Returns if the controls are already being filled. The flag set next is what actionPerformed
    // checks to ignore the action events that the combo updates below fire.
    if (updating) return;
    updating = true;

    // Every loop below walks this array; with nothing selected, each loop is skipped and every
    // control falls back to its blank value.
    Object[] selected = elementList.getSelectedValues();

    // If multiple items are selected, will show the same name only if they are all
    // the same.  Otherwise, no name is defined, so leave it empty.
    String fontFamily = null;
    // Example: Courier, Serif, Courier gives "" at Serif, and it stays "" because the later
    // Courier is compared with "", not with the first name.
    for (int i = 0; i < selected.length; i++) {
      // Strips a trailing style word from the face name, so "Dialog.bold" and "Dialog" count as
      // the same family and can match a family in the face combo.
      String family = stripStyleSuffix(((Style)selected[i]).getFont().getName());
      if (i == 0) {
        fontFamily = family;
      }
      else if (!fontFamily.equals(family)) {
        fontFamily = "";
      }
    }

    // Force setting of text in a non-editable combobox
    fontFaceCombo.setEditable(true);
    // A non-editable JComboBox ignores setSelectedItem for a value not in its model, so the combo
    // is editable only for this call. This lets "" or a family missing from the filtered list
    // still show as text; an empty selection passes null.
    fontFaceCombo.setSelectedItem(fontFamily);
    fontFaceCombo.setEditable(false);

    // If multiple items are selected, will show the same style only if they are all
    // the same.  Otherwise, no style is defined, so leave it empty.
    int styleCode = -1;
    // -1 marks a mismatch. No Font style value is negative, so -1 never matches a later style and
    // stays -1.
    for (int i = 0; i < selected.length; i++) {
      int style = ((Style)selected[i]).getFont().getStyle();
      if (i == 0) {
        styleCode = style;
      }
      else if (styleCode != style) {
        styleCode = -1;
      }
    }
    // A mismatch or an empty selection leaves the text empty; the four strings match the style
    // combo entries built in initComponents.
    String fontStyle = "";
    if (styleCode == Font.PLAIN) {
      fontStyle = "Plain";
    }
    else if (styleCode == Font.BOLD) {
      fontStyle = "Bold";
    }
    else if (styleCode == Font.ITALIC) {
      fontStyle = "Italic";
    }
    else if (styleCode == (Font.BOLD | Font.ITALIC)) {
      fontStyle = "Bold Italic";
    }

    // Force setting of text in a non-editable combobox
    fontStyleCombo.setEditable(true);
    fontStyleCombo.setSelectedItem(fontStyle);
    fontStyleCombo.setEditable(false);

    // If multiple items are selected, will show the same size only if they are all
    // the same.  Otherwise, no size is defined, so leave it empty.
    int fontSize = -1;
    for (int i = 0; i < selected.length; i++) {
      int size = ((Style)selected[i]).getFont().getSize();
      if (i == 0) {
        fontSize = size;
      }
      else if (fontSize != size) {
        fontSize = -1;
      }
    }
    // A size in the combo's list, such as 12, selects that entry; a size such as 13 still shows as
    // text through the editable trick.
    if (fontSize >= 0) {
      // Force setting of text in a non-editable combobox
      fontSizeCombo.setEditable(true);
      fontSizeCombo.setSelectedItem(Integer.toString(fontSize));
      fontSizeCombo.setEditable(false);
    }
    else {
      // Force setting of text in a non-editable combobox
      fontSizeCombo.setEditable(true);
      fontSizeCombo.setSelectedItem("");
      fontSizeCombo.setEditable(false);
    }

    // If multiple items are selected, will show the same color only if they are all
    // the same.  Otherwise, no color is defined, so leave it empty.
    Object backgroundObj = null;
    // null marks a mismatch here, so a missing raw color is replaced by "Auto" to tell "all
    // automatic" apart from "mixed". Example: red, red gives red; red, Auto gives null, and null
    // stays because no color equals it.
    for (int i = 0; i < selected.length; i++) {
      Object bkg = ((Style)selected[i]).getRawBackground();
      if (bkg == null) bkg = "Auto";
      if (i == 0) {
        backgroundObj = bkg;
      }
      else if (!bkg.equals(backgroundObj)) {
        backgroundObj = null;
      }
    }
    // Only a shared explicit color shows on the button; all-Auto, mixed and empty selections all
    // show gray, and the color chooser later opens on that gray.
    if (backgroundObj instanceof Color) {
      backgroundButton.setBackground((Color)backgroundObj);
    }
    else {
      backgroundButton.setBackground(Color.gray);
    }

    // If multiple items are selected, will show the same color only if they are all
    // the same.  Otherwise, no color is defined, so leave it empty.
    Object foregroundObj = null;
    // Same matching as for the background, using the raw foreground and "Auto" for null.
    for (int i = 0; i < selected.length; i++) {
      Object fgd = ((Style)selected[i]).getRawForeground();
      if (fgd == null) fgd = "Auto";
      if (i == 0) {
        foregroundObj = fgd;
      }
      else if (!fgd.equals(foregroundObj)) {
        foregroundObj = null;
      }
    }
    if (foregroundObj instanceof Color) {
      foregroundButton.setBackground((Color)foregroundObj);
    }
    else {
      foregroundButton.setBackground(Color.gray);
    }

    // Runs before the flag is cleared, while every control already shows the new selection.
    updatePreview();

    updating = false;
  }

  /**
   * Removes at most one trailing style word, matched without regard to case against the original
   * name: " regular" (8 characters), ".italic" or " italic" (7), ".bold" or " bold" (5),
   * ".bolditalic" or " bolditalic" (11). The dot and space forms have equal lengths, so one
   * substring length serves both. Example: "Serif Italic" becomes "Serif" and "Dialog.bolditalic"
   * becomes "Dialog".
   */
  private static String stripStyleSuffix(String fontFamily) {
    String lcase = fontFamily.toLowerCase();
    if (lcase.endsWith(" regular")) {
      fontFamily = fontFamily.substring(0, fontFamily.length() - " regular".length());
    }
    if (lcase.endsWith(".italic") || lcase.endsWith(" italic")) {
      fontFamily = fontFamily.substring(0, fontFamily.length() - ".italic".length());
    }
    if (lcase.endsWith(".bold") || lcase.endsWith(" bold")) {
      fontFamily = fontFamily.substring(0, fontFamily.length() - ".bold".length());
    }
    if (lcase.endsWith(".bolditalic") || lcase.endsWith(" bolditalic")) {
      fontFamily = fontFamily.substring(0, fontFamily.length() - ".bolditalic".length());
    }
    return fontFamily;
  }

  // -----------------------------------------------------------------------
  // Implementation of: ActionListener
  //

  public void actionPerformed(ActionEvent e) {
    // Ignores the events fired while valueChanged sets the combos from code.
    if (updating) return;

    // Both are saved before any change, so the same rows can be selected again after setModel
    // clears the selection below.
    Object[] selected = elementList.getSelectedValues();
    int[] selectedIndices = elementList.getSelectedIndices();

    Object sourceComp = e.getSource();
    String sourceValue = null;
    if (sourceComp instanceof JComboBox) {
      // The face and size combos hold String entries, so the cast holds for them; for the style
      // combo this value goes unused and its index is read instead.
      sourceValue = (String)((JComboBox)sourceComp).getSelectedItem();
    }

    // If necessary, fetch user selected color first
    Color color = null;
    // The chooser opens on the button's current color, which is gray when the selection has no
    // shared explicit color. A null result means the dialog was cancelled, and no style changes.
    if (sourceComp == backgroundButton) {
      color = JColorChooser.showDialog(this, "Choose Background Color", backgroundButton.getBackground());
      if (color == null) return; // cancelled
    }
    else if (sourceComp == foregroundButton) {
      color = JColorChooser.showDialog(this, "Choose Foreground Color", foregroundButton.getBackground());
      if (color == null) return; // cancelled
    }

    // If 'Reset All' is pressed then all style elements are affected
    if (sourceComp == resetAllButton) {
      // Reuses the single-style reset branch for every style. selectedIndices still holds the
      // user's own rows, so the selection is the same afterwards.
      sourceComp = resetButton;
      selected = ValueCodec.getInstance().getAllStyles();
    }

    // i --> 0 reads as i-- > 0, which visits indices from length - 1 down to 0; each style in the
    // array gets the same change.
    for (int i = selected.length; i --> 0; ) {
      Style styleElement = (Style)selected[i];
      Font font = styleElement.getFont();

      if (sourceComp == resetButton) {
        styleElement.resetToDefaults();
      }
      else if (sourceComp == backgroundButton) {
        styleElement.setBackground(color);
      }
      else if (sourceComp == foregroundButton) {
        styleElement.setForeground(color);
      }
      else if (sourceComp == fontFaceCombo) {
        // Replaces only the face and keeps each style's own style bits and size, so a selection
        // with mixed sizes keeps them.
        styleElement.setFont(new Font(sourceValue, font.getStyle(), font.getSize()));
      }
      else if (sourceComp == fontSizeCombo) {
        // The float argument picks the size overload of deriveFont; "14" becomes 14.0f, and the
        // face and style are kept.
        styleElement.setFont(font.deriveFont(Float.parseFloat(sourceValue)));
      }
      else if (sourceComp == fontStyleCombo) {
        int fontStyle = -1;
        // The index order must match the model built in initComponents: Plain, Bold, Italic, Bold
        // Italic. Any other index, such as -1 when no entry is selected, throws.
        switch (fontStyleCombo.getSelectedIndex()) {
          case 0: fontStyle = Font.PLAIN; break;
          case 1: fontStyle = Font.BOLD; break;
          case 2: fontStyle = Font.ITALIC; break;
          case 3: fontStyle = Font.BOLD | Font.ITALIC; break;
          default:
            throw Logger.newInternalException();
        }
        // The int argument picks the style overload of deriveFont, which keeps the face and size.
        styleElement.setFont(font.deriveFont(fontStyle));
      }
    }

    // Setting the model makes JList clear its selection. setSelectedIndices then selects the saved
    // rows again, which fires valueChanged and reloads the controls from the changed styles.
    elementList.setModel(elementModel);
    elementList.setSelectedIndices(selectedIndices);
    updatePreview();

    // Skipped when MainWindow.instance is null; otherwise the main window is asked to pick up the
    // changed styles.
    if (MainWindow.instance != null) {
      MainWindow.instance.refreshStyles();
    }

    // Repaints so the renderer redraws each row in its new font and colors.
    elementList.repaint();
  }


  // _______________________________________________________________________
  /** Privates. */

  private void updatePreview() {
    // Uses only the first selected style, so with several selected the preview shows the one with
    // the lowest index, and with none it keeps its last look. It reads the resolved getBackground
    // and getForeground rather than the raw values the color buttons use.
    Style styleElement = (Style)elementList.getSelectedValue();
    if (styleElement != null) {
      previewField.setFont(styleElement.getFont());
      previewField.setBackground(styleElement.getBackground());
      previewField.setForeground(styleElement.getForeground());
    }
  }

  /**
   * GridLayout(1, 0) gives one row with an equal column for each child, so the list panel and
   * optionsPanel each take half the width.
   */
  private void initComponents() {//GEN-BEGIN:initComponents
    JPanel jPanel1 = new JPanel();
    JLabel jLabel1 = new JLabel();
    JScrollPane jScrollPane1 = new JScrollPane();
    elementList = new JList();
    optionsPanel = new JPanel();
    JLabel jLabel2 = new JLabel();
    fontFaceCombo = new JComboBox();
    JLabel jLabel3 = new JLabel();
    fontSizeCombo = new JComboBox();
    JLabel jLabel4 = new JLabel();
    fontStyleCombo = new JComboBox();
    JLabel jLabel5 = new JLabel();
    backgroundButton = new JButton();
    JLabel jLabel6 = new JLabel();
    foregroundButton = new JButton();
    JLabel jLabel7 = new JLabel();
    previewField = new JTextField();
    resetButton = new JButton();
    resetAllButton = new JButton();
    JPanel jPanel2 = new JPanel();

    setLayout(new java.awt.GridLayout(1, 0));

    setBorder(new EmptyBorder(new Insets(4, 0, 0, 0)));
    jPanel1.setLayout(new BorderLayout(0, 4));

    jPanel1.setBorder(new EmptyBorder(new Insets(8, 8, 8, 4)));
    jLabel1.setText("Element:");
    jPanel1.add(jLabel1, BorderLayout.NORTH);

    // A fixed height keeps every row the same whatever font size a style uses; the renderer's 8
    // pixels of vertical border leave 20 for the text.
    elementList.setFixedCellHeight(28);
    jScrollPane1.setViewportView(elementList);

    jPanel1.add(jScrollPane1, BorderLayout.CENTER);

    this.add(jPanel1);

    // Two-column grid: the full-width face label and combo, then size and style side by side, then
    // background and foreground, then the full-width preview, then the two reset buttons, then a
    // filler row.
    optionsPanel.setLayout(new java.awt.GridBagLayout());

    optionsPanel.setBorder(new EmptyBorder(new Insets(8, 4, 8, 8)));
    jLabel2.setText("Font Face:");
    GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 0;
    gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints1.insets = new Insets(0, 0, 4, 0);
    optionsPanel.add(jLabel2, gridBagConstraints1);

    GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
    gridBagConstraints2.gridx = 0;
    gridBagConstraints2.gridy = 1;
    gridBagConstraints2.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints2.insets = new Insets(0, 0, 8, 0);
    optionsPanel.add(fontFaceCombo, gridBagConstraints2);

    jLabel3.setText("Font Size:");
    GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
    gridBagConstraints3.gridx = 0;
    gridBagConstraints3.gridy = 2;
    gridBagConstraints3.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints3.insets = new Insets(0, 0, 4, 0);
    optionsPanel.add(jLabel3, gridBagConstraints3);

    // Sizes are strings because actionPerformed parses the selected item with Float.parseFloat and
    // valueChanged selects Integer.toString(size).
    fontSizeCombo.setModel(new DefaultComboBoxModel(new String[] { "8", "9", "10", "11", "12", "14", "16", "18", "20" }));
    GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
    gridBagConstraints4.gridx = 0;
    gridBagConstraints4.gridy = 3;
    gridBagConstraints4.fill = java.awt.GridBagConstraints.HORIZONTAL;
    // Column 0 controls use a right inset of 4 and column 1 controls a left inset of 4, which
    // leaves 8 pixels between the columns.
    gridBagConstraints4.insets = new Insets(0, 0, 8, 4);
    optionsPanel.add(fontSizeCombo, gridBagConstraints4);

    jLabel4.setText("Font Style:");
    GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridx = 1;
    gridBagConstraints5.gridy = 2;
    gridBagConstraints5.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints5.insets = new Insets(0, 4, 4, 0);
    optionsPanel.add(jLabel4, gridBagConstraints5);

    // The order of these entries is what the index switch in actionPerformed relies on.
    fontStyleCombo.setModel(new DefaultComboBoxModel(new String[] { "Plain", "Bold", "Italic", "Bold Italic" }));
    GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
    gridBagConstraints6.gridx = 1;
    gridBagConstraints6.gridy = 3;
    gridBagConstraints6.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints6.insets = new Insets(0, 4, 8, 0);
    optionsPanel.add(fontStyleCombo, gridBagConstraints6);

    jLabel5.setText("Background:");
    GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
    gridBagConstraints7.gridx = 0;
    gridBagConstraints7.gridy = 4;
    gridBagConstraints7.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints7.insets = new Insets(0, 0, 4, 0);
    optionsPanel.add(jLabel5, gridBagConstraints7);

    // The color buttons carry no text; their background is what shows the current color.
    backgroundButton.setPreferredSize(new Dimension(34, 25));
    GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
    gridBagConstraints8.gridx = 0;
    gridBagConstraints8.gridy = 5;
    gridBagConstraints8.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints8.insets = new Insets(0, 0, 8, 4);
    optionsPanel.add(backgroundButton, gridBagConstraints8);

    jLabel6.setText("Foreground:");
    GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
    gridBagConstraints9.gridx = 1;
    gridBagConstraints9.gridy = 4;
    gridBagConstraints9.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints9.insets = new Insets(0, 4, 4, 0);
    optionsPanel.add(jLabel6, gridBagConstraints9);

    foregroundButton.setPreferredSize(new Dimension(34, 25));
    GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
    gridBagConstraints10.gridx = 1;
    gridBagConstraints10.gridy = 5;
    gridBagConstraints10.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints10.insets = new Insets(0, 4, 8, 0);
    optionsPanel.add(foregroundButton, gridBagConstraints10);

    jLabel7.setText("Preview:");
    GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
    gridBagConstraints11.gridx = 0;
    gridBagConstraints11.gridy = 6;
    gridBagConstraints11.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    gridBagConstraints11.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints11.insets = new Insets(0, 0, 4, 0);
    optionsPanel.add(jLabel7, gridBagConstraints11);

    // Sample text whose font and colors updatePreview replaces with those of the first selected
    // style.
    previewField.setText("Aa Bb Cc 123");
    previewField.setPreferredSize(new Dimension(65, 25));
    GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
    gridBagConstraints12.gridx = 0;
    gridBagConstraints12.gridy = 7;
    gridBagConstraints12.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    gridBagConstraints12.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints12.insets = new Insets(0, 0, 8, 0);
    optionsPanel.add(previewField, gridBagConstraints12);

    resetButton.setText("Reset");
    resetButton.setPreferredSize(new Dimension(85, 26));
    GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
    gridBagConstraints13.gridx = 0;
    gridBagConstraints13.gridy = 8;
    gridBagConstraints13.fill = java.awt.GridBagConstraints.HORIZONTAL;
    // Both reset buttons have weightx 1, so extra width is split evenly between the two columns.
    gridBagConstraints13.weightx = 1.0;
    gridBagConstraints13.insets = new Insets(0, 0, 8, 4);
    optionsPanel.add(resetButton, gridBagConstraints13);

    resetAllButton.setText("Reset All");
    GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
    gridBagConstraints14.gridx = 1;
    gridBagConstraints14.gridy = 8;
    gridBagConstraints14.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints14.weightx = 1.0;
    gridBagConstraints14.insets = new Insets(0, 4, 8, 0);
    optionsPanel.add(resetAllButton, gridBagConstraints14);

    GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
    gridBagConstraints15.gridx = 0;
    gridBagConstraints15.gridy = 9;
    gridBagConstraints15.gridwidth = 2;
    gridBagConstraints15.weighty = 1.0;
    // The empty filler panel takes all extra height through weighty 1, which keeps the controls at
    // the top.
    optionsPanel.add(jPanel2, gridBagConstraints15);

    this.add(optionsPanel);

  }//GEN-END:initComponents

}
