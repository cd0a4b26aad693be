/*
 * Builds a tree of index nodes for a persistent class from requested field paths, stores it, and
 * feeds stored field values into B-tree indexes. Composite nodes map field names to children,
 * collection nodes wrap one element node, and leaf nodes own a BTreeIndex whose keys they insert
 * or remove. Trees are serialized with write and rebuilt by readMember and read. At load time a
 * composite walks an object's fields through a dispatch cached per type id. countMatches followed
 * by flush rebuilds leaf indexes: matching leaves clear their index, log changes, and replay them
 * on flush.
 */
package com.fenvedex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOUserException;

public class NodeTypes {
	/**
	 * Node type codes; the first three and END_TYPE are written as each serialized node's leading
	 * byte and mapped back by readMember.
	 */
	public static final int LEAF_TYPE = 1;
	public static final int COLLECTION_TYPE = 2;
	public static final int COMPOSITE_TYPE = 3;
	public static final int END_TYPE = 8;
	public static final int STRING_TYPE = 4;
	public static final int DATE_TYPE = 5;
	public static final int BLOB_TYPE = 6;
	public static final int BOOLEAN_TYPE = 7;
	public static final int ENUM_TYPE = 9;
	public static final int OBJECT_TYPE = 10;
	
	static final int LEAF_KIND = 1;
	static final int COLLECTION_KIND = 2;
	static final int COMPOSITE_KIND = 3;

	/**
	 * True for the leaf and value type codes; the collection, composite and end codes give false.
	 */
	public static boolean isSimpleType(int type) {
		switch(type) {
		case LEAF_TYPE:
		case STRING_TYPE:
		case DATE_TYPE:
		case BLOB_TYPE:
		case BOOLEAN_TYPE:
		case OBJECT_TYPE:
		case ENUM_TYPE:
			return true;
		default:
			return false;
		}
	}
		
	/**
	 * Base of the index tree. name is the field path, key is the field name a parent composite
	 * files the node under, and className is taken from the owner and restored by read.
	 */
	public static abstract class IndexNode {
		public String name;
		String key;
		String className;
		
		protected ClassInfo owner;
		
		IndexNode(ClassInfo owner) {
			this.owner = owner;
			this.className = owner.getClassName();
		}

		abstract boolean matches(WriteContext field);
		void clearValue(long id, int action) {}
		abstract void load(long clockStamp, BinaryBuffer buffer, int typeId, int action);
		
		public String getClassName() {
			return className;
		}
		
		public abstract int getType();
		
		/**
		 * Writes the type byte that readMember consumes, then the three strings and one reserved
		 * slot; read starts after that byte and skips the slot.
		 */
		void write(BinaryBuffer buffer) {
			buffer.writeByte(getType());
			buffer.writeString(name);
			buffer.writeString(key);
			buffer.writeString(className);
			buffer.writePackedInt(0);
		}
		
		void read(BinaryBuffer buffer) {
			name = buffer.readString();
			key = buffer.readString();
			className = buffer.readString();
			buffer.skipReserved(1);
		}

		abstract int countMatches(String fieldName, ClassInfo ci);
		abstract void flush(String fieldName);
	}
	
	public static final class LeafIndexNode extends IndexNode {
		int valueType;
		/**
		 * A positive state makes load and clearValue leave the index alone; countMatches sets -1
		 * and flush sets 0.
		 */
		long state;
		
		private int indexId;
		/**
		 * Value holder reused for every key this leaf reads and publishes.
		 */
		private Value key2;
		private RecordFields keyBuffer = new RecordFields();
		private BTreeIndex index;
		/**
		 * Change log of a rebuild; non-null only between countMatches and flush.
		 */
		private BinaryBuffer pending;
		
