package com.fenvedex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.jdo.PersistenceManager;
import javax.jdo.Query;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellEditor;

/**
 * The query form (Edit > Find...): a candidate class with or without its subclasses, a filter
 * with a list of completions, and tables of parameters, variables, orderings and imports. The
 * query runs through the database's JDO persistence manager and its results open in a browser
 * frame, which closes the query when it closes. A class with an empty filter and no ordering
 * opens the class's extent instead. The form keeps its content, so that Find Next runs the last
 * query again.
 */
public class QueryDialog extends BaseDialog {

	private Database database;

	JComboBox classBox;
	JCheckBox subclassBox = new JCheckBox("Subclasses", ValueCodec.getInstance().isHighlightRows());
	JTextField filterField = new JTextField();
	private JList completionList = new JList();
	JLabel messageLabel = new JLabel(" ");
	private JButton findButton = new JButton("Find");
	private JButton cancelButton = new JButton("Cancel");
	private JTable[] tables;

	ObjectTableModel parameters;
	MemberTableModel variables;
	OrderingTableModel orderings;
	PathsTableModel imports;

	private boolean hasRun;

	public QueryDialog(Frame owner, Database database) {
		super(owner, true);
		this.database = database;
		setTitle("Find Objects");
		DatabaseContext context = new DatabaseContext();
		parameters = new ObjectTableModel(context);
		variables = new MemberTableModel(context);
		orderings = new OrderingTableModel(context);
		imports = new PathsTableModel(context);

		ArrayList classes = new ArrayList();
		ExpressionType[] types = database.getSchema().getAllSchemes(false);
		for (int i = 0; i < types.length; i++) {
			if (types[i] instanceof ManagedClassMeta) {
				classes.add(types[i]);
			}
		}
		classBox = new JComboBox(classes.toArray());

		JPanel form = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);
		c.fill = GridBagConstraints.HORIZONTAL;
		form.add(new JLabel("Class:"), c);
		c.weightx = 1;
		form.add(classBox, c);
		c.weightx = 0;
		form.add(subclassBox, c);
		c.gridy = 1;
		form.add(new JLabel("Filter:"), c);
		c.gridwidth = 2;
		c.weightx = 1;
		form.add(filterField, c);
		filterField.setName("filter");

		JTabbedPane tabs = new JTabbedPane();
		String[] names = { "Parameters", "Variables", "Ordering", "Imports" };
		TableModelBase[] models = { parameters, variables, orderings, imports };
		tables = new JTable[models.length];
		for (int i = 0; i < models.length; i++) {
			tables[i] = createTable(models[i]);
			tabs.addTab(names[i], new JScrollPane(tables[i]));
		}
		completionList.setCellRenderer(new MemberCellRenderer());
		JPanel lists = new JPanel(new GridLayout(1, 2, 4, 0));
		lists.add(new JScrollPane(completionList));
		lists.add(tabs);

		JPanel buttons = new JPanel();
		buttons.add(findButton);
		buttons.add(cancelButton);
		JPanel bottom = new JPanel(new BorderLayout());
		messageLabel.setForeground(Color.red);
		bottom.add(messageLabel, BorderLayout.CENTER);
		bottom.add(buttons, BorderLayout.EAST);

		JPanel content = new JPanel(new BorderLayout(4, 4));
		content.setBorder(new EmptyBorder(6, 6, 6, 6));
		content.add(form, BorderLayout.NORTH);
		content.add(lists, BorderLayout.CENTER);
		content.add(bottom, BorderLayout.SOUTH);
		getContentPane().add(content);
		getRootPane().setDefaultButton(findButton);

