/*
 * Status bar with a single label that shows either temporary text or the default text given at
 * construction; resetText restores that default.
 */
package com.fenvedex;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class StatusLabelPanel extends JPanel
{
	private JLabel label;

	private String defaultText;

	public StatusLabelPanel( String defaultText )
	{
		label = new JLabel();

		this.defaultText = defaultText;
		setLayout( new BorderLayout() );
		setBorder( BorderFactory.createEtchedBorder() );
		add( label, BorderLayout.CENTER );
		// Two pixels of padding keep the text off the etched border.
		label.setBorder( BorderFactory.createEmptyBorder( 0, 2, 0, 2 ) );
		label.setText( defaultText );
	}

	public void showText( String text )
	{
		label.setText( text );
	}

	public void resetText()
	{
		label.setText( defaultText );
	}
	
}
