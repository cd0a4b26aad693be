/*
 * Drives the explorer's Swing window from JUnit. Setup writes four Person objects, with Ann bound
 * as the root ann, into a fresh database, starts SchemaExplorer.main on it and takes
 * MainWindow.instance; teardown closes the database and disposes the window. Reads and changes of
 * Swing state are wrapped in invokeAndWait so they run on the event thread. Actions that show a
 * modal dialog are queued with invokeLater, and the test thread then polls for the dialog with
 * waitForDialog and answers it through answer or choose. Each test compares what the window shows
 * with the same data read through the JDO API, and is skipped when there is no display.
 */
package com.fenvedex;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.WindowListener;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.jdo.PersistenceManager;
import javax.jdo.Query;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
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

	/**
	 * Holds the database file, the replacement home folder and the transfer files of one test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A depth-first search that returns the first component that is an instance of type, checking
	 * each child before descending into it, or null when none matches.
	 */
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
				// The value is read from the other child of the label's parent, so each label and
				// its value must be the only children, at indexes 0 and 1: a label at 0 reads
				// index 1, and a label at 1 reads index 0.
				return ((JLabel) container.getComponent(1 - i)).getText();
			}
			// A label is never searched inside; it either matches above or is skipped.
			if (c instanceof Container && !(c instanceof JLabel)) {
				String value = detail((Container) c, name);
				if (value != null) {
					return value;
				}
			}
		}
		return null;
	}

	/**
	 * The user.home value from before the test, restored in closeExplorer; it stays null when the
	 * test is skipped, which tells closeExplorer to do nothing.
	 */
	private String home;

	private String path;

	private MainWindow window;

	/**
	 * Starts the explorer, as its command line does, on a database of Ann (30, friend Bob), Bob
	 * (40), Cid (25, friend Ann) and Dee (50, friend Bob); Ann is the root "ann".
	 */
	@Before
	public void startExplorer() throws Exception {
		// On a headless system the test is skipped before any property is changed.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		home = System.getProperty("user.home");
		// Any file the explorer keeps under user.home then lands in the test's temporary folder.
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		path = new File(tmp.getRoot(), "explorer.fdb").getPath();
		PersistenceManager pm = Utilities.getPersistenceManager(path);
		pm.currentTransaction().begin();
		Person ann = new Person("Ann", 30);
		Person bob = new Person("Bob", 40);
		ann.setFriend(bob);
		Person cid = new Person("Cid", 25);
		cid.setFriend(ann);
		Person dee = new Person("Dee", 50);
		dee.setFriend(bob);
		// Only Cid and Dee are made persistent directly; Ann and Bob are reached through the
		// friend fields and the binding, and the first test's count of 4 confirms that all four
		// were stored.
		pm.makePersistent(cid);
		pm.makePersistent(dee);
		Utilities.bind(pm, ann, "ann");
		pm.currentTransaction().commit();
		// The manager and its factory are both closed before the explorer opens the same path.
		pm.close();
		pm.getPersistenceManagerFactory().close();

		SchemaExplorer.main(new String[] { path });
		// The start runs on the event thread; what is queued after it sees the opened database.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				window = MainWindow.instance;
			}
		});
	}

	@After
	public void closeExplorer() throws Exception {
		if (home == null) {
			return;
		}
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Closing the window ends the program, so the window is closed without that.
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

	/** The values under the root of the explorer's one browser frame. */
	private List shownObjects() {
		// shownObjects expects exactly one internal frame, the one opened by the last query.
		assertEquals(1, window.getDesktop().getAllFrames().length);
		// The frame's content is an ObjectTree, and the root's children are the query results in
		// the order they are shown.
		ObjectTree tree = (ObjectTree) ((ContentFrame) window.getDesktop().getAllFrames()[0]).content;
		ObjectNode root = (ObjectNode) tree.getModel().getRoot();
		List values = new ArrayList();
		for (int i = 0; i < root.getChildCount(); i++) {
			values.add(root.getChild(i).getValue());
		}
		return values;
	}

	private QueryDialog queryForm(String filter) {
		QueryDialog form = new QueryDialog(window, window.getDatabase());
		form.classBox.setSelectedIndex(0);
		assertEquals(Person.class.getName(), form.classBox.getSelectedItem().toString());
		form.filterField.setText(filter);
		return form;
	}

	/**
	 * The timeout ends a test that waits for a dialog that never shows, since waitForDialog polls
	 * without limit.
	 */
	@Test(timeout = 60000)
	public void opensTheDatabaseOfTheCommandLineWithItsRootsAndDetails() throws Exception {
		final Object[] shown = new Object[2];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JList roots = (JList) find(window, QueryFormPanel.RootList.class);
				shown[0] = roots.getModel().getSize() == 1 ? roots.getModel().getElementAt(0) : null;
				// Total Objects counts all four stored Person objects.
				shown[1] = detail(window, "Total Objects:");
			}
		});
		assertEquals("ann", shown[0]);
		assertEquals("4", shown[1]);
	}

	/**
	 * The form's parameter, variable, import and ordering go into the query as the API takes them;
	 * a filter that does not parse leaves the form with the parser's message and opens nothing.
	 */
	@Test(timeout = 60000)
	public void aQueryOfTheFormOpensTheResultsOfTheSameQueryThroughTheApi() throws Exception {
		// shown carries values out of the event-thread block so the assertions can run afterwards
		// on the test thread.
		final Object[] shown = new Object[5];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The filter age > ends after five characters, so the parser reports an unexpected
				// end at position 5, and runQuery returns false without opening a frame.
				QueryDialog form = queryForm("age >");
				shown[0] = Boolean.valueOf(form.runQuery());
				shown[1] = form.messageLabel.getText();
				shown[2] = Integer.valueOf(window.getDesktop().getAllFrames().length);

				// Row 0 of the parameters table takes type, name and value in columns 0, 1 and 2,
				// which become the declaration int min and the argument 30.
				form.parameters.tableModel.setValueAt("int", 0, 0);
				form.parameters.tableModel.setValueAt("min", 0, 1);
				form.parameters.tableModel.setValueAt(Integer.valueOf(30), 0, 2);
				// A variable of a short type name offers the members of its imported class.
				form.variables.tableModel.setValueAt("Person", 0, 0);
				form.variables.tableModel.setValueAt("f", 0, 1);
				form.imports.tableModel.setValueAt(Person.class.getName(), 0, 0);
				form.filterField.setText("f.");
				// updateCompletions fills the completion list for the text f., and its first entry
				// is expected to be the age member of Person.
				form.updateCompletions();
				shown[4] = ((JList) find(form, JList.class)).getModel().getElementAt(0);
				// Trace: min is 30, so age >= min keeps Ann (30), Bob (40) and Dee (50). A friend
				// older than 35 exists only for Ann and Dee, whose friend is Bob (40), while Bob
				// has no friend. Descending name order then puts Dee before Ann.
				form.filterField.setText("age >= min && friend == f && f.age > 35");
				form.orderings.tableModel.setValueAt("name descending", 0, 0);
				assertTrue(form.runQuery());
				shown[3] = shownObjects();
			}
		});
		assertEquals("age", ((MemberItem) shown[4]).getName());
		assertEquals(Boolean.FALSE, shown[0]);
		assertEquals("Unexpected end (filter, position 5)", shown[1]);
		assertEquals(Integer.valueOf(0), shown[2]);

		PersistenceManager pm = window.getDatabase().getPersistenceManager();
		// The query runs through the window's own persistence manager, the one the form's results
		// come from, so the two lists can be compared directly.
		Query query = pm.newQuery(pm.getExtent(Person.class, true), "age >= min && friend == f && f.age > 35");
		query.declareParameters("int min");
		query.declareVariables(Person.class.getName() + " f");
		query.setOrdering("name descending");
		List expected = new ArrayList((Collection) query.execute(Integer.valueOf(30)));
		assertEquals(2, expected.size());
		assertEquals("Dee", ((Person) expected.get(0)).getName());
		assertEquals(expected, shown[3]);
	}

	/** Copying two of its objects puts their text on the clipboard too, one per line. */
	@Test(timeout = 60000)
	public void aClassWithAnEmptyFilterOpensItsExtent() throws Exception {
		final Object[] shown = new Object[3];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// An empty filter opens the class extent, whose tree root is expected to be an
				// ExtentNode.
				assertTrue(queryForm("").runQuery());
				ObjectTree tree = (ObjectTree) ((ContentFrame) window.getDesktop().getAllFrames()[0]).content;
				shown[0] = tree.getModel().getRoot();
				shown[1] = shownObjects();
				// as when the tree gets the focus
				window.setActiveView(tree);
				// The expected clipboard text joins the nodes of the same two selected rows with a
				// newline.
				tree.setSelectionInterval(1, 2);
				window.handleAction(window.copyAction);
				shown[2] = tree.getPathForRow(1).getLastPathComponent() + "\n" + tree.getPathForRow(2).getLastPathComponent();
			}
		});
		// The clipboard is read after invokeAndWait has returned, so the copy action has already
		// finished.
		assertEquals(shown[2], window.getClipboard().getContents(null).getTransferData(DataFlavor.stringFlavor));
		assertTrue(shown[0] instanceof ExtentNode);
		List expected = new ArrayList();
		PersistenceManager pm = window.getDatabase().getPersistenceManager();
		// The extent, including subclasses, is iterated in its own order, which the tree is
		// expected to match.
		for (Iterator i = pm.getExtent(Person.class, true).iterator(); i.hasNext();) {
			expected.add(i.next());
		}
		assertEquals(4, expected.size());
		assertEquals(expected, shown[1]);
	}

	/** A modal dialog that holds a component of the given type, once it shows. */
	private static JDialog waitForDialog(Class type) throws Exception {
		// Polls every 50 milliseconds with no limit of its own; the test's timeout bounds the
		// wait.
		while (true) {
			Window[] windows = Window.getWindows();
			for (int i = 0; i < windows.length; i++) {
				// isShowing filters out dialogs that Window.getWindows still lists after they were
				// hidden or disposed.
				if (windows[i] instanceof JDialog && windows[i].isShowing() && find(windows[i], type) != null) {
					return (JDialog) windows[i];
				}
			}
			Thread.sleep(50);
		}
	}

	/** Answers the option pane that shows next with OK, after the input given, if any. */
	private static void answer(final Object input) throws Exception {
		// The wait runs on the test thread, while the answer is given on the event thread; setting
		// the value closes the modal dialog and returns control to the code that showed it.
		final JOptionPane pane = (JOptionPane) find(waitForDialog(JOptionPane.class), JOptionPane.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The input is set before the value, so it is in place when the dialog closes on
				// OK.
				if (input != null) {
					pane.setInputValue(input);
				}
				pane.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
			}
		});
	}

	/** Chooses the file in the file chooser that shows next. */
	private static void choose(final File file) throws Exception {
		final JFileChooser chooser = (JFileChooser) find(waitForDialog(JFileChooser.class), JFileChooser.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				chooser.setSelectedFile(file);
				// approveSelection closes the chooser as if its approve button had been pressed.
				chooser.approveSelection();
			}
		});
	}

	/** The log of the thread that Tools > Start Thread... starts with the tool and files given. */
	private List startTransfer(final String tool, File local, String remotePath) throws Exception {
		// invokeLater rather than invokeAndWait, because the action shows modal dialogs in turn
		// (tool, local file, remote path) and only the test thread answers them.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				window.handleAction(window.startThreadAction);
			}
		});
		JComboBox tools = (JComboBox) find(waitForDialog(JOptionPane.class), JComboBox.class);
		assertEquals(6, tools.getItemCount());
		answer(tool);
		choose(local);
		answer(remotePath);
		final ToolThread[] started = new ToolThread[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The thread panel's selected thread is taken as the one just started.
				started[0] = ((ThreadPanel) find(window, ThreadPanel.class)).getSelectedThread();
			}
		});
		// join waits for the transfer to end before its exception and log are read.
		started[0].join();
		assertNull(started[0].getException());
		return started[0].getLog();
	}

	/**
	 * Tools > Connect... browses the server's tree and opens the database chosen in it, after a
	 * connection that failed; Save reaches the server's file, and Start Thread uploads a file to a
	 * server folder and downloads it again.
	 */
	@Test(timeout = 60000)
	public void theServersFilesAreBrowsedOpenedSavedUploadedAndDownloadedFromTheExplorer() throws Exception {
		File data = tmp.newFolder("data");
		// The server serves the data folder, which holds an empty folder sub and a copy of the
		// test's database named people.fdb.
		new File(data, "sub").mkdir();
		FileUtil.copyFile(new File(path), new File(data, "people.fdb"));
		// Port 0 is passed here, and the actual port is read back later with getPort.
		StandInServer server = new StandInServer(0, data, "admin", "secret", false);
		server.start();
		try {
			// A connection that fails leaves the database that was open.
			final Object[] shown = new Object[2];
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					shown[0] = window.getDatabase();
					// Nothing is expected to listen on port 1 of localhost, so openDatabase
					// returns false and the open database stays the same object.
					assertFalse(window.openDatabase(RemoteTest.SCHEME + "://localhost:1/none.odb", false, "admin", "secret", true));
					shown[1] = window.getDatabase();
				}
			});
			assertSame(shown[0], shown[1]);

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					window.handleAction(window.connectAction);
				}
			});
			final OpenRemoteDialog connect = (OpenRemoteDialog) waitForDialog(ConnectionPanel.class);
			final String[] fields = { "localhost", String.valueOf(server.getPort()), "admin" };
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Host, port and user go into the combo boxes at indexes 1, 3 and 5 of
					// connectionPanel, each after its label, and the password field sits at index
					// 7.
					for (int i = 0; i < fields.length; i++) {
						((JComboBox) connect.connectionPanel.getComponent(2 * i + 1)).setSelectedItem(fields[i]);
					}
					((JPasswordField) connect.connectionPanel.getComponent(7)).setText("secret");
					((AbstractButton) find(connect.pathPanel, AbstractButton.class)).doClick(0);
				}
			});
			// The path panel's button opens a dialog with the server's tree, which lists the
			// folder sub before the file people.fdb.
			JTree tree = (JTree) find(waitForDialog(JTree.class), JTree.class);
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
			assertEquals("/", root.toString());
			assertEquals(2, root.getChildCount());
			assertEquals("sub", root.getChildAt(0).toString());
			assertFalse(tree.getModel().isLeaf(root.getChildAt(0)));
			// Selecting the file's node and answering OK fills the path panel with /people.fdb.
			tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) root.getChildAt(1)).getPath()));
			answer(null);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					assertEquals("/people.fdb", connect.pathPanel.getPath());
					connect.openButton.doClick(0);
				}
			});
			// openButton was clicked inside invokeAndWait, so the remote database is already open
			// when this check runs.
			assertTrue(window.getDatabase().isRemote());
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					((Person) window.getDatabase().getPersistenceManager().getObjectById("ann")).setAge(31);
					window.handleAction(window.saveFileAction);
				}
			});
			PersistenceManager pm = Utilities.getPersistenceManager(new File(data, "people.fdb").getPath());
			assertEquals(31, ((Person) pm.getObjectById("ann")).getAge());
			pm.close();

			// 200 KiB of seeded random bytes, so the transfer line in the log reads 200kb / 200kb.
			byte[] bytes = new byte[200 * 1024];
			new Random(14).nextBytes(bytes);
			File local = new File(tmp.getRoot(), "upload.bin");
			Files.write(local.toPath(), bytes);
			// The remote path /sub/ names a folder, and the file keeps its local name upload.bin
			// there.
			List log = startTransfer("Upload File", local, "/sub/");
			assertTrue(log.toString(), ((String) log.get(2)).startsWith("Transferred 200kb / 200kb"));
			assertTrue(Arrays.equals(bytes, FileSystemTest.uploaded(new File(data, "sub/upload.bin"), bytes.length)));
			File folder = tmp.newFolder("downloads");
			// For a download the chosen local file is a folder, and the file arrives in it under
			// its remote name.
			startTransfer("Download File", folder, "/sub/upload.bin");
			assertTrue(Arrays.equals(bytes, Files.readAllBytes(new File(folder, "upload.bin").toPath())));
		} finally {
			// The remote database is closed before the server stops, whether the test passed or
			// failed.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					window.closeDatabase(false);
				}
			});
			server.close();
		}
	}

	@Test(timeout = 60000)
	public void aRootRenamedFromTheRootsListKeepsItsNameAfterASave() throws Exception {
		final JList roots = (JList) find(window, QueryFormPanel.RootList.class);
		final Object[] shown = new Object[2];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				roots.setSelectedIndex(0);
				// With the roots list as the active view and its root selected, rename is expected
				// to be enabled.
				window.setActiveView((ThreadView) roots);
				shown[0] = Boolean.valueOf(window.isActionEnabled(window.renameAction));
			}
		});
		assertEquals(Boolean.TRUE, shown[0]);
		// invokeLater again, because rename shows a modal input dialog that the test thread then
		// fills and confirms.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				window.handleAction(window.renameAction);
			}
		});
		final JDialog input = waitForDialog(JTextField.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((JTextField) find(input, JTextField.class)).setText("friend of bob");
				((AbstractButton) find(input, AbstractButton.class)).doClick();
			}
		});
		// Saving writes the new root name, and the database is then closed so the file can be
		// reopened through a new manager below.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				window.handleAction(window.saveFileAction);
				shown[1] = roots.getModel().getSize() == 1 ? roots.getModel().getElementAt(0) : null;
				window.closeDatabase(false);
			}
		});
		assertEquals("friend of bob", shown[1]);
		PersistenceManager pm = Utilities.getPersistenceManager(path);
		try {
			// After reopening the file, the new root name still resolves to Ann.
			assertEquals("Ann", ((Person) pm.getObjectById("friend of bob", true)).getName());
		} finally {
			pm.close();
			pm.getPersistenceManagerFactory().close();
		}
	}
}
