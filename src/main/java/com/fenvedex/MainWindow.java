package com.fenvedex;

import com.fenvedex.jdo.PMF;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The explorer's main window: the menu bar, the tool bar, the database and thread panels on the
 * left, the desktop of object browsers and the status bar. It holds the open database and the
 * active view, and handles the menu, tool-bar and pop-up actions. The Edit actions act on the
 * active view (the roots list, the thread panel or an object browser) through its ObjectAction.
 * There is one instance.
 */
public class MainWindow extends JFrame implements FrameEventHandler, FocusListener {

	public static MainWindow instance;

	// -- File menu (the first three are also on the tool bar)

	public MenuAction newFileAction = new MenuAction("New Root...", KeyEvent.VK_N, MenuAction.ctrlKeyStroke(KeyEvent.VK_N),
		null, "Create a new object and bind it to a root name", this);
	public MenuAction openFileAction = new MenuAction("Open...", KeyEvent.VK_O, MenuAction.ctrlKeyStroke(KeyEvent.VK_O),
		null, "Open a local database file", this);
	public MenuAction saveFileAction = new MenuAction("Save", KeyEvent.VK_S, MenuAction.ctrlKeyStroke(KeyEvent.VK_S),
		null, "Commit the changes to the database", this);
	public MenuAction saveFileAsAction = new MenuAction("Save As...", KeyEvent.VK_A, null,
		null, "Commit the changes and continue in a copy of the database file", this);
	public MenuAction closeFileAction = new MenuAction("Close", KeyEvent.VK_C, null,
		null, "Close the database", this);
	public MenuAction reloadFileAction = new MenuAction("Reload", KeyEvent.VK_R, null,
		null, "Close the database and open it again", this);
	public MenuAction printFileAction = new MenuAction("Print", KeyEvent.VK_P, MenuAction.ctrlKeyStroke(KeyEvent.VK_P),
		null, "Print the selection of the active view", this);
	public MenuAction exitAction = new MenuAction("Exit", KeyEvent.VK_X, null,
		null, "Exit the explorer", this);
	public MenuAction preferencesAction = new MenuAction("Preferences...", KeyEvent.VK_E, null,
		null, "Edit the settings of the explorer", this);

	// -- Edit menu

	public MenuAction undoAction = new MenuAction("Undo Changes", KeyEvent.VK_U, MenuAction.ctrlKeyStroke(KeyEvent.VK_Z),
		null, "Discard the changes made since the last save", this);
	public MenuAction copyAction = new MenuAction("Copy", KeyEvent.VK_C, MenuAction.ctrlKeyStroke(KeyEvent.VK_C),
		null, "Copy the selection", this);
	public MenuAction cutAction = new MenuAction("Cut", KeyEvent.VK_T, MenuAction.ctrlKeyStroke(KeyEvent.VK_X),
		null, "Copy the selection and delete it", this);
	public MenuAction pasteAction = new MenuAction("Paste", KeyEvent.VK_P, MenuAction.ctrlKeyStroke(KeyEvent.VK_V),
		null, "Add the copied objects to the selected collection or extent", this);
	public MenuAction deleteAction = new MenuAction("Delete", KeyEvent.VK_D, MenuAction.plainKeyStroke(KeyEvent.VK_DELETE),
		null, "Delete the selection", this);
	public MenuAction selectAllAction = new MenuAction("Select All", KeyEvent.VK_A, MenuAction.ctrlKeyStroke(KeyEvent.VK_A),
		null, "Select all rows of the active view", this);
	public MenuAction findAction = new MenuAction("Find...", KeyEvent.VK_F, MenuAction.ctrlKeyStroke(KeyEvent.VK_F),
		null, "Find objects of a class by a query", this);
	public MenuAction findNextAction = new MenuAction("Find Next", KeyEvent.VK_N, MenuAction.plainKeyStroke(KeyEvent.VK_F3),
		null, "Run the last query again", this);
	public MenuAction insertAction = new MenuAction("Insert...", KeyEvent.VK_I, MenuAction.plainKeyStroke(KeyEvent.VK_INSERT),
		null, "Set the selected reference to a new or an existing object", this);
	public MenuAction renameAction = new MenuAction("Rename...", KeyEvent.VK_R, MenuAction.plainKeyStroke(KeyEvent.VK_F2),
		null, "Rename the selection", this);
	public MenuAction propertiesAction = new MenuAction("Properties...", KeyEvent.VK_P, null,
		null, "Choose the fields shown for the class of the selection", this);
	public MenuAction moveFirstAction = new MenuAction("Move to First", KeyEvent.VK_F, null,
		null, "Move the selected element to the beginning", this);
	public MenuAction moveLastAction = new MenuAction("Move to Last", KeyEvent.VK_L, null,
		null, "Move the selected element to the end", this);
	public MenuAction moveUpAction = new MenuAction("Move Up", KeyEvent.VK_U, null,
		null, "Move the selected element one place up", this);
	public MenuAction moveDownAction = new MenuAction("Move Down", KeyEvent.VK_D, null,
		null, "Move the selected element one place down", this);
	public MenuAction moveToAction = new MenuAction("Move to Position...", KeyEvent.VK_P, null,
		null, "Move the selected element to a given position", this);

