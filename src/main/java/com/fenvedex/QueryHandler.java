package com.fenvedex;

import com.fenvedex.jdo.QueryImpl;
import com.fenvedex.jdo.QueryParsingException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * The compiled form of a query. A handler is attached to its query on first use. On every run it
 * parses the clauses, creates the FROM list (the candidate, the parameters and the variables),
 * binds the parameter values, builds and initialises the select tree, and evaluates it into a
 * ResultList.
 */
public class QueryHandler {

	/** The data store timestamp the query runs against */
	public long timestamp;

	/** The data store of the running query */
	public DataStore2 store;

	/** The data store, when it can sort ids by their page */
	public DataStore2 sorter;

	/** The session of the running query */
	public DatabaseSession session;

	private QueryImpl query;

	/** The candidate binding, named "this" */
	private ExecutionContext candidate;

	/** The candidate class, for a Collection of candidates */
	private Class candidateClass;

	/** The parameter bindings, in declaration order, linked through next */
	private ExecutionContext parameters;

	/** The variable bindings that are iterated, linked through next */
	private ExecutionContext variables;

	/** The import declarations: full class names and package prefixes ending with '.' */
	private ArrayList imports = new ArrayList();

	/**
	 * Runs the query for a session. parameters is null, a Map of values by name, or an array of
	 * values in declaration order.
	 */
	public synchronized Collection execute(DatabaseSession session, QueryImpl query,
			Object parameters) {
		this.session = session;
		this.store = session.getDataStore();
		this.sorter = this.store;
		this.query = query;
		try {
			compile();
			bindParameters(parameters);

			ExprNode filter = parse(query.getFilter(), "filter");
			OrderByNode orderBy = parseOrdering(query.getOrdering());
			SelectNode select = new SelectNode(filter, orderBy);
			select.resolve(this);
			select.init(this);

			select.evaluate();
			return (Collection) select.value.get();
		} finally {
			this.query = null;
		}
	}

	public QueryImpl getQuery() {
		return query;
	}

	public ClassRegistry getSchema() {
		return session.getClassRegistry();
	}

	// -- Declarations:

	/**
	 * Reads the imports and creates the candidate, parameter and variable bindings.
	 */
	private void compile() {
		imports.clear();
		candidate = null;
		parameters = null;
		variables = null;
		candidateClass = null;

		parseImports(query.getImports());

		Object candidates = query.getCandidates();
		ExpressionType type;
		String className;
		if (candidates instanceof Collection) {
			candidateClass = query.getCandidateClass();
			if (candidateClass == null) {
				fail(-1, "candidates", "No candidate class");
			}
			className = candidateClass.getName();
			type = getSchema().getSchemeByClass(candidateClass, true);
		} else if (candidates instanceof String) {
			className = (String) candidates;
			type = getSchema().getSchemeByName(className, true);
		} else {
			fail(-1, "candidates", "No candidate class");
			return;
		}
		if (type == null) {
			fail(-1, "candidates", "Unknown class '" + className + "'");
		}
		candidate = new ExecutionContext(this, "this", type, false, false, className,
				query.hasSubclasses());

		parameters = parseDeclarations(query.getParameters(), "parameters", 23, true);
		variables = parseDeclarations(query.getVariables(), "variables", 25, false);
	}

	/**
	 * Reads "import a.b.C; import a.b.*" into full names and package prefixes.
	 */
	private void parseImports(String text) {
		if (isEmpty(text)) return;
		QueryLexer lexer = new QueryLexer();
		lexer.tokenize(text, "imports");
		Token token;
		while ((token = lexer.takeToken(true)) != null) {
			if (token.type == 25) continue;
			if (token.type != 26 || !"import".equals(token.text)) unexpectedToken(token, lexer);
			imports.add(readName(lexer, true));
			token = lexer.takeToken(true);
			if (token != null && token.type != 25) unexpectedToken(token, lexer);
		}
	}

	/**
	 * Reads "Type name" declarations separated by the given token type, and creates a binding
	 * for each. Returns the first, linked to the others in order through next.
	 */
	private ExecutionContext parseDeclarations(String text, String clause, int separator,
			boolean isParameter) {
		if (isEmpty(text)) return null;
		QueryLexer lexer = new QueryLexer();
		lexer.tokenize(text, clause);
		ExecutionContext first = null, last = null;
		Token token;
		while ((token = lexer.takeToken(false)) != null) {
			if (token.type == separator) {
				lexer.takeToken(true);
				continue;
			}
			int position = token.position;
			StringBuffer typeName = new StringBuffer(readName(lexer, false));
			while (lexer.matchToken(21) != null) {
				expect(lexer, 22);
				typeName.append("[]");
			}
			token = lexer.takeToken(true);
			if (token == null || token.type != 26) unexpectedToken(token, lexer);
			String name = token.text;
			if (findBinding(parameters, name) != null || findBinding(first, name) != null ||
					"this".equals(name)) {
				fail(token.position, clause, "Duplicate name '" + name + "'");
			}
			ExpressionType type = resolveType(typeName.toString());
			if (type == null) {
				fail(position, clause, "Unknown class '" + typeName + "'");
			}
			ExecutionContext binding = new ExecutionContext(this, name, type, isParameter,
					!isParameter, null, true);
			if (last == null) first = binding; else last.next = binding;
			last = binding;
			token = lexer.takeToken(true);
			if (token != null && token.type != separator) unexpectedToken(token, lexer);
		}
		return first;
	}

