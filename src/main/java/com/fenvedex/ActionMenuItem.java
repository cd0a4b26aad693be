/*
 * A menu item that runs a MenuAction when chosen, takes its label, icon, mnemonic and accelerator
 * from that action, and echoes the action's description in the main window's status panel.
 */
package com.fenvedex;

import java.awt.Insets;

import javax.swing.JMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class ActionMenuItem extends JMenuItem implements ChangeListener
{
	public static final Insets menuMargin = new Insets( 2, -10, 2, 4 );
	
	private MenuAction action;
	private boolean toggled;
	
	public ActionMenuItem( MenuAction action )
	{
		super( action.getName() );
		
		setMargin( menuMargin );
		setIcon( action.getIcon() );
		setMnemonic( action.getCommandId() );
		setAccelerator( action.getAccelerator() );

		this.action = action;
		addActionListener( action );
		// The item listens to its own model changes so that they drive the status text in
		// stateChanged.
		addChangeListener( this );
	}

	/**
	 * Alternately shows the action description and the default status text.
	 */
	public void stateChanged( ChangeEvent e )
	{
		if ( MainWindow.instance != null )
		{
			StatusLabelPanel panel = MainWindow.instance.getStatusPanel();
			
			if ( toggled )
			{
					panel.resetText();
			}
			else
			{
					panel.showText( action.getDescription() );
			}
			// The flag flips on every change event, so the text alternates between the description
			// and the default, and it moves only while a main window exists.
			toggled = ! toggled;
		}
	}

	void refresh()
	{
		// Copies the action's enabled state onto the item.
		setEnabled( action.isEnabled() );
	}
	
}
