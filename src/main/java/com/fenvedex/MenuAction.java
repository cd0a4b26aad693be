/*
 * Bundles a command's name, id, accelerator, icons and tool tip, and builds menu items, toolbar
 * buttons and keyboard bindings that all dispatch to actionPerformed. When the action is enabled,
 * actionPerformed passes it to the handler if one was given, or otherwise calls execute(), which
 * subclasses override.
 */
package com.fenvedex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * An implementation of Action used for menu items and buttons.
 * The execute() method is called as the action handler when no handler is set.
 */
public class MenuAction implements ActionListener {

	private String name;				// name or identifier of the action
	private int commandId;				// command ID
	private KeyStroke accelerator;		// keyboard shortcut for this action
	private String text;				// menu text of the action
	private ImageIcon icon, disabledIcon;// icons of the action
	private String description;			// tool tip text of the action
	
	private FrameEventHandler handler;
	
	public MenuAction(String name, int commandId, KeyStroke accelerator, String icon, String description, FrameEventHandler handler) {
		init(name, commandId, accelerator, icon, description);
		this.handler = handler;
	}
	
	/**
	 * The menu text starts equal to the name. An icon base name loads base.gif and base_x.gif for
	 * the disabled state, while a null base name gives both icons the empty icon.
	 */
	public void init(String name, int commandId, KeyStroke accelerator, String icon, String description) {
		this.name = name;
		this.text = name;
		this.commandId = commandId;
		this.accelerator = accelerator;
		this.description = description;

		if (icon != null) {
			this.icon = IconLoader.loadIcon(icon + ".gif");
			this.disabledIcon = IconLoader.loadIcon(icon + "_x.gif");
			if (this.disabledIcon == null) this.disabledIcon = null;
		} else {
			this.icon = this.disabledIcon = IconLoader.getEmptyIcon();
		}
	}
	
	public String getName() {
		return name;
	}
	
	public int getCommandId() {
		return commandId;
	}
	
	public KeyStroke getAccelerator() {
		return accelerator;
	}
	
	public String getText() {
		return text;
	}
	
	public ImageIcon getIcon() {
		return icon;
	}

	public ImageIcon getDisabledIcon() {
		return disabledIcon;
	}
	
	public String getDescription() {
		return description;
	}
	
	// ------------------------------------------------------------------- 
	
	public JMenuItem createMenuItem() {
		return new ActionMenuItem(this);
	}
	
	public JButton createButton() {
		return new ToolBarButton(this);
	}
	
	public void registerKeyAction(JComponent component) {
		// Fires while the focus is anywhere inside component.
		component.registerKeyboardAction(this, getAccelerator(), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}

	// ------------------------------------------------------------------- 
	
	public final void actionPerformed(ActionEvent e) {
		// Any Throwable from the handler or execute() is caught; it is shown in an error dialog
		// only while MainWindow.instance is set, and is otherwise dropped.
		if (isEnabled()) {
			try {
				if (handler != null) {
					handler.handleAction(this);
				} else {
					execute();
				}
			} catch (Throwable t) {
				// display the exception inside a message dialog
				if (MainWindow.instance != null)
					MainWindow.showMessageDialog("Error", t);
			}
		}
	}
	
	public void execute() {
	}
	
	/**
	 * Without a handler the action is always enabled, unless a subclass overrides this.
	 */
	public boolean isEnabled() {
		return handler == null || handler.isActionEnabled(this);
	}
	
	public static KeyStroke plainKeyStroke(int keyCode) {
		// The false argument makes the stroke fire on key press rather than on release.
		return KeyStroke.getKeyStroke(keyCode, 0, false);
	}

	public static KeyStroke ctrlKeyStroke(int keyCode) {
		return KeyStroke.getKeyStroke(keyCode, KeyEvent.CTRL_MASK, false);
	}

	public static KeyStroke altKeyStroke(int keyCode) {
		return KeyStroke.getKeyStroke(keyCode, KeyEvent.ALT_MASK, false);
	}
	
}