	/**
	 * Reads a dotted name. With star, a name may end with ".*" and is then returned as the
	 * package prefix, ending with '.'.
	 */
	private static String readName(QueryLexer lexer, boolean star) {
		Token token = lexer.takeToken(true);
		if (token == null || token.type != 26) unexpectedToken(token, lexer);
		StringBuffer name = new StringBuffer(token.text);
		while (lexer.matchToken(24) != null) {
			name.append('.');
			if (star && lexer.matchToken(12) != null) {
				break;
			}
			token = lexer.takeToken(true);
			if (token == null || token.type != 26) unexpectedToken(token, lexer);
			name.append(token.text);
		}
		return name.toString();
	}

	private static void expect(QueryLexer lexer, int type) {
		Token token = lexer.takeToken(true);
		if (token == null || token.type != type) unexpectedToken(token, lexer);
	}

	// -- Clauses:

	/**
	 * Parses a whole clause; text left over is an error. An empty clause gives null.
	 */
	private ExprNode parse(String text, String clause) {
		if (isEmpty(text)) return null;
		QueryLexer lexer = new QueryLexer();
		lexer.tokenize(text, clause);
		ExprNode node = new QueryParser().parse(lexer);
		Token token = lexer.takeToken(true);
		if (token != null) unexpectedToken(token, lexer);
		return node;
	}

	/**
	 * Parses "expr [ascending|descending], ...".
	 */
	private OrderByNode parseOrdering(String text) {
		if (isEmpty(text)) return null;
		QueryLexer lexer = new QueryLexer();
		lexer.tokenize(text, "ordering");
		QueryParser parser = new QueryParser();
		OrderByNode orderBy = new OrderByNode();
		do {
			ExprNode key = parser.parse(lexer);
			Token token = lexer.takeToken(true);
			if (token != null && token.type == 26) {
				if ("descending".equals(token.text) || "desc".equals(token.text)) {
					key.descending = true;
				} else if (!"ascending".equals(token.text) && !"asc".equals(token.text)) {
					unexpectedToken(token, lexer);
				}
				token = lexer.takeToken(true);
			}
			key.attachChild(orderBy);
			if (token != null && token.type != 23) unexpectedToken(token, lexer);
			if (token == null) break;
		} while (true);
		return orderBy;
	}

	private static boolean isEmpty(String text) {
		return text == null || text.trim().length() == 0;
	}

	// -- Bindings:

	private void bindParameters(Object values) {
		int count = 0;
		for (ExecutionContext p = parameters; p != null; p = p.next) count++;
		if (values instanceof Map) {
			Map map = (Map) values;
			for (ExecutionContext p = parameters; p != null; p = p.next) {
				if (!map.containsKey(p.name)) {
					fail(-1, "parameters", "No value for parameter '" + p.name + "'");
				}
				p.value.set(map.get(p.name));
			}
		} else if (values instanceof Object[]) {
			Object[] array = (Object[]) values;
			if (array.length != count) {
				fail(-1, "parameters", count + " parameter values expected, " + array.length + " given");
			}
			int i = 0;
			for (ExecutionContext p = parameters; p != null; p = p.next) {
				p.value.set(array[i++]);
			}
		} else if (count != 0) {
			fail(-1, "parameters", count + " parameter values expected, 0 given");
		}
	}

	private static ExecutionContext findBinding(ExecutionContext list, String name) {
		for (ExecutionContext b = list; b != null; b = b.next) {
			if (b.name.equals(name)) return b;
		}
		return null;
	}

	/**
	 * Binds a name to its entry: "this", a parameter or a variable. The node takes the entry's type
	 * and value holder, and each use of a variable is counted in its position. Any other name is a
	 * field of the candidate: the node is replaced by an access to that field, and null is
	 * returned.
	 */
	public ExecutionContext resolveBinding(VariableNode node) {
		String name = node.text;
		ExecutionContext binding;
		if ("this".equals(name)) {
			binding = candidate;
		} else if ((binding = findBinding(parameters, name)) == null) {
			binding = findBinding(variables, name);
		}
		if (binding == null) {
			ExprNode parent = node.getParent();
			if (parent == null) {
				node.fail("'" + name + "' cannot be found.");
			}
			FieldAccessNode field = node.copyAsField();
			field.descending = node.descending;
			parent.replaceChild(node, field);
			((VariableNode) field.operand).bindTo(this);
			return null;
		}
		if (binding.isAlias) {
			binding.position++;
		}
		node.dataType = binding.variable;
		node.value = binding.value;
		return binding;
	}

