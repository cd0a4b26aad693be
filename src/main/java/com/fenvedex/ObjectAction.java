/*
 * Supplies the default behaviour behind context menu commands on nodes of the object tree. Each
 * canX method checks the current selection and returns whether its command applies, and each
 * command method acts on the nodes and then refreshes the main window. Subclasses provide the
 * selection, component and item names; with the defaults here getSelectedNodes() returns null, so
 * every check that needs a selection returns false. Apart from canReference, every check that
 * inspects the selection first returns false while the main window reports it is busy.
 */
package com.fenvedex;

import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * An abstract Action base class used for 'Right Click' menus.
 */
public abstract class ObjectAction implements TreeItem {
	
	/** move to beginning of siblings list. */
	public static final int MOVE_TO_FIRST = 1;
	
	/** move one place up in siblings list. */
	public static final int MOVE_UP = 2;
	
	/** move one place down in siblings list. */
	public static final int MOVE_DOWN = 3;
	
	/** move to end of siblings list. */
	public static final int MOVE_TO_LAST = 4;
	
	/** move to specific position in siblings list. */
	public static final int MOVE_TO_POSITION = 5;
	
	// -------------------------------------------------------------------
	
	public boolean canExport() {
		return false;
	}
	
	public void export() {
	}
	
	public boolean canImport() {
		return false;
	}
	
	public void print() {
	}
	
	public boolean canCopy() {
		if (getContext().isBusy()) return false;
		ObjectNode[] selection = getSelectedNodes();
		if (selection == null || selection.length == 0) return false;
		for (int i = 0; i < selection.length; i++) {
			ObjectNode node = selection[i];
			// Copying needs a value on every node, queried with rawValue false; canCut below
			// queries with true.
			if (node == null || !node.hasValue(false)) 
				return false;
		}
		return true;
	}
	
	public void cut() {
		// delete(false) re-runs canDelete and skips the confirmation dialog.
		copyToClipboard();
		delete(false);
	}
	
	public boolean canCut() {
		if (getContext().isBusy()) return false;
		ObjectNode[] selection = getSelectedNodes();
		if (selection == null) return false;
		for (int i = 0; i < selection.length; i++) {
			ObjectNode node = selection[i];
			if (node == null || !node.hasValue(true)) 
				return false;
		}
		return true;
	}
	
	public void copyToClipboard() {
		NodeTransferable transferable = new NodeTransferable(getSelectedNodes());
		getContext().getClipboard().setContents(transferable, transferable);
	}
	
	public boolean canPaste() {
		if (getContext().isBusy()) 
			return false;
		ObjectNode selectedNode = getSelectedNode();
		ObjectNode[] clipboardNodes = getClipboardNodes();
		// Paste targets the single selected node, which decides through canDrop whether it accepts
		// the clipboard nodes.
		return selectedNode != null && clipboardNodes != null && selectedNode.canDrop(clipboardNodes);
	}
	
	public void paste() {
		// Rechecked so that paste() does nothing when called while pasting is not possible.
		if (canPaste()) {
			ObjectNode selectedNode = getSelectedNode();
			ObjectNode[] clipboardNodes = getClipboardNodes();
			selectedNode.dropItems(clipboardNodes);
		}
	}
	
	public boolean canDelete() {
		if (getContext().isBusy()) return false;
		ObjectNode[] selection = getSelectedNodes();
		if (selection == null || selection.length == 0) return false;
		for (int i = selection.length; i-- > 0;) {
			ObjectNode node = selection[i];
			if (node == null || !node.canDelete()) 
				return false;
		}
		return true;
	}
	
	public void delete() {
		delete(true);
	}
	
