package com.fenvedex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The stored information about one class, kept in the class catalogue (BlobPage): its id and
 * name, its superclass, the size of its class record, its extent (a LeafNode tree of the ids of
 * its instances, for classes that require one) and the root of its field index definitions. It
 * keeps the extent and the indexes up to date as objects are stored, changed and deleted.
 */
public class ClassInfo {

	private final BlobPage catalogue;

	private int classId;
	private String className;
	private int superId;
	// True when the class requires an extent (its instances are listed).
	private boolean requiresExtent;
	// True once the class was removed from the schema.
	private boolean hidden;
	private int dataSize;
	// The id of the root page of the extent tree, or 0.
	private int extentRoot;
	private NodeTypes.IndexNode indexRoot;

	// The number of instances, or -1 until counted.
	private long instanceCount = -1;

	ClassInfo(BlobPage catalogue) {
		this.catalogue = catalogue;
	}

	// ---------------------------------------------------------------------------------------------
	// Catalogue

	public int getClassId() {
		return classId;
	}

	public String getClassName() {
		return className;
	}

	/**
	 * The size of the class record.
	 */
	public int getDataSize() {
		return dataSize;
	}

	int getSuperId() {
		return superId;
	}

	/**
	 * True when the class requires an extent, so its instances can be iterated.
	 */
	public boolean isPersistent() {
		return requiresExtent;
	}

	/**
	 * True once the class was removed from the schema.
	 */
	public boolean isHidden() {
		return hidden;
	}

	/**
	 * All the classes that extend this class, directly or not.
	 */
	public ClassInfo[] getSubclasses() {
		return catalogue.getSubclasses(this);
	}

	/**
	 * The store of the class.
	 */
	public DataStore getDatabase() {
		return catalogue.getDatabase();
	}

	/**
	 * The root of the field index definitions of the class, or null.
	 */
	public NodeTypes.IndexNode getSourceInfo() {
		return indexRoot;
	}

	/**
	 * The state of an index defined now: 1 (not maintained until it is rebuilt) when instances
	 * exist already, else 0.
	 */
	public long getIndexState() {
		return getInstanceCount() > 0 ? 1 : 0;
	}

	void setName(String name) {
		className = name;
	}

