/*
 * Holds a reference to a persistent object with type code 13, either as the object itself or as
 * its id plus a state index. set takes the id from the JDO object id. loadValue fills in the id
 * and state from an ObjectIdentity and, given a type, checks it against the store's holder or
 * against the stored bytes. get then loads the object lazily through the store. Only the compact
 * id is written and ordered, while equality compares objects unless either side is identityOnly.
 * setStore must come before any call that reaches the store.
 */
package com.fenvedex;

import com.fenvedex.jdo.OID;

import javax.jdo.JDOHelper;

@SuppressWarnings("unchecked")
public final class RecordFields extends Value {
	private transient long objectId;
	private transient int stateIndex;
	private transient DatabaseSession store;
	private transient boolean loadedFromBytes;
	private transient BinaryBuffer buffer = new BinaryBuffer();
	private transient Object value;
	private transient int size;
	/** Represents only the object identity of the object. */
	boolean identityOnly;

	public int getTypeCode() {
		return 13;
	}

	public void set(Object value) {
		this.value = value;
		stateIndex = 0;
		loadedFromBytes = false;
		objectId = 0;
		size = -1;

		if (value != null) {
			Object oid = JDOHelper.getObjectId(value);
			// The JDO id is cast to OID; an object without one keeps objectId 0.
			if (oid != null) this.objectId = ((OID) oid).id;
		}
	}

	public void setStore(DatabaseSession store) {
		this.store = store;
	}

	/** Returns true if the loaded value is assignable to the given type */
	public boolean loadValue(ObjectIdentity builder, ExpressionType type) {
		objectId = builder.getObjectId();
		stateIndex = builder.getState();
		loadedFromBytes = false;
		value = null;
		size = -1;
		// With a null type no check is made, and value stays null so that get loads it later.
		if (type != null) {
			ObjectEntry holder = store.findHolder(objectId);
			if (holder != null) {
				if (!type.isAssignableFrom(holder.getInfo())) {
					return false;
				} else if (holder.getStateCode() != 7) {
					value = holder.getValue();
				} else {
					value = null;
				}
				loadedFromBytes = false;
			} else {
				loadBytes();
				BinaryBuffer buffer = this.buffer;
				// The leading compact long is skipped to reach the type id, and the position is
				// restored on success so get can hand over the buffer from its start.
				int offset = buffer.getPosition();
				buffer.skipCompactLong();
				if (!type.isAssignableFrom(buffer.readTypeId())) {
					return false;
				} else buffer.setPosition(offset);
			}
		}
		return true;
	}

	private void loadBytes() {
		DataStore2 dataStore = store.getDataStore();
		// Reads hold the data store's monitor, serializing them with any other code that
		// synchronizes on it.
		synchronized (dataStore) {
			byte[] bytes = dataStore.readObjectData(objectId, stateIndex, 0, store.getReadContext());
			buffer.setBytes(bytes);
		}
		loadedFromBytes = true;
	}
	
	public Object get() {
		// The loaded object is cached; the buffer is passed only when loadBytes filled it for the
		// same id.
		if (value == null && objectId != 0) {
			BinaryBuffer buffer = loadedFromBytes ? this.buffer : null;
			value = store.loadObject(objectId, stateIndex, buffer);
		}
		return value;
	}
	
	public boolean isNull() {
		// A value with an id but not yet loaded counts as non-null.
		return objectId == 0 && value == null;
	}
	
	public final void setObjectId(long objectId) {
		this.objectId = objectId;
		// size is reset because the compact length depends on the id; the state index is never
		// written, so setStateIndex leaves size alone.
		size = -1;
	}

	public final long getObjectId() {
		return objectId;
	}
	
	public final void setStateIndex(int stateIndex) {
		this.stateIndex = stateIndex;
	}
	
	public final int getStateIndex() {
		return stateIndex;
	}
	
	public boolean test(int op, Value value) {
		// Not Equal and Equal first
		if (op == 7) {
			return ! equalsValue(value);
		} else if (op == 6) {
			return equalsValue(value);
		} else if (isNull()) {
			switch (op) {
			case 6:
			case 11:
				return value.isNull();
			
			case 7:
			case 8:
				return value.isNull() == false;
				
			case 9:
				return true;
			
			case 10:
				return false;
				
			default:
				throw Logger.newInternalException();
			}
		} else {
			// The other value must be a RecordFields; only ids are compared, never the objects.
			long primitiveValue = ((RecordFields) value).objectId;
			switch (op) {
			case 8:
				return this.objectId < primitiveValue;
			
			case 9:
				return this.objectId <= primitiveValue;
				
			case 10:
				return this.objectId > primitiveValue;
			
			case 11:
				return this.objectId >= primitiveValue;
				
			default:
				throw Logger.newInternalException();
			}
		}		
	}
	
	private boolean equalsValue(Value value) {
		// && binds tighter than ||, so either side being identityOnly selects the comparison by
		// id.
		if (identityOnly || value instanceof RecordFields && ((RecordFields) value).identityOnly) {
			long id1 = this.objectId;
			long id2 = ((RecordFields) value).objectId;
			if (id1 == 0 && id2 == 0) {
				// Go on and compare values because both objectId are zero
			} else {
				// Compare only object ids
				return id1 == id2; 
			}
		}

		// get may load the object from the store here.
		if (get() == null) {
			return value.isNull();
		}  else {
			return this.value.equals(value.get());
		}
	}

	public void writeValue(BinaryBuffer buffer) {
		// Only the id is written; the state index and any loaded object are not.
		buffer.writeCompactLong(objectId);
	}

	public void readValue(BinaryBuffer buffer) {
		readLongFrom(buffer);
	}

	public void skipValue(BinaryBuffer buffer) {
		buffer.skipCompactLong();
	}

	public int getSize() {
		if (size < 0) {
			size = BinaryBuffer.getCompactLongSize(objectId);
		} return size;
	}

	public int compare(BinaryBuffer buffer) {
		long objectId = this.objectId;
		// Reading advances the buffer past the stored id.
		long primitiveValue = buffer.readCompactLong();
		if (objectId < primitiveValue) {
			return -1;
		} else if (objectId == primitiveValue) {
			return 0;
		} else {
			return 1;
		}
	}

	public void readLongFrom(BinaryBuffer buffer) {
		// The cached object is dropped so that get reloads it for the new id, and size becomes the
		// exact byte length read.
		value = null;
		stateIndex = 0;
		loadedFromBytes = false;
		int offset = buffer.getPosition();
		objectId = buffer.readCompactLong();
		size = buffer.getPosition() - offset;
	}
	
}
