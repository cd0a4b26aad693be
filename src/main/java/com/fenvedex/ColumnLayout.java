/*
 * Sizes and places a container's visible children in one column. Preferred and minimum sizes share
 * one sum of heights plus gaps, while layoutContainer always gives each child its preferred
 * height, even when the container is shorter.
 */
package com.fenvedex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks the visible children from top to bottom, each at its preferred height and at the full
 * width of the container, with a fixed gap between them.
 */
public class ColumnLayout implements LayoutManager {

	private int gap;

	public ColumnLayout(int gap) {
		this.gap = gap;
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	public Dimension preferredLayoutSize(Container parent) {
		return computeSize(parent, true);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return computeSize(parent, false);
	}

	private Dimension computeSize(Container parent, boolean preferred) {
		Insets insets = parent.getInsets();
		int width = 0;
		int height = 0;
		int count = 0;
		Component[] children = parent.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (children[i].isVisible()) {
				Dimension d = preferred ? children[i].getPreferredSize() : children[i].getMinimumSize();
				width = Math.max(width, d.width);
				height += d.height;
				count++;
			}
		}
		// Gaps fall only between visible children: heights 20, 30 and 10 with gap 5 give 60 + 2 *
		// 5 = 70, and zero or one child adds none.
		if (count > 1) {
			height += (count - 1) * gap;
		}
		return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
	}

	public void layoutContainer(Container parent) {
		Insets insets = parent.getInsets();
		// Every child gets this inner width, whatever its own preferred width.
		int width = parent.getWidth() - insets.left - insets.right;
		int y = insets.top;
		Component[] children = parent.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (children[i].isVisible()) {
				int height = children[i].getPreferredSize().height;
				children[i].setBounds(insets.left, y, width, height);
				// The gap also follows the last child, but y is not read afterwards.
				y += height + gap;
			}
		}
	}
}
