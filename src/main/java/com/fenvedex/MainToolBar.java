/*
 * Main window toolbar with three groups of buttons created by their actions: file actions, desktop
 * window-layout actions and edit actions. Construction reads MainWindow.instance and its desktop,
 * so the main window and those actions must already exist when this bar is built. A Swing timer
 * then keeps re-reading the enabled state of every button.
 */
package com.fenvedex;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.Timer;

public final class MainToolBar extends JToolBar
{
	public MainToolBar()
	{
		setBorder( BorderFactory.createCompoundBorder(
								BorderFactory.createEtchedBorder(), 
								BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) ) );
		setFloatable( false );
		// A width of 0 leaves the width to the layout, while the height is held at 35 pixels.
		setPreferredSize( new Dimension( 0, 35 ) );

		add( MainWindow.instance.newFileAction.createButton() );
		add( MainWindow.instance.openFileAction.createButton() );
		add( MainWindow.instance.saveFileAction.createButton() );
		add( new JLabel( IconLoader.getSeparatorIcon() ) );

		MainWindow app = MainWindow.instance;
		DesktopManager desktop = app.getMainWindow().getDesktop();
		add( desktop.tileHorizontalAction.createButton() );
		add( desktop.tileVerticalAction.createButton() );
		add( desktop.closeAllAction.createButton() );
		add( desktop.windowsAction.createButton() );
		add( new JLabel( IconLoader.getSeparatorIcon() ) );

		add( MainWindow.instance.editAction.createButton() );
		add( MainWindow.instance.deleteAction.createButton() );
		add( MainWindow.instance.refreshAction.createButton() );
		addSeparator();
		addSeparator();

		// Updates the enabled state of the buttons twice a second
		Timer timer;
		// Swing timers fire on the event dispatch thread, so refresh can touch components
		// directly; nothing here ever stops the timer.
		timer = new Timer(
			500,
			new ActionListener(){
				public void actionPerformed( ActionEvent e ){ MainToolBar.this.refresh(); }
			});
		timer.start();
	}
	
	void refresh()
	{
		Component components[] = getComponents();
		
		for ( int i = components.length; i-- > 0; )
		{
			// Only ToolBarButton children are refreshed, so the separator labels are skipped.
			if ( components[i] instanceof ToolBarButton )
			{
				((ToolBarButton)components[i]).refresh();
			}
		}
	}
	
}
