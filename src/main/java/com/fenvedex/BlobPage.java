package com.fenvedex;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The class catalogue (page 1, type 2): a ClassInfo for each stored class. The catalogue is
 * stored as one record: its first part on this page and the rest, when it is larger, on a chain
 * of ChainedRecord pages.
 * <p>
 * Layout: bytes 6-9 the id of the chain (0 for none), 10-13 the length of the record, then the
 * record: a var int count and each ClassInfo.
 */
public class BlobPage extends PageRecord {

	private static final int CHAIN_OFFSET = 6;
	private static final int LENGTH_OFFSET = 10;
	private static final int DATA_OFFSET = 14;

	private ClassRegistry registry;

	// The classes in the order they were added, or null until read.
	private ArrayList classes;
	private HashMap byName;
	private HashMap byId;

	public void setRegistry(ClassRegistry registry) {
		this.registry = registry;
	}

	DataStore getDatabase() {
		return (DataStore)registry.getDataStore();
	}

	/**
	 * Drops the changes since the last flush.
	 */
	public void discardChanges() {
		reload();
		classes = null;
	}

	// ---------------------------------------------------------------------------------------------
	// Stored form

	private void load() {
		if (classes != null) {
			return;
		}
		classes = new ArrayList();
		byName = new HashMap();
		byId = new HashMap();
		int length = getInt(LENGTH_OFFSET);
		if (length == 0) {
			return;
		}
		byte[] bytes = new byte[length];
		int first = Math.min(length, data.length - DATA_OFFSET);
		System.arraycopy(data, DATA_OFFSET, bytes, 0, first);
		if (first < length) {
			byte[] rest = ((ChainedRecord)store.getPage(getInt(CHAIN_OFFSET))).readRecord();
			System.arraycopy(rest, 0, bytes, first, length - first);
		}
		BinaryBuffer in = new BinaryBuffer(bytes, 0);
		for (int count = in.readVarInt(); count-- > 0;) {
			ClassInfo info = new ClassInfo(this);
			info.read(in);
			add(info);
		}
	}

	private void add(ClassInfo info) {
		classes.add(info);
		list(info);
	}

	/**
	 * Gives the class by its id, and by its name while it is not hidden.
	 */
	void list(ClassInfo info) {
		byId.put(new Integer(info.getClassId()), info);
		if (!info.isHidden()) {
			byName.put(info.getClassName(), info);
		}
	}

	/**
	 * Writes the catalogue to this page and its chain.
	 */
	void save() {
		load();
		BinaryBuffer out = new BinaryBuffer(1024);
		out.writeVarInt(classes.size());
		for (int i = 0; i < classes.size(); i++) {
			((ClassInfo)classes.get(i)).write(out);
		}
		int length = out.getPosition();
		int chain = getInt(CHAIN_OFFSET);
		if (chain != 0) {
			((ChainedRecord)store.getPage(chain)).freeChain();
			chain = 0;
		}
		int first = Math.min(length, data.length - DATA_OFFSET);
		System.arraycopy(out.getBytes(), 0, data, DATA_OFFSET, first);
		if (first < length) {
			chain = ChainedRecord.write(store, out.getBytes(), first, length - first);
		}
		setInt(CHAIN_OFFSET, chain);
		setInt(LENGTH_OFFSET, length);
		markDirty();
	}

	// ---------------------------------------------------------------------------------------------
	// Lookups

	public ClassInfo[] getClasses() {
		load();
		return (ClassInfo[])classes.toArray(new ClassInfo[classes.size()]);
	}

	public String[] getClassNames() {
		load();
		ArrayList names = new ArrayList();
		for (int i = 0; i < classes.size(); i++) {
			ClassInfo info = (ClassInfo)classes.get(i);
			if (!info.isHidden()) {
				names.add(info.getClassName());
			}
		}
		return (String[])names.toArray(new String[names.size()]);
	}

	/**
	 * The class of the name, or null; removed classes are not found.
	 */
	public ClassInfo getClassInfo(String name) {
		load();
		return (ClassInfo)byName.get(name);
	}

	/**
	 * The class of a type id (class id &lt;&lt; 4), or null.
	 */
	public ClassInfo getClassInfo(int typeMask) {
		load();
		return (ClassInfo)byId.get(new Integer(typeMask >>> 4));
	}

	/**
	 * The size of the class record of the class id, or 0 when there is none.
	 */
	public int getDataSize(int classId) {
		load();
		ClassInfo info = (ClassInfo)byId.get(new Integer(classId));
		return info == null ? 0 : info.getDataSize();
	}