	void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * Takes the description of the class from its class record (ManagedClassMeta.writeMetadata),
	 * which starts at the offset, and defines the indexes it names.
	 */
	void define(ObjectIdentity meta, byte[] bytes, int offset) {
		BinaryBuffer record = new BinaryBuffer(bytes, offset);
		record.skipLong();
		classId = record.readInt();
		superId = record.readInt();
		ClassInfo replaced = catalogue.getClassInfo(record.readVarInt() << 4);
		className = record.readString();
		record.skipString();
		record.skipString();
		record.readBoolean();
		requiresExtent = record.readBoolean();
		for (int count = record.readVarInt(); count-- > 0;) {
			new WriteContext(0, record, null);
		}
		record.readIntArray();
		record.readVarInt();
		record.readIntArray();
		record.readBytes();
		record.readLong();
		record.readBoolean();
		String[] indexNames = record.readStringArray();
		record.skip(8);
		dataSize = record.getPosition() - offset;
		hidden = false;
		// A new version of a stored class (its record names the version it replaces, else it
		// replaces the class of its name, as a class that two clients defined anew, one commit
		// after the other) takes over that version's extent, so the extent lists the objects of
		// every version under one name, as the extent builder keeps it; the replaced version
		// leaves the list of classes.
		if (replaced == null) {
			replaced = catalogue.getClassInfo(className);
		}
		if (replaced != null && replaced != this && extentRoot == 0) {
			extentRoot = replaced.extentRoot;
			instanceCount = replaced.instanceCount;
			replaced.extentRoot = 0;
			replaced.instanceCount = 0;
			replaced.hidden = true;
		}

		NodeTypes.CompositeIndexNode previous = indexRoot instanceof NodeTypes.CompositeIndexNode
				? (NodeTypes.CompositeIndexNode)indexRoot : null;
		if (indexNames == null || indexNames.length == 0) {
			indexRoot = null;
		} else {
			if (!(meta instanceof ManagedClassMeta)) {
				// A record read off the wire (on a server, a replica): its scheme, and there its
				// class, are built from the stored record, which the catalogue gives from now on.
				catalogue.list(this);
			}
			ManagedClassMeta managed = meta instanceof ManagedClassMeta ? (ManagedClassMeta)meta
					: (ManagedClassMeta)getDatabase().getSchema().getSchemeById(classId << 4);
			indexRoot = NodeTypes.CompositeIndexNode.build(new ArrayList(Arrays.asList(indexNames)),
					managed, previous, this);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Extent

	/**
	 * Returns the ids of the instances of the class (a new set, which the caller may close), or
	 * null when the class requires no extent.
	 */
	public LongSet getExtent() {
		if (!requiresExtent) {
			return null;
		}
		LongSet set = new LongSet(true, false);
		if (extentRoot != 0) {
			try {
				getExtentTree().addRoots(set, getDatabase(), null);
			} catch (IOException ex) {
				throw Logger.newDataStoreException("Failed to read the extent of " + className, ex);
			}
		}
		return set;
	}

	public long getInstanceCount() {
		if (instanceCount < 0) {
			LongSet extent = getExtent();
			instanceCount = extent == null ? 0 : extent.getSize();
		}
		return instanceCount;
	}

	private LeafNode getExtentTree() {
		return (LeafNode)catalogue.getStore().getPage(extentRoot);
	}

	/**
	 * Returns the extent tree, creating it on first use.
	 */
	private LeafNode openExtentTree() {
		if (extentRoot == 0) {
			LeafNode root = (LeafNode)catalogue.getStore().newPage(6);
			extentRoot = root.getPageId();
			catalogue.save();
			return root;
		}
		return getExtentTree();
	}

	/**
	 * Replaces the extent with the given ids and stores it.
	 */
	public void setExtent(LongSet ids, DataStore database) {
		synchronized (database) {
			LeafNode root = openExtentTree();
			root.clear();
			ObjectIdentity identity = new ObjectIdentity();
			IdCursor cursor = ids.iterator();
			long count = 0;
			for (long id; (id = cursor.nextId()) > 0;) {
				identity.setObjectId(id);
				root.insert(identity);
				count++;
			}
			instanceCount = count;
			database.flushCaches();
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Changes of instances (the stream is at the fields of the record, after its type header)

	/**
	 * A new instance was stored: it joins the extent and the indexes.
	 */
	public void loadFields(ObjectIdentity object, BinaryBuffer stream, int typeId) {
		long id = object.getObjectId();
		if (requiresExtent) {
			openExtentTree().insert(new ObjectIdentity(id, 0));
			if (instanceCount >= 0) {
				instanceCount++;
			}
		}
		if (indexRoot != null) {
			indexRoot.load(id, stream, typeId, 1);
		}
	}

	/**
	 * An instance was changed: its old index entries are replaced by the new ones.
	 */
	public void updateFields(ObjectIdentity object, BinaryBuffer oldStream, int oldTypeId,
			BinaryBuffer newStream, int newTypeId) {
		if (indexRoot != null) {
			long id = object.getObjectId();
			indexRoot.load(id, oldStream, oldTypeId, 2);
			indexRoot.load(id, newStream, newTypeId, 1);
		}
	}

	/**
	 * An instance was deleted: it leaves the extent and the indexes.
	 */
	public void writeFields(ObjectIdentity object, BinaryBuffer stream, int typeId) {
		long id = object.getObjectId();
		if (indexRoot != null) {
			indexRoot.load(id, stream, typeId, 2);
		}
		if (extentRoot != 0) {
			getExtentTree().remove(new ObjectIdentity(id, 0));
			if (instanceCount > 0) {
				instanceCount--;
			}
		}
	}

	/**
	 * An instance is passed to the indexes being rebuilt.
	 */
	public void applyUpdate(long id, BinaryBuffer stream, int typeId) {
		if (indexRoot != null) {
			indexRoot.load(id, stream, typeId, 3);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Stored form

	void write(BinaryBuffer out) {
		out.writeVarInt(classId);
		out.writeString(className);
		out.writeVarInt(superId);
		out.writeBoolean(requiresExtent);
		out.writeBoolean(hidden);
		out.writeVarInt(dataSize);
		out.writeInt(extentRoot);
		if (indexRoot != null) {
			indexRoot.write(out);
		} else {
			out.writeByte(NodeTypes.END_TYPE);
		}
	}

	void read(BinaryBuffer in) {
		classId = in.readVarInt();
		className = in.readString();
		superId = in.readVarInt();
		requiresExtent = in.readBoolean();
		hidden = in.readBoolean();
		dataSize = in.readVarInt();
		extentRoot = in.readInt();
		indexRoot = NodeTypes.readMember(in, this);
	}
}
