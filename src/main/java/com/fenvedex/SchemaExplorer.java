package com.fenvedex;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.SwingUtilities;

/**
 * Starts the explorer: shows the main window, then opens the database named by the first
 * argument, or else the last local database when the options ask for that. The settings are saved
 * when the window closes, and the program ends.
 */
public class SchemaExplorer {

	public static void main(final String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				start(args);
			}
		});
	}

	private static void start(String[] args) {
		MainWindow window = new MainWindow();
		window.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				try {
					saveSettings((Frame) e.getWindow());
				} finally {
					System.exit(0);
				}
			}
		});
		// Frames and trees need the graphics of the shown window, so it is shown first.
		window.setVisible(true);

		if (args.length > 0) {
			window.openDatabase(args[0], false, null, null, false);
		} else if (ValueCodec.getInstance().isSortColumns()) {
			// the option "Automatically open last local database at startup"
			String path = AppSettings.getInstance().getAttribute(AppSettings.LAST_LOCAL_PATH);
			if (path != null && new File(path).isFile()) {
				window.openDatabase(path, false, null, null, true);
			}
		}
	}

	/**
	 * Keeps the window bounds (unless maximized or iconified) and saves both settings files.
	 */
	private static void saveSettings(Frame window) {
		if (window.getExtendedState() == Frame.NORMAL) {
			AppSettings.getInstance().getWindowBounds().setBounds(window.getBounds());
		}
		AppSettings.saveInstance();
		ValueCodec.saveIfLoaded();
	}
}
