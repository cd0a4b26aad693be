package com.fenvedex;

import java.util.ArrayList;

/**
 * A user object (a value of a persistent class) or an untyped value. Its children are the fields
 * that the view shows for its class, in the view's order: the browser view, or the table view
 * when the tree is emphasized. The pseudo-field "&lt;id&gt;" shows the object id.
 */
final class PlainNode extends ContainerNode {

	/**
	 * The shown fields; a null entry stands for the object id.
	 */
	private WriteContext[] fields;

	private String[] names;

	PlainNode(Object value, ExpressionType dataType) {
		super(value, dataType);
	}

	public int getKind() {
		return ObjectNode.KIND_REFERENCE;
	}

	public int getChildCount() {
		if (value == null || !(dataType instanceof ManagedClassMeta)) {
			return 0;
		}
		loadFields();
		return fields.length;
	}

	private void loadFields() {
		if (fields != null) {
			return;
		}
		ManagedClassMeta meta = (ManagedClassMeta) dataType;
		ValueCodec settings = options.renderer != null ? options.renderer : ValueCodec.getInstance();
		ViewDefinition view = options.emphasized ? settings.getTableView() : settings.getBrowserView();
		FieldDescriptor[] shown = view.getEntry(meta).getVisibleFields();
		WriteContext[] all = meta.getFields();

		ArrayList fieldList = new ArrayList();
		ArrayList nameList = new ArrayList();
		for (int i = 0; i < shown.length; i++) {
			FieldDescriptor descriptor = shown[i];
			WriteContext field = null;
			if (!"<id>".equals(descriptor.getFieldType())) {
				// A subclass may declare a field under the name of an inherited one, so the owner
				// class decides.
				for (int j = 0; j < all.length && field == null; j++) {
					if (all[j].getName().equals(descriptor.getFieldName())
							&& all[j].getOwner().getClassName().equals(descriptor.getClassName())) {
						field = all[j];
					}
				}
				if (field == null) {
					continue; // the field no longer exists
				}
			}
			fieldList.add(field);
			nameList.add(descriptor.toString());
		}
		fields = (WriteContext[]) fieldList.toArray(new WriteContext[fieldList.size()]);
		names = (String[]) nameList.toArray(new String[nameList.size()]);
	}

	Object getValueAt(int index) {
		WriteContext field = fields[index];
		if (field == null) {
			return new ObjectNode.ObjectIdLabel(getObjectId());
		}
		return field.getValue(value);
	}

	/**
	 * The declared type of the field, or null for the object id or a type that cannot be loaded.
	 */
	ExpressionType childTypeAt(int index) {
		WriteContext field = fields[index];
		if (field == null) {
			return null;
		}
		try {
			return dataType.getStore().getSchemeByClass(field.getFieldType(), true);
		} catch (Throwable t) {
			return null;
		}
	}

	String getChildTypeName(int index) {
		WriteContext field = fields[index];
		return field == null ? "<id>" : WriteContext.toJavaTypeName(field.getType());
	}

	String indexLabel(int index) {
		return names[index];
	}

	/**
	 * The object id cannot be edited.
	 */
	boolean canEditChild(ObjectNode child, int index) {
		return fields[index] != null;
	}

	/**
	 * Only fields that can hold null can be cleared.
	 */
	boolean childHasValue(ObjectNode child, int index) {
		WriteContext field = fields[index];
		return field != null && field.getPrimitiveCode() == 0 && child.hasValue(true);
	}

	public void setChild(int index, Object item) {
		super.setChild(index, item);
		fields[index].setValue(value, item);
	}

	public void refresh() {
		fields = null;
		names = null;
		super.refresh();
	}
}