	// -- Tools menu

	public MenuAction connectAction = new MenuAction("Connect...", KeyEvent.VK_C, null,
		null, "Open a database on a server", this);
	public MenuAction disconnectAction = new MenuAction("Disconnect", KeyEvent.VK_D, null,
		null, "Close the database on the server", this);
	public MenuAction startThreadAction = new MenuAction("Start Thread...", KeyEvent.VK_S, null,
		null, "Run a tool on the database, or transfer a file to or from the server", this);
	public MenuAction stopThreadAction = new MenuAction("Stop Thread", KeyEvent.VK_T, null,
		null, "Stop the selected threads", this);
	public MenuAction restartThreadAction = new MenuAction("Restart Thread", KeyEvent.VK_R, null,
		null, "Run the selected finished thread again", this);
	public MenuAction clearOutputAction = new MenuAction("Clear Output", KeyEvent.VK_O, null,
		null, "Clear the output of the selected finished thread", this);
	public MenuAction clearThreadsAction = new MenuAction("Clear Threads", KeyEvent.VK_L, null,
		null, "Remove all finished threads from the list", this);
	public MenuAction showLogAction = new MenuAction("Show Log", KeyEvent.VK_G, null,
		null, "Show the whole output of the selected thread", this);
	public MenuAction refreshThreadsAction = new MenuAction("Refresh Threads", KeyEvent.VK_F, null,
		null, "Refresh the thread panel", this);
	public MenuAction optionsAction = new MenuAction("Options...", KeyEvent.VK_O, null,
		null, "Edit the settings of the explorer", this);

	// -- Window and Help menus

	public MenuAction nextWindowAction = new MenuAction("Next Window", KeyEvent.VK_N, MenuAction.ctrlKeyStroke(KeyEvent.VK_F6),
		null, "Activate the next window", this);
	public MenuAction previousWindowAction = new MenuAction("Previous Window", KeyEvent.VK_P,
		KeyStroke.getKeyStroke(KeyEvent.VK_F6, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK),
		null, "Activate the previous window", this);
	public MenuAction closeCurrentWindowAction = new MenuAction("Close Window", KeyEvent.VK_C, MenuAction.ctrlKeyStroke(KeyEvent.VK_F4),
		null, "Close the active window", this);
	public MenuAction aboutAction = new MenuAction("About...", KeyEvent.VK_A, null,
		null, "Show the product and version", this);

	// -- Tool bar only

	public MenuAction editAction = new MenuAction("Edit...", KeyEvent.VK_E, null,
		null, "Add new objects to the selected extent, collection or map", this);
	public MenuAction refreshAction = new MenuAction("Refresh", KeyEvent.VK_R, MenuAction.plainKeyStroke(KeyEvent.VK_F5),
		null, "Read the shown objects again", this);

	// -- Pop-up menus of the roots and of the object browsers

	public MenuAction open = new MenuAction("Open", KeyEvent.VK_O, null,
		null, "Open the selection (an object browser goes into the selected object)", this);
	public MenuAction openInNewWindow = new MenuAction("Open in New Window", KeyEvent.VK_W, null,
		null, "Open the selection in a new browser window", this);
	public MenuAction showReferences = new MenuAction("Show References...", KeyEvent.VK_S, null,
		null, "Choose the fields shown for the class of the selection", this);

	private static final String[] TOOL_NAMES = { "Garbage Collector", "Extent Builder", "Index Builder", "XML Export",
		"Upload File", "Download File" };

	private DesktopManager desktop;
	private StatusLabelPanel statusPanel;
	private MainToolBar toolBar;
	private JTabbedPane leftTabs;
	private QueryFormPanel queryForm;
	private ThreadPanel threadPanel;
	private ActionMenu objectMenu;

	private Database database;
	private boolean modified; // set by refresh(), which follows every edit; cleared by save and open
	private ThreadView activeView;
	private Clipboard clipboard = new Clipboard("Objects");
	private int updateDepth;
	private boolean working;
	private QueryDialog queryDialog; // keeps the last query for Find Next
	private HashMap toolStarts = new HashMap(); // ToolThread -> ToolStart, for restarts

