/*
 * Renders one MemberItem as a list cell using a single reused panel with three left-aligned
 * labels: the type prefix with the item's icon, the name, and the suffix, all in the left-tab
 * style font. A selected row takes the list's selection colors; otherwise the name is drawn in the
 * item's color and the other labels in black. Keyword names are bold.
 */
package com.fenvedex;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public final class MemberCellRenderer extends JPanel implements ListCellRenderer {
    public MemberCellRenderer() {
        setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        add(typeLabel);
        add(nameLabel);
        add(suffixLabel);

        typeLabel.setForeground(Color.black);
        suffixLabel.setForeground(Color.black);

        // All three labels share the font of ValueCodec's left-tab style; only the name's style
        // changes later.
        Font leftTabFont = ValueCodec.getInstance().getLeftTabStyle().getFont();
        typeLabel.setFont(leftTabFont);
        suffixLabel.setFont(leftTabFont);
        nameLabel.setFont(leftTabFont);
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        MemberItem item = (MemberItem) value;
        if (isSelected) {
            setBackground(list.getSelectionBackground());
            Color selectionForeground = list.getSelectionForeground();
            typeLabel.setForeground(selectionForeground);
            nameLabel.setForeground(selectionForeground);
            suffixLabel.setForeground(selectionForeground);
        } else {
            setBackground(list.getBackground());
            typeLabel.setForeground(Color.black);
            nameLabel.setForeground(item.getColor());
            suffixLabel.setForeground(Color.black);
        }

        typeLabel.setIcon(item.getIcon());
        typeLabel.setText(item.getTypePrefix());
        nameLabel.setText(item.getName());
        suffixLabel.setText(item.getSuffix());

        // deriveFont with the style replaces the previous style, so a bold name from an earlier
        // keyword row turns plain again.
        int style = item.isKeyword() ? Font.BOLD : Font.PLAIN;
        nameLabel.setFont(nameLabel.getFont().deriveFont(style));
        // Lays out again because label widths change with each item's text and the FlowLayout has
        // no gaps.
        doLayout();
        return this;
    }

    private JLabel typeLabel = new JLabel();
    private JLabel nameLabel = new JLabel();
    private JLabel suffixLabel = new JLabel();
}
