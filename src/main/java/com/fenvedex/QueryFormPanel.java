/*
 * Shows a database's statistics and its named roots in one panel split top and bottom, and lets
 * the user open, rename and delete those roots. refresh() pulls the statistics from the store by
 * key and builds a new root-list model from the session's root names. updateTheme() and refresh()
 * both reapply the left-tab style and recompute the list's row height from that style's font. The
 * root list acts as a view of the main window: it makes itself the active view before opening
 * roots or showing its menu. Rename and delete change bindings through the session and then ask
 * the main window to refresh.
 */
package com.fenvedex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class QueryFormPanel extends JPanel
{
  

  //= DATA ==================================================  
  
        // ---- USER INTERFACE ----

	MainWindow              mainWindow;
  private JLabel            titleLabel = new JLabel("Query Form"); 
  /**
   * Vertical split: the details panel is the top component and the root list is the bottom one.
   */
  private JSplitPane        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
  private DetailsPanel		detailsPanel; 
  private RootList          rootList;
  
  
  
  //= CONSTRUCTOR ===========================================
  
    public QueryFormPanel(MainWindow mainWindow)
    {
    	setLayout(new BorderLayout());
    	// Only a hint, honoured by UI classes that request focus on mouse press, so a press on the
    	// split pane or its divider need not take focus from the list.
    	splitPane.setRequestFocusEnabled(false);
    	add(splitPane,BorderLayout.CENTER);
    	
        // ---- MAIN WINDOW REFERENCE ----
        
    	this.mainWindow = mainWindow;

        // ---- LAYOUT CONSTRUCTION ----
        
        detailsPanel = new DetailsPanel(this);
        
        splitPane.setTopComponent(detailsPanel);
    	
        rootList = new RootList(this);        
        JPanel rootsPanel = new JPanel();
        rootsPanel.setLayout(new BorderLayout());
        JLabel title = new JLabel("Database Roots");
        title.setBorder(ColorScheme.createTitleBorder());
        rootsPanel.add(title,BorderLayout.NORTH);
        JScrollPane listScroller = new JScrollPane(rootList);
        rootsPanel.add(listScroller,BorderLayout.CENTER);
        ColorScheme.setupScrollPane(this,listScroller);
        splitPane.setBottomComponent(rootsPanel);

        // Puts the divider 240 pixels from the top, which sets the starting height of the details
        // area.
        splitPane.setDividerLocation(240);
        doLayout();
        
        // ---- ALLOW APPLICATION FOCUS ----        
        
        mainWindow.registerFocusComponent(this,true);        
  }


  
  //= DATA REFRESHING =======================================
  
    public void refresh()
    {
        // Needs mainWindow.getDatabase() to be non-null. A parse failure in the details refresh
        // throws out of here before the root list is rebuilt.
        detailsPanel.refresh(mainWindow.getDatabase());
        rootList.refresh();        
        
        // Run after the new model is set, so the fixed height overrides the one taken from the
        // list's prototype value.
        updateRowHeight(); 
        doLayout();
    }



  //= THEME UPDATING ========================================
    
    public void updateTheme()
    {
        updateRowHeight();
        detailsPanel.updateTheme();
        rootList.updateTheme();
        ColorScheme.applyFont(this,ValueCodec.getInstance().getLeftTabStyle().getFont());
    }

    /**
     * Row height is the font-metrics height of the left-tab style font plus 2 pixels: a font 15
     * pixels high gives 17-pixel cells. It uses the Graphics of the main window from the static
     * accessor. Component.getGraphics returns null while the window is not displayable, and the
     * height is then left as it was.
     */
    private void updateRowHeight()
    {
        if (mainWindow != null)
        {
            Graphics g = MainWindow.getMainWindow().getGraphics();
            if (g != null)
            {
                Style s = ValueCodec.getInstance().getLeftTabStyle();
                rootList.setFixedCellHeight(
                    g.getFontMetrics(s.getFont()).getHeight() + 2);
            }
        }
    }
    
    
    
  //= DATABASE DETAILS SUB-PANEL ===========================

    private static class DetailsPanel extends JPanel
    {
        //= DATA ==================================================
        
        private JPanel      rowsPanel;
        
        /**
         * Six rows in all: the first three show counts, the last three show dates with the name
         * above the value.
         */
        private DetailRow   fileSizeRow;
        private DetailRow   objectCountRow;
        private DetailRow   nextIdRow;
        private DetailRow   lastModifiedRow;
        private DetailRow   lastGcRow;
        private DetailRow   lastReorgRow;
        
        private Border      rowBorder;
        
    	
    	
        //= REFERENCES ============================================
        
        private final QueryFormPanel queryForm;
        
        
        
        //= CONSTRUCTOR ===========================================
  
    	DetailsPanel(QueryFormPanel queryForm)
    	{
            this.queryForm = queryForm;
            
            rowsPanel = new JPanel();
            
            fileSizeRow = new DetailRow(this,"File Size");
            objectCountRow = new DetailRow(this,"Total Objects");
            nextIdRow = new DetailRow(this,"Next Object Id");
            lastModifiedRow = new DetailRow(this,"Last Modified",true);
            lastGcRow = new DetailRow(this,"Last Garbage Collection",true);
            lastReorgRow = new DetailRow(this,"Last Reorganization",true);
           
            // Shared by both RowPanels, so it must be built before they are created below. From
            // outside in: a 12-pixel margin on top, left and right, a 2-pixel gray line, then 4
            // pixels of padding.
            rowBorder = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(12,12,0,12),
            BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Color.gray,2),
            BorderFactory.createEmptyBorder(4,4,4,4)));
    		
    		setLayout(new BorderLayout());
            
            JLabel title = new JLabel("Database Details");
            title.setBorder(ColorScheme.createTitleBorder());
            add(title,BorderLayout.NORTH);
            
            rowsPanel.setLayout(new ColumnLayout(0));
            // White to match the white background each DetailRow sets on itself.
            rowsPanel.setBackground(Color.white);
            add(new JScrollPane(rowsPanel),BorderLayout.CENTER);

            // row1 groups the numeric rows and row2 the date rows.
            RowPanel row1 = new RowPanel(this);
            row1.add(fileSizeRow);
            row1.add(objectCountRow);
            row1.add(nextIdRow);
            rowsPanel.add(row1);

            RowPanel row2 = new RowPanel(this);
            row2.add(lastModifiedRow);
            row2.add(lastGcRow);
            row2.add(lastReorgRow);
            rowsPanel.add(row2);
        }
        
        

    //= DATA REFRESHING =======================================
        
        public void refresh(Database database)
        {
            // The result is read by position, so d[0] to d[4] must come back in the same order as
            // these five keys. An array shorter than five throws ArrayIndexOutOfBoundsException.
            // Long.parseLong throws NumberFormatException on a null or non-numeric entry. Nothing
            // here catches either exception.
            String[] d = database
                .getStore()
                .filterClassNames(new String[]{
                    "com.fenvedex.store2.size",
                    "com.fenvedex.store2.objectCount",
                    "com.fenvedex.store2.nextObjectId",
                    "com.fenvedex.store2.lastModified",
                    "com.fenvedex.store2.gcTime"});
            
            fileSizeRow.setValue(
                Long.parseLong(d[0]));
            objectCountRow.setValue(
                Long.parseLong(d[1]));
            nextIdRow.setValue(
                Long.parseLong(d[2]));
            // Dates arrive as numbers; a stored value of 0 is shown as "Never" by setDate.
            lastModifiedRow.setDate(
                Long.parseLong(d[3]));
            lastGcRow.setDate(
                Long.parseLong(d[4]));
            // No key is requested for this row, so it is always set to 0 and shows "Never".
            lastReorgRow.setDate(0);
        }
        
        
    //= THEME UPDATING ========================================
        
        public void updateTheme()
        {
            ValueCodec.getInstance().getLeftTabStyle().applyToTree(rowsPanel);
        }
        
        
    //= ROW PANEL SUB-COMPONENT ===============================
    
        static class RowPanel extends JPanel
        {
            private final DetailsPanel detailsPanel;
            
            RowPanel(DetailsPanel detailsPanel)
            {
                this.detailsPanel = detailsPanel;
                
        		setLayout(new ColumnLayout(6));
                // Uses the parent's shared rowBorder instance rather than building one per row.
                setBorder(detailsPanel.rowBorder);
            }
        }
        
        
    //= DETAIL ROW SUB-COMPONENT ==============================

        static class DetailRow extends JPanel
        {
            private JLabel      nameLabel;
            private JLabel      valueLabel;
            
            private final DetailsPanel detailsPanel;
        
            DetailRow(DetailsPanel detailsPanel, String name)
            {
                this(detailsPanel,name,false);
            }
        
            /**
             * With below set, the name sits in NORTH and the right-aligned value fills CENTER
             * beneath it. Otherwise the name sits in WEST and the value is right-aligned in the
             * remaining width.
             */
            DetailRow(DetailsPanel detailsPanel, String name, boolean below)
            {
                this.detailsPanel = detailsPanel;
                
                nameLabel = new JLabel("",SwingConstants.LEFT);
                valueLabel = new JLabel("",SwingConstants.RIGHT);
                setBackground(Color.white);
                
                setLayout(new BorderLayout());
                add(nameLabel,below ? BorderLayout.NORTH : BorderLayout.WEST);
                add(valueLabel,BorderLayout.CENTER);
                
                // A colon is appended to the name, so "File Size" shows as "File Size:".
                nameLabel.setText(new StringBuffer().append(name).append(":").toString());
            }
        
            void setValue(String value)
            {
                valueLabel.setText(value);
            }
        
            void setValue(long value)
            {
                setValue(IconLoader.formatNumber(value));
            }
            
            /**
             * 0 is the "never happened" marker. Any other value is taken as milliseconds since the
             * epoch, which is what new Date(long) expects.
             */
            void setDate(long date)
            {
                setValue(
                    (date == 0) ? 
                    "Never" :
                    IconLoader.formatDate(new Date(date)));
            }

        }
    }

    
    
    
 //= DATABASE ROOT LIST SUB-COMPONENT ====================================
 
    static class RootList extends JList implements ThreadView
    {
        //= DATA ==================================================
        
        ObjectAction actions;
        /**
         * Handles right-press selection and the context menu. It is separate from the double-click
         * and Enter listeners added in the constructor.
         */
        private RootMouseHandler mouseHandler;
        /**
         * Built on first use by createPopupMenu and reused after that.
         */
        private ActionMenu popupMenu;
        
        //= REFERENCES ============================================
        
        final QueryFormPanel queryForm;
        
        public RootList(QueryFormPanel queryForm)
        {
            this.queryForm = queryForm;

            actions = new RootActions();
            mouseHandler = new RootMouseHandler(this);
            
    		// A prototype value lets JList size its cells without measuring every element.
    		// updateRowHeight later replaces that height with a fixed one.
    		setPrototypeCellValue("dummy");
    		setCellRenderer(new DefaultListCellRenderer()
    			{
    				public Component getListCellRendererComponent(
    					JList list,
    					Object value,
    					int index,
    					boolean isSelected,
    					boolean cellHasFocus)
    				{
    					// selection is only highlighted while this list is the active view
    					isSelected &= (RootList.this.queryForm.mainWindow.getActiveView() == RootList.this);
    					// The focus border is drawn exactly when the row is highlighted, so a list
    					// that is not the active view shows neither.
    					cellHasFocus = isSelected;
    					return super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);
    				}
    			});
    		// Multiple selection lets open and delete act on several roots at once; rename accepts
    		// exactly one.
    		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);		
    		addMouseListener(
    			new MouseAdapter()
    			{
    				public void mouseClicked(MouseEvent e)
    				{
    					// Any click count of two or more opens the selection with order type 0.
    					if (e.getClickCount() >= 2) {actions.setOrder(0);}
    				}
    			});
    		addKeyListener(
    			new KeyAdapter()
    			{
    				public void keyPressed(KeyEvent e)
    				{
    					// Enter opens the selection the same way a double-click does.
    					if (e.getKeyCode() == KeyEvent.VK_ENTER) {actions.setOrder(0);}
    				}
    			});
    		
    		addMouseListener(mouseHandler);
        }
        
	    
	    static class RootMouseHandler extends MouseAdapter
	    {
	        private final RootList rootList;
            
	        RootMouseHandler(RootList rootList)
	        {
	            this.rootList = rootList;
	        }
	        
	        
	        public void mousePressed(MouseEvent e)
	        {
	            // The focus is only requested here; it arrives after this handler has run.
	            rootList.requestFocus();
	            // In AWT mouse events isMetaDown is true for the right button, so a right press
	            // opens the menu even where the platform's popup trigger arrives on release.
	            if	(e.isPopupTrigger() || e.isMetaDown())
                {
                    Point point = e.getPoint();
                    // JList returns the nearest cell even below the last row, and -1 only when the
                    // model is empty.
                    int index = rootList.locationToIndex(point);                
                    // Pressing an unselected row replaces the selection with that row. Pressing a
                    // row that is already selected keeps a multi-row selection, so the menu acts
                    // on all of it.
                    if	(index >= 0 && !rootList.isSelectedIndex(index)) 
                    	{rootList.setSelectedIndex(index);}
                    if	(index < 0) 
                    	{rootList.getSelectionModel().clearSelection();}
                    // Converts the point to screen coordinates in place before it is passed to
                    // showPopupMenu.
                    SwingUtilities.convertPointToScreen(point,(Component) e.getSource());
                    // So the list is made the active view before the menu's items are enabled:
                    // they are then enabled for the roots, not for the view active before.
                    rootList.queryForm.mainWindow.setActiveView(rootList);
                    rootList.queryForm.mainWindow.showPopupMenu(rootList.createPopupMenu(),point);
                }
            }
        }


        
    //= POPUP MENU ============================================
        
        public ActionMenu createPopupMenu()
        {
            if	(popupMenu == null)
            {
                // Built once from the main window's shared action objects, so later calls return
                // the same menu.
                popupMenu = new ActionMenu("Roots",0,null);
                
                popupMenu.addAction(MainWindow.instance.open);
                popupMenu.addAction(MainWindow.instance.openInNewWindow);
                popupMenu.addSeparator();
                popupMenu.addAction(MainWindow.instance.showReferences);
                // Rename and delete get root-specific labels in place of their default text.
                popupMenu.addActionWithText(MainWindow.instance.renameAction,"Rename Root...");
                popupMenu.addActionWithText(MainWindow.instance.deleteAction,"Delete Root");
                popupMenu.addSeparator();
                popupMenu.addAction(MainWindow.instance.copyAction);
                popupMenu.addAction(MainWindow.instance.printFileAction);
                popupMenu.addAction(MainWindow.instance.propertiesAction);
            }
            return popupMenu;
        }

        
    
    //= ROOT ACTIONS ==========================================
    
        public ObjectAction getActions()
        {
            return actions;
        }

        private class RootActions extends ObjectAction
        {
            /**
             * Print and copy do nothing for roots.
             */
            public void print() {}
            public void copyToClipboard() {}

            /**
             * True only for a writable database with at least one root selected.
             */
            public boolean canDelete()
            {
                return (!queryForm.mainWindow.isReadOnly() && getSelectedValue() != null);
            }
            
            public void delete()
            {
                Object[]       roots;
                String		   question;
                DatabaseSession session;
                
                roots = getSelectedValues();
                if	(roots.length == 0) {return;}
                // One root gets its name quoted in the question, for example "Delete selected root
                // ('users') from the database ?". Several roots get a generic question.
                question = (roots.length == 1) ? 
                           new StringBuffer("Delete selected root (")
                               .append("'").append(roots[0]).append("'")
                               .append(") from the database ?")
                               .toString() :	
                           "Delete selected roots from the database ?";
                question = new StringBuffer(question)
                    .append(
                        "\n\nThis operation is mainly for deleting references - not objects.")
                    .append(
                        "\nImmediate physical deletion is done only when direct references")
                    .append(
                        "\nfrom an Extent or from query results are deleted.")
                    .append(
                        "\nOn other cases references are set to null, and objects are deleted")
                    .append(
                        "\nif they become unreachable - by next Garbage Collection run.")
                    .toString();
                // Anything but Yes, including closing the dialog, cancels the deletion.
                if	(ColorScheme.showConfirmDialog
                    (
                        MainWindow.getMainWindow(),
                        question,
                        "Root Deletion",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE
                    ) != JOptionPane.YES_OPTION) {return;}
                session = queryForm.mainWindow.getDatabase().getSession();
                try
                {
                    // Unbinds from the last selected root to the first, each by its encoded name.
                    // The first failure ends the loop, and the roots not yet reached stay bound.
                    // The cast assumes the model's decoded elements are Strings; a failing cast is
                    // caught here too.
                    for	(int index = roots.length;index-- > 0;)
                        {session.unbind(ValueCodec.getInstance().encodeString((String) roots[index]));}
                }
                
                catch (Throwable exception)
                {
                    MainWindow.showMessageDialog("Root Deletion Error",exception);
                }
                
                // Runs whether or not an unbind failed, so the list shows what was actually
                // removed.
                queryForm.mainWindow.refresh(17);        
            }
            
            
            public boolean canRename()
            {
                // Rename needs a writable database and exactly one selected root.
                return (!queryForm.mainWindow.isReadOnly() &&
                            getSelectedValues().length == 1);
            }
            
            public void rename()
            {
                String        from;
                String        prefix;
                String        to;
                String        toKey;
                Object		  data;
                String		  prompt;
                Object[]      roots;
                DatabaseSession session;
    
                roots = getSelectedValues();
                if	(roots.length != 1) {return;}
                from = (String) roots[0];
                // The old name is encoded now; that key is unbound only after the new binding
                // succeeds.
                prefix = ValueCodec.getInstance().encodeString(from);
                prompt = new StringBuffer("Rename root from '")
                    .append(from)
                    .append("' to:").toString();
                to = JOptionPane.showInputDialog(
                         MainWindow.getMainWindow(),
                         prompt,
                         "Root Renaming",
                         JOptionPane.QUESTION_MESSAGE);
                // null means the dialog was cancelled, and the same name is a no-op. Any other
                // text, the empty string included, goes on to be bound.
                if	(to == null || from.equals(to)) {return;}
                toKey = ValueCodec.getInstance().encodeString(to);
                try
                {
                    // The object is looked up by the decoded name. It is bound under the new key
                    // before the old key is unbound: if bind throws, the old root is untouched,
                    // and if unbind throws, both names stay bound.
                    data = queryForm.mainWindow.lookup(from);
                    session = queryForm.mainWindow.getDatabase().getSession();
                    session.bind(data,toKey);
                    session.unbind(prefix);
                }
                catch (Throwable exception)
                {
                    MainWindow.showMessageDialog("Root Renaming Error",exception);
                }

                queryForm.mainWindow.refresh(17);        
            }
            
            
            
            public boolean canReference()
            {
                // References can be shown for any selection, read-only or not.
                return (getSelectedValue() != null);
            }
            
            /**
             * Shared by double-click and Enter, both of which pass type 0. The list becomes the
             * active view first, then the selected roots are opened, and the actions are refreshed
             * last so their enabled state follows the new view.
             */
            public void setOrder(int type)
            {
                queryForm.mainWindow.setActiveView(RootList.this);
                queryForm.mainWindow.openObjects(getSelectedValues(),type);
                queryForm.mainWindow.refreshActions();
            }  
        }

    
    
    //= LIST MODEL ============================================
    
        private static class RootListModel extends AbstractListModel
    	{
            /**
             * Holds the encoded names exactly as the session returned them. getElementAt decodes
             * an entry on each call.
             */
            String[] rootNames;
            
            private final RootList rootList;
            
            /**
             * Takes a snapshot of the names when it is built and fires no change events, so it
             * only updates when refresh() installs a new model.
             */
            private RootListModel(RootList rootList)
            {
                this.rootList = rootList;
                
                rootNames = this.rootList.queryForm.mainWindow
                    .getDatabase().getSession().listRootNames();
            }
            
    		public int getSize() {return rootNames.length;}
    		public Object getElementAt(int index)
            {
                return ValueCodec.getInstance().decode(rootNames[index]);
            }
    	}
       
        
       
        //= DATA REFRESHING =======================================
        
        public void refresh()
        {
            // JList.setModel also clears the selection, so each refresh drops any selected roots.
            setModel(new RootListModel(this));
        }



    //= THEME UPDATING ========================================
    
        public void updateTheme()
        {
            ValueCodec.getInstance().getLeftTabStyle().applyTo(this);
        }

    
    
		//= THREAD VIEW IMPLEMENTATION ============================
		 
		 public void deselectAll() {clearSelection();}
		 /**
		  * Nothing needs undoing when this view stops being the active one.
		  */
		 public void onDeactivate() {}
		 
    }    
}