		/**
		 * Returns null when flag1 is false, so a field named only as a prefix of nested paths gets
		 * no leaf; nested paths under a leaf are reported and ignored. A previous leaf with the
		 * same value type is reused with flag2 applied, keeping its index. Otherwise a new index
		 * is created through createIndex(5), and its id is kept for getIndex.
		 */
		static LeafIndexNode create(String fieldPath, String indexName, int valueType, boolean flag1, boolean flag2, ArrayList nestedPaths, IndexNode previous, ClassInfo owner) {
			if (nestedPaths != null) {
				System.err.println("Warning: Invalid index path '" + fieldPath + ".*' in class '" + owner.getClassName() + "'");
			}
			if (!flag1) {
				return null;
			}
			LeafIndexNode node;
			if (previous instanceof LeafIndexNode && (node = (LeafIndexNode) previous).valueType == valueType) {
				node.getIndex().setExclusive(flag2);
				return node;
			}
			node = new LeafIndexNode(owner);
			node.name = fieldPath;
			node.key = indexName;
			node.valueType = valueType;
			node.state = owner.getIndexState();
			BTreeIndex index = node.index = (BTreeIndex) owner.getDatabase().getStorage().createIndex(5);
			node.key2 = Value.forType(valueType);
			index.setKeyTypes(node.key2, node.keyBuffer);
			node.indexId = index.getIndexId();
			index.setExclusive(flag2);
			return node;
		}
		
		LeafIndexNode(ClassInfo owner) {
			super(owner);
		}
		
		/**
		 * A nonzero primitive code is compared directly; otherwise the code is derived from the
		 * field's type name.
		 */
		boolean matches(WriteContext field) {
			int valueType = field.getPrimitiveCode();
			if (valueType != 0) {
				return valueType == this.valueType;
			} else {
				String typeName = field.getType();
				valueType = ObjectDbInfo.typeCodeOfName(typeName);
				return valueType == this.valueType;
			}
		}

		/**
		 * The value is read even when state is positive, so the buffer stays aligned for the next
		 * field.
		 */
		void load(long oid, BinaryBuffer buffer, int typeId, int action) {
			key2.readValue(buffer);
			if (state > 0) return;
			updateIndex(oid, action);
		}
		
		/**
		 * Publishes the object under a null key.
		 */
		void clearValue(long id, int update) {
			if (state > 0) return;
			key2.set(null);
			updateIndex(id, update);
		}

		/**
		 * Action 1 inserts and action 2 removes; any other action publishes nothing. Values over
		 * 256 bytes are refused, and a UNIQUE failure from the index is rethrown naming the key
		 * and path.
		 */
		private void updateIndex(long objectId, int action) {
			if (pending != null) {
				// Log changes to create indexes after processing all objects.
				if (action == 3) {
					// Action 3 bypasses the log and is inserted at once.
					action = 1;
				} else {
					// Each log record is action byte, value, object id, the order flush reads them
					// back in.
					pending.writeByte(action);
					key2.writeValue(pending);
					pending.writeObjectId(objectId);
					return;
				}
			}
			// Publish changes.
			keyBuffer.setObjectId(objectId);
			if (action == 1) {
				try {
					if (key2.getSize() > 256) {
						throw Logger.newUserException("Index value > 256 bytes - class '" + className + "', index '" + name + "': " + key2);
					}
					getIndex().insert(key2, keyBuffer);
				} catch(JDOUserException ex) {
					if ("UNIQUE".equals(ex.getMessage())) {
						throw Logger.newUserException("Key '" + key2 + "' is already found in unique index of '" + name + "'");
					}
					throw ex;
				}
			} else if (action == 2) {
				getIndex().remove(key2, keyBuffer);
			}
		}

		public int getType() {
			return LEAF_TYPE;
		}
		
		/**
		 * Looks the index up by id again when none is held or the held one reports a negative id.
		 */
		public BTreeIndex getIndex() {
			if (index == null || index.getIndexId() < 0) {
				index = (BTreeIndex) owner.getDatabase().getStorage().getIndex(indexId);
			}
			return index;
		}
		
		/**
		 * Appends value type, index id and state after the base fields, then two reserved slots;
		 * read rebuilds key2 from the value type.
		 */
		void write(BinaryBuffer buffer) {
			super.write(buffer);
			buffer.writeByte((byte) valueType);
			buffer.writeInt(indexId);
			buffer.writeLong(state);
			buffer.writePackedInt(0);	// Reserved
			buffer.writePackedInt(0);	// Reserved
		}
		
		void read(BinaryBuffer buffer) {
			super.read(buffer);
			valueType = buffer.readByte();
			indexId = buffer.readInt();
			state = buffer.readLong();
			key2 = Value.forType(valueType);
			buffer.skipReserved(2);
		}