		findButton.addActionListener(this);
		cancelButton.addActionListener(this);
		classBox.addActionListener(this);
		filterField.getDocument().addDocumentListener(new DocumentChangeListener() {
			public void onChange() {
				// The caret follows the change only after the listeners have run.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						updateCompletions();
					}
				});
			}
		});
		filterField.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				// The tables may declare other names now.
				updateCompletions();
			}
		});
		completionList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() >= 2) {
					insertCompletion();
				}
			}
		});
		completionList.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					e.consume();
					insertCompletion();
				}
			}
		});
		updateCompletions();
		setSize(new Dimension(780, 420));
		setLocationRelativeTo(owner);
	}

	/**
	 * Each cell is edited by the editor its model gives, and an edit ends when the table loses
	 * the focus, so that Find takes the typed value.
	 */
	private static JTable createTable(final TableModelBase model) {
		JTable table = new JTable(model.tableModel) {
			public TableCellEditor getCellEditor(int row, int col) {
				return model.getEditor(row, col);
			}
		};
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		return table;
	}

	Database getDatabase() {
		return database;
	}

	/**
	 * True once a query has run from this form.
	 */
	boolean hasRun() {
		return hasRun;
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == findButton) {
			if (runQuery()) {
				dispose();
			}
		} else if (e.getSource() == classBox) {
			updateCompletions();
		} else {
			super.actionPerformed(e);
		}
	}

	/**
	 * Runs the query of the form and opens its results. Returns false, with the error shown in
	 * the form, when the query fails.
	 */
	boolean runQuery() {
		for (int i = 0; i < tables.length; i++) {
			if (tables[i].isEditing()) {
				tables[i].getCellEditor().stopCellEditing();
			}
		}
		ManagedClassMeta type = (ManagedClassMeta) classBox.getSelectedItem();
		if (type == null) {
			messageLabel.setText("The database has no persistent classes.");
			return false;
		}
		String filter = filterField.getText().trim();
		String ordering = orderings.getClause(1, "");
		Query query = null;
		ObjectTree tree;
		try {
			if (filter.length() == 0 && ordering.length() == 0
					&& subclassBox.isSelected() == ValueCodec.getInstance().isHighlightRows()) {
				// The extent frame includes subclasses as the options say.
				tree = new ObjectTree(type, "Extent of " + type.getClassName());
			} else {
				PersistenceManager pm = database.getPersistenceManager();
				query = pm.newQuery(pm.getExtent(type.getJavaClass(), subclassBox.isSelected()), filter);
				query.declareImports(imports.getClause(1, "import "));
				query.declareParameters(parameters.getClause(2, ""));
				query.declareVariables(variables.getClause(2, ""));
				query.setOrdering(ordering);
				Object results = query.executeWithArray(getParameterValues());
				tree = new ObjectTree(results, type.getClassName() + (filter.length() > 0 ? " where " + filter : ""));
			}
			new ContentFrame(MainWindow.instance.getDesktop(), query, tree);
		} catch (RuntimeException e) {
			if (query != null) {
				query.closeAll();
			}
			// A parser's message names the clause and the position of the error in it.
			String message = e.getMessage();
			messageLabel.setText(message != null && message.length() > 0 ? message : e.toString());
			return false;
		}
		messageLabel.setText(" ");
		hasRun = true;
		return true;
	}

	/**
	 * The values of the declared parameters, in their order.
	 */
	private Object[] getParameterValues() {
		ArrayList values = new ArrayList();
		for (int row = 0; row < parameters.rows.size(); row++) {
			if (parameters.isFilled(row, 2)) {
				values.add(parameters.resolveValue((Object[]) parameters.rows.get(row)));
			}
		}
		return values.toArray();
	}

	// -------------------------------------------------------------------
	// Completions of the filter

	/**
	 * Lists what may follow the text before the caret: after a name or a path of names that ends
	 * with a dot, the members of its type that start with the part typed; after a name and a
	 * space, the operators of its type; otherwise also the parameters and variables.
	 */
	void updateCompletions() {
		ArrayList items = new ArrayList();
		ExpressionType candidate = (ExpressionType) classBox.getSelectedItem();
		if (candidate != null) {
			String head = filterField.getText();
			head = head.substring(0, Math.min(filterField.getCaretPosition(), head.length()));
			String path = head.substring(pathStart(head));
			String trimmed = head.trim();
			int end = pathStart(trimmed);
			if (path.length() == 0 && end < trimmed.length()) {
				// After "name " the operators of the name's type are offered.
				ExpressionType type = resolve(candidate, trimmed.substring(end));
				if (type != null) {
					type.addCompletions(null, items, filterField.getName());
				}
			} else {
				int dot = path.lastIndexOf('.');
				String prefix = path.substring(dot + 1);
				ExpressionType type = dot < 0 ? candidate : resolve(candidate, path.substring(0, dot));
				if (type != null) {
					type.addCompletions(prefix, items, filterField.getName());
				}
				if (dot < 0) {
					addDeclaredNames(parameters, prefix, items);
					addDeclaredNames(variables, prefix, items);
				}
				Collections.sort(items);
			}
		}
		completionList.setListData(items.toArray());
	}

	/**
	 * Where the names and dots at the end of the text start.
	 */
	private static int pathStart(String text) {
		int start = text.length();
		while (start > 0 && (Character.isJavaIdentifierPart(text.charAt(start - 1)) || text.charAt(start - 1) == '.')) {
			start--;
		}
		return start;
	}

	private static void addDeclaredNames(TableModelBase model, String prefix, ArrayList items) {
		for (int row = 0; row < model.rows.size(); row++) {
			if (model.isFilled(row, 2)) {
				MemberItem item = model.createItem((Object[]) model.rows.get(row));
				if (item.getName().startsWith(prefix)) {
					items.add(item);
				}
			}
		}
	}

	/**
	 * The type of a path of names such as "this.friend" or "p.name": its first name is "this",
	 * a parameter, a variable or a field of the candidate class; the others are fields. Null when
	 * a name is not found.
	 */
	private ExpressionType resolve(ExpressionType candidate, String path) {
		String[] names = path.split("\\.", -1);
		ClassRegistry schema = database.getSchema();
		ExpressionType type = candidate;
		for (int i = 0; i < names.length; i++) {
			String declared = i == 0 ? findDeclaredType(names[0]) : null;
			if (declared != null) {
				type = findType(schema, candidate, declared);
			} else if (!(i == 0 && "this".equals(names[0]))) {
				WriteContext field = type instanceof ManagedClassMeta ? ((ManagedClassMeta) type).getField(names[i]) : null;
				type = field != null ? schema.getSchemeByClass(field.getFieldType(), true) : null;
			}
			if (type == null) {
				return null;
			}
		}
		return type;
	}

	/**
	 * The type of a declared type name, looked for as the query engine does: the name as it is,
	 * an explicit import, the candidate class's package, java.lang, then the imported packages.
	 */
	private ExpressionType findType(ClassRegistry schema, ExpressionType candidate, String name) {
		String className = candidate.getClassName();
		ArrayList names = new ArrayList();
		names.add(name);
		names.add(className.substring(0, className.lastIndexOf('.') + 1) + name);
		names.add("java.lang." + name);
		for (int row = 0; row < imports.rows.size(); row++) {
			String imported = imports.isFilled(row, 1) ? ((Object[]) imports.rows.get(row))[0].toString().trim() : "";
			if (imported.endsWith("." + name)) {
				names.add(1, imported);
			} else if (imported.endsWith(".*")) {
				names.add(imported.substring(0, imported.length() - 1) + name);
			}
		}
		ExpressionType type = null;
		for (int i = 0; type == null && i < names.size(); i++) {
			type = schema.getSchemeByName((String) names.get(i), true);
		}
		return type;
	}

	/**
	 * The type declared for a parameter or variable name, or null.
	 */
	private String findDeclaredType(String name) {
		TableModelBase[] models = { parameters, variables };
		for (int i = 0; i < models.length; i++) {
			for (int row = 0; row < models[i].rows.size(); row++) {
				Object[] cells = (Object[]) models[i].rows.get(row);
				if (models[i].isFilled(row, 2) && name.equals(cells[1].toString().trim())) {
					return cells[0].toString().trim();
				}
			}
		}
		return null;
	}

	private void insertCompletion() {
		MemberItem item = (MemberItem) completionList.getSelectedValue();
		if (item != null) {
			item.insertAtCaret(filterField);
			filterField.requestFocus();
		}
	}
}
