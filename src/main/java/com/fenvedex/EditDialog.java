/*
 * Modal Swing dialog that builds a new value of a chosen persistent type and stores it into the
 * database session or into a selected object. The mode given to the constructor decides the
 * target: a new bound root, standalone persistent objects, a reference, collection elements, or a
 * map entry. The user picks a package in the category tree, a type in the list and, where offered,
 * an array depth in the combo box, and then enters an initial value. Every tree, list, combo,
 * document and button event is routed back to this dialog, which rebuilds the value editor and
 * re-checks the OK button after each change. Adding a map entry takes two OK presses: the first
 * builds the key and the second the value.
 */
package com.fenvedex;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.Document;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Editor for persistent objects.
 */
public class EditDialog extends BaseDialog
	implements TreeSelectionListener, ListSelectionListener, DocumentListener {

	/**
	 * Mode codes index DIALOG_TITLES, so their values must stay 0 to 4 in the same order as the
	 * titles.
	 */
	public static final int MODE_NEW_ROOT = 0; // create an object and bind to a root name

	public static final int MODE_NEW_OBJECT = 1;

	public static final int MODE_SET_REFERENCE = 2;

	public static final int MODE_ADD_TO_COLLECTION = 3;

	public static final int MODE_ADD_MAP_ENTRY = 4; // gather key data and convert to MODE_SET_MAP_VALUE

	/**
	 * Has no entry in DIALOG_TITLES and is entered only from commitEntry after the key step of
	 * MODE_ADD_MAP_ENTRY.
	 */
	public static final int MODE_SET_MAP_VALUE = 5;

	private static final String[] DIALOG_TITLES = { "Create a New Root", "Construct New Persistent Objects",
			"Set Selected Reference", "Add Objects to a Collection", "Add an Entry to a Map" };

	/**
	 * One of the MODE_ constants; commitEntry can change it once, from MODE_ADD_MAP_ENTRY to
	 * MODE_SET_MAP_VALUE.
	 */
	private int mode;

	private ObjectNode parentNode;

	private ExpressionType selectedType;

	/**
	 * Key built in the first step of a map entry, held until the value is built in the second
	 * step.
	 */
	private Object mapKey;

	/**
	 * Types offered in the list, filled by filterCandidateTypes and later wrapped in array types
	 * when the target is an array.
	 */
	private ExpressionType[] candidateTypes;

	private DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();

	private DefaultMutableTreeNode newObjectNode = new DefaultMutableTreeNode("New Object");

	private DefaultMutableTreeNode referenceNode = new DefaultMutableTreeNode("Reference");

	/**
	 * Number of array wrappings the combo box offers beyond the base type: 3 when any type is
	 * allowed, otherwise 0, so only the exact type is offered.
	 */
	private int extraLevels; // added to types of base candidate

	private JTextField countOrNameField; // root-name or number-of-objects

	/**
	 * Null when the chosen type has no editor, so buildValue then passes null as the initial text.
	 */
	private JComponent valueComponent; // editor component of the initial value

	/**
	 * Kept so changedUpdate can tell edits of the full type field apart from edits of the count or
	 * value fields.
	 */
	private Document fullTypeDocument;

	JButton cancelButton;

	JButton okButton;

	JComboBox typeComboBox;

	JLabel fullTypeLabel;

	JLabel initialValueLabel;

	JLabel typeLabel;

	JList typeList;

	JPanel valuePanel;

	JPanel categoryPanel;

	JPanel cardPanel;

	JTextField fullTypeField;

	JTree categoryTree;

	/**
	 * Creates a new EditDialog.
	 */
	public EditDialog(Frame owner, boolean modal) {
		super(owner, modal);
		initComponents();
		// The tree and list handlers cast this model to DefaultListModel, so it must be installed
		// before any selection event fires.
		typeList.setModel(new DefaultListModel());
		DefaultTreeCellRenderer renderer;

		categoryTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		renderer = (DefaultTreeCellRenderer) categoryTree.getCellRenderer();
		renderer.setClosedIcon(null);
		renderer.setOpenIcon(null);
		renderer.setLeafIcon(null);

		// A single handler serves all sources; actionPerformed, valueChanged and changedUpdate
		// tell the sources apart by comparing event sources or documents.
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		categoryTree.addTreeSelectionListener(this);
		typeList.addListSelectionListener(this);
		typeComboBox.addActionListener(this);
		fullTypeDocument = fullTypeField.getDocument();
		fullTypeDocument.addDocumentListener(this);
	}

	/**
	 * Sets up the dialog for one mode, works out a type to preselect (from the given type, the
	 * last child, or the last map key), then fills and expands the category tree.
	 */
	public EditDialog(Frame owner, int mode, ObjectNode parentNode, ExpressionType selectedType) {
		this(owner, true);
		this.mode = mode;
		this.parentNode = parentNode;
		ExpressionType initialType = null;
		this.setTitle(DIALOG_TITLES[mode]);
		switch (mode) {
		case MODE_NEW_ROOT:
			countOrNameField = new JTextField();
			categoryPanel.add(new JLabel("Root Name:"), BorderLayout.NORTH);
			categoryPanel.add(countOrNameField, BorderLayout.CENTER);
			break;
		case MODE_NEW_OBJECT:
			setupCountField();
			initialType = selectedType;
			this.selectedType = selectedType;
			break;
		case MODE_ADD_TO_COLLECTION:
			setupCountField();
			// Preselects the type of the last element already in the collection, so repeated
			// additions default to the same type.
			int childCount = parentNode.getChildCount();
			if (childCount > 0) {
				initialType = parentNode.getChild(childCount - 1).getDataType();
			}
			break;
		case MODE_SET_REFERENCE:
			categoryPanel.add(new JLabel("Select a reference:"), BorderLayout.CENTER);
			initialType = parentNode.getDataType();
			this.selectedType = this.parentNode.getChildType();
			break;
		case MODE_ADD_MAP_ENTRY:
			JLabel label = new JLabel("Step 1 - Select a key:");
			label.setFont(label.getFont().deriveFont(Font.BOLD));
			categoryPanel.add(label, BorderLayout.CENTER);
			int entryCount = this.parentNode.getChildCount();
			if (entryCount > 0) {
				// Each map entry child holds the key at index 0 and the value at index 1; here the
				// key type of the last entry is used.
				initialType = parentNode.getChild(entryCount - 1).getChild(0).getDataType();
			}
			break;
		default:
			// a program error
			throw Logger.newInternalException();
		}
		// Only the new-root and count modes create this field; its edits are also listened to so
		// an empty name or count disables OK.
		if (countOrNameField != null) {
			countOrNameField.getDocument().addDocumentListener(this);
			countOrNameField.setPreferredSize(new Dimension(0, 22));
			countOrNameField.setBorder(fullTypeField.getBorder());
		}
		// Must run before buildCategoryTree because the package nodes come from the filtered
		// candidates; the sort afterwards orders the list entries but not the package nodes.
		filterCandidateTypes();
		buildCategoryTree();
		Arrays.sort(candidateTypes);
		// getRowCount grows as rows expand, so each newly shown package row is also reached by the
		// loop.
		for (int row = 0; row < categoryTree.getRowCount(); row++) {
			categoryTree.expandRow(row);
		}
		if (initialType != null) {
			selectType(initialType);
		} else {
			// With the root hidden, row 0 is "New Object" and row 1 is its first package, or the
			// reference node when there are no candidates.
			categoryTree.setSelectionRow(1);
		}
	}

	private void setupCountField() {
		// The count editor's component is cast to JTextField, because its text is parsed with
		// Integer.parseInt in commitEntry.
		countOrNameField = (JTextField) new FieldEditors.PageCountEditor().getComponent();
		countOrNameField.setText("1");
		categoryPanel.add(new JLabel("Number of objects:"), BorderLayout.NORTH);
		categoryPanel.add(countOrNameField, BorderLayout.CENTER);
	}

	/**
	 * Narrows the schema's types to those the user may create, and stores the result in
	 * candidateTypes and extraLevels.
	 */
	private void filterCandidateTypes() {
		candidateTypes = MainWindow.instance.getDatabase().getSchema().getAllSchemes(true);
		int arrayLevels = 0;
		// With no target type, or a java.lang.Object target, all types are kept and abstract ones
		// are swapped for their array type, since an array of them can still be made.
		if (selectedType == null || selectedType.getClassName().equals("java.lang.Object")) {
			int index = candidateTypes.length;
			while (index-- > 0) {
				if (isNonInstantiable(candidateTypes[index])) {
					candidateTypes[index] = candidateTypes[index].getArrayType();
				}
			}
			extraLevels = 3;
		} else {
			// Strips array levels from the target and counts them; for example Foo[][] becomes Foo
			// with arrayLevels 2. This also overwrites the selectedType field with the element
			// type.
			while (selectedType instanceof AbstractArrayMapping) {
				selectedType = ((AbstractArrayMapping) selectedType).getElementType();
				arrayLevels++;
			}
			// Keeps only instantiable types that can be assigned to the element type; the
			// iterator's remove needs a mutable copy of the array view.
			java.util.List list = new ArrayList(Arrays.asList(candidateTypes));
			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				ExpressionType type = (ExpressionType) iterator.next();
				if (isNonInstantiable(type) || !selectedType.isAssignableFrom(type)) {
					iterator.remove();
				}
			}
			candidateTypes = (ExpressionType[]) list.toArray(new ExpressionType[list.size()]);
		}
		// change types along to match the desired number of array levels
		while (arrayLevels-- > 0) {
			// Wraps each remaining candidate once per stripped level, so with arrayLevels 2 a type
			// Bar becomes Bar[][], matching the Foo[][] target.
			for (int index = candidateTypes.length; index-- > 0;) {
				candidateTypes[index] = candidateTypes[index].getArrayType();
			}
		}
	}

	/**
	 * A type counts as non-instantiable when it is an OtherType or its Java class is abstract;
	 * interfaces also count, because their modifiers include abstract.
	 */
	private boolean isNonInstantiable(ExpressionType type) {
		if (type instanceof OtherType) {
			return true;
		}
		return Modifier.isAbstract(type.getJavaClass().getModifiers());
	}

	/**
	 * Adds one child of "New Object" per distinct package pattern, in candidate order. The
	 * reference node is added in every mode except MODE_NEW_OBJECT.
	 */
	private void buildCategoryTree() {
		rootNode.add(newObjectNode);
		java.util.List packages = new ArrayList();
		for (int index = 0; index < candidateTypes.length; index++) {
			String packageName = candidateTypes[index].getPackagePattern();
			if (!packages.contains(packageName)) {
				packages.add(packageName);
				newObjectNode.add(new DefaultMutableTreeNode(packageName));
			}
		}

		if (mode != MODE_NEW_OBJECT) {
			rootNode.add(referenceNode);
		}

		categoryTree.setModel(new DefaultTreeModel(rootNode));
	}

	/**
	 * Setting the tree path refills the type list at once through valueChanged, so the type can be
	 * selected in the list right after; if no package matches, nothing changes.
	 */
	private void selectType(ExpressionType type) {
		if (type != null) {
			String packageName = type.getPackagePattern();
			for (int index = newObjectNode.getChildCount(); index-- > 0;) {
				DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) newObjectNode.getChildAt(index);
				if (childNode.getUserObject().equals(packageName)) {
					categoryTree.setSelectionPath(new TreePath(childNode.getPath()));
					typeList.setSelectedValue(type, true);
					break;
				}
			}
		}
	}

	/**
	 * Builds the value(s) and stores them as the mode requires, then refreshes the main window and
	 * closes. Any Throwable is shown in a message box and the dialog stays open.
	 */
	public void commitEntry() {
		DatabaseSession context = MainWindow.instance.getDatabase().getSession();
		try {
			switch (mode) {
			case MODE_NEW_ROOT:
				// The typed root name is encoded before binding; the new value is bound under that
				// name.
				String name = ValueCodec.getInstance().encodeString(countOrNameField.getText());
				context.bind(buildValue(), name);
				break;
			case MODE_NEW_OBJECT:
				// The count field accepts only what PageCountEditor allows; each pass builds a
				// fresh value, so count 3 makes three separate persistent objects.
				int count = Integer.parseInt(countOrNameField.getText());
				for (; count-- > 0;) {
					context.makePersistent(buildValue());
				}
				break;
			case MODE_SET_MAP_VALUE:
				Map map = (Map) parentNode.getValue();
				map.put(mapKey, buildValue());
				break;
			case MODE_SET_REFERENCE:
				parentNode.setValue(buildValue());
				break;
			case MODE_ADD_TO_COLLECTION:
				count = Integer.parseInt(countOrNameField.getText());
				Collection collection = (Collection) parentNode.getValue();
				for (; count-- > 0;) {
					collection.add(buildValue());
				}
				break;
			case MODE_ADD_MAP_ENTRY:
				// switch mode to MODE_SET_MAP_VALUE and reset category tree
				mode = MODE_SET_MAP_VALUE;
				// Component 0 of the category panel is the step label added by the constructor for
				// this mode.
				JLabel label = (JLabel) categoryPanel.getComponent(0);
				label.setText("Step 2 - Select a value:");
				// The key is built before the tree is reset, because resetting clears the current
				// type selection.
				mapKey = buildValue();
				// Resetting to row 1 and then preselecting the last entry's value type (child
				// index 1) prepares step two; returning skips disposal so the dialog stays open.
				categoryTree.setSelectionRow(1);
				int entryCount = parentNode.getChildCount();
				if (entryCount > 0) {
					ExpressionType type = parentNode.getChild(entryCount - 1).getChild(1).getDataType();
					selectType(type);
				}
				// prevent disposal
				return;
			default:
				throw Logger.newInternalException();
			}
			MainWindow.instance.refresh(31);
			this.dispose();
		} catch (Throwable e) {
			MainWindow.showMessageDialog(getTitle() + " Error", e);
		}
	}

	/**
	 * Creates the encapsulated singular value according to current selections.
	 */
	public Object buildValue() {
		// Only text-field editors give an initial text; other editors, or none, leave it null.
		String initValue = null;
		if ((valueComponent instanceof JTextField)) {
			initValue = ((JTextField) valueComponent).getText();
		}
		// A real type takes priority; only when no type card applies are the reference entries of
		// the list read as strings.
		ExpressionType type = selectedType();
		if (type != null) {
			return type.newInstanceFrom(initValue);
		}
		String userType = (String) typeList.getSelectedValue();
		if ("null".equals(userType)) {
			return null;
		} else if (userType.startsWith("Selected Object")) {
			return parentNode.getValue();
		} else {
			// Object selected by id
			if (initValue != null) {
				try {
					// The id is parsed as a long and looked up as "#" plus the number, for example
					// "42" becomes "#42"; bad input or a failed lookup returns null, which
					// isInputValid uses to disable OK.
					long oid = Long.parseLong(initValue);
					DatabaseSession context = MainWindow.instance.getDatabase().getSession();
					return context.getObjectById("#" + oid, true);
				} catch (Throwable throwable) {
					return null;
				}
			}
		}
		throw Logger.newInternalException();
	}

	/**
	 * Returns current selected type.
	 */
	public ExpressionType selectedType() {
		// CardLayout keeps only the shown card visible, so these checks follow whichever of the
		// combo box or the full type field is on show.
		if (typeComboBox.isVisible()) {
			return (ExpressionType) typeComboBox.getSelectedItem();
		} else if (fullTypeField.isVisible()) {
			// Turns the typed Java name into a JVM descriptor: "a.B[][]" becomes "La.B[][]", then
			// "[[La.B", and finally "[[La.B;".
			String jvmLabel = "L" + fullTypeField.getText();
			while (jvmLabel.endsWith("[]")) {
				jvmLabel = "[" + jvmLabel.substring(0, jvmLabel.length() - 2);
			}
			jvmLabel += ";";
			return MainWindow.instance.getDatabase().getSchema().getSchemeByName(jvmLabel, true);
		}
		return null;
	}

	/**
	 * Refills the type list for the chosen category. The list is cleared and deselected first, so
	 * stale types never stay selected.
	 */
	public void valueChanged(TreeSelectionEvent event) {
		TreePath path = categoryTree.getSelectionPath();
		DefaultMutableTreeNode node = path == null ? null : (DefaultMutableTreeNode) path.getLastPathComponent();
		DefaultListModel model = (DefaultListModel) typeList.getModel();
		model.clear();
		typeList.setSelectedIndex(-1);
		// With no list, the list handler is called directly so the cards, value editor and OK
		// button still refresh.
		if (path == null || node == newObjectNode) {
			typeList.setVisible(false);
			// simply show text-field
			valueChanged((ListSelectionEvent) null);
		} else if (node == referenceNode) {
			model.addElement("Existing Object By Id");
			// The "Selected Object" and "null" entries are offered only in the modes checked here;
			// "Existing Object By Id" is always first and preselected.
			if (mode == MODE_NEW_ROOT && parentNode != null) {
				model.addElement("Selected Object [" + parentNode.getPath() + "]");
			}
			if (mode == MODE_SET_REFERENCE || mode == MODE_ADD_TO_COLLECTION) {
				model.addElement("null");
			}
			typeList.setSelectedIndex(0);
			typeList.setVisible(true);
		} else if ("Other Types".equals(node.getUserObject())) {
			model.addElement("Any Other Array Type");
			typeList.setSelectedIndex(0);
			typeList.setVisible(true);
		} else {
			// Package nodes hold their pattern string, so the list gets every candidate whose
			// pattern matches, in sorted candidate order.
			String category = path.getLastPathComponent().toString();
			for (int index = 0, length = candidateTypes.length; index < length; index++) {
				if (category.equals(candidateTypes[index].getPackagePattern())) {
					model.addElement(candidateTypes[index]);
				}
			}
			if (model.size() > 0) {
				typeList.setSelectedIndex(0);
			}
			typeList.setVisible(true);
		}
	}

	/**
	 * Switches between the full type text card and the type combo card, depending on whether the
	 * selected entry is a type or a reference string.
	 */
	public void valueChanged(ListSelectionEvent event) {
		Object userType = typeList.getSelectedValue();
		CardLayout layout = (CardLayout) cardPanel.getLayout();
		// Reference strings leave the text card greyed out and empty, except "Any Other Array
		// Type", which opens it for typing with java.lang.Object[] as a starting value.
		if (!(userType instanceof ExpressionType)) {
			layout.show(cardPanel, "textField");
			if ("Any Other Array Type".equals(userType)) {
				fullTypeField.setBackground(Color.white);
				fullTypeField.setText("java.lang.Object[]");
				fullTypeField.setEnabled(true);
			} else {
				fullTypeField.setBackground(Color.lightGray);
				fullTypeField.setText("");
				fullTypeField.setEnabled(false);
			}
		} else {
			typeComboBox.removeAllItems();
			ExpressionType type = (ExpressionType) userType;
			// Offers the type and then extraLevels wrappings; with extraLevels 3 and type T the
			// combo holds T, T[], T[][] and T[][][].
			for (int level = 0; level <= extraLevels; level++) {
				typeComboBox.addItem(type);
				type = type.getArrayType();
			}
			layout.show(cardPanel, "comboBox");
			typeComboBox.setSelectedIndex(0);
		}
		// Must follow the card switch, since both calls read selectedType, which depends on which
		// card is visible.
		updateValueEditor();
		updateOkButton();
	}

	/**
	 * Replaces the value editor to suit the current selection and sets the label to "Object Id",
	 * "Array Length" or "Initial Value".
	 */
	private void updateValueEditor() {
		ValueEditor editor = null;
		String label = "Initial Value:";
		ExpressionType type = selectedType();
		if (type == null) {
			if ("Existing Object By Id".equals(typeList.getSelectedValue())) {
				editor = new FieldEditors.ObjectIdEditor();
				label = "Object Id:";
			}
		} else {
			if (type instanceof AbstractArrayMapping) {
				editor = new FieldEditors.ArrayLengthEditor();
				label = "Array Length:";
			} else {
				if (type instanceof EditableType || type instanceof PrimitiveMapping
						|| type instanceof BigNumberHandler || type instanceof LocaleHandler) {
					// A default instance built from null text is what ValueEditor.getEditor uses
					// to choose an editor for the value.
					Object candidate = type.newInstanceFrom(null);
					editor = ValueEditor.getEditor(candidate, false);
				}
			}
		}

		// When no editor applies, a greyed, disabled field is shown and valueComponent is null, so
		// buildValue gets no initial text.
		valuePanel.removeAll();
		initialValueLabel.setText(label);
		if (editor != null) {
			valueComponent = (JComponent) editor.getComponent();
			valueComponent.setBorder(fullTypeField.getBorder());
			valuePanel.add(valueComponent, BorderLayout.CENTER);
			// Listening to the new field lets each keystroke re-check the OK button through
			// changedUpdate.
			if (valueComponent instanceof JTextField) {
				((JTextField) valueComponent).getDocument().addDocumentListener(this);
			}
		} else {
			valueComponent = null;
			JTextField field = new JTextField();
			field.setBackground(Color.lightGray);
			field.setEnabled(false);
			valuePanel.add(field, BorderLayout.CENTER);
		}
		valuePanel.doLayout();
		valuePanel.repaint();
	}

	/**
	 * OK commits, combo changes rebuild the editor and re-validate, and other sources, including
	 * Cancel, go to BaseDialog's handler.
	 */
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == okButton) {
			commitEntry();
		} else if (event.getSource() == typeComboBox) {
			updateValueEditor();
			changedUpdate(null);
		} else {
			super.actionPerformed(event);
		}
	}

	/**
	 * Rebuilds the editor only for full type edits or a direct call with null; rebuilding on count
	 * or value edits would replace the field being typed into.
	 */
	public void changedUpdate(DocumentEvent event) {
		if (event == null || event.getDocument() == fullTypeDocument) {
			updateValueEditor();
		}
		updateOkButton();
	}

	public void insertUpdate(DocumentEvent event) {
		changedUpdate(event);
	}

	public void removeUpdate(DocumentEvent event) {
		changedUpdate(event);
	}

	private void updateOkButton() {
		okButton.setEnabled(isInputValid());
	}

	/**
	 * OK needs a list selection, a non-empty name or count when that field exists, a resolvable
	 * typed type when the full type field is editable, an id that resolves to an object, and a
	 * non-empty value text unless the entry shows java.lang.String.
	 */
	private boolean isInputValid() {
		if (typeList.getSelectedIndex() < 0) {
			return false;
		}
		if (countOrNameField != null && countOrNameField.getText().length() == 0) {
			return false;
		}
		if (fullTypeField != null && fullTypeField.isEnabled()) {
			if (selectedType() == null) {
				return false;
			}
		}
		// Object selected by id
		if ("Existing Object By Id".equals(typeList.getSelectedValue())) {
			// Builds the value here, so each edit of the id field performs a database lookup.
			if (buildValue() == null) {
				return false;
			}
		}
		if (valueComponent instanceof JTextField && ((JTextField) valueComponent).getText().length() == 0
				&& !"java.lang.String".equals(typeList.getSelectedValue().toString())) {
			return false;
		}
		return true;
	}

	/**
	 * Lays out a grid: category tree in column 0, type list in columns 1-2, full type card and
	 * value panel below them, and the button column at the right.
	 */
	private void initComponents() {
		GridBagConstraints gridBagConstraints;

		categoryPanel = new JPanel();
		JLabel categoryLabel = new JLabel();
		JScrollPane categoryScrollPane = new JScrollPane();
		categoryTree = new JTree();
		typeLabel = new JLabel();
		JScrollPane typeScrollPane = new JScrollPane();
		typeList = new JList();
		fullTypeLabel = new JLabel();
		initialValueLabel = new JLabel();
		cardPanel = new JPanel();
		fullTypeField = new JTextField();
		typeComboBox = new JComboBox();
		valuePanel = new JPanel();
		JTextField valueField = new JTextField();
		JPanel buttonPanel = new JPanel();
		okButton = new JButton();
		cancelButton = new JButton();
		JPanel spacerPanel = new JPanel();

		getContentPane().setLayout(new GridBagLayout());

		setBackground((Color)UIManager.getDefaults().get("Panel.background"));
		categoryPanel.setLayout(new BorderLayout(0, 2));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(12, 12, 0, 0);
		getContentPane().add(categoryPanel, gridBagConstraints);

		categoryLabel.setText("Category:");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(8, 12, 0, 0);
		getContentPane().add(categoryLabel, gridBagConstraints);

		categoryScrollPane.setMinimumSize(new Dimension(160, 0));
		categoryScrollPane.setPreferredSize(new Dimension(160, 0));
		categoryTree.setBorder(new EmptyBorder(new Insets(2, 2, 2, 2)));
		categoryTree.setRootVisible(false);
		categoryTree.setRowHeight(18);
		categoryScrollPane.setViewportView(categoryTree);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(2, 12, 0, 0);
		getContentPane().add(categoryScrollPane, gridBagConstraints);

		typeLabel.setText("Type:");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(8, 12, 0, 0);
		getContentPane().add(typeLabel, gridBagConstraints);

		typeList.setBorder(new EmptyBorder(new Insets(0, 1, 0, 0)));
		typeList.setFixedCellHeight(18);
		typeScrollPane.setViewportView(typeList);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(2, 12, 0, 0);
		getContentPane().add(typeScrollPane, gridBagConstraints);

		fullTypeLabel.setText("Full Type:");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(12, 12, 0, 0);
		getContentPane().add(fullTypeLabel, gridBagConstraints);

		initialValueLabel.setText("Initial Value:");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(12, 12, 0, 0);
		getContentPane().add(initialValueLabel, gridBagConstraints);

		cardPanel.setLayout(new CardLayout());

		fullTypeField.setPreferredSize(new Dimension(65, 22));
		cardPanel.add(fullTypeField, "textField");

		typeComboBox.setPreferredSize(new Dimension(31, 22));
		cardPanel.add(typeComboBox, "comboBox");

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(2, 12, 12, 0);
		getContentPane().add(cardPanel, gridBagConstraints);

		valuePanel.setLayout(new BorderLayout());
		valuePanel.setMinimumSize(new Dimension(140, 22));
		valuePanel.setPreferredSize(new Dimension(140, 22));

		valueField.setBackground(Color.lightGray);
		valuePanel.add(valueField, BorderLayout.CENTER);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(2, 12, 12, 0);
		getContentPane().add(valuePanel, gridBagConstraints);

		buttonPanel.setLayout(new GridLayout(0, 1, 0, 8));

		okButton.setText("OK");
		okButton.setFocusPainted(false);
		buttonPanel.add(okButton);

		cancelButton.setText("Cancel");
		cancelButton.setFocusPainted(false);
		buttonPanel.add(cancelButton);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 0;
		// A gridheight of 0 is GridBagConstraints.REMAINDER, so the button panel spans all rows
		// below it.
		gridBagConstraints.gridheight = 0;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.insets = new Insets(12, 16, 0, 12);
		getContentPane().add(buttonPanel, gridBagConstraints);

		// The empty spacer takes all spare width (weightx 1) so the other columns keep their
		// preferred widths.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		getContentPane().add(spacerPanel, gridBagConstraints);

		// Centres a fixed 560 by 410 dialog on the screen; for example, on a 1920 by 1080 screen
		// it is placed at (680, 335).
		Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
		setBounds((dimension.width-560)/2, (dimension.height-410)/2, 560, 410);
	}

}