		/**
		 * On a match by path (null matches every leaf) and class name, empties the index and
		 * starts the log, returning 1 so callers can count leaves to rebuild. Example: on leaf
		 * "price", countMatches("price", ci) for ci's class returns 1, and countMatches("name",
		 * ci) returns 0.
		 */
		int countMatches(String fieldName, ClassInfo ci) {
			if (((fieldName == null || fieldName.equals(name))) && 
			    (className == null || className.equals(ci.getClassName()))) {
				
				getIndex().clear();
				state = -1;
				pending = new BinaryBuffer(256);
				return 1;
			}
			return 0;
		}

		/**
		 * Requires a prior matching countMatches, since pending must be set. The log is detached
		 * before replay, so updateIndex publishes each record instead of logging it again; state 0
		 * then lets loading through.
		 */
		void flush(String fieldName) {
			if (fieldName == null || fieldName.equals(name)) {
				BinaryBuffer list = pending; pending = null;
				
				int topOfStack = list.getPosition(); 
				list.setPosition(0);
				while (list.getPosition() < topOfStack) {
					int type = list.readByte();
					key2.readValue(list);
					long oid = list.readId();
					updateIndex(oid, type);
				}
				state = 0;
			}
		}
		
	}
	
	public static class CollectionIndexNode extends IndexNode {
		private String elementType;
		public IndexNode element;
		private boolean indexed;
		
		/**
		 * A component with a type code other than 13 gets a leaf unless isPersistent is FALSE.
		 * Otherwise the component must be a managed class: persistent elements get a nested
		 * composite, others a leaf with code 13. If no element node results, the collection node
		 * is null too.
		 */
		static CollectionIndexNode create(String name, String key, Boolean isPersistent, String componentType, boolean matches, boolean isExclusive, ArrayList nestedPaths, IndexNode previous, ClassInfo owner) {
			IndexNode element = null;
			IndexNode previousElement = previous instanceof CollectionIndexNode ? ((CollectionIndexNode)previous).element : null;
			int elementPrimitiveType = ObjectDbInfo.typeCodeOfName(componentType);
			if (isPersistent != Boolean.FALSE && elementPrimitiveType != 13) {
				element = LeafIndexNode.create(name, null, elementPrimitiveType, matches, isExclusive, nestedPaths, previousElement, owner);
			}
			if (element == null) {
				// The collection does not contain leaf values
				if (!(owner.getDatabase().getSchema().getSchemeByName(componentType, true) instanceof ManagedClassMeta)) {
					if (nestedPaths != null) {
						name += ".*";
					}
					System.err.println("Warning: Invalid index path '" + name + "' in class '" + owner.getClassName() + "'");
					return null;
				}
				if (isPersistent == Boolean.TRUE) {
					element = CompositeIndexNode.buildNested(name, null, componentType, matches, nestedPaths, previousElement, owner);
				} else {
					element = LeafIndexNode.create(name, null, 13, matches, isExclusive, nestedPaths, previousElement, owner);
				}
			}
			if (element != null) {
				CollectionIndexNode node = new CollectionIndexNode(owner);
				node.name = name;
				node.key = key;
				node.elementType = componentType;
				node.element = element;
				// When true, load reads no type id per element.
				node.indexed = ObjectDbInfo.forName(componentType, false) != 0;
				return node;
			}
			return null;
		}
		
		public CollectionIndexNode(ClassInfo owner) {
			super(owner);
		}

		/**
		 * Arrays match by component class name and any Collection matches; any other field type is
		 * an internal error.
		 */
		boolean matches(WriteContext field) {
			Class fieldType = field.getFieldType();
			if (fieldType.isArray()) {
				String componentType = fieldType.getComponentType().getName();
				return elementType.equals(componentType);
			} else {
				if (Collection.class.isAssignableFrom(fieldType)) {
					return true;
				}
			}
			throw Logger.newInternalException();
		}
		