	ClassInfo[] getSubclasses(ClassInfo base) {
		load();
		ArrayList result = new ArrayList();
		for (int i = 0; i < classes.size(); i++) {
			ClassInfo info = (ClassInfo)classes.get(i);
			for (int superId = info.getSuperId(); superId != 0;) {
				// Any version of the base class counts: a subclass stored before the base class
				// changed still names the version that was replaced.
				ClassInfo superInfo = (ClassInfo)byId.get(new Integer(superId));
				if (superInfo != null && superInfo.getClassName().equals(base.getClassName())) {
					result.add(info);
					break;
				}
				superId = superInfo == null ? 0 : superInfo.getSuperId();
			}
		}
		return (ClassInfo[])result.toArray(new ClassInfo[result.size()]);
	}

	/**
	 * Adds the ids of the class records to the set, so the garbage collector keeps them.
	 */
	public void addRoots(LongSet set, DataStore database, GarbageCollector gc) {
		load();
		for (int i = 0; i < classes.size(); i++) {
			set.add(((ClassInfo)classes.get(i)).getClassId());
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Changes from the change log

	/**
	 * Gives the new classes of the log (those without an id in the catalogue, such as an id of
	 * a transaction that was rolled back) their class ids, from the object id counter, and marks
	 * them with state 0; the other classes get state 1, so the log writes their records as
	 * updates.
	 */
	public void registerObjects(ObjectIdentity[] metas, int from, int to) {
		load();
		HeaderPage header = store.getHeader();
		for (int i = from; i < to; i++) {
			ObjectIdentity meta = metas[i];
			if (!byId.containsKey(new Integer((int)meta.getObjectId()))) {
				header.setObjects(metas, i, i + 1);
				if (meta instanceof ExpressionType) {
					((ExpressionType)meta).setTypeCode((int)meta.getObjectId());
				}
				meta.setState(0);
			} else {
				meta.setState(1);
			}
		}
	}

	/**
	 * Adds the class whose record starts at the offset.
	 */
	public void insert(ObjectIdentity meta, byte[] bytes, int offset) {
		load();
		ClassInfo info = (ClassInfo)byId.get(new Integer((int)meta.getObjectId()));
		if (info == null) {
			info = new ClassInfo(this);
			info.define(meta, bytes, offset);
			add(info);
		} else {
			redefine(info, meta, bytes, offset);
		}
		save();
	}

	/**
	 * Changes the class whose new record starts at the offset.
	 */
	public void update(ObjectIdentity meta, byte[] bytes, int offset) {
		insert(meta, bytes, offset);
	}

	private void redefine(ClassInfo info, ObjectIdentity meta, byte[] bytes, int offset) {
		if (!info.isHidden()) {
			byName.remove(info.getClassName());
		}
		info.define(meta, bytes, offset);
		byName.put(info.getClassName(), info);
	}

	/**
	 * Removes a class from the schema; its information stays, hidden.
	 */
	public void removeClass(String name) {
		load();
		ClassInfo info = (ClassInfo)byName.remove(name);
		if (info != null) {
			info.setHidden(true);
			save();
		}
	}

	/**
	 * Renames a class.
	 */
	public void renameClass(String oldName, String newName, JournalPage journal) {
		load();
		ClassInfo info = (ClassInfo)byName.remove(oldName);
		if (info != null) {
			info.setName(newName);
			byName.put(newName, info);
			save();
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Index rebuild (IndexBuilder)

	/**
	 * Starts rebuilding the indexes of a class (all classes when null) on a field (all fields
	 * when null): they are cleared and collect their changes until renameEntry. Returns the
	 * number of indexes.
	 */
	public int renameClass(String className, String fieldName) {
		load();
		int count = 0;
		for (int i = 0; i < classes.size(); i++) {
			ClassInfo info = (ClassInfo)classes.get(i);
			NodeTypes.IndexNode root = info.getSourceInfo();
			if (root != null && !info.isHidden()
					&& (className == null || className.equals(info.getClassName()))) {
				count += root.countMatches(fieldName, info);
			}
		}
		if (count > 0) {
			save();
		}
		return count;
	}

	/**
	 * Ends rebuilding the indexes started by renameClass(String, String).
	 */
	public void renameEntry(String className, String fieldName) {
		load();
		for (int i = 0; i < classes.size(); i++) {
			ClassInfo info = (ClassInfo)classes.get(i);
			NodeTypes.IndexNode root = info.getSourceInfo();
			if (root != null && !info.isHidden()
					&& (className == null || className.equals(info.getClassName()))) {
				root.flush(fieldName);
			}
		}
		save();
	}
}
