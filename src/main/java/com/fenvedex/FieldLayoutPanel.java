/*
 * Lets the user pick a view and a class, then divides that class's fields between a shown list and
 * a hidden list and reorders the shown ones. Selecting a view and class runs valueChanged, which
 * fetches the matching entry from the view into fieldOrdering and loads both lists from it. The
 * four actions are created with this panel as their handler, and handleAction changes
 * fieldOrdering, reloads the lists, restores the selection and refreshes the main window's views.
 * fieldOrdering is the shared state: it is null until both a view and a class are selected.
 * isActionEnabled reads the current list selections to decide whether each button is enabled.
 */
package com.fenvedex;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Panel that lets the user choose which fields of a class are shown in a view, and in what order.
 */
public final class FieldLayoutPanel extends JPanel
	implements ActionListener, ListSelectionListener, FrameEventHandler
{
	// Dynamic Variables:
	
	private Database							classModel;
	/**
	 * The view selected in viewList, read again on every view or class selection change.
	 */
	private ViewDefinition						currentView;
	
	/**
	 * The field layout of the selected class within currentView; null when either list has no
	 * selection, in which case both field lists are emptied and the ordering combo is disabled.
	 */
	private ClassFieldView						fieldOrdering;

	/**
	 * Works on shownList; Alt+Up is registered on shownPanel in the constructor.
	 */
	private MenuAction							moveUpAction =
		new MenuAction (
			"Move Field Up",
			0,
			MenuAction.altKeyStroke (KeyEvent.VK_UP),
			"moveUp",
			"Move the selected field up",
			this)
		;
		
	private MenuAction							moveDownAction =
		new MenuAction (
			"Move Field Down",
			0,
			MenuAction.altKeyStroke (KeyEvent.VK_DOWN),
			"moveDown",
			"Move the selected field down",
			this)
		;
		
	/**
	 * Hidden fields sit in the right-hand column, so Alt+Right moves the selected shown fields
	 * toward them.
	 */
	private MenuAction							hideAction =
		new MenuAction (
			"Hide Field",
			0,
			MenuAction.altKeyStroke (KeyEvent.VK_RIGHT),
			"moveRight",
			"Remove the selected field from the view",
			this)
		;
		
	/**
	 * The only action that works on hiddenList; Alt+Left moves fields back to the left-hand shown
	 * column.
	 */
	private MenuAction							showAction =
		new MenuAction (
			"Show Field",
			0,
			MenuAction.altKeyStroke (KeyEvent.VK_LEFT),
			"moveLeft",
			"Add the selected field to the view",
			this)
		;
							
	// Constructor:
	
	/**
	 * Initialise GUI.
	 */
	
	public FieldLayoutPanel()
	{
		// Layout constructor:
		
		initComponents ();
		
			// Initialise field lists:
	
		if (MainWindow.instance != null)
		{
			// Without a main window classModel stays null and classList stays empty, so no field
			// entry can be selected.
			classModel = MainWindow.instance.getDatabase ();
			classList.setListData (classModel.getSchema ().getAllSchemes (false));
		}
		viewList.setListData (ValueCodec.getInstance ().getViewArray ());
		
			// Add list cell renderers:
		
		TooltipCellRenderer toolTipRenderer = new TooltipCellRenderer ();
		// One renderer serves both lists, since each call reconfigures it for the cell being
		// drawn.
		shownList.setCellRenderer (toolTipRenderer);
		hiddenList.setCellRenderer (toolTipRenderer);

			// Add buttons:
	
		shownPanel.add (moveUpAction.createButton ());
		shownPanel.add (moveDownAction.createButton ());
		shownPanel.add (hideAction.createButton ());
		hiddenPanel.add (showAction.createButton ());
		// refreshButtons casts every child of shownPanel and hiddenPanel to ToolBarButton, so only
		// buttons from createButton may be added to these panels.
		refreshButtons ();
		
			// Add accelerators:
		
		moveUpAction.registerKeyAction (shownPanel);
		moveDownAction.registerKeyAction (shownPanel);
		hideAction.registerKeyAction (shownPanel);
		showAction.registerKeyAction (hiddenPanel);
		refreshButtons ();
		
			// Add listeners:
			
		viewList.addListSelectionListener (this);
		classList.addListSelectionListener (this);
		shownList.addListSelectionListener (this);
		hiddenList.addListSelectionListener (this);
		orderingCombo.addActionListener (this);
	}
	
	// Methods:
	
	/**
	 * Set the initial view and class to display.
	 */
	
	public void selectViewAndClass (String view, ManagedClassMeta classItem)
	{
		// Both selections fire valueChanged, which loads fieldOrdering for the pair; the selection
		// panel is then removed so the pair can no longer be changed here.
		viewList.setSelectedValue (ValueCodec.getInstance ().findView (view), false);
		classList.setSelectedValue (classItem, false);
		remove (selectionPanel);
		doLayout ();
	}
	
	/**
	 * Move the selected fields either up or down the list currently
	 * selected by the mouse.
	 */
	
	public void handleAction (MenuAction direction)
	{
		// Accelerators can reach this even when the button is disabled, so the same check is
		// repeated.
		if (!isActionEnabled (direction)) return;
		
		// Show takes fields from the hidden list; the other three actions take them from the shown
		// list.
		JList targetList =
			(direction == showAction) ? hiddenList : shownList;
		int [] selectedIndices = targetList.getSelectedIndices ();
		Object [] selected = targetList.getSelectedValues ();

		// Goes first to last so each field moves into the slot just freed: with indices {2,3},
		// field 2 goes to 1, then field 3 goes to 2. Each saved index follows its field.
		if (direction == moveUpAction)
		{
			for (int i = 0; i < selected.length; i++)
			{
				fieldOrdering.moveUp ((FieldDescriptor) selected [i]);
				selectedIndices [i]--;
			}
		}
		else if (direction == moveDownAction)
		{
      		// Goes last to first for the same reason: with {4,5} in seven fields, field 5 goes to
      		// 6 before field 4 goes to 5.
      		int pos = selected.length;
			while (pos-- > 0)
			{
				fieldOrdering.moveDown ((FieldDescriptor) selected [pos]);
				selectedIndices [pos]++;
			}
		}
		else if (direction == hideAction)
		{
			for (int pos = selected.length; pos-- > 0; )
				fieldOrdering.hideField ((FieldDescriptor) selected [pos]);
				
			// The hidden fields leave this list, so the selection collapses to the first old
			// index, which now points at the field that followed them.
			if (selectedIndices.length > 0)
				selectedIndices = new int [] {selectedIndices [0]};
		}
		else if (direction == showAction)
		{
			for (int pos = selected.length; pos-- > 0; )
				fieldOrdering.showField ((FieldDescriptor) selected [pos]);

			if (selectedIndices.length > 0)
				selectedIndices = new int [] {selectedIndices [0]};
		}
			
		// Rebuilds both lists from fieldOrdering so they match the change.
		if (fieldOrdering != null)
			loadFieldLists ();
		
		int listSize = targetList.getModel ().getSize ();
		
		if (listSize > 0)
		{
			Rectangle cellRect = null;
			// Clamps each saved index to the new list size: after hiding the last of three fields,
			// index 2 becomes 1. The cell rectangles are joined so the whole selection is scrolled
			// into view.
			for (int pos = selectedIndices.length; pos-- > 0; )
			{
				int index = selectedIndices [pos];
				if (index >= listSize)
					index = listSize - 1;
				else if (index < 0)
					index = 0;
				
				Rectangle newRect = targetList.getCellBounds (index, index);
				if (cellRect == null) cellRect = newRect;
				if (newRect != null) cellRect = cellRect.union (newRect);
				selectedIndices [pos] = index;
			}
			
			// Setting the indices fires valueChanged for this list, which clears the other list's
			// selection and refreshes the buttons.
			targetList.requestFocus ();
			targetList.setSelectedIndices (selectedIndices);
			targetList.repaint ();
			if (cellRect != null)
				targetList.scrollRectToVisible (cellRect);
		}
		else if (classList != null)
			classList.requestFocus ();
			
		MainWindow.instance.refreshViews ();
	}
	
	/**
	 * Determine whether the selected fields in a list can be moved in the specified direction.
	 */
	
	public boolean isActionEnabled (
		MenuAction direction)
	{
		// Assumes getSelectedIndices is in ascending order, so index 0 is the top selection and
		// the last index is the bottom one. With five fields and {1,4} selected, move down is
		// disabled.
		JList targetList =
			(direction == showAction) ? hiddenList : shownList;
		int [] selectedIndices = targetList.getSelectedIndices ();
		if (selectedIndices.length == 0) return false;
		
		if (direction == moveUpAction)
			return selectedIndices [0] != 0;
		else if (direction == moveDownAction)
			return selectedIndices [selectedIndices.length - 1] < (targetList.getModel ().getSize () - 1);
		else
			return true;
	}
	
	/**
	 * Respond to selection changes in the view, class and field lists.
	 */
	
	public void valueChanged (ListSelectionEvent e)
	{
		// Only the final event of a mouse drag is handled.
		if (e.getValueIsAdjusting ()) return;
		if (e.getSource () == shownList)
		{
			// Clearing the other list fires its own event with no selection; the >= 0 check makes
			// that event do nothing. This keeps at most one field list selected at a time.
			if (shownList.getSelectedIndex () >= 0)
			{
				hiddenList.clearSelection ();
				shownList.requestFocus ();
				refreshButtons ();
			}
			return;
		}
		else if (e.getSource () == hiddenList)
		{
			if (hiddenList.getSelectedIndex () >= 0)
			{
				shownList.clearSelection ();
				hiddenList.requestFocus ();
				refreshButtons ();
			}
			return;
		}

		// Any other source is the view or class list, so the entry is looked up again.
		fieldOrdering = null;
			
		currentView = (ViewDefinition) viewList.getSelectedValue ();
		if (currentView != null)
		{
			ManagedClassMeta classNode = (ManagedClassMeta) classList.getSelectedValue ();
			if (classNode != null)
				fieldOrdering = currentView.getEntry (classNode);
		}
			
		if (fieldOrdering != null)
			loadFieldLists ();
		else
		{
			Object [] nullList = new Object [0];
			shownList.setListData (nullList);
			hiddenList.setListData (nullList);
			orderingCombo.setEnabled (false);
			refreshButtons ();
		}
	}
	
	private void loadFieldLists ()
	{
		shownList.setListData (fieldOrdering.getVisibleFields ());
		hiddenList.setListData (fieldOrdering.getHiddenFields ());
		orderingCombo.setEnabled (true);
		// The combo index is used directly as the sort mode.
		orderingCombo.setSelectedIndex (fieldOrdering.getSortMode ());
		refreshButtons ();
	}
	
	/**
	 * Re-evaluates each button's enabled state from the current selections.
	 */
	private void refreshButtons ()
	{
			// Refresh button enabled status:

		ArrayList children = new ArrayList ();
		children.addAll (Arrays.asList (shownPanel.getComponents ()));
		children.addAll (Arrays.asList (hiddenPanel.getComponents ()));
			
		for (int pos = children.size (); pos-- > 0; )
			((com.fenvedex.ToolBarButton)children.get (pos)).refresh ();
	}
	
	/**
	 * Handle action events sent by the UI.
	 */
	
	public void actionPerformed (ActionEvent e)
	{
		if (e.getSource () == orderingCombo)
		{
			// The combo is enabled only after loadFieldLists, so fieldOrdering is set here. Only
			// the shown list is reloaded because the sort mode changes the visible order.
			fieldOrdering.setSortMode (orderingCombo.getSelectedIndex ());
			shownList.setListData (fieldOrdering.getVisibleFields ());
			refreshButtons ();
			MainWindow.instance.refreshViews ();
		}
	}
	
	// Inner class defining a cell renderer that displays a field descriptor
	// and also defines a tooltip showing the Java declaration for the field. 
	
	static class TooltipCellRenderer
		extends DefaultListCellRenderer
		implements Serializable
	{
		/**
		 * Each value is cast to FieldDescriptor, so both lists must hold only field descriptors.
		 * The "<id>" type gets a fixed tooltip; every other field shows its Java type name
		 * followed by the field text.
		 */
		public Component getListCellRendererComponent (
			JList theList,
			Object value,
			int index,
			boolean isSelected,
			boolean hasFocus)
		{
			Component retVal =
				super.getListCellRendererComponent (
					theList,
					value,
					index,
					isSelected,
					hasFocus);
					
			FieldDescriptor field = (FieldDescriptor) value;
			String fieldType = field.getFieldType ();
			String tootipLabel;
			if (fieldType.equals ("<id>"))
				tootipLabel = "The Object ID in database";
			else
				tootipLabel =
					WriteContext.toJavaTypeName (fieldType) + " " +
					field.toString ()
					;
					
			((JComponent) retVal).setToolTipText (tootipLabel);
			
			return retVal;
		}
	}

	
	// Generated Code:
	
	/**
	 * Layout the visual components of the panel.
	 */

	private void initComponents() {//GEN-BEGIN:initComponents
		// A one-column GridLayout gives the selection panel and the field panel equal heights.
		java.awt.GridBagConstraints gridBagConstraints;

		selectionPanel = new javax.swing.JPanel();
		javax.swing.JLabel jLabel1 = new javax.swing.JLabel();
		javax.swing.JScrollPane viewSelectorScrollPane = new javax.swing.JScrollPane();
		viewList = new javax.swing.JList();
		javax.swing.JLabel jLabel2 = new javax.swing.JLabel();
		javax.swing.JScrollPane classSelectorScrollPane = new javax.swing.JScrollPane();
		classList = new javax.swing.JList();
		javax.swing.JLabel orderingLabel = new javax.swing.JLabel();
		orderingCombo = new javax.swing.JComboBox();
		javax.swing.JPanel mainPanel = new javax.swing.JPanel();
		javax.swing.JPanel shownFieldPanel = new javax.swing.JPanel();
		javax.swing.JPanel shownFieldInnerPanel = new javax.swing.JPanel();
		javax.swing.JLabel shownFieldLabel = new javax.swing.JLabel();
		shownPanel = new javax.swing.JPanel();
		javax.swing.JScrollPane shownFieldsScrollPane = new javax.swing.JScrollPane();
		shownList = new javax.swing.JList();
		javax.swing.JPanel hiddenFieldPanel = new javax.swing.JPanel();
		javax.swing.JPanel hiddenFieldInnerPanel = new javax.swing.JPanel();
		javax.swing.JLabel hiddenFieldLabel = new javax.swing.JLabel();
		hiddenPanel = new javax.swing.JPanel();
		javax.swing.JScrollPane hiddennFieldsScrollPane = new javax.swing.JScrollPane();
		hiddenList = new javax.swing.JList();

		setLayout(new java.awt.GridLayout(0, 1, 0, 8));

		selectionPanel.setLayout(new java.awt.GridBagLayout());

		jLabel1.setText("View:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(8, 8, 2, 0);
		selectionPanel.add(jLabel1, gridBagConstraints);

		viewSelectorScrollPane.setPreferredSize(new java.awt.Dimension(120, 0));
		viewList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		viewSelectorScrollPane.setViewportView(viewList);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 8, 0, 0);
		selectionPanel.add(viewSelectorScrollPane, gridBagConstraints);

		jLabel2.setText("Class:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(8, 12, 2, 0);
		selectionPanel.add(jLabel2, gridBagConstraints);

		classList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		classSelectorScrollPane.setViewportView(classList);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridheight = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 12, 0, 8);
		selectionPanel.add(classSelectorScrollPane, gridBagConstraints);

		orderingLabel.setText("Field Ordering");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(12, 8, 2, 0);
		selectionPanel.add(orderingLabel, gridBagConstraints);

		// The entry order sets the index-to-sort-mode mapping used by loadFieldLists and
		// actionPerformed.
		orderingCombo.setModel(new javax.swing.DefaultComboBoxModel(new String[] {"None", "By Type", "By Name" }));
		orderingCombo.setEnabled(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(0, 8, 0, 0);
		selectionPanel.add(orderingCombo, gridBagConstraints);

		add(selectionPanel);

		// Two equal columns: shown fields on the left, hidden fields on the right.
		mainPanel.setLayout(new java.awt.GridLayout(1, 2, 12, 12));

		mainPanel.setBorder(new javax.swing.border.EmptyBorder(new java.awt.Insets(8, 8, 8, 8)));
		shownFieldPanel.setLayout(new java.awt.BorderLayout(0, 2));

		shownFieldInnerPanel.setLayout(new java.awt.GridBagLayout());

		shownFieldLabel.setText("Shown Fields:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHWEST;
		shownFieldInnerPanel.add(shownFieldLabel, gridBagConstraints);

		shownPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 5, 0));

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
		gridBagConstraints.weightx = 1.0;
		shownFieldInnerPanel.add(shownPanel, gridBagConstraints);

		shownFieldPanel.add(shownFieldInnerPanel, java.awt.BorderLayout.NORTH);

		shownFieldsScrollPane.setViewportView(shownList);

		shownFieldPanel.add(shownFieldsScrollPane, java.awt.BorderLayout.CENTER);

		mainPanel.add(shownFieldPanel);

		hiddenFieldPanel.setLayout(new java.awt.BorderLayout(0, 2));

		hiddenFieldInnerPanel.setLayout(new java.awt.GridBagLayout());

		hiddenFieldLabel.setText("Hidden Fields:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHWEST;
		hiddenFieldInnerPanel.add(hiddenFieldLabel, gridBagConstraints);

		hiddenPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 5, 0));

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
		gridBagConstraints.weightx = 1.0;
		hiddenFieldInnerPanel.add(hiddenPanel, gridBagConstraints);

		hiddenFieldPanel.add(hiddenFieldInnerPanel, java.awt.BorderLayout.NORTH);

		hiddennFieldsScrollPane.setViewportView(hiddenList);

		hiddenFieldPanel.add(hiddennFieldsScrollPane, java.awt.BorderLayout.CENTER);

		mainPanel.add(hiddenFieldPanel);

		add(mainPanel);
	}//GEN-END:initComponents

	
	// Variables declaration - do not modify//GEN-BEGIN:variables
	JComboBox orderingCombo;
	JList classList;
	JList hiddenList;
	JList shownList;
	JList viewList;
	JPanel hiddenPanel;
	JPanel shownPanel;
	JPanel selectionPanel;
	// End of variables declaration//GEN-END:variables

}