	private void delete(boolean showDialog) {
		if (!canDelete()) return;
		ObjectNode[] selection = getSelectedNodes();

		if (showDialog) {
			// Counts as a reference deletion when any selected node's parent is not an ExtentNode;
			// for example, two extent children give 'Delete the selected objects?' with no extra
			// text.
			boolean isReference = !allAreObjects(selection);
			
			String message = "Delete the selected " + (isReference ? "reference" : "object") + (selection.length == 1 ? "" : "s") + "?";
			if (isReference) 
				message += "\n\nThis operation is mainly for deleting references - not objects.\n" +
						"Immediate physical deletion is done only when direct references\n" +
						"from an Extent or from query results are deleted.\n" +
						"On other cases references are set to null, and objects are deleted\n" +
						"if they become unreachable - by next Garbage Collection run.";
			if (ColorScheme.showConfirmDialog(MainWindow.getMainWindow(), message, "Reference Deletion", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) return;
		}
		// remove from the last element to the first one
		// due to positions change after each remove
		for (int i = selection.length; i-- > 0;) {
			ObjectNode node = selection[i];
			// delete node
			node.getParent().deleteAt(node.getIndex());
		}
		getContext().refresh(16);
	}

	private boolean allAreObjects(ObjectNode[] selection) {
		for (int i = selection.length; i-- > 0;) {
			if (!(selection[i].getParent() instanceof ExtentNode)) {
				return false;
			}
		}
		return true;
	}
	
	public boolean canRename() {
		return false;
	}
	
	public void rename() {
	}
	
	public boolean canAddChild() {
		if (getContext().isBusy()) return false;
		ObjectNode node = getSelectedNode();
		// Adding a child needs an editable node whose data type is an EditableType, while
		// canInsert instead excludes primitive array types.
		return node != null && node.isEditable() && node.getDataType() instanceof EditableType;
	}
	
	public void addChild() {
	}
	
	public boolean canInsert() {
		if (getContext().isBusy()) return false;
		ObjectNode node = getSelectedNode();
		return node != null && node.isEditable() && !(node.getDataType() instanceof PrimitiveArrayHandler);
	}
	
	public void showEditDialog() {
		EditDialog dialog = new EditDialog(MainWindow.getMainWindow(), 2, getSelectedNode(), null);
		dialog.show();
		// After show() returns, focus goes back to the action's component if there is one.
		if (getComponent() != null)
			getComponent().requestFocus();
	}
	
	public boolean canEdit() {
		if (getContext().isBusy()) return false;
		ObjectNode node = getSelectedNode();
		return node != null && node.allowsEditing(); 
	}
	
	public void edit() {
		getSelectedNode().openEditor();
		if (getComponent() != null)
			getComponent().requestFocus();
	}
	
	public boolean canMove(int operation) {
		if (getContext().isBusy()) return false;
		ObjectNode fromNode = getSelectedNode();
		if (fromNode == null) return false;
		int from = fromNode.getIndex();
		ObjectNode parent = fromNode.getParent();
		if (parent == null) return false;
		// Probing the neighbours avoids findMoveTarget, which for this operation opens an input
		// dialog.
		if (operation == MOVE_TO_POSITION) {
			// can move to position if the parent allows it
			return parent.canMove(from, from - 1) || parent.canMove(from, from + 1);
		} else {
			// For example, MOVE_UP at index 0 asks the parent about moving to -1, and MOVE_TO_LAST
			// with 5 children asks about moving to 4.
			int to = findMoveTarget(operation, parent, from);
			return parent.canMove(from, to);
		}
	}
	
	public void move(int operation) {
		ObjectNode node = getSelectedNode();
		ObjectNode parent = node.getParent();
		int from = node.getIndex();
		int to = findMoveTarget(operation, parent, from);
		// A cancelled or unparsable prompt returns -1, which skips the move; the refresh and the
		// onMoved hook run only when the parent reports a successful move.
		if (to >= 0 && parent.moveChild(from, to)) {
			getContext().refresh(16);
			onMoved(parent, to);
		}
	}
		
	private int findMoveTarget(int operation, ObjectNode parent, int from) {
		switch (operation) {
			case MOVE_TO_FIRST :
				return 0;
			case MOVE_UP :
				return from - 1;
			case MOVE_DOWN :
				return from + 1;
			case MOVE_TO_LAST :
				return parent.getChildCount() - 1;
			case MOVE_TO_POSITION :
				int maxIndex = parent.getChildCount() - 1;
				// With 5 children the prompt reads [0-4]; the entered number is returned as typed,
				// and the parent's moveChild decides whether it applies.
				String result = JOptionPane.showInputDialog(MainWindow.getMainWindow(), "Move object to position [0-" + maxIndex + "]:", "Object Moving", JOptionPane.PLAIN_MESSAGE);
				if (result == null) 
					return -1;
				int moveIndex;
				try {
					moveIndex = Integer.parseInt(result);
				} catch (NumberFormatException e1) {
					JOptionPane.showMessageDialog(MainWindow.getMainWindow(), "Error moving object to position '" + result + "'", "Object Moving", JOptionPane.ERROR_MESSAGE);
					return -1;
				}
				return moveIndex;
			default :
				throw Logger.newInternalException();
		}
	}

	public boolean canShowDetails() {
		return false; 
	}
	
	public void showDetails() {
	}
	
	public boolean canEditSingle() {
		return isSingleValue();
	}
	
	public void onSelectionChanged() {
	}

	public boolean canReference() {
		ObjectNode[] selection = getSelectedNodes();
		// Between 1 and 32 nodes may be referenced, and each must be non-null and either have a
		// value or be an ExtentNode.
		if (selection == null || selection.length == 0 || selection.length > 32) 
			return false;
		for (int i = selection.length; i-- > 0;) {
			ObjectNode node = selection[i];
			if (node == null || !(node.hasValue(false)) && !(node instanceof ExtentNode))
				return false;
		}
		return true;
	}
	
	public void setOrder(int ordinal) {
		getContext().setOrder(getSelectedNodes(), ordinal);
	}
	
	public String getTitle() {
		return "";
	}

	public void showReferenceDialog() {
		ExpressionType type = null;
		// The type comes from the nearest PlainNode's data type, falling back to its child type,
		// and stays null when no such node exists.
		ObjectNode containter = findContainer();
		if (containter != null) {
			type = containter.getDataType();
			if (type == null) 
				type = containter.getChildType();
		}
		new OptionsDialog(MainWindow.getMainWindow(), true, getItemNames(), (ManagedClassMeta)type).show(); 		
	}

	protected ObjectNode findContainer() {
		// nearest PlainNode, starting at the selected node
		ObjectNode result = getSelectedNode();
		while (result != null && !(result instanceof PlainNode)) { 
			result = result.getParent();
		}
		return result;
	}

	public void onOpen() {
	}
	
	public void onSelect() {
	}
	
	public void onClose() {
	}
	
	public MainWindow getContext() {
		return MainWindow.instance;
	}

	public JComponent getComponent() {
		return null;
	}
	
	public String[] getItemNames() {
		return null;
	}
	
	public ObjectNode[] getSelectedNodes() {
		return null;
	}
	
	public ObjectNode getSelectedNode() {
		ObjectNode[] nodes = getSelectedNodes();
		// Returns a node only when exactly one is selected, so a multi-selection disables
		// single-node commands such as paste, edit and move.
		return nodes != null && nodes.length == 1 ? nodes[0] : null;
	}

	public void onMoved(ObjectNode node, int to) {
	}

	// ----------------------------------------------------------------------------------
	
	public final boolean isSingleValue() {
		ObjectNode[] selection = getSelectedNodes();
		// Backs canEditSingle and is true only for exactly one non-null node with a value.
		return selection != null && selection.length == 1 && selection[0] != null && selection[0].hasValue(false);
	}
	
	private final ObjectNode[] getClipboardNodes() {
		// Reads the clipboard that copyToClipboard fills; a missing transferable, an unsupported
		// flavour or an I/O error each give null.
		Transferable transferable = getContext().getClipboard().getContents(this);
		if (transferable == null) return null;
		ObjectNode[] clipboardNodes;
		try {
			clipboardNodes = (ObjectNode[]) transferable.getTransferData(NodeTransferable.NODE_FLAVOR);
		} catch (IOException e) {
			return null;
		} catch (UnsupportedFlavorException e) {
			return null;
		}
		if (clipboardNodes == null)
			return null;
		return clipboardNodes;
	}
}