	/**
	 * Takes a variable that a quantifier now iterates out of the variables that the row cursor
	 * joins.
	 */
	public void registerBinding(ExecutionContext binding) {
		ExecutionContext prev = null;
		for (ExecutionContext b = variables; b != null; prev = b, b = b.next) {
			if (b == binding) {
				if (prev == null) variables = b.next; else prev.next = b.next;
				b.next = null;
				return;
			}
		}
	}

	/**
	 * The candidate binding.
	 */
	public ExecutionContext newExecutionContext() {
		return candidate;
	}

	/**
	 * The variable bindings that the row cursor joins, linked through next.
	 */
	public ExecutionContext getSources() {
		return variables;
	}

	/**
	 * The rows of the query: the candidates, joined with every variable that is iterated. The
	 * candidate cursor comes first and varies slowest.
	 */
	public RowCursor createCursor() {
		RowCursor first;
		Object candidates = query.getCandidates();
		if (candidates instanceof Collection) {
			first = new RowCursor.ClassFilterCursor(candidate, candidateClass, (Collection) candidates);
		} else {
			first = candidate.createCursor();
		}
		if (variables == null) {
			return first;
		}
		ArrayList cursors = new ArrayList();
		cursors.add(first);
		for (ExecutionContext b = variables; b != null; b = b.next) {
			cursors.add(b.createCursor());
		}
		return new RowCursor.CompositeCursor((RowCursor[]) cursors.toArray(new RowCursor[cursors.size()]));
	}

	// -- Types:

	/**
	 * Finds the type of a class name: a primitive, an array, a full name, an explicitly imported
	 * name, then the candidate's package, java.lang and the imported packages. Returns null for an
	 * unknown class.
	 */
	public ExpressionType resolveType(String name) {
		Class cls = resolveClass(removeSpaces(name));
		if (cls == null) {
			return null;
		}
		ClassRegistry schema = getSchema();
		ExpressionType type = schema.getSchemeByClass(cls, true);
		if (type == null) {
			// A class with no scheme of its own, such as an interface, is an object type.
			type = new OtherType(schema, cls, 0);
		}
		return type;
	}

	private Class resolveClass(String name) {
		if (name.endsWith("[]")) {
			Class component = resolveClass(name.substring(0, name.length() - 2));
			return (component == null) ? null : java.lang.reflect.Array.newInstance(component, 0).getClass();
		}
		int code = ObjectDbInfo.forName(name, false);
		if (code != 0) {
			return ObjectDbInfo.primitiveClass(code);
		}
		ClassRegistry schema = getSchema();
		Class cls;
		// A full name, or a JVM array name such as "[I" (the type of an int[] field).
		if ((name.indexOf('.') >= 0 || name.startsWith("[")) && (cls = schema.findClass(name)) != null) {
			return cls;
		}
		for (int i = 0, n = imports.size(); i < n; i++) {
			String imported = (String) imports.get(i);
			if (imported.endsWith("." + name) && (cls = schema.findClass(imported)) != null) {
				return cls;
			}
		}
		String className = candidate != null ? candidate.className : null;
		if (className != null) {
			int dot = className.lastIndexOf('.');
			if ((cls = schema.findClass(className.substring(0, dot + 1) + name)) != null) {
				return cls;
			}
		}
		if ((cls = schema.findClass("java.lang." + name)) != null) {
			return cls;
		}
		for (int i = 0, n = imports.size(); i < n; i++) {
			String imported = (String) imports.get(i);
			if (imported.endsWith(".") && (cls = schema.findClass(imported + name)) != null) {
				return cls;
			}
		}
		return null;
	}

	private static String removeSpaces(String name) {
		StringBuffer buffer = new StringBuffer(name.length());
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			if (!Character.isWhitespace(ch)) buffer.append(ch);
		}
		return buffer.toString();
	}

	// -- Errors:

	public static void fail(int position, String clause, String message) {
		throw new QueryParsingException(message, position, clause);
	}

	/**
	 * An error about a name: text is the name and type the class it was looked up in, if any.
	 */
	public static void fail(int position, String clause, String message, String text,
			ExpressionType type) {
		throw new QueryParsingException(message, position, clause);
	}

	/**
	 * Reports a token of a clause that does not fit there; a null token means the end of the
	 * clause.
	 */
	public static void unexpectedToken(Token token, QueryLexer lexer) {
		if (token == null) {
			throw new QueryParsingException("Unexpected end", lexer.getLength(), lexer.getSourceName());
		}
		throw new QueryParsingException("Unexpected '" + token.text + "'", token.position,
				lexer.getSourceName());
	}

}
