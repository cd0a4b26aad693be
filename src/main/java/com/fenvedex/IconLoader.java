package com.fenvedex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads the explorer's images and formats names, dates and numbers for display. Images are looked
 * up in the "icons" folder beside this class; a missing image gives null, and callers then show
 * text instead.
 */
public final class IconLoader {

	/**
	 * The date format used for display and for editing. DateEditor parses the same format.
	 */
	static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	private static ImageIcon emptyIcon;

	private static Icon separatorIcon;

	/**
	 * Returns null when the image file does not exist.
	 */
	public static ImageIcon loadIcon(String name) {
		URL url = IconLoader.class.getResource("icons/" + name);
		return url != null ? new ImageIcon(url) : null;
	}

	/**
	 * A transparent 16x16 icon. The same instance is returned every time, since callers compare
	 * it by identity.
	 */
	public static synchronized ImageIcon getEmptyIcon() {
		if (emptyIcon == null) {
			emptyIcon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
		}
		return emptyIcon;
	}

	public static Icon getIcon(String name) {
		return loadIcon(name);
	}

	public static Icon getWindowIcon() {
		return orEmpty(loadIcon("window.gif"));
	}

	public static Icon getMenuIcon() {
		return orEmpty(loadIcon("menu.gif"));
	}

	public static Icon getBlankIcon() {
		return getEmptyIcon();
	}

	/**
	 * Without an image file, a thin etched vertical line is drawn.
	 */
	public static synchronized Icon getSeparatorIcon() {
		if (separatorIcon == null) {
			separatorIcon = loadIcon("separator.gif");
			if (separatorIcon == null) {
				separatorIcon = new SeparatorIcon();
			}
		}
		return separatorIcon;
	}

	private static Icon orEmpty(Icon icon) {
		return icon != null ? icon : getEmptyIcon();
	}

	/**
	 * Drops the "java.lang." or "java.util." package from a type name, so "java.lang.String[]"
	 * is shown as "String[]". Other names, including labels that are no type names, are kept.
	 */
	public static String formatName(String name) {
		if (name == null) {
			return "";
		}
		if (name.startsWith("java.lang.") || name.startsWith("java.util.")) {
			String rest = name.substring(10);
			// Only a simple name may remain, e.g. "java.util.Map$Entry" but not "java.util.jar.X".
			if (rest.indexOf('.') < 0) {
				return rest;
			}
		}
		return name;
	}

	public static String formatDate(Date date) {
		return new SimpleDateFormat(DATE_FORMAT).format(date);
	}

	/**
	 * Groups the digits by the default locale, e.g. 1234567 as "1,234,567".
	 */
	public static String formatNumber(long value) {
		return NumberFormat.getIntegerInstance().format(value);
	}

	private static final class SeparatorIcon implements Icon {

		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(Color.gray);
			g.drawLine(x + 3, y + 2, x + 3, y + getIconHeight() - 3);
			g.setColor(Color.white);
			g.drawLine(x + 4, y + 2, x + 4, y + getIconHeight() - 3);
		}

		public int getIconWidth() {
			return 8;
		}

		public int getIconHeight() {
			return 22;
		}
	}

	private IconLoader() {
	}
}