		/**
		 * Reads a packed element count, then feeds each element to the element node.
		 */
		void load(long clockStamp, BinaryBuffer buffer, int typeId, int action) {
			int count = buffer.readPackedInt();
			if (indexed) {
				while (count-- > 0) {
					element.load(clockStamp, buffer, -1, action);
				}
			} else {
				// Each element carries its own type id
				while (count-- > 0) {
					element.load(clockStamp, buffer, buffer.readTypeId(), action);
				}
			}
		}

		public int getType() {
			return COLLECTION_TYPE;
		}
		
		public IndexNode getElement() {
			return element;
		}

		/**
		 * The element node is written inline and restored by read through readMember.
		 */
		void write(BinaryBuffer buffer) {
			super.write(buffer);
			buffer.writeString(elementType);
			buffer.writeBoolean(indexed);
			element.write(buffer);
			buffer.writePackedInt(0);	// Reserved
			buffer.writePackedInt(0);	// Reserved
		}
		
		void read(BinaryBuffer buffer) {
			super.read(buffer);
			elementType = buffer.readString();
			indexed = buffer.readBoolean();
			element = readMember(buffer, owner);
			buffer.skipReserved(2);
		}

		int countMatches(String fieldName, ClassInfo ci) {
			return element.countMatches(fieldName, ci);
		}
		
		void flush(String fieldName) {
			element.flush(fieldName);
		}

	}

	public static class IndexMarker {}
	
	// A composite field
	public static class CompositeIndexNode extends IndexNode {
		private String typeName;
		/**
		 * Keyed by field name; read files children by each child's key, which equals that name.
		 */
		public HashMap children;
		/**
		 * True for a composite reached through a field path; load then picks SparseDispatch over
		 * DenseDispatch.
		 */
		private boolean nested;
		
		// A dispatch cache per type id
		private IntCache loaderCache = new IntCache(11, 0.5f);
		
		/**
		 * Set when countMatches found a leaf below, so flush descends only into subtrees with a
		 * rebuild pending.
		 */
		private boolean dirty;

		/**
		 * Root tree for a class; null when no field is indexed. Paths are removed from nestedPaths
		 * as they are consumed, so the caller's list is changed.
		 */
		static CompositeIndexNode build(List nestedPaths, ManagedClassMeta meta, CompositeIndexNode previous, ClassInfo owner) {
			HashMap children = buildChildren("", nestedPaths, meta, previous, owner);
			if (!children.isEmpty()) {
				CompositeIndexNode root = new CompositeIndexNode(owner);
				root.typeName = meta.getClassName();
				root.children = children;
				root.nested = false;
				return root;
			}
			return null;
		}

		/**
		 * A path naming the composite field itself is warned about as invalid; only nested paths
		 * produce children.
		 */
		static CompositeIndexNode buildNested(String fieldPath, String indexName, String componentType, boolean matches, List nestedPaths, IndexNode previous, ClassInfo owner) {
			if (matches) {
				System.err.println("Warning: Invalid index path '" + fieldPath + "' in class '" + owner.getClassName() + "'");
			}
			if (nestedPaths == null || nestedPaths.isEmpty()) {
				return null;
			}
			ExpressionType scheme = owner.getDatabase().getSchema().getSchemeByName(componentType, true);
			if (!(scheme instanceof ManagedClassMeta)) {
				System.err.println("Warning: Invalid index path '" + fieldPath + ".*' in class '" + owner.getClassName() + "'");
				return null;
			}
			ManagedClassMeta meta = (ManagedClassMeta) scheme;
			HashMap children = buildChildren(fieldPath, nestedPaths, meta, previous, owner);
			if (!children.isEmpty()) {
				CompositeIndexNode page = new CompositeIndexNode(owner);
				page.typeName = meta.getClassName();
				page.key = indexName;
				page.children = children;
				page.nested = true;
				return page;
			}
			return null;
		}
		
		/**
		 * Returns a new node holding this node's children plus those of others, where others wins
		 * on equal keys; the removal loop also changes this node's own map.
		 */
		CompositeIndexNode merge(CompositeIndexNode others) {
			if (others == null) {
				return this;
			}
			HashMap otherChildren = others.children;
			if (otherChildren.isEmpty()) {
				return this;
			}
			// Remove children that the other node replaces
			for (Iterator i = otherChildren.values().iterator(); i.hasNext();) {
				String key = ((IndexNode) i.next()).key;
				if (this.children.get(key) != null) {
					this.children.remove(key);
				}
			}
			CompositeIndexNode tree = new CompositeIndexNode(owner);
			tree.typeName = typeName;
			tree.name = name;
			tree.key = key;
			tree.className = className;
			// Merge children maps
			tree.children = (HashMap) this.children.clone();
			tree.children.putAll(otherChildren);
			return tree;
		}
		
