package com.fenvedex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.io.Serializable;

/**
 * Instances of the Style class represent a set of font and color attributes that can be applied to
 * UI components.
 */
public final class Style
	implements Serializable
{
	// Instance Variables:
	
	private String								name;
											//^The display name.
	
	private Color								defaultBackground;
	/**
	 * The defaults are kept apart from the current settings so that resetToDefaults can restore
	 * them.
	 */
	private Color								defaultForeground;
	private Font								defaultFont;
											//^Default settings given at construction.

	private Color								background;
	private Color								foreground;
	private Font								font;
											//^The stored settings.
							
	// Constructor:
	
	/**
	 * Construct a new style with the given name and attributes. The foreground and background
	 * settings must be specified using two colors. In practice, it doesn't matter too much what
	 * colors are used as long as there is sufficient contrast.
	 * The font just takes a single flag to determine whether it is to be bold or not..
	 */
	
	public Style (
		String newName,
		Color newBackground,
		Color newForeground,
		boolean isBold)
	{
		this (
			newName,
			newBackground,
			newForeground,
			ColorScheme.defaultFontName (),
			isBold ? Font.BOLD : Font.PLAIN,
			12);
	}
	
	/**
	 * Construct a new style with the given name and attributes. The foreground and background
	 * settings must be specified using two colors. In practice, it doesn't matter too much what
	 * colors are used as long as there is sufficient contrast.
	 */
	
	public Style (
		String newName,
		Color newBackground,
		Color newForeground,
		String fontName,
		int fontStyle,
		int fontSize)
	{
		name = newName;
		
		background = newBackground;
		defaultBackground = background;
		foreground = newForeground;
		defaultForeground = foreground;
		// Both fields refer to one Font object, which is fine because Font is immutable.
		font = new Font (fontName, fontStyle, fontSize);
		defaultFont = font;
	}
	
	// Methods:
	
	/**
	 * Get the style's display name.
	 */
	
	public String getName ()
	{
		return name;
	}
	
	/**
	 * Set the style's display name.
	 */
	
	public void setName (String newName)
	{
		name = newName;
	}
	
	/**
	 * Set a background color.
	 */
	
	public void setBackground (Color newBackground)
	{
		background = newBackground;
	}
	
	/**
	 * Get the background color for UI components using this style.
	 */
	
	public Color getBackground ()
	{
		// A missing background is derived from the foreground by contrast; with neither color set,
		// it falls back to white.
		if (background != null) return background;
		if (foreground != null) return contrastColor (foreground);
		return Color.white;
	}
	
	/**
	 * Get the raw background color.
	 */
	
	public Color getRawBackground ()
	{
		return background;
	}
	
	/**
	 * Set a foreground color.
	 */
	
	public void setForeground (Color newForeground)
	{
		foreground = newForeground;
	}
	
	/**
	 * Get the foreground color.
	 */
	
	public Color getForeground ()
	{
		// This mirrors getBackground: it derives from the background, and falls back to black.
		if (foreground != null) return foreground;
		if (background != null) return contrastColor (background);
		return Color.black;
	}
	
	/**
	 * Get the raw foreground color.
	 */
	
	public Color getRawForeground ()
	{
		return foreground;
	}
	
	/**
	 * Set a font.
	 */
	
	public void setFont (Font newFont)
	{
		font = newFont;
	}
	
	/**
	 * Get the font to use.
	 */
	
	public Font getFont ()
	{
		return font;
	}
	
	/**
	 * Set the current definition to the default.
	 */
	
	public void resetToDefaults ()
	{
		setBackground (defaultBackground);
		setForeground (defaultForeground);
		setFont (defaultFont);
	}
	
	/**
	 * Apply this style to a component. Other objects are left unchanged.
	 */
	
	public void applyTo (Object target)
	{
		if (target instanceof Component)
		{
			Component element = (Component) target;
			
			// Each attribute is set only when it differs, which avoids redundant property changes
			// and repaints.
			if (!getBackground ().equals (element.getBackground ()))
				element.setBackground (getBackground ());
			if (!getForeground ().equals (element.getForeground ()))
				element.setForeground (getForeground ());
			if (!getFont ().equals (element.getFont ()))
				element.setFont (getFont ());
		}
	}
	
	/**
	 * Apply this style to a containers' children as well as to the container itself.
	 */
	
	public void applyToTree (Object target)
	{
		if (target instanceof Container)
		{
			Component [] children = ((Container) target).getComponents ();
			// Children are styled before their container, recursively, in reverse order.
			for (int pos = children.length; pos-- > 0; )
				applyToTree (children [pos]);
		}
		
		applyTo (target);
	}
	
	/**
	 * Return the style's display name.
	 */
	
	public String toString ()
	{
		return name;
	}
	
	// Private utility methods:
	
	private static Color contrastColor (Color color)
	{
		int red = color.getRed ();
		int green = color.getGreen ();
		int blue = color.getBlue ();
		
		// The squared distance from black is compared with 65536. For example, pure red (65025)
		// and grey 128 (49152) get white, while grey 200 (120000) gets black.
		if ((red * red + green * green + blue * blue) <= 256 * 256)
		{
			return Color.white;
		}
		else
			return Color.black;
	}
}
