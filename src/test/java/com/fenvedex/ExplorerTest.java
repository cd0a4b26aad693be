package com.fenvedex;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowListener;
import java.io.File;

import javax.jdo.PersistenceManager;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvedex.model.Person;

/**
 * The explorer started on a database file, as from its command line: the database panel lists
 * the root and shows the figures of the file. It needs a display.
 */
public class ExplorerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Component find(Container container, Class type) {
		for (int i = 0; i < container.getComponentCount(); i++) {
			Component c = container.getComponent(i);
			if (type.isInstance(c)) {
				return c;
			}
			if (c instanceof Container && (c = find((Container) c, type)) != null) {
				return c;
			}
		}
		return null;
	}

	/** The value shown beside a label of the details. */
	private static String detail(Container container, String name) {
		for (int i = 0; i < container.getComponentCount(); i++) {
			Component c = container.getComponent(i);
			if (c instanceof JLabel && name.equals(((JLabel) c).getText())) {
				return ((JLabel) container.getComponent(1 - i)).getText();
			}
			if (c instanceof Container && !(c instanceof JLabel)) {
				String value = detail((Container) c, name);
				if (value != null) {
					return value;
				}
			}
		}
		return null;
	}

	@Test(timeout = 60000)
	public void opensTheDatabaseOfTheCommandLineWithItsRootsAndDetails() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		String home = System.getProperty("user.home");
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		String path = new File(tmp.getRoot(), "explorer.fdb").getPath();
		PersistenceManager pm = Utilities.getPersistenceManager(path);
		pm.currentTransaction().begin();
		Person ann = new Person("Ann", 30);
		ann.setFriend(new Person("Bob", 40));
		Utilities.bind(pm, ann, "ann");
		pm.currentTransaction().commit();
		pm.close();
		pm.getPersistenceManagerFactory().close();

		SchemaExplorer.main(new String[] { path });
		final Object[] shown = new Object[2];
		// The start runs on the event thread; what is queued after it sees the opened database.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				MainWindow window = MainWindow.instance;
				JList roots = (JList) find(window, QueryFormPanel.RootList.class);
				shown[0] = roots.getModel().getSize() == 1 ? roots.getModel().getElementAt(0) : null;
				shown[1] = detail(window, "Total Objects:");
			}
		});
		try {
			assertEquals("ann", shown[0]);
			assertEquals("2", shown[1]);
		} finally {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// Closing the window ends the program, so the window is closed without that.
					MainWindow window = MainWindow.instance;
					WindowListener[] listeners = window.getWindowListeners();
					for (int i = 0; i < listeners.length; i++) {
						window.removeWindowListener(listeners[i]);
					}
					window.closeDatabase(false);
					window.dispose();
				}
			});
			System.setProperty("user.home", home);
		}
	}
}
