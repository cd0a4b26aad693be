/*
 * Shows a persistent object graph as a tree whose rows are drawn as name, type and value columns,
 * with in-place editing of values and mouse-dragged column widths. One NodePainter per tree holds
 * the column widths and the current row's state; the renderer and the editor both call setNode on
 * it before painting, so every row draws through that shared instance. The mouse handler tracks
 * which column border is under the pointer and passes drag offsets to the painter. A typed key is
 * stored in pendingKeyEvent and replayed by NodeEditor once editing starts. refresh() reloads the
 * root object by its id, installs a new model and restores expansion and selection.
 */
package com.fenvedex;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.EventObject;

import javax.jdo.JDODataStoreException;
import javax.jdo.JDOHelper;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.text.Position;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public final class ObjectTree extends JTree implements FrameContent, ThreadView {

	/**
	 * Swapped with resizeCursor by MouseHandler, depending on whether the pointer is over a column
	 * border.
	 */
	private static final Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	private static final Cursor resizeCursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);

	/**
	 * Shared by all trees and cached by rowHeight(); 0 means not yet computed, and applyStyle
	 * resets it to 0.
	 */
	private static int rowHeight;

	private String title;
	private Object object;
	private Object objectId;
	private ObjectTreeModel model;
	NodePainter painter;
	private NodeRenderer renderer;
	/**
	 * 0 when no border is under the pointer, else the border index 1 to 3 from
	 * NodePainter.hitTest; mouseDragged resizes whichever border was recorded on the last mouse
	 * move.
	 */
	private int resizeColumn;
	/**
	 * Left edge of the row last hit-tested; drag positions are measured from here so the painter
	 * gets widths relative to the row start.
	 */
	private int columnX = -1;
	/**
	 * Built on demand by getSelectedNodes and dropped by the selection listener, so it always
	 * matches the current selection.
	 */
	private ObjectNode[] selectedNodes;
	private ObjectAction context = new BrowserContext();
	/**
	 * Key typed while not editing; NodeEditor consumes it and clears it when it builds the editor.
	 */
	private KeyEvent pendingKeyEvent;
	/**
	 * Set by addChild; makes the next editor a StringEditor and is reset when that editor is
	 * built.
	 */
	private boolean editingNew;
	private boolean emphasized; // table styles and the table view instead of the browser's

	/**
	 * objectId is replaced with the name itself, so refresh passes this name to getObjectById.
	 */
	public ObjectTree(String rootName) {
		this(MainWindow.instance.lookup(rootName), "[" + rootName + "]");
		objectId = rootName;
	}

	/**
	 * The empty array gives an empty tree; no ObjectTreeModel is installed until refresh or
	 * onSelectionChanged runs.
	 */
	public ObjectTree(Object rootObject, String title) {
		super(new Object[0]);
		this.title = title;
		object = rootObject;
		objectId = JDOHelper.getObjectId(rootObject);

		setLargeModel(true);
		setRowHeight(rowHeight());
		// Worked example: a 1000 px main window gives (1000-200)/4 = 200, so name 200, type 200,
		// value 360; below the 80 px floor the columns are 80, 80 and 144.
		int w = (MainWindow.getMainWindow().getSize().width - 200) / 4;
		if (w < 80) w = 80;
		painter = new NodePainter(w, w, w * 9 / 5);

		renderer = new NodeRenderer(this);
		setCellRenderer(renderer);
		setRootVisible(true);
		setCellEditor(new NodeEditor(this));
		setEditable(!MainWindow.instance.isReadOnly());
		try {
			setInvokesStopCellEditing(true);
		} catch (Throwable e) {
		}

		addKeyListener(new KeyHandler(this));
		MouseHandler mouseHandler = new MouseHandler(this);
		addMouseListener(mouseHandler);
		addMouseMotionListener(mouseHandler);

		// Any selection change drops the cached node array, so the next getSelectedNodes call
		// rebuilds it.
		addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				selectedNodes = null;
			}
		});

		addFocusListener(MainWindow.instance);
		// A popup-trigger or right-button press opens the main window's context menu at the
		// pointer.
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger() || e.isMetaDown()) {
					showPopup(e.getPoint());
				}
			}
		});

	}

	/**
	 * A press on a row that is not already selected selects only that row, while a press on a
	 * selected row keeps a multi-row selection; p is converted to screen coordinates in place.
	 */
	final void showPopup(Point p) {
		int row = getRowForLocation(p.x, p.y);
		if (!isRowSelected(row)) setSelectionRow(row); // fix selection
		SwingUtilities.convertPointToScreen(p, this);
		MainWindow.instance.showPopupMenu(MainWindow.instance.getMenu(), p);
	}

	/**
	 * Text comes from the node's raw value: null shows as empty, a Date goes through
	 * IconLoader.formatDate, and anything else uses toString; non-ObjectNode values fall back to
	 * JTree.
	 */
	public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean focused) {
		if (value instanceof ObjectNode) {
			value = ((ObjectNode) value).getRawValue();
			if (value == null) {
				return "";
			} else if (value instanceof Date) {
				return IconLoader.formatDate((Date) value);
			} else {
				return value.toString();
			}
		} else return super.convertValueToText(value, selected, expanded, leaf, row, focused);
	}

	/**
	 * A path is editable only when the application is not read-only and the node reports itself
	 * editable and supplies an editor.
	 */
	public boolean isPathEditable(TreePath path) {
		if (MainWindow.instance.isReadOnly()) return false;
		ObjectNode node = (ObjectNode) path.getLastPathComponent();
		return node.isEditable() && node.getEditor() != null;
	}

	/**
	 * Returning null means JTree's prefix search never finds a row, so typed characters do not
	 * move the selection and KeyHandler can use them to start editing.
	 */
	public TreePath getNextMatch(String prefix, int startingRow, Position.Bias bias) {
		return null;
	}

	/**
	 * Data store failures during event dispatch are shown in a dialog and ClassCastExceptions are
	 * logged; other exceptions still propagate.
	 */
	public void processEvent(AWTEvent e) {
		try {
			super.processEvent(e);
		} catch (JDODataStoreException e2) {
			MainWindow.showMessageDialog("Data Store Error", e2);
		} catch (ClassCastException e2) {
			Logger.getRoot().logFatal(e2);
		}
	}

	/**
	 * If sizing fails, the error is logged and the tree reports 0 by 0 instead of throwing.
	 */
	public Dimension getPreferredSize() {
		try {
			return super.getPreferredSize();
		} catch (Throwable x) {
			Logger.getRoot().logFatal(x);
			return new Dimension(0, 0);
		}
	}

	public void paint(Graphics g) {
		try {
			super.paint(g);
		} catch (ClassCastException e) {
			Logger.getRoot().logFatal(e);
		} catch (JDODataStoreException e2) {}
	}

	private static class KeyHandler extends KeyAdapter {

		private final ObjectTree owner;

		private KeyHandler(ObjectTree owner) {
			this.owner = owner;
		}

		/**
		 * Keys typed with Ctrl or Alt, and keys bound to an action, are left alone; otherwise the
		 * key is remembered and editing starts on the selected path, so the editor can receive
		 * that first character.
		 */
		public void keyTyped(KeyEvent e) {
			int modifiers = e.getModifiers();
			if ((modifiers & (KeyEvent.CTRL_MASK + KeyEvent.ALT_MASK)) != 0) return;
			KeyStroke stroke = KeyStroke.getKeyStroke(e.getKeyChar(), modifiers);
			ActionListener action = owner.getActionForKeyStroke(stroke);
			if (action != null) return;
			if (owner.getSelectionPath() == null) return;
			owner.pendingKeyEvent = e;
			TreePath path = owner.getSelectionPath();
			if (path != null) {
				owner.startEditingAtPath(path);
			}
		}

	}

	private static class MouseHandler extends MouseAdapter implements MouseMotionListener {

		private final ObjectTree owner;

		private MouseHandler(ObjectTree owner) {
			this.owner = owner;
		}

		/**
		 * Records the border under the pointer and switches the cursor; the cursor is only set
		 * when it changes.
		 */
		public void mouseMoved(MouseEvent e) {
			owner.resizeColumn = hitColumn(e);
			if (owner.resizeColumn != 0) {
				if (owner.getCursor() != resizeCursor) owner.setCursor(resizeCursor);
			} else {
				if (owner.getCursor() != defaultCursor) owner.setCursor(defaultCursor);
			}
		}

		/**
		 * The cursor is reset only when no button is held, so a drag that leaves the component
		 * keeps the resize cursor.
		 */
		public void mouseExited(MouseEvent e) {
			if ((e.getModifiers() & (MouseEvent.BUTTON1_MASK + MouseEvent.BUTTON2_MASK + MouseEvent.BUTTON3_MASK)) == 0) {
				owner.setCursor(defaultCursor);
			}
		}

		/**
		 * The viewport scrolls toward the pointer so a border can be dragged past the visible
		 * edge; this casts the parent to JViewport.
		 */
		public void mouseDragged(MouseEvent e) {

			if (owner.resizeColumn != 0) {

				int x = e.getX(), y = e.getY();
				if (x > 0 && y > 0) {
					((JViewport) owner.getParent()).scrollRectToVisible(new Rectangle(x, y, 16, 16));
				}

				BasicTreeUI ui = (BasicTreeUI) owner.getUI();
				ui.setLeftChildIndent(ui.getLeftChildIndent()); // forces invalidation of row sizes

				// Worked example: columnX 40, pointer at 300 and border 2 with nameWidth 200 pass
				// 260, and NodePainter sets typeWidth to 260-200 = 60.
				owner.painter.resizeColumn(owner.resizeColumn, x - owner.columnX);
			}
			owner.repaint();
		}

		public void mousePressed(MouseEvent e) {
			// A Meta or Alt press cancels any pending resize, so a drag that follows does not move
			// a border.
			if (e.isMetaDown() || e.isAltDown()) {
				owner.resizeColumn = 0;
			} else {
				if (e.getClickCount() == 1 && hitColumn(e) != 0) { // prepare column resize
					owner.getSelectionModel().clearSelection();
				}
			}
		}

		/**
		 * Re-evaluating the hover after release restores the right cursor once a drag ends.
		 */
		public void mouseReleased(MouseEvent e) {
			mouseMoved(e);
		}

		/**
		 * Retrying 4 px to the left still finds a row when the pointer is just past the row's
		 * right end, as it is on the outer border. Example: row x 40, nameWidth 200, pointer at
		 * 242 gives offset 202, within 3 of 200, so border 1.
		 */
		private int hitColumn(MouseEvent e) {
			int x = e.getX(), y = e.getY();
			int row = owner.getRowForLocation(x, y);
			if (row == -1) row = owner.getRowForLocation(x-4, y);
			if (row != -1) {
				Rectangle rowRect = owner.getRowBounds(row);
				if (rowRect == null) return 0;
				owner.columnX = rowRect.x;
				return owner.painter.hitTest(x - owner.columnX);
			}
			return 0;
		}
	}

	public String getIconName(boolean closed) {
		return "browser_f.gif";
	}

	public String getTitle() {
		return "Object Browser - " + title;
	}

	public String getMenuText() {
		return "Browser - " + title;
	}

	/**
	 * Steps run in order: reload the root by id (closing the frame if that fails), retitle class
	 * extents, measure the visible rows, record expanded paths and the selected value, install a
	 * new model, then re-expand and reselect within the measured rows.
	 */
	public void refresh() {

		if (objectId != null) {
			try {
				object = MainWindow.instance.getDatabase().getPersistenceManager().getObjectById(objectId, true);
			} catch (Throwable x1) {
				// can not access root object anymore, close tab:
				ContentFrame.closeFrameOf(this);
				return;
			}
		}

		if (object instanceof ManagedClassMeta) {
			ManagedClassMeta e = (ManagedClassMeta) object;
			String newTitle = "Extent of " + e.getClassName();
			if (!newTitle.equals(title)) {
				title = newTitle;
				ContentFrame.refreshTitle(this);
			}
		}

		// Example: a 200 px visible height with 20 px rows gives top = 199/20+1 = 10; if the top
		// visible row is 5, only rows below 15 are restored.
		int lastRow;
		{
			Rectangle vis = getVisibleRect();
			// number of visible rows:
			int top = (vis.height - 1) / getRowHeight() + 1;
			lastRow = getRowForPath(getClosestPathForLocation(vis.x, vis.y + 1)) + top; // +1 ensures top row is included
		}

		// Paths are matched later with TreePath.equals, so a path is re-expanded only if the new
		// nodes compare equal to the old ones.
		ArrayList<TreePath> expandedList = new ArrayList<TreePath>();
		{
			Enumeration<TreePath> enumeration = getExpandedDescendants(getPathForRow(0));
			if (enumeration != null) {
				while (enumeration.hasMoreElements()) {
					expandedList.add(enumeration.nextElement());
				}
			}
		}
		TreePath crossRefPath = null;
		TreePath selectedPath = null;

		// Selection is restored by node value, not node identity, because refresh replaces every
		// node; the parent's value is the fallback.
		Object wasSelectedValue = null;
		Object wasCrossRefValue = null;
		{
			TreePath path = getSelectionPath();
			if (path != null) { // path can be null
				ObjectNode node = (ObjectNode) path.getLastPathComponent();
				wasSelectedValue = node.getValue();
				if (node.getParent() != null) {
					wasCrossRefValue = node.getParent().getValue();
				}
			}
		}

		ObjectNode root = NodeFactory.wrap(object, title);
		setRowHeight(rowHeight());
		model = new ObjectTreeModel(root);
		setModel(model);

		{
			boolean skip = false;
			for (int i = 0; i < lastRow; i++) {
				TreePath path = getPathForRow(i);
				if (path == null) continue; // path is null sometimes
				if (expandedList.contains(path)) {
					expandPath(path);
				}
				Object nodeValue = ((ObjectNode) path.getLastPathComponent()).getValue();

				// The first row whose value equals the old selection is chosen; a second match
				// sets skip, which falls back to the parent's row. Exceptions from equals are
				// ignored.
				if (wasSelectedValue != null) {
					try {
						if (wasSelectedValue.equals(nodeValue)) {
							if (selectedPath == null) selectedPath = path;
							else skip = true;
						}
					} catch (Throwable x) {}
				}
				// The parent is matched by identity, and the last matching row in range wins.
				if (wasCrossRefValue != null && wasCrossRefValue == nodeValue) crossRefPath = path;
			}
			if (selectedPath == null || skip) selectedPath = crossRefPath;
			if (selectedPath != null) {
				final TreePath thePath = selectedPath;
				// The selection is applied after the current event has been processed rather than
				// during the rebuild.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setSelectionPath(thePath);
					}
				});
			}
		}
	}

	/**
	 * Resetting the static cache makes rowHeight() recompute from the new style, which affects
	 * every tree; refresh then rebuilds the model under that style.
	 */
	public void applyStyle() {
		ValueCodec.getInstance().getGeneralTestStyle().applyTo(this);
		rowHeight = 0;
		setRowHeight(rowHeight());
		refresh();
	}

	/**
	 * Example: a codec row height of 16 gives 17; the painter draws cells 16 high (rowHeight()-1),
	 * and its border then fills the full row.
	 */
	private static int rowHeight() {
		if (rowHeight == 0) {
			rowHeight = ValueCodec.getInstance().getRowHeight(false) + 1;
		}
		return rowHeight;
	}

	/**
	 * Closes the root node and drops the model; a second call does nothing because model is then
	 * null.
	 */
	public synchronized void close() {
		if (model != null) {
			ObjectNode node = (ObjectNode) model.getRoot();
			if (node != null) {
				node.close();
			}
			model = null;
		}
	}

	public ObjectAction getActions() {
		return context;
	}

	void setEmphasized(boolean emphasized) {
		this.emphasized = emphasized;
	}

	/**
	 * Connects the application's action framework to this tree: it exposes the component, the
	 * selection and the title, and re-roots the tree on request.
	 */
	private class BrowserContext extends ObjectAction {

		public JComponent getComponent() {
			return ObjectTree.this;
		}

		public String[] getItemNames() {
			ValueCodec factory = ValueCodec.getInstance();
			return new String[] {factory.getBrowserViewName(), factory.getSummaryName()};
		}

		public ObjectNode[] getSelectedNodes() {
			return ObjectTree.this.getSelectedNodes();
		}

		/**
		 * Looks for the moved child's value among the visible rows from the bottom up, comparing
		 * by identity, then selects and scrolls to the first match.
		 */
		public void onMoved(ObjectNode list, int index) {

			ObjectNode selected = list.getChild(index);
			Object target = selected.getValue();
			int i = getRowCount();
			while (i-- > 0) {
				ObjectNode node = (ObjectNode) getPathForRow(i).getLastPathComponent();
				if (node.getValue() == target) {
					setSelectionRow(i);
					scrollRowToVisible(i);
					break;
				}
			}
		}

		/**
		 * The flag makes NodeEditor use a StringEditor for this edit instead of the node's own
		 * editor.
		 */
		public void addChild() {
			TreePath path = getSelectionPath();
			if (path != null) {
				editingNew = true;
				startEditingAtPath(path);
			}
		}

		/**
		 * Re-roots the tree at the selected node when it has a value: a new model is installed,
		 * the title is extended with the node's path, and objectId is updated so a later refresh
		 * reloads the new root.
		 */
		public void onSelectionChanged() {
			ObjectNode node = getSelectedNode();
			if (node == null || !node.hasValue(false)) return;

			model = new ObjectTreeModel(node);
			setModel(model);

			object = node.getValue();
			title = node.buildPath(title);
			ContentFrame.refreshTitle(ObjectTree.this);
			objectId = JDOHelper.getObjectId(object);
		}

		public String getTitle() {
			return title;
		}
	}

	/**
	 * An empty selection gives a zero-length array, never null; entries follow the order of
	 * getSelectionPaths.
	 */
	private ObjectNode[] getSelectedNodes() {
		if (selectedNodes == null) {
			TreePath[] paths = getSelectionPaths();
			int count = (paths != null) ? paths.length : 0;
			selectedNodes = new ObjectNode[count];
			for (int i = count; i-- > 0;) {
				selectedNodes[i] = (ObjectNode) paths[i].getLastPathComponent();
			}
		}
		return selectedNodes;
	}

	/**
	 * Adapts ObjectNode children to TreeModel; changes reach the tree by installing a new model,
	 * as refresh and onSelectionChanged do.
	 */
	private class ObjectTreeModel implements TreeModel, ActionSource {

		private ObjectNode rootNode;
		private ArrayList listeners = new ArrayList();

		ObjectTreeModel(ObjectNode rootNode) {
			this.rootNode = rootNode;
			// The current emphasized flag is applied when the model is built, so setEmphasized
			// only takes effect with the next model.
			rootNode.setOptions(ValueCodec.getInstance(), emphasized);
		}

		public Object getRoot() {
			return rootNode;
		}

		public Object getChild(Object parent, int index) {
			return ((ObjectNode) parent).getChild(index);
		}

		public int getChildCount(Object parent) {
			return ((ObjectNode) parent).getChildCount();
		}

		public boolean isLeaf(Object node) {
			return ((ObjectNode) node).isLeaf();
		}

		/**
		 * Commits only when the new value differs from the raw value and setValue returns
		 * non-null, then refreshes the main window. A null newValue or a failed set ends in the
		 * Edit Error dialog.
		 */
		public void valueForPathChanged(TreePath path, Object newValue) {
			try {
				ObjectNode node = (ObjectNode) path.getLastPathComponent();
				if (!newValue.equals(node.getRawValue()) && node.setValue(newValue) != null) {
					MainWindow.instance.refresh(16);
				}
				requestFocus();
			} catch (Exception x) {
				MainWindow.showMessageDialog("Edit Error", x);
			}
		}

		/**
		 * Null arguments give 0, and a child whose parent is not the given node gives -1.
		 */
		public int getIndexOfChild(Object parent, Object child) {
			if (parent == null || child == null) return 0;
			if (((ObjectNode) child).getParent() == parent) return ((ObjectNode) child).getIndex();
			else return -1;
		}

		public void addTreeModelListener(TreeModelListener treeModelListener) {
			listeners.add(treeModelListener);
		}

		public void removeTreeModelListener(TreeModelListener treeModelListener) {
			listeners.remove(treeModelListener);
		}
	}

	/**
	 * Holds the column widths and the state of one row at a time; setNode must run before any
	 * paint method, since the painting uses that stored state.
	 */
	class NodePainter {

		private  Color selectionBackground;
		private  Color selectionForeground;

		public NodePainter(int nameWidth, int typeWidth, int valueWidth) {
			selectionBackground = UIManager.getColor("Tree.selectionBackground");
			selectionForeground = UIManager.getColor("Tree.selectionForeground");
			this.nameWidth = nameWidth;
			this.typeWidth = typeWidth;
			this.valueWidth = valueWidth;
		}

		/**
		 * Fixed width of the grey OID label that the editor draws before the editing component.
		 */
		private final int oidWidth = 40;
		private int nameWidth, typeWidth, valueWidth;
		/**
		 * True for LazyChildrenNode rows, which paint as one spanning cell; hitTest then reports
		 * only the outer border.
		 */
		private boolean lazy;
		private String title, typeText, valueText;
		private Font font;
		private Color foreground, background;

		void setNode(ObjectNode node, boolean selected, boolean expanded) {
			title = node.getTitle();
			valueText = node.toString();
			typeText = node.getPath();
			lazy = node instanceof LazyChildrenNode;

			Style style = node.getStyle();
			font = style.getFont();
			if (selected) {
				background = selectionBackground;
				foreground = selectionForeground;
			} else {
				background = style.getBackground();
				// Expanded rows are darkened to 7/8 when row numbers are shown; for example,
				// (240,240,240) becomes (210,210,210).
				if (expanded && ValueCodec.getInstance().isShowRowNumbers()) {
					background = new Color(
						background.getRed() * 7 / 8, background.getGreen() * 7 / 8, background.getBlue() * 7 / 8);
				}
				foreground = style.getForeground();
			}
		}

		public void paint(Graphics g) {
			if (lazy) {
				paintArrayRow(g);
			} else {
				paintTitle(g);
				paintType(g);
				paintValue(g);
			}
		}

		/**
		 * The row spans all three columns and shows the title and value text joined by a space.
		 */
		void paintArrayRow(Graphics g) {
			int w = nameWidth + typeWidth + valueWidth,
					h = rowHeight() - 1;
			g.setFont(font);
			fillCell(g, 0, 0, w, h, background, true);
			drawText(g, 0, 0, w, h, title + " " + valueText, foreground);
		}

		void paintTitle(Graphics g) {
			int h = rowHeight() - 1;
			g.setFont(font);
			fillCell(g, 0, 0, nameWidth, h, background, true);
			drawText(g, 0, 0, nameWidth, h, title, foreground);
		}

		void paintType(Graphics g) {
			int h = rowHeight() - 1;
			g.setFont(font);
			fillCell(g, nameWidth, 0, typeWidth, h, background, true);
			drawText(g, nameWidth, 0, typeWidth, h, typeText, foreground);
		}

		void paintValue(Graphics g) {
			int h = rowHeight() - 1;
			g.setFont(font);
			fillCell(g, nameWidth + typeWidth, 0, valueWidth, h, background, true);
			drawText(g, nameWidth + typeWidth, 0, valueWidth, h, valueText, foreground);
		}

		/**
		 * Draws the grey OID label at the start of the value column; getNodeWidth places the
		 * editor just to its right.
		 */
		void paintOid(Graphics g) {
			int h = rowHeight() - 1;
			g.setFont(font);
			fillCell(g, nameWidth + typeWidth, 0, oidWidth, h, Color.lightGray, true);
			drawText(g, nameWidth + typeWidth, 0, valueWidth, h, "OID:", Color.black);
		}

		/**
		 * The fill is one pixel narrower than w, and the outline covers w by h+1 pixels, so with h
		 * = rowHeight()-1 the border fills the row.
		 */
		private void fillCell(Graphics g, int x, int y, int w, int h, Color bg, boolean border) {
			g.setColor(bg);
			g.fillRect(x, y, w - 1, h);
			if (border) {
				g.setColor(Color.black);
				g.drawRect(x, y, w - 1, h);
			}
		}

		/**
		 * Example: w 100 gives maxWidth 95; text that is too wide is cut to 80 characters, then
		 * shortened one character at a time until it fits with "...". If nothing fits, an empty
		 * string is drawn without the ellipsis. Drawing uses a copy of the graphics, so the clip
		 * does not leak to the caller.
		 */
		private void drawText(Graphics g, int x, int y, int w, int h, String s, Color fg) {
			FontMetrics m = g.getFontMetrics(g.getFont());
			int maxWidth = w - 5;
			if (s == null) s = "";
			if (m.stringWidth(s) > maxWidth) { // too long string:

				// truncate long string before measuring
				if (s.length() > 80) s = s.substring(0, 80);

				while (s.length() > 0 && m.stringWidth(s + "...") > maxWidth) {
					s = s.substring(0, s.length() - 1);
				}
				if (s.length() > 0) {
					s += "...";
				}
			}
			g = g.create();
			try {
				g.clipRect(x, y, w, h);
				g.setColor(fg);
				g.drawString(s, x + 3, h - 3);
			} finally {
				g.dispose();
			}
		}

		/**
		 * Each border has a 3 px tolerance and the outer border is tested first. Example: widths
		 * 200/200/360 give 3 near 760, 2 near 400 and 1 near 200.
		 */
		int hitTest(int x) {
			if (Math.abs(x - (nameWidth + typeWidth + valueWidth)) <= 3) return 3;
			if (lazy) return 0;
			if (Math.abs(x - nameWidth - typeWidth) <= 3) return 2;
			if (Math.abs(x - nameWidth) <= 3) return 1;
			return 0;
		}

		/**
		 * width is the pointer's offset from the row start, so the widths of the earlier columns
		 * are subtracted; results are clamped at 0, and other column numbers are ignored.
		 */
		void resizeColumn(int column, int width) {
			switch (column) {
				case 1: nameWidth = Math.max(0, width); break;
				case 2: typeWidth = Math.max(0, width - nameWidth); break;
				case 3: valueWidth = Math.max(0, width - nameWidth - typeWidth); break;
			}
		}

		public Dimension getPreferredSize() {
			return new Dimension(nameWidth + typeWidth + valueWidth, rowHeight());
		}

		/**
		 * Editor offset: the editing component starts after the name and type columns, and also
		 * after the OID box when the node has a value.
		 */
		int getNodeWidth(ObjectNode node) {
			return node.hasValue(false) ? (nameWidth + typeWidth + oidWidth) : (nameWidth + typeWidth);
		}
	}

	// cell view:
	private static class NodeRenderer extends JPanel implements TreeCellRenderer {

		private final ObjectTree owner;

		NodeRenderer(ObjectTree owner) {
			this.owner = owner;
		}

		public Component getTreeCellRendererComponent(
		JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			boolean isActive = MainWindow.instance.getActiveView() == tree;
			owner.painter.setNode((ObjectNode) value, selected && isActive, expanded);
			return this;
		}

		public void paintCell(Graphics g) {
			paint(g);
		}

		public void paint(Graphics g) {
			owner.painter.paint(g);
		}

		public Dimension getPreferredSize() {
			return owner.painter.getPreferredSize();
		}
	}

	// in place editor:
	static class NodeEditor extends DefaultTreeCellEditor implements CellEditorListener {

		/**
		 * Set when an editor is built or found by isCellEditable, and not cleared here.
		 */
		ObjectNode node;
		private ArrayList listeners;
		/**
		 * Guards against re-entry, since stopCellEditing can call back into editingStopped.
		 */
		private boolean notifying;
		final ObjectTree owner;

		NodeEditor(ObjectTree owner) {
			super(owner, new DefaultTreeCellRenderer());
			this.owner = owner;
			listeners = new ArrayList();
		}

		/**
		 * The painter draws the row columns first, then super.paint draws the editing component
		 * over them.
		 */
		protected Container createContainer() {
			return new EditorContainer() {
				public void paint(Graphics g) {
					owner.painter.setNode(node, false, false);
					owner.painter.paintTitle(g);
					owner.painter.paintType(g);
					if (node.hasValue(false)) {
						owner.painter.paintOid(g);
					}
					super.paint(g);
				}
				public Dimension getPreferredSize() {
					return owner.painter.getPreferredSize();
				}
			};
		}

		/**
		 * The offset is the x position where DefaultTreeCellEditor places the editing component.
		 */
		protected void determineOffset(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row) {
			offset = owner.painter.getNodeWidth((ObjectNode) value);
		}

		/**
		 * Steps in order: choose and bind the editor, listen for its events, set the font, select
		 * the text now and again after queued events, replay a pending key, set realEditor before
		 * the superclass builds the container, then load the raw value.
		 */
		public Component getTreeCellEditorComponent(
		    JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row) {
			node = (ObjectNode) value;
			final Component component;
			final ValueEditor realEditor;

			if (owner.editingNew) {
				owner.editingNew = false;
				realEditor = new StringEditor();
			} else {
				realEditor = node.getEditor();
			}
			realEditor.setTargetComponent(tree);
			realEditor.setBoundItem(node);
			component = realEditor.getComponent();
			realEditor.addCellEditorListener(this);
			// Losing focus commits the edit while one is in progress.
			component.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent e) {
					if (editingComponent != null) {
						stopCellEditing();
					}
				}
			});
			component.setFont(ValueCodec.getInstance().getSimpleFieldsStyle(false).getFont());

			if (component instanceof JTextField) ((JTextField) component).selectAll();

			if (component instanceof JTextField) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (component != null) {
							((JTextField) component).selectAll();
							component.requestFocus();
						}
					}
				});
			}

			if (owner.pendingKeyEvent != null) {
				// An Enter key that started editing is dropped rather than replayed into the
				// field.
				if (owner.pendingKeyEvent.getKeyChar() != KeyEvent.VK_ENTER) {
					realEditor.startEditWithKey(owner.pendingKeyEvent, component);
				}
				owner.pendingKeyEvent = null;
			}
			this.realEditor = realEditor;
			Component container = super.getTreeCellEditorComponent(tree, value, selected, expanded, leaf, row);
			realEditor.setEditorValue(node.getRawValue());
			container.doLayout();
			return container;
		}

		/**
		 * When no node is set yet, the node comes from a double-click location or from the
		 * selection. Only ValueNode instances can be edited; a non-editable one shows an error and
		 * returns false.
		 */
		public boolean isCellEditable(EventObject e) {
			if (super.isCellEditable(e)) {
				if (node == null) {
					TreePath p = null;
					if (e instanceof MouseEvent) {
						MouseEvent me = (MouseEvent) e;
						if (me.getClickCount() >= 2) p = tree.getPathForLocation(me.getX(), me.getY());
					} else {
						p = owner.getSelectionPath();
					}
					if (p != null) node = (ObjectNode) p.getLastPathComponent();
				}
				if (node instanceof ValueNode) {
					if (node.isEditable()) return true;
					else ValueEditor.showEditError();
				}
			}
			return false;
		}

		/**
		 * Listeners go into this class's own list, which editingStopped and editingCanceled notify
		 * in reverse order of registration.
		 */
		public void addCellEditorListener(CellEditorListener l) {
			listeners.add(l);
		}

		public void removeCellEditorListener(CellEditorListener l) {
			listeners.remove(l);
		}

		/**
		 * Returning true makes editing start on the triggering event without
		 * DefaultTreeCellEditor's click timer.
		 */
		protected boolean canEditImmediately(EventObject e) {
			return true;
		}

		/**
		 * When stopCellEditing succeeds, listeners are told; RuntimeExceptions from either step
		 * are swallowed and the guard is always reset.
		 */
		public void editingStopped(ChangeEvent e) {
			if (!notifying) {
				notifying = true;
				try {
					if (stopCellEditing()) {
						for (int i = listeners.size(); i-- > 0;) {
							((CellEditorListener) listeners.get(i)).editingStopped(e);
						}
					}
				} catch (RuntimeException x) {
				}
				notifying = false;
			}
		}

		/**
		 * Listeners are told first; then the editing component is removed from its container,
		 * ignoring an index error if it is already gone.
		 */
		public void editingCanceled(ChangeEvent e) {
			if (!notifying) {
				notifying = true;
				for (int i = listeners.size(); i-- > 0;) {
					((CellEditorListener) listeners.get(i)).editingCanceled(e);
				}
				notifying = false;
				if (editingComponent != null) {
					try {
						editingContainer.remove(editingComponent);
					} catch (ArrayIndexOutOfBoundsException x) {
					}
				}
			}
		}

	}

	/**
	 * Clearing the selection also fires the selection listener, which drops the cached node array.
	 */
	public void deselectAll() {
		getSelectionModel().clearSelection();
	}

	public void onDeactivate() {
		// nothing to be done
	}
}
