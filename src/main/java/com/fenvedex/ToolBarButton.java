/*
 * Flat toolbar button for a MenuAction. It shows the action's icon, or the action's name when
 * there is no real icon, with a tooltip taken from the action's text. Mouse enter, exit, press and
 * release update a two-bit state, which picks the border and drives the status panel text. refresh
 * copies the action's enabled state onto the button.
 */
package com.fenvedex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

public final class ToolBarButton extends JButton implements MouseListener
{
	private static final Border emptyBorder = BorderFactory.createEmptyBorder( 3, 3, 3, 3 );
	/**
	 * The bevels report 3-pixel insets like the empty border, so the content does not shift when
	 * the border changes.
	 */
	private static final Border raisedBorder = new ToolBarBevel( BevelBorder.RAISED );
	private static final Border loweredBorder = new ToolBarBevel( BevelBorder.LOWERED );

	// Indexed by state: bit 0 = mouse over, bit 1 = pressed
	private static final Border borderStates[] =
	{
		emptyBorder,
		raisedBorder,
		raisedBorder,
		loweredBorder
	};

	private MenuAction action;
	private int state;
        
	public ToolBarButton( MenuAction action )
	{
		super();

		this.action = action;
		addActionListener( action );

		ImageIcon icon = action.getIcon();
		// The shared empty icon counts as no icon, so the button falls back to text.
		if ( icon == null || icon == IconLoader.getEmptyIcon() )
		{
			setText( action.getName() );
		}
		else
		{
			setIcon( icon );
		}
		icon = action.getDisabledIcon();
		if ( icon != null )
		{
			setDisabledIcon( icon );
		}
		String s = action.getText();
		if ( s != null )
		{
			// Example: a text of "Open..." becomes the tooltip "Open".
			if ( s.endsWith("...") )
			{
				s = s.substring( 0, s.length() - 3 );
			}
			setToolTipText( s );
		}
		// Calls super directly because this class's own setBorder ignores every call.
		super.setBorder( emptyBorder );
		setFocusPainted( false );
		setDefaultCapable( false );
		addMouseListener( this );
	}

	/**
	 * Example: hovering gives state 1 (raised) and pressing adds bit 2 for state 3 (lowered).
	 * Releasing returns to 1, while pressing and then leaving the button leaves state 2, which is
	 * still raised.
	 */
	public void mouseEntered( MouseEvent e ){ setState( state | 0x1 ); }

	public void mouseExited( MouseEvent e ){ setState( state & ~0x1 ); }

	public void mousePressed( MouseEvent e ){ setState( state | 0x2 ); }

	public void mouseReleased( MouseEvent e ){ setState( state & ~0x2 ); }

	public void mouseClicked( MouseEvent e ) {}

	public void refresh()
	{
		setEnabled( action.isEnabled() );
	}

	private void setState( int newState )
	{
		// Only bits 0 and 1 are ever set, so newState stays within 0 to 3 and within the table.
		super.setBorder( borderStates[newState] );

		if ( MainWindow.instance != null )
		{
		
			StatusLabelPanel panel = MainWindow.instance.getStatusPanel();
			String description = action.getDescription();

			// The description shows while the mouse is over the button or it is held down, and the
			// default text returns only at state 0 or when there is no description.
			if ( newState == 0 || description == null )
			{
				panel.resetText();
			}
			else
			{
				panel.showText( description );
			}
		}
		state = newState;
	}

	private static class ToolBarBevel extends BevelBorder
	{
		ToolBarBevel( int bevelType )
		{
			super( bevelType );
		}
		
		public void paintBorder( Component c, Graphics g, int x, int y, int width, int height )
		{
			Color oldColor = g.getColor();
			// Translating to the border origin lets the lines use 0-based coordinates; the
			// translation and the color are both undone at the end because g is shared with later
			// painting.
			g.translate( x, y );

			// Only the outer colors are drawn, one pixel per edge, with the light edge at top-left
			// for raised and the dark edge at top-left for lowered.
			if ( bevelType == RAISED )
			{
				g.setColor( getHighlightOuterColor(c) );
				g.drawLine( 0, 0, width - 2, 0 );
				g.drawLine( 0, 0, 0, height - 2 );
				g.setColor( getShadowOuterColor(c) );
				g.drawLine( 1, height - 1, width, height - 1 );
				g.drawLine( width - 1, 1, width - 1, height - 1 );
			}
			else
			{
				g.setColor( getShadowOuterColor(c) );
				g.drawLine( 0, 0, width - 2, 0 );
				g.drawLine( 0, 0, 0, height - 2 );
				g.setColor( getHighlightOuterColor(c) );
				g.drawLine( 1, height - 1, width - 1, height - 1 );
				g.drawLine( width - 1, 1, width - 1, height - 1 );
			}
			g.translate( -x, -y );
			g.setColor( oldColor );
		}

		public Insets getBorderInsets( Component c ){ return new Insets( 3, 3, 3, 3 ); }
	}

        /**
         * Borders set from outside are discarded, so only the state table decides the border.
         */
        public void setBorder(Border b){}
}
