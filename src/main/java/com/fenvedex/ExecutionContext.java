package com.fenvedex;

/**
 * A single entry in the FROM list
 */
public final class ExecutionContext {

	private QueryHandler parseContext;

	/** Contains the variable name */
	public String name;

	/** Contains the variable type */
	public ExpressionType variable;

	/** Type to filter by when the class name differs from the variable type */
	public ExpressionType filterVariable;

	public boolean isNull;

	public boolean isAlias;

	/** Contains the class name, for quick access */
	public String className;

	/** Contains the includeSubclasses flag, for quick access */
	public boolean includeSubclasses;

	/** Holds the value being assigned to the candidate variable */
	public Value value;

	public ExecutionContext next;

	public int position;

	/** A String or an IndexNode */
	private Object source;

	/** The source of object ids, if set. */
	private FilterChain sourceObj;

	public ExecutionContext(QueryHandler qh, String name,
			ExpressionType varType, boolean isNull, boolean isAlias,
			String className, boolean includeSubclasses) {
		this.parseContext = qh;
		this.name = name;
		this.variable = varType;
		this.isNull = isNull;
		this.isAlias = isAlias;

		if (className != null) {
			this.className = className;
			// filterVariable is set only when the explicit class name differs from the variable
			// type. matches() then loads the object with that filter.
			if (!this.className.equals(varType.getClassName())) {
				this.filterVariable = varType;
			}
		} else {
			this.className = varType.getClassName();
		}

		this.includeSubclasses = includeSubclasses;

		this.value = Value.forType(varType);
		// Reference values are attached to the session so matches() can load objects by id.
		if (this.value instanceof RecordFields) {
			((RecordFields) this.value).setStore(qh.session);
		}
	}

	public boolean matches(ObjectIdentity oid) {
		// Assumes the variable is of a reference type; otherwise the cast throws.
		RecordFields ref = (RecordFields) this.value;
		return ref.loadValue(oid, filterVariable);
	}

	public void setSource2(NodeTypes.IndexNode srcInfo) {
		this.source = srcInfo;
	}

	/**
	 * Returns the index node for map source.
	 */
	public NodeTypes.IndexNode getSourceInfo() {
		// Lazy lookup. The "none" marker separates "looked up, nothing found" from "not yet looked
		// up", so the store is asked at most once.
		if (source == null) {
			DataStore2 externalModel = parseContext.store;
			if (externalModel instanceof DataStore) {
				DataStore store = (DataStore) externalModel;
				ClassInfo info = store.getClassInfo(variable);
				if (info != null) {
					source = info.getSourceInfo();
				}
			}
			if (source == null) {
				// marks the lookup as done
				source = "none";
			}
		}
		return (source instanceof NodeTypes.IndexNode) ? ((NodeTypes.IndexNode) source)
				: null;
	}

	public ClassExtentSource createExtentSource() {
		return new ClassExtentSource((DataStore) parseContext.store, className,
				includeSubclasses);
	}

	/**
	 * Sets the mapped source interface for this element.
	 */
	public void setSource(FilterChain chain) {
		String clazz = chain.getClassName();
		// A chain with a different or null class name is combined with the full extent of
		// className through a NegatedTerm with operator 2.
		if (!className.equals(clazz)) {
			chain = new NegatedTerm(createExtentSource(), chain, 2);
		}
		this.sourceObj = chain;
	}

	/**
	 * Gets the cursor that traverses the objects that satisfy this binding. If
	 * there is no index support, it traverses the objects in the extent.
	 */
	public RowCursor createCursor() {
		// Index-backed ids are preferred. An extent scan needs a detachable managed class, and
		// anything else is reported as an error.
		if (sourceObj != null) {
			return new RowCursor.IndexCursor(this, sourceObj);
		}
		if (!(variable instanceof ManagedClassMeta)
				|| !((ManagedClassMeta) variable).isDetachable()) {
			QueryHandler.fail(-1, "FROM", "Invalid variable type '"
					+ variable.getClassName() + "' (no extent support)");
		}
		return new RowCursor.ExtentCursor(this, className, includeSubclasses,
				parseContext.session);
	}

}