		CompositeIndexNode(ClassInfo owner) {
			super(owner);
		}
		
		/**
		 * Walks fields last to first, pairing each with the same-named child of the previous tree
		 * so compatible leaves keep their indexes; paths left unconsumed are reported as invalid.
		 */
		private static HashMap buildChildren(String fieldPath, List indexPaths, ManagedClassMeta meta, IndexNode previous, ClassInfo owner) {
			HashMap children = new HashMap(23);
			WriteContext[] fields = meta.getFields();
			for (int i = fields.length; i-- > 0;) {
				String fieldName = fields[i].getName();
				String currentPath = fieldName;
				if (fieldPath.length() > 0) {
					currentPath = fieldPath + "." + currentPath;
				}
				IndexNode prev = null;
				if (previous instanceof CompositeIndexNode) {
					CompositeIndexNode prev0 = (CompositeIndexNode) previous;
					prev = prev0.getChild(fieldName);
				}
				IndexNode child = CompositeIndexNode.buildChild(currentPath, fields[i], indexPaths, prev, owner);
				if (child != null) {
					children.put(fieldName, child);
				}
			}
			// Report remaining paths as invalid paths
			for (int i = indexPaths.size(); i-- > 0;) {
				String path = (String) indexPaths.get(i);
				System.err.println("Warning: Invalid index path '" + path + "' in class '" + owner.getClassName() + "'");
			}
			return children;
		}
		
		/**
		 * Takes from indexPaths every path that belongs to this field: the bare name or name*
		 * index the field, name* also sets exclusive, and name.rest adds rest as a nested path.
		 * Example: for field "addr", the paths "addr*", "addr.city" and "address" give matches and
		 * exclusive, nested ["city"], and leave "address" in the list.
		 */
		private static IndexNode buildChild(String fieldPath, WriteContext field, List indexPaths, IndexNode previous, ClassInfo owner) {
			// Scan paths and build the list of nested paths
			String fieldName = field.getName();
			ArrayList nestedPaths = null;
			boolean matches = false;
			boolean isExclusive = false;
			for(int i = indexPaths.size(); i-- > 0;) {
				String path = (String) indexPaths.get(i);
				if (path.startsWith(fieldName)) {
					int len = fieldName.length();
					if (path.length() == len) {
						matches = true;
					} else {
						char endChar = path.charAt(len);
						if (endChar == '*') {
							matches = true;
							isExclusive = true;
						} else if (endChar == '.') {
							// Nested fields path
							if (nestedPaths == null) {
								nestedPaths = new ArrayList();
							}
							nestedPaths.add(path.substring(len + 1));
						} else {
							// Same prefix but different field name
							continue;
						}
					}
					indexPaths.remove(i);
				}
			}
			if (!matches && nestedPaths == null) {
				// If field is not indexed and has no indexed children
				return null;
			}
			
			// Non-nullable fields always become a leaf with code 13.
			if (field.isNullable() == false) {
				return LeafIndexNode.create(fieldPath, field.getName(), 13, matches, isExclusive, nestedPaths, previous, owner);
			}
			
			// Any code but 13 makes a value leaf; code 13 falls through to the array, collection
			// or composite cases.
			int primType = ObjectDbInfo.typeCodeOfName(field.getType());
			
			if (primType != 13) {
				return LeafIndexNode.create(fieldPath, field.getName(), primType, matches, isExclusive, nestedPaths, previous, owner);
			}
			
			// Arrays and collections index their elements
			Class fieldClass = field.getFieldType();
			String componentType = null;
			if (fieldClass.isArray()) {
				componentType = fieldClass.getComponentType().getName();
			} else {
				if (Collection.class.isAssignableFrom(fieldClass)) {
					componentType = field.getElementTypeName();
					if (componentType == null) {
						System.err.println("Warning: Missing element type for index path '" + fieldPath + "' in class '" + owner.getClassName() + "'");
						return null;
					}
				}
			}
			// Fields that are neither arrays nor collections become a nested composite.
			if (componentType != null) {
				return CollectionIndexNode.create(fieldPath, field.getName(), field.getDependent(), componentType, matches, isExclusive, nestedPaths, previous, owner);
			} else {
				return CompositeIndexNode.buildNested(fieldPath, field.getName(), field.getType(), matches, nestedPaths, previous, owner);
			}
		}