	public MainWindow() {
		// The menu bar, the tool bar and the panels read the instance and the desktop while they
		// are built.
		instance = this;
		desktop = new DesktopManager();
		statusPanel = new StatusLabelPanel(" ");
		setJMenuBar(new MainMenuBar(true));
		toolBar = new MainToolBar();

		queryForm = new QueryFormPanel(this);
		threadPanel = new ThreadPanel(this);
		leftTabs = new JTabbedPane();
		leftTabs.addTab("Database", queryForm);
		leftTabs.addTab("Threads", threadPanel);
		leftTabs.setMinimumSize(new Dimension(120, 0));

		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftTabs, desktop);
		splitPane.setDividerLocation(280);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(toolBar, BorderLayout.NORTH);
		getContentPane().add(splitPane, BorderLayout.CENTER);
		getContentPane().add(statusPanel, BorderLayout.SOUTH);

		// Paste is only in the pop-up menu, so its key is bound here.
		pasteAction.registerKeyAction(getRootPane());

		setTitle(getProductTitle());
		setBounds(AppSettings.getInstance().getWindowBounds());
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				// Fonts and row heights need the graphics of the shown window.
				refreshStyles();
			}

			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
	}

	private static String getProductTitle() {
		return ObjectDbInfo.getProductName() + " Explorer";
	}

	// -------------------------------------------------------------------
	// Statics

	public static MainWindow getMainWindow() {
		return instance;
	}

	/**
	 * Shows the error's message in an error box.
	 */
	public static void showMessageDialog(String title, Throwable t) {
		JOptionPane.showMessageDialog(instance, getMessage(t), title, JOptionPane.ERROR_MESSAGE);
	}

	private static String getMessage(Throwable t) {
		String message = t.getMessage();
		return message != null && message.length() > 0 ? message : t.toString();
	}

	/**
	 * Logs an error that needs no dialog, and shows it in the status bar.
	 */
	public static void reportError(Throwable t) {
		Logger.getRoot().logError(t);
		if (instance != null) {
			instance.statusPanel.showText("Error: " + getMessage(t));
		}
	}

	/**
	 * Applies the settings again after the options dialog has closed, so that fonts and colours
	 * edited live and then cancelled return to the saved ones.
	 */
	public static void release() {
		if (instance != null) {
			instance.refreshStyles();
		}
	}

	// -------------------------------------------------------------------
	// Parts of the window

	public StatusLabelPanel getStatusPanel() {
		return statusPanel;
	}

	public DesktopManager getDesktop() {
		return desktop;
	}

	public Database getDatabase() {
		return database;
	}

	/**
	 * True without a database, and for a database opened read-only.
	 */
	public boolean isReadOnly() {
		return database == null || database.isReadOnly();
	}

	private boolean isWritable() {
		return !isReadOnly();
	}

	/**
	 * Holds copied object nodes; it is the explorer's own, since nodes cannot leave it.
	 */
	public Clipboard getClipboard() {
		return clipboard;
	}

	/**
	 * True while an update bracket is open or a database is being opened or saved.
	 */
	public boolean isBusy() {
		return updateDepth > 0 || working;
	}

	/**
	 * Starts a bracket of frame changes (tiling, cascading, closing all).
	 */
	public void beginUpdate() {
		if (updateDepth++ == 0) {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
	}

	public void endUpdate() {
		if (updateDepth > 0 && --updateDepth == 0) {
			setCursor(Cursor.getDefaultCursor());
			refreshActions();
		}
	}

	/**
	 * The root object bound to a name, given as shown (decoded).
	 */
	public Object lookup(String rootName) {
		return database.getSession().getObjectById(ValueCodec.getInstance().encodeString(rootName), true);
	}

	// -------------------------------------------------------------------
	// Active view

	/**
	 * Registers the component, and with deep also the components inside it, so that gaining the
	 * focus there makes the enclosing view active.
	 */
	public void registerFocusComponent(Component component, boolean deep) {
		component.addFocusListener(this);
		if (deep && component instanceof Container) {
			Component[] children = ((Container) component).getComponents();
			for (int i = 0; i < children.length; i++) {
				registerFocusComponent(children[i], true);
			}
		}
	}

	public void focusGained(FocusEvent e) {
		for (Component c = e.getComponent(); c != null; c = c.getParent()) {
			if (c instanceof ThreadView) {
				setActiveView((ThreadView) c);
				return;
			}
		}
	}

	public void focusLost(FocusEvent e) {
	}

	public ThreadView getActiveView() {
		return activeView;
	}

	/**
	 * The previous view loses its selection; both are repainted, since only the active view shows
	 * its selection.
	 */
	public void setActiveView(ThreadView view) {
		if (view == activeView) {
			return;
		}
		ThreadView previous = activeView;
		activeView = view;
		if (previous != null) {
			previous.deselectAll();
			previous.onDeactivate();
			((Component) previous).repaint();
		}
		if (view != null) {
			((Component) view).repaint();
		}
		refreshActions();
	}

	/**
	 * The active view when it is the content of a browser frame.
	 */
	public FrameContent getActiveContent() {
		return activeView instanceof FrameContent ? (FrameContent) activeView : null;
	}

	public void clearActiveContent() {
		if (activeView instanceof FrameContent) {
			activeView = null;
			refreshActions();
		}
	}

	private ObjectAction getViewActions() {
		return activeView != null ? activeView.getActions() : null;
	}

	/**
	 * Re-evaluates the enabled state of the tool-bar buttons (menus do it when they open).
	 */
	public void refreshActions() {
		toolBar.refresh();
	}

	// -------------------------------------------------------------------
	// Menus

	/**
	 * The pop-up menu of the object browsers.
	 */
	public ActionMenu getMenu() {
		if (objectMenu == null) {
			objectMenu = new ActionMenu("Object", 0, null);
			objectMenu.addAction(open);
			objectMenu.addAction(openInNewWindow);
			objectMenu.addSeparator();
			objectMenu.addAction(editAction);
			objectMenu.addAction(insertAction);
			objectMenu.addAction(deleteAction);
			objectMenu.addSeparator();
			objectMenu.addAction(copyAction);
			objectMenu.addAction(cutAction);
			objectMenu.addAction(pasteAction);
			objectMenu.addSeparator();
			ActionMenu moveMenu = new ActionMenu("Move Element", KeyEvent.VK_M, null);
			moveMenu.setIcon(IconLoader.getMenuIcon());
			moveMenu.setMargin(ActionMenuItem.menuMargin);
			moveMenu.addAction(moveFirstAction);
			moveMenu.addAction(moveLastAction);
			moveMenu.addAction(moveUpAction);
			moveMenu.addAction(moveDownAction);
			moveMenu.addAction(moveToAction);
			objectMenu.add(moveMenu);
			objectMenu.addSeparator();
			objectMenu.addAction(propertiesAction);
			objectMenu.addAction(refreshAction);
		}
		return objectMenu;
	}

	/**
	 * Shows the menu as a pop-up at a point on the screen. Its items are refreshed first, since a
	 * pop-up does not select the menu.
	 */
	public void showPopupMenu(ActionMenu menu, Point screenPoint) {
		menu.refresh();
		Point p = new Point(screenPoint);
		SwingUtilities.convertPointFromScreen(p, getRootPane());
		JPopupMenu popup = menu.getPopupMenu();
		popup.show(getRootPane(), p.x, p.y);
	}

	// -------------------------------------------------------------------
	// Refreshing

	/**
	 * Called after changes. Bits: 1 = the database panel (details and roots), 16 = the browser
	 * frames; 31 = everything, the thread panel included.
	 */
	public void refresh(int flags) {
		if (isWritable()) {
			modified = true;
		}
		update(flags);
	}

	/**
	 * Refreshes as refresh does, without marking the database modified (after a tool has run).
	 */
	void update(int flags) {
		if (database != null) {
			if ((flags & 1) != 0) {
				try {
					queryForm.refresh();
				} catch (RuntimeException e) {
					reportError(e);
				}
			}
			if ((flags & 16) != 0) {
				desktop.refreshAll();
			}
		}
		if ((flags & 31) == 31) {
			threadPanel.refresh();
		}
		refreshActions();
	}

	/**
	 * Applies the current styles to the frames and to both left panels.
	 */
	public void refreshStyles() {
		desktop.applyStyleToAll();
		queryForm.updateTheme();
		threadPanel.refreshFonts();
		repaint();
	}

	/**
	 * After a change of the encoding or of the display options.
	 */
	public void refreshDisplay() {
		update(17);
		repaint();
	}

	/**
	 * After a change of the field layout of the views.
	 */
	public void refreshViews() {
		ValueCodec.getInstance().refreshViews();
		update(16);
	}

	// -------------------------------------------------------------------
	// Opening and closing

	/**
	 * Opens a local path or a server URL, then closes the database that was open. With quiet set,
	 * a failure shows no message; the database that was open stays open.
	 */
	public boolean openDatabase(String url, boolean readOnly, String user, String password, boolean quiet) {
		PersistenceManager manager = null;
		Database opened;
		working = true;
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			installClassPath();
			PersistenceManagerFactory factory = new PMF();
			factory.setConnectionURL(url);
			if (user != null) {
				factory.setConnectionUserName(user);
			}
			if (password != null) {
				factory.setConnectionPassword(password);
			}
			factory.setOptimistic(ValueCodec.getInstance().isWrapText());
			manager = factory.getPersistenceManager();
			// One transaction is always open; Save commits it and starts the next.
			manager.currentTransaction().begin();
			opened = new Database(manager, url, readOnly, user, password);
		} catch (Throwable t) {
			if (manager != null) {
				try {
					manager.close();
				} catch (Throwable ignored) {
					// the open error is the one to report
				}
			}
			if (!quiet) {
				showMessageDialog("Database Opening Error", t);
			}
			return false;
		} finally {
			working = false;
			setCursor(Cursor.getDefaultCursor());
		}
		if (!closeDatabase(false)) {
			opened.close();
			return false;
		}
		database = opened;
		if (!database.isRemote()) {
			AppSettings.getInstance().setLastLocalPath(url, true);
		}
		modified = false;
		setTitle(getProductTitle() + " - " + url + (database.isReadOnly() ? " (read only)" : ""));
		leftTabs.setSelectedComponent(queryForm);
		update(31);
		return true;
	}

	/**
	 * Persistent classes that are not on the explorer's class path are loaded from the class
	 * path of the options.
	 */
	private void installClassPath() {
		List urls = ValueCodec.getInstance().getClassPathUrls();
		ClassLoader loader = MainWindow.class.getClassLoader();
		if (!urls.isEmpty()) {
			loader = new URLClassLoader((URL[]) urls.toArray(new URL[urls.size()]), loader);
		}
		Thread.currentThread().setContextClassLoader(loader);
	}

	/**
	 * Asks whether to save changes first. With forget set (the user closed the database), a local
	 * database is no longer opened at the next start. Returns false when the user cancelled.
	 */
	boolean closeDatabase(boolean forget) {
		if (database == null) {
			return true;
		}
		if (modified && isWritable()) {
			int answer = JOptionPane.showConfirmDialog(this, "Save the changes to " + database.getUrl() + "?",
				"Close Database", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION) {
				return false;
			}
			if (answer == JOptionPane.YES_OPTION && !save()) {
				return false;
			}
		}
		Database closing = database;
		desktop.closeAll();
		activeView = null;
		database = null;
		modified = false;

		// A new, empty database panel replaces the one that shows the closed database.
		int index = leftTabs.indexOfComponent(queryForm);
		queryForm = new QueryFormPanel(this);
		leftTabs.setComponentAt(index, queryForm);
		queryForm.updateTheme();

		try {
			closing.close();
		} catch (Throwable t) {
			showMessageDialog("Database Closing Error", t);
		}
		if (forget && !closing.isRemote()) {
			AppSettings.getInstance().setLastLocalPath(closing.getUrl(), false);
		}
		setTitle(getProductTitle());
		refreshActions();
		return true;
	}

	/**
	 * Commits the changes. Returns false, after showing the error, when the commit failed.
	 */
	private boolean save() {
		working = true;
		try {
			database.endTransaction(true);
		} catch (Throwable t) {
			showMessageDialog("Save Error", t);
			return false;
		} finally {
			working = false;
		}
		modified = false;
		update(31);
		return true;
	}

	/**
	 * Commits, writes a copy of the database file and continues in the copy.
	 */
	private void saveAs() {
		JFileChooser chooser = new JFileChooser(new File(database.getUrl()).getAbsoluteFile().getParentFile());
		chooser.setDialogTitle("Save As");
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		String path = chooser.getSelectedFile().getPath();
		if (isWritable() && !save()) {
			return;
		}
		try {
			database.getStore().backup(path);
		} catch (Exception e) {
			// a local store reports its failure as a JDODataStoreException
			showMessageDialog("Save As Error", e);
			return;
		}
		openDatabase(path, database.isReadOnly(), null, null, false);
	}

	private void openLocalFile() {
		AppSettings settings = AppSettings.getInstance();
		String directory = settings.getAttribute(AppSettings.CURRENT_DIRECTORY);
		JFileChooser chooser = new JFileChooser(directory);
		chooser.setDialogTitle("Open Database");
		JCheckBox readOnlyBox = new JCheckBox("Read Only");
		chooser.setAccessory(readOnlyBox);
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = chooser.getSelectedFile();
		settings.setAttribute(AppSettings.CURRENT_DIRECTORY, file.getAbsoluteFile().getParent());
		AppSettings.saveInstance();
		openDatabase(file.getPath(), readOnlyBox.isSelected(), null, null, false);
	}

	private void reload() {
		Database current = database;
		if (closeDatabase(false)) {
			openDatabase(current.getUrl(), current.isReadOnly(), current.getUser(), current.getPassword(), false);
		}
	}

	/**
	 * Closes the database (keeping it for the next start) and the window.
	 */
	void exit() {
		if (closeDatabase(false)) {
			dispose();
		}
	}

	// -------------------------------------------------------------------
	// Browser frames

	/**
	 * Opens the selected nodes' values, or an extent, in browser frames (type as in openObjects).
	 */
	public void setOrder(ObjectNode[] nodes, int type) {
		if (nodes == null) {
			return;
		}
		for (int i = 0; i < nodes.length; i++) {
			ObjectNode node = nodes[i];
			if (node == null || node.getValue() == null) {
				continue;
			}
			ObjectNode root = node;
			while (root.getParent() != null) {
				root = root.getParent();
			}
			String title = node == root ? root.getTitle() : node.buildPath(root.getTitle());
			openViewer(new ObjectTree(node.getValue(), title), type);
		}
	}

	/**
	 * Opens the roots of the given (shown) names. Type 0 opens the default viewer, and shows a
	 * frame that already holds the root instead of opening another; type 1 always opens a new
	 * browser frame.
	 */
	public void openObjects(Object[] rootNames, int type) {
		for (int i = 0; i < rootNames.length; i++) {
			try {
				openViewer(new ObjectTree((String) rootNames[i]), type);
			} catch (Throwable t) {
				showMessageDialog("Root Opening Error", t);
			}
		}
	}

	/**
	 * The default viewer is the browser, shown in the table styles and view when the options
	 * make the table the default viewer.
	 */
	private void openViewer(ObjectTree tree, int type) {
		if (type == 0) {
			tree.setEmphasized(ValueCodec.getInstance().isUseHexFormat());
			JInternalFrame[] frames = desktop.getAllFrames();
			for (int i = 0; i < frames.length; i++) {
				ContentFrame frame = (ContentFrame) frames[i];
				if (frame.content.getTitle().equals(tree.getTitle())) {
					try {
						if (frame.isIcon()) {
							frame.setIcon(false);
						}
						frame.setSelected(true);
					} catch (PropertyVetoException e) {
					}
					return;
				}
			}
		}
		new ContentFrame(desktop, null, tree);
	}

	// -------------------------------------------------------------------
	// Actions

	public boolean isActionEnabled(MenuAction action) {
		ObjectAction actions = getViewActions();
		boolean hasDatabase = database != null;

		if (action == openFileAction || action == connectAction || action == exitAction
				|| action == preferencesAction || action == optionsAction || action == aboutAction
				|| action == refreshThreadsAction) {
			return !isBusy();
		}
		if (action == newFileAction || action == saveFileAction) {
			return isWritable();
		}
		if (action == undoAction) {
			return isWritable() && modified;
		}
		if (action == saveFileAsAction) {
			return hasDatabase && !database.isRemote();
		}
		if (action == closeFileAction || action == reloadFileAction || action == refreshAction) {
			return hasDatabase;
		}
		if (action == disconnectAction) {
			return hasDatabase && database.isRemote();
		}
		if (action == printFileAction) {
			return actions != null;
		}
		if (action == copyAction) {
			return actions != null && (actions.canCopy() || actions.canCut());
		}
		if (action == cutAction) {
			return isWritable() && actions != null && actions.getSelectedNodes() != null
				&& actions.canCut() && actions.canDelete();
		}
		if (action == pasteAction) {
			return isWritable() && actions != null && actions.canPaste();
		}
		if (action == deleteAction) {
			// Threads are deleted from the list, not from the database.
			return actions != null && (activeView == threadPanel || isWritable()) && actions.canDelete();
		}
		if (action == selectAllAction) {
			return activeView instanceof JTree || activeView instanceof JList;
		}
		if (action == findAction) {
			return hasDatabase && !isBusy();
		}
		if (action == findNextAction) {
			return hasDatabase && !isBusy() && queryDialog != null && queryDialog.getDatabase() == database
				&& queryDialog.hasRun();
		}
		if (action == insertAction) {
			return isWritable() && actions != null && actions.canInsert();
		}
		if (action == renameAction) {
			return actions != null && actions.canRename();
		}
		if (action == editAction) {
			return isWritable() && actions != null && actions.canEdit();
		}
		if (action == open || action == openInNewWindow || action == showReferences || action == propertiesAction) {
			return actions != null && actions.canReference();
		}
		int move = getMoveOperation(action);
		if (move != 0) {
			return isWritable() && actions != null && actions.canMove(move);
		}
		if (action == startThreadAction) {
			return hasDatabase;
		}
		if (action == stopThreadAction) {
			return threadPanel.getActions().canShowDetails();
		}
		ToolThread selected = threadPanel.getSelectedThread();
		if (action == restartThreadAction) {
			return hasDatabase && selected != null && !selected.isRunning() && toolStarts.containsKey(selected);
		}
		if (action == clearOutputAction) {
			return selected != null && !selected.isRunning() && !selected.getLog().isEmpty();
		}
		if (action == showLogAction) {
			return selected != null;
		}
		if (action == clearThreadsAction) {
			return !toolStarts.isEmpty() && !isAnyThreadRunning();
		}
		if (action == nextWindowAction || action == previousWindowAction) {
			return desktop.getAllFrames().length > 1;
		}
		if (action == closeCurrentWindowAction) {
			return desktop.getSelectedFrame() != null;
		}
		return false;
	}

	private int getMoveOperation(MenuAction action) {
		if (action == moveFirstAction) {
			return ObjectAction.MOVE_TO_FIRST;
		} else if (action == moveLastAction) {
			return ObjectAction.MOVE_TO_LAST;
		} else if (action == moveUpAction) {
			return ObjectAction.MOVE_UP;
		} else if (action == moveDownAction) {
			return ObjectAction.MOVE_DOWN;
		} else if (action == moveToAction) {
			return ObjectAction.MOVE_TO_POSITION;
		}
		return 0;
	}

	/**
	 * Actions are matched by identity. MenuAction shows what this throws in an error box.
	 */
	public void handleAction(MenuAction action) {
		ObjectAction actions = getViewActions();

		// -- File
		if (action == newFileAction) {
			// A selected object can be bound directly ("Selected Object" in the dialog).
			ObjectNode node = actions != null ? actions.getSelectedNode() : null;
			if (node != null && !node.hasValue(false)) {
				node = null;
			}
			new EditDialog(this, EditDialog.MODE_NEW_ROOT, node, null).show();
		} else if (action == openFileAction) {
			openLocalFile();
		} else if (action == saveFileAction) {
			save();
		} else if (action == saveFileAsAction) {
			saveAs();
		} else if (action == closeFileAction || action == disconnectAction) {
			closeDatabase(true);
		} else if (action == reloadFileAction) {
			reload();
		} else if (action == printFileAction) {
			actions.print();
		} else if (action == exitAction) {
			exit();
		} else if (action == preferencesAction || action == optionsAction) {
			new OptionsDialog(this, true).show();

		// -- Edit
		} else if (action == undoAction) {
			database.endTransaction(false);
			modified = false;
			update(31);
		} else if (action == copyAction) {
			actions.copyToClipboard();
		} else if (action == cutAction) {
			actions.cut();
		} else if (action == pasteAction) {
			actions.paste();
		} else if (action == deleteAction) {
			actions.delete();
		} else if (action == selectAllAction) {
			selectAll();
		} else if (action == findAction) {
			if (queryDialog == null || queryDialog.getDatabase() != database) {
				queryDialog = new QueryDialog(this, database);
			}
			queryDialog.show();
		} else if (action == findNextAction) {
			// A query that fails now shows its error in the form.
			if (!queryDialog.runQuery()) {
				queryDialog.show();
			}
		} else if (action == insertAction) {
			actions.showEditDialog();
		} else if (action == renameAction) {
			actions.rename();
		} else if (action == editAction) {
			actions.edit();
		} else if (action == open) {
			// A browser goes into the selected object; the roots list opens frames.
			if (activeView instanceof FrameContent) {
				actions.onSelectionChanged();
			} else {
				actions.setOrder(0);
			}
		} else if (action == openInNewWindow) {
			actions.setOrder(1);
		} else if (action == showReferences || action == propertiesAction) {
			actions.showReferenceDialog();
		} else if (getMoveOperation(action) != 0) {
			actions.move(getMoveOperation(action));

		// -- Tools
		} else if (action == connectAction) {
			new OpenRemoteDialog(this, true).show();
		} else if (action == startThreadAction) {
			startThread();
		} else if (action == stopThreadAction) {
			threadPanel.getActions().showDetails();
		} else if (action == restartThreadAction) {
			startTool((ToolStart) toolStarts.get(threadPanel.getSelectedThread()));
		} else if (action == clearOutputAction) {
			ToolThread thread = threadPanel.getSelectedThread();
			thread.getLog().clear();
			// The panel's log listener updates the shown output.
			if (thread.m_logInvoker != null) {
				thread.m_logInvoker.run();
			}
		} else if (action == clearThreadsAction) {
			threadPanel.clear();
			toolStarts.clear();
		} else if (action == showLogAction) {
			showLog(threadPanel.getSelectedThread());
		} else if (action == refreshThreadsAction) {
			threadPanel.refresh();

		// -- Window, Help, tool bar
		} else if (action == nextWindowAction) {
			desktop.selectFrame(true);
		} else if (action == previousWindowAction) {
			desktop.selectFrame(false);
		} else if (action == closeCurrentWindowAction) {
			try {
				desktop.getSelectedFrame().setClosed(true);
			} catch (PropertyVetoException e) {
				// the frame refused to close
			}
		} else if (action == aboutAction) {
			JOptionPane.showMessageDialog(this, getProductTitle() + "\n\nJava " + System.getProperty("java.version"),
				"About", JOptionPane.INFORMATION_MESSAGE);
		} else if (action == refreshAction) {
			update(31);
		}
	}

	private void selectAll() {
		if (activeView instanceof JTree) {
			JTree tree = (JTree) activeView;
			tree.setSelectionInterval(0, tree.getRowCount() - 1);
		} else if (activeView instanceof JList) {
			JList list = (JList) activeView;
			list.setSelectionInterval(0, list.getModel().getSize() - 1);
		}
	}

	// -------------------------------------------------------------------
	// Tool threads

	/**
	 * What a tool thread was started with, so that it can be started again.
	 */
	private static final class ToolStart {
		String tool; // a DataStore tool name, or null for a file transfer
		String[] params;
		String localPath;
		String remotePath;
		boolean upload;
	}

	private boolean isAnyThreadRunning() {
		for (Iterator i = toolStarts.keySet().iterator(); i.hasNext();) {
			if (((ToolThread) i.next()).isRunning()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Asks for a tool and its arguments and starts it. File transfers need a database on a
	 * server, whose connection they use.
	 */
	private void startThread() {
		int toolCount = database.isRemote() ? TOOL_NAMES.length : 4;
		String[] names = new String[toolCount];
		System.arraycopy(TOOL_NAMES, 0, names, 0, toolCount);
		Object choice = JOptionPane.showInputDialog(this, "Tool:", "Start Thread", JOptionPane.QUESTION_MESSAGE,
			null, names, names[0]);
		if (choice == null) {
			return;
		}
		ToolStart start = new ToolStart();
		if (choice == TOOL_NAMES[0]) {
			start.tool = "GarbageCollector";
		} else if (choice == TOOL_NAMES[1] || choice == TOOL_NAMES[2]) {
			String className = chooseClass((String) choice);
			if (className == null) {
				return;
			}
			if (choice == TOOL_NAMES[1]) {
				start.tool = "ExtentBuilder";
				start.params = new String[] { className };
			} else {
				String field = JOptionPane.showInputDialog(this, "Field of " + className + ":", (String) choice,
					JOptionPane.QUESTION_MESSAGE);
				if (field == null || field.trim().length() == 0) {
					return;
				}
				start.tool = "IndexBuilder";
				start.params = new String[] { className, field.trim() };
			}
		} else if (choice == TOOL_NAMES[3]) {
			JFileChooser chooser = new JFileChooser();
			chooser.setDialogTitle("XML Export");
			if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			start.tool = "Exporter";
			start.params = new String[] { chooser.getSelectedFile().getPath() };
		} else {
			start.upload = choice == TOOL_NAMES[4];
			String remotePath = getRemotePath();
			JFileChooser chooser = new JFileChooser();
			if (start.upload) {
				chooser.setDialogTitle("Upload File");
				remotePath = remotePath.substring(0, remotePath.lastIndexOf('/') + 1);
			} else {
				chooser.setDialogTitle("Download to Folder");
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			}
			if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			start.localPath = chooser.getSelectedFile().getPath();
			start.remotePath = JOptionPane.showInputDialog(this,
				start.upload ? "Server folder:" : "Server file:", remotePath);
			if (start.remotePath == null || start.remotePath.trim().length() == 0) {
				return;
			}
		}
		startTool(start);
	}

	private String chooseClass(String title) {
		ExpressionType[] types = database.getSchema().getAllSchemes(false);
		if (types.length == 0) {
			JOptionPane.showMessageDialog(this, "The database has no persistent classes.", title,
				JOptionPane.INFORMATION_MESSAGE);
			return null;
		}
		String[] names = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			names[i] = types[i].getClassName();
		}
		return (String) JOptionPane.showInputDialog(this, "Class:", title, JOptionPane.QUESTION_MESSAGE, null, names,
			names[0]);
	}

	private void startTool(ToolStart start) {
		ToolThread thread;
		if (start.tool != null) {
			thread = database.getStore().runTool(start.tool, start.params);
		} else {
			String[] server = parseServerUrl(database.getUrl());
			thread = new FileTransferThread(server[0], server[1], database.getUser(), database.getPassword(),
				start.localPath, start.remotePath, start.upload, "s".equals(server[3]));
		}
		toolStarts.put(thread, start);
		threadPanel.addThread(thread);
		leftTabs.setSelectedComponent(threadPanel);
	}

	/**
	 * The path of the open remote database on its server, without a "#localFile" part.
	 */
	private String getRemotePath() {
		return parseServerUrl(database.getUrl())[2];
	}

	/**
	 * Splits "scheme://host[:port]/path[#localFile]" into host, port (6136 when absent), path and
	 * "s" for an SSL scheme (its name ends with 's') or "".
	 */
	private static String[] parseServerUrl(String url) {
		int schemeEnd = url.indexOf("://");
		String secure = url.charAt(schemeEnd - 1) == 's' ? "s" : "";
		String rest = url.substring(schemeEnd + 3);
		int hash = rest.indexOf('#');
		if (hash >= 0) {
			rest = rest.substring(0, hash);
		}
		int slash = rest.indexOf('/');
		String hostPort = slash < 0 ? rest : rest.substring(0, slash);
		String path = slash < 0 ? "/" : rest.substring(slash);
		int colon = hostPort.indexOf(':');
		String host = colon < 0 ? hostPort : hostPort.substring(0, colon);
		String port = colon < 0 ? "6136" : hostPort.substring(colon + 1);
		return new String[] { host, port, path, secure };
	}

	private void showLog(ToolThread thread) {
		StringWriter text = new StringWriter();
		thread.writeLog(text);
		JTextArea area = new JTextArea(text.toString());
		area.setEditable(false);
		JScrollPane scroll = new JScrollPane(area);
		scroll.setPreferredSize(new Dimension(640, 400));
		JOptionPane.showMessageDialog(this, scroll, thread.toString(), JOptionPane.PLAIN_MESSAGE);
	}
}
