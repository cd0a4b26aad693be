package com.fenvedex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Colours, fonts, borders and confirmation boxes shared by the explorer's panels.
 */
public final class ColorScheme {

	private static Border labelBorder;

	/**
	 * The viewport takes the background of the component and the scroll bars move by 16 pixels
	 * per unit.
	 */
	public static void setupScrollPane(Component component, JScrollPane scrollPane) {
		scrollPane.getViewport().setBackground(component.getBackground());
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
	}

	/**
	 * Never null: the look and feel's menu font, or a plain 12 point font.
	 */
	public static Font getMenuFont() {
		Font font = UIManager.getFont("Menu.font");
		return font != null ? font : new Font(defaultFontName(), Font.PLAIN, 12);
	}

	public static Color getListBackground() {
		Color color = UIManager.getColor("List.background");
		return color != null ? color : Color.white;
	}

	public static int showConfirmDialog(Component parent, Object message, String title, int optionType, int messageType) {
		return JOptionPane.showConfirmDialog(parent, message, title, optionType, messageType);
	}

	/**
	 * A line below the title and some space around its text.
	 */
	public static Border createTitleBorder() {
		return BorderFactory.createCompoundBorder(
			BorderFactory.createMatteBorder(0, 0, 1, 0, Color.gray),
			BorderFactory.createEmptyBorder(3, 4, 3, 4));
	}

	/**
	 * The same look as createTitleBorder, as one shared instance.
	 */
	public static synchronized Border getLabelBorder() {
		if (labelBorder == null) {
			labelBorder = createTitleBorder();
		}
		return labelBorder;
	}

	/**
	 * Sets the font on the component and on every component inside it.
	 */
	public static void applyFont(Component component, Font font) {
		component.setFont(font);
		if (component instanceof Container) {
			Component[] children = ((Container) component).getComponents();
			for (int i = 0; i < children.length; i++) {
				applyFont(children[i], font);
			}
		}
	}

	public static String defaultFontName() {
		return "Dialog";
	}

	private ColorScheme() {
	}
}