		boolean matches(WriteContext field) {
			return typeName.equals(field.getType());
		}
		
		/**
		 * A dispatch is built once per concrete type id and cached, so each type id gets its own
		 * slot layout. The children map is cloned because NodeDispatch removes every child it
		 * looks at.
		 */
		void load(long clockStamp, BinaryBuffer buffer, int typeId, int action) {
			NodeDispatch dispatch = (NodeDispatch) loaderCache.get(typeId);
			if (dispatch == null) {
				ManagedClassMeta meta = (ManagedClassMeta) owner.getDatabase().getSchema().getSchemeById(typeId);
				// The dispatch consumes a copy of the children map
				HashMap children = (HashMap) this.children.clone();
				if (nested) {
					dispatch = new SparseDispatch(children, meta);
				} else {
					dispatch = new DenseDispatch(children, meta);
				}
				loaderCache.put(typeId, dispatch);
			}
			dispatch.load(clockStamp, buffer, action);
		}
		
		public int getType() {
			return COMPOSITE_TYPE;
		}
		
		/**
		 * A leaf with nonzero state is hidden, so the builder creates a fresh leaf instead of
		 * reusing it.
		 */
		public IndexNode getChild(String fieldName) {
			IndexNode child = (IndexNode) children.get(fieldName);
			if (child instanceof LeafIndexNode) {
				if (((LeafIndexNode)child).state != 0) {
					child = null;
				}
			}
			return child;
		}
		
		/**
		 * The child count comes first so read knows how many nodes follow.
		 */
		void write(BinaryBuffer buffer) {
			super.write(buffer);
			buffer.writeString(typeName);
			buffer.writeBoolean(nested);
			buffer.writePackedInt(children.size());
			for (Iterator it = children.values().iterator(); it.hasNext();) {
				((IndexNode) it.next()).write(buffer);
			}
			buffer.writePackedInt(0);	// Reserved
			buffer.writePackedInt(0);	// Reserved
		}
		
		void read(BinaryBuffer buffer) {
			super.read(buffer);
			typeName = buffer.readString();
			nested = buffer.readBoolean();
			int size = buffer.readPackedInt();
			HashMap children = new HashMap(size * 2 + 1);
			while (size-- > 0) {
				IndexNode node = NodeTypes.readMember(buffer, owner);
				children.put(node.key, node);
			}
			this.children = children;
			buffer.skipReserved(2);
		}

		int countMatches(String fieldName, ClassInfo ci) {
			int count = 0;
			for (Iterator it = children.values().iterator(); it.hasNext();) {
				count += ((IndexNode) it.next()).countMatches(fieldName, ci);
			}
			if (count > 0) {
				dirty = true;
			}
			return count;
		}
		
		void flush(String fieldName) {
			if (dirty) {
				for (Iterator it = children.values().iterator(); it.hasNext();) {
					((IndexNode) it.next()).flush(fieldName);
				}
				dirty = false;
			}
		}

	}
	
	/**
	 * Builds the empty node for the leading type byte, then lets it read its own fields; END_TYPE
	 * gives null and any other byte is an internal error.
	 */
	static IndexNode readMember(BinaryBuffer buffer, ClassInfo owner) {
		IndexNode node;
		int type = buffer.readByte();
		switch (type) {
			case LEAF_TYPE :
				node = new LeafIndexNode(owner);
				break;
			case COLLECTION_TYPE :
				node = new CollectionIndexNode(owner);
				break;
			case COMPOSITE_TYPE :
				node = new CompositeIndexNode(owner);
				break;
			case END_TYPE :
				return null;
			default :
				throw Logger.newInternalException();
		}
		node.read(buffer);
		return node;
	}
	
