package com.fenvedex;

/**
 * Base of ChangeLog: the bytes written for a list of objects, and a list of entries that mark
 * steps in those bytes. Each entry is the number of bytes written since the previous entry, its
 * kind, and for a reference (kind 3) the index of the referred object.
 */
public class ObjectLog {

	protected BinaryBuffer metaBuffer;

	protected ObjectIdentity[] objects = new ObjectIdentity[8];
	protected int objectCount;

	protected int[] entryKinds = new int[32];
	protected int entryCount;

	// The buffer position at the last entry; the logged bytes end there.
	private int lastPosition;

	public ObjectLog(BinaryBuffer buffer) {
		metaBuffer = buffer;
	}

	public void clear() {
		metaBuffer.setPosition(0);
		for (int i = objectCount; i-- > 0;) {
			objects[i] = null;
		}
		objectCount = 0;
		entryCount = 0;
		lastPosition = 0;
	}

	/**
	 * Adds an object to the log.
	 */
	public void addImpl(ObjectIdentity object) {
		if (objectCount >= objects.length) {
			objects = ArrayUtils.growReferenceArray(objects);
		}
		objects[objectCount++] = object;
	}

	public ObjectIdentity[] getObjects() {
		return objects;
	}

	/**
	 * Marks a step of the given kind at the current position of the buffer.
	 */
	public void markStep(int kind) {
		addEntry(kind);
	}

	/**
	 * Marks, at the current position of the buffer, an entry of the given kind that refers to
	 * the object with the given index.
	 */
	public void record(int kind, int index) {
		addEntry(kind);
		if (entryCount >= entryKinds.length) {
			entryKinds = ArrayUtils.growIntArray(entryKinds);
		}
		entryKinds[entryCount++] = index;
	}

	private void addEntry(int kind) {
		if (entryCount + 2 > entryKinds.length) {
			entryKinds = ArrayUtils.growIntArray(entryKinds);
		}
		int position = metaBuffer.getPosition();
		entryKinds[entryCount++] = position - lastPosition;
		entryKinds[entryCount++] = kind;
		lastPosition = position;
	}

	/**
	 * Writes the objects (id and state), the logged bytes and the entries; readState reads
	 * them back.
	 */
	public void writeState(BinaryBuffer out) {
		out.writeVarInt(objectCount);
		out.writeObjects(objects, objectCount);
		out.writeVarInt(lastPosition);
		out.writeBytes(metaBuffer.getBytes(), 0, lastPosition);
		out.writeVarInt(entryCount);
		for (int i = 0; i < entryCount; i++) {
			out.writeVarInt(entryKinds[i]);
		}
	}

	public void readState(BinaryBuffer in) {
		clear();
		objectCount = in.readVarInt();
		objects = in.readObjects(objects, objectCount);
		int size = in.readVarInt();
		metaBuffer.writeBytes(in.getBytes(), in.getPosition(), size);
		in.skip(size);
		lastPosition = size;
		int count = in.readVarInt();
		if (entryKinds.length < count) {
			entryKinds = new int[count + 32];
		}
		for (int i = 0; i < count; i++) {
			entryKinds[i] = in.readVarInt();
		}
		entryCount = count;
	}

	/**
	 * Reads the ids that the store gave the objects, one number per object in log order, after
	 * a count.
	 */
	public void resolveIds(BinaryBuffer in) {
		int count = in.readVarInt();
		for (int i = 0; i < count; i++) {
			objects[i].setObjectId(in.readLong());
		}
	}
}
