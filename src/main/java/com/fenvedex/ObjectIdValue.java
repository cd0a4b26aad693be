package com.fenvedex;

/**
 * A value that holds an object ID and its state, kept encoded in a small buffer.
 */
public final class ObjectIdValue extends Value {

	private long objectId;
	private int depth;
	/**
	 * Holds the encoded ID and state, so writeValue() and getSize() need no re-encoding.
	 */
	private transient BinaryBuffer buffer = new BinaryBuffer(16);
	
	public int getTypeCode() {
		return 15;
	}
	
	public void set(Object object) {
		if(object == null) {
			super.set(object);
		} else {
			ObjectIdentity id = (ObjectIdentity)object;
			BinaryBuffer buffer = this.buffer;
			buffer.setPosition(0);
			buffer.writeLong(objectId = id.getObjectId());
			buffer.writeInt(depth = id.getState());
		}
	}
	
	public Object get() {
		return new ObjectIdentity(objectId, depth);
	}
	
	public void writeValue(BinaryBuffer buffer) {
		buffer.writeBytes(this.buffer.getBytes(), 0, this.buffer.getPosition());
	}
	
	public void readValue(BinaryBuffer buffer) {
		int start = buffer.getPosition();
		objectId = buffer.readLong();
		depth = buffer.readInt();
		BinaryBuffer buf = this.buffer;
		buf.setPosition(0);
		// The raw stored bytes are copied, so writeValue() reproduces the same encoding.
		buf.writeBytes(buffer.getBytes(), start, buffer.getPosition()-start);
	}
	
	public void skipValue(BinaryBuffer buffer) {
		// The ID is a variable-length number and the state a 4-byte int (writeLong, writeInt).
		buffer.skipNumber();
		buffer.skipInt();
	}
	
	public int getSize() {
		return buffer.getPosition();
	}
	
	public int compare(BinaryBuffer buffer2) {
		long objectId2 = buffer2.readLong();
		// Only the object ID is compared, so an entry matches whatever state it was stored with.
		buffer2.skipInt(); // skip state
		if(objectId < objectId2) {
			return -1;
		} else {
			return objectId == objectId2 ? 0 : 1;
		}
	}

}