	/**
	 * Maps stored field slots to index nodes. Each field whose same-named child accepts it through
	 * matches gets that child at the slot from the field index map. kinds gives each slot's stored
	 * kind for skipping. Every child looked at is removed from the given map, matched or not.
	 */
	static abstract class NodeDispatch {

		IndexNode[] nodes;
		byte[] kinds;
		
		NodeDispatch(Map children, ManagedClassMeta meta) {
			WriteContext[] fields = meta.getFields();
			nodes = new IndexNode[fields.length];
			kinds = meta.getFieldFlags();
			int[] indexMap = meta.getFieldIndexMap();
			for (int i = fields.length; i-- > 0;) {
				String name = fields[i].getName();
				IndexNode child;
				if ((child = (IndexNode) children.get(name)) != null) {
					if (child.matches(fields[i])) {
						nodes[indexMap[i]] = child;
					}
					children.remove(name);
				}
			}
		}
		
		abstract void load(long clockStamp, BinaryBuffer buffer, int index);
	}
	
	/**
	 * Trailing empty slots are dropped, so loading stops after the last indexed field. Example:
	 * slots [null, leaf, null, null] shrink to length 2, and all-null slots shrink to length 0.
	 */
	static class DenseDispatch extends NodeDispatch {
		
		public DenseDispatch(Map children, ManagedClassMeta meta) {
			super(children, meta);
			int i = nodes.length;
			// Shrink nodes array
			while (--i >= 0 && nodes[i] == null) {}
			IndexNode[] newList = new IndexNode[i + 1];
			ObjectDbInfo.arraycopy(nodes, 0, newList, 0, newList.length);
			nodes = newList;
		}

		/**
		 * For object fields the length decides the case: 0 clears the entry, below -1 loads
		 * without a type id, and above 0 reads a type id first; -1 calls neither.
		 */
		public void load(long clockStamp, BinaryBuffer buffer, int action) {
			IndexNode[] listNodes = nodes;
			byte[] kinds = this.kinds;
			for (int i = 0, len = listNodes.length; i < len; i++) {
				IndexNode node;
				int itemCount;
				if ((node = listNodes[i]) == null) {
					// Skip unindexed field as indicated by kind
					buffer.skipField(kinds[i]);
					continue;
				}
				if (kinds[i] == (byte) -4) {	// Object field
					itemCount = buffer.readLength();
					if (itemCount == 0) {
						node.clearValue(clockStamp, action);
					} else if (itemCount < -1) {
						node.load(clockStamp, buffer, -1, action);
					} else if (itemCount > 0) {
						node.load(clockStamp, buffer, buffer.readTypeId(), action);
					}
				} else {
					node.load(clockStamp, buffer, -1, action);
				}
			}
		}

	}
	
	/**
	 * Keeps every slot; an unindexed object field is passed over by reading it through the class
	 * registry rather than skipField.
	 */
	static class SparseDispatch extends NodeDispatch {

		private ClassRegistry layout;

		public SparseDispatch(Map children, ManagedClassMeta meta) {
			super(children, meta);
			layout = meta.getStore();
		}
		
		public void load(long clockStamp, BinaryBuffer buffer, int action) {
			IndexNode[] listNodes = nodes;
			byte[] kinds = this.kinds;
			IndexNode node;
			for (int i = 0, len = listNodes.length; i < len; i++) {
				if ((node = listNodes[i]) == null) {
					// Skip unindexed field as indicated by kind
					if (kinds[i] != (byte)-4) {
						buffer.skipField(kinds[i]);
					} else {
						layout.readObject(buffer);
					}
					continue;
				}
				if (kinds[i] == (byte)-4) {	// Object field
					// 0 clears the value; otherwise the byte, complemented when negative (-3
					// becomes 2), is given to readNumber to obtain the type id.
					int index = buffer.readByte();
					if (index == 0) {
						node.clearValue(clockStamp, action);
					} else {
						if (index < 0) {
							index ^= -1;
						}
						node.load(clockStamp, buffer, buffer.readNumber(index), action);
					}
				} else {
					node.load(clockStamp, buffer, -1, action);
				}
			}
		}

	}
	
}
