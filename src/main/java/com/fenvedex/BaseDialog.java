package com.fenvedex;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * Base class of the explorer's dialogs. Subclasses handle their own buttons and pass every other
 * action (Cancel) here, which disposes the dialog. Closing the window and Escape dispose it too,
 * through dispose(), so an override of dispose() always runs.
 */
public class BaseDialog extends JDialog implements ActionListener {

	public BaseDialog(Frame owner, boolean modal) {
		super(owner, modal);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
		getRootPane().registerKeyboardAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
			JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	public void actionPerformed(ActionEvent e) {
		dispose();
	}
}
