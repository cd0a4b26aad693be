/*
 * Acts as the JDO StateManager installed into each PersistenceCapable instance. The instance calls
 * isLoaded before reading a field and setXxxField on writes. It calls replacingXxxField when its
 * fields are filled, taking values from the session's pendingBuffer or from the stored serialized
 * record. It calls providedXxxField when its fields are written out, sending values to the
 * session's ObjectSerializer. Loaded and modified fields are tracked as bits 0–63 of two long
 * masks. Most entry points lock the persistence manager and bracket field replacement with the
 * session's pushObject and popObject. The session's current managed wrapper carries a value from
 * providedObjectField to replacingObjectField.
 */
package com.fenvedex;

import java.lang.reflect.Field;

import javax.jdo.JDODataStoreException;
import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * JDO state manager of a PersistenceCapable object. Loaded and modified fields
 * are tracked in bit masks (for the first 64 fields), and fields are lazily
 * read from the serialized form when they are accessed.
 */

public final class ObjectStateManager extends ObjectEntry implements StateManager {

	private ManagedClassMeta metadata;

	private byte[] serialized;

	/**
	 * Bit i set means field i already holds its value, and -1 marks every tracked field as loaded.
	 */
	private long loadedFields;

	/**
	 * Bit i set means field i was modified. Only bits up to 63 are ever set individually.
	 */
	private long dirtyFields;

	/**
	 * A new entry starts with every field marked loaded. State 3 also starts with every field
	 * marked dirty. The instance then gets this object as its state manager, and its flags are
	 * refreshed from the entry's state.
	 */
	public void initialize(Object next, long oid, int state, DatabaseSession session, ExpressionType info) {
		super.initialize(next, oid, state, session, info);
		loadedFields = -1;
		dirtyFields = (state == 3) ? -1 : 0;
		PersistenceCapable pbo = (PersistenceCapable) next;
		pbo.jdoReplaceStateManager(this);
		pbo.jdoReplaceFlags();
	}

	/**
	 * Marks the fields in the metadata's field mask as loaded, with none dirty.
	 */
	public void resetLoadedFields() {
		loadedFields = metadata.getFieldMask();
		dirtyFields = 0;
	}

	public ExpressionType getInfo() {
		return metadata;
	}

	public void setInfo(final ExpressionType info) {
		metadata = (ManagedClassMeta) info;
	}

	/**
	 * Drops the stored record and copies default fields into the instance. Both masks are cleared,
	 * so every tracked field is read lazily again.
	 */
	void restoreFields(final Object next) {
		serialized = null;
		metadata.copyDefaultFields(this, (PersistenceCapable) next);
		dirtyFields = loadedFields = 0;
	}

	void onDeleted() {
		serialized = null;
	}

	public void clear() {
		Object o;
		if ((o = getValue()) != null) {
			final PersistenceCapable pbo = (PersistenceCapable) o;
			// stateCode is cleared and the flags replaced while this is still the instance's state
			// manager; after jdoReplaceStateManager(null) the instance can no longer call back
			// here.
			stateCode = 0;
			pbo.jdoReplaceFlags();
			pbo.jdoReplaceStateManager(null);
		}
	}

	public void setSerialized(byte[] blob) {
		serialized = blob;
	}

	public byte[] getSerialized() {
		return serialized;
	}

	public boolean isDirtyField(int ix) {
		return (dirtyFields & (1L << ix)) != 0;
	}

	/**
	 * After the state changes, the instance's flags are refreshed so they follow the new state.
	 */
	public void transitionState(int newState) {
		super.transitionState(newState);
		final Object next;
		if ((next = getValue()) != null) {
			((PersistenceCapable) next).jdoReplaceFlags();
		}
	}

	public byte replacingFlags(PersistenceCapable pbo) {
		return getReplaceFlag();
	}

	/**
	 * Accepts whichever state manager the instance proposes. This lets
	 * jdoReplaceStateManager(null) in clear detach the instance.
	 */
	public StateManager replacingStateManager(PersistenceCapable pbo, StateManager sm) {
		return sm;
	}

	public PersistenceManager getPersistenceManager(PersistenceCapable pbo) {
		return manager.getPersistenceManager();
	}

	/**
	 * States 0–3 report the field loaded without reading. States 4 and 7 first load the entry, and
	 * states 8 and 9 (deleted) throw. After that, a tracked field whose bit is clear is read once
	 * through replaceField and its bit is set. For example, index 5 with loadedFields 0b100000
	 * skips the read. Fields above 63 are never read here.
	 */
	public boolean isLoaded(final PersistenceCapable pbo, final int index) {
		synchronized (manager.getPersistenceManager()) {
			switch (getStateCode()) {
				case 0:
				case 1:
				case 2:
				case 3:
					return true;
				case 4:
				case 7:
					manager.loadEntry(this, false);
					break;
				case 8:
				case 9:
					throw Logger.newUserException("Deleted object cannot be accessed", pbo);
				default:
					break;
			}
			if (index <= 63 && ((loadedFields >>> index & 1) == 0)) {
				try {
					manager.pushObject(pbo);
					replaceField(pbo, index);
					loadedFields |= 1L << index;
				} finally {
					manager.popObject();
				}
			}
			return true;
		}
	}

	/**
	 * Calls jdoReplaceField(). On a ClassCastException the failure is logged and
	 * the call is retried once without pending or serialized input.
	 */
	public void replaceField(PersistenceCapable pbo, int index) {
		try {
			pbo.jdoReplaceField(index);
		} catch (final ClassCastException t) {
			Logger.getRoot().logFatal(t);
			final byte[] saved = serialized;
			try {
				// With both sources cleared, the replacing methods return their defaults (false, 0
				// or null) instead of failing on the record again. The saved record is restored
				// afterwards.
				manager.pendingBuffer = null;
				serialized = null;
				pbo.jdoReplaceField(index);
			} finally {
				serialized = saved;
			}
		}
	}

	/**
	 * Field names the metadata does not know (negative numbers) are ignored.
	 */
	public void makeDirty(PersistenceCapable pbo, String fieldName) {
		final int index = metadata.getFieldNumber(fieldName);
		if (index >= 0) {
			makeDirty(index);
		}
	}

	public boolean isDirty(String fieldName) {
		final int index = metadata.getFieldNumber(fieldName);
		// Outside state 6 every field is reported clean.
		if (stateCode == 6 && index >= 0) {
			// Fields above 63 have no dirty bit and are reported dirty whenever stateCode is 6.
			return (index > 63) || isDirtyField(index);
		}
		return false;
	}

	/**
	 * In state 6 only the dirty bit is set. Otherwise the session makes the entry dirty, and if
	 * that moves it to state 6, the field is loaded before being marked. A JDODataStoreException
	 * while loading still counts the field as loaded. A negative index marks every loaded field
	 * dirty.
	 */
	public void makeDirty(final int index) {
		if (stateCode == 6) {
			markDirtyField(index);
		} else {
			synchronized (manager.getPersistenceManager()) {
				try {
					manager.makeDirty(this);
				} catch (final RuntimeException e) {
					throw Logger.onError(e);
				}
				if (stateCode == 6) {
					if (index >= 0) {
						try {
							isLoaded((PersistenceCapable) getValue(), index);
						} catch (final JDODataStoreException e2) {
							loadedFields |= 1L << index;
						}
					}
					markDirtyField(index);
				}
			}
		}
	}

	/**
	 * Example: index 2 gives mask 0b100, which is added to both masks. A negative index copies the
	 * loaded mask into the dirty mask, and indexes above 63 change nothing.
	 */
	private void markDirtyField(final int index) {
		if (index < 0) {
			dirtyFields = loadedFields;
		} else if (index <= 63) {
			final long mask = 1L << index;
			dirtyFields = dirtyFields | mask;
			loadedFields = loadedFields | mask;
		}
	}

	/**
	 * When the persistence manager is still open, the entry and all its unloaded fields are loaded
	 * before the instance is serialized.
	 */
	public void preSerialize(PersistenceCapable pbo) {
		final PersistenceManager pm = manager.getPersistenceManager();
		synchronized (pm) {
			if (!pm.isClosed()) {
				manager.loadEntry(this, false);
				loadUnloadedFields(pbo);
			}
		}
	}

	/**
	 * Reads each field whose bit is clear, from the highest index down, over at most 64 fields.
	 * Example: three fields with loadedFields 0b010 read field 2 and then field 0. Afterwards
	 * every field is marked loaded.
	 */
	public void loadUnloadedFields(final PersistenceCapable pbo) {
		synchronized (manager.getPersistenceManager()) {
			long fields = loadedFields;
			int maxFields = metadata.getFields().length;
			if (maxFields > 64) {
				maxFields = 64;
			}
			try {
				manager.pushObject(pbo);
				for (int index = maxFields; index-- > 0;) {
					if (((fields >>> index) & 1) == 0) {
						replaceField(pbo, index);
					}
				}
			} finally {
				manager.popObject();
			}
			loadedFields = -1;
		}
	}

	/**
	 * Each getXxxField method in this group throws an internal exception whenever it is called.
	 */
	public boolean getBooleanField(final PersistenceCapable pbo, final int fieldNumber, final boolean originalValue) {
		throw Logger.newInternalException();
	}

	public byte getByteField(final PersistenceCapable pbo, final int fieldNumber, final byte originalValue) {
		throw Logger.newInternalException();
	}

	public char getCharField(final PersistenceCapable pbo, final int fieldNumber, final char originalValue) {
		throw Logger.newInternalException();
	}

	public short getShortField(final PersistenceCapable pbo, final int fieldNumber, final short originalValue) {
		throw Logger.newInternalException();
	}

	public int getIntField(final PersistenceCapable pbo, final int fieldNumber, final int originalValue) {
		throw Logger.newInternalException();
	}

	public long getLongField(final PersistenceCapable pbo, final int fieldNumber, final long originalValue) {
		throw Logger.newInternalException();
	}

	public float getFloatField(final PersistenceCapable pbo, final int fieldNumber, final float originalValue) {
		throw Logger.newInternalException();
	}

	public double getDoubleField(final PersistenceCapable pbo, final int fieldNumber, final double originalValue) {
		throw Logger.newInternalException();
	}

	public String getStringField(final PersistenceCapable pbo, final int fieldNumber, final String originalValue) {
		throw Logger.newInternalException();
	}

	public Object getObjectField(final PersistenceCapable pbo, final int fieldNumber, final Object originalValue) {
		throw Logger.newInternalException();
	}

	/**
	 * In each setter, an unchanged value returns without marking anything. Otherwise the field is
	 * made dirty first, which may load it, and the new value is then stored into the instance by
	 * reflection.
	 */
	public void setBooleanField(final PersistenceCapable pbo, final int fieldNumber, final boolean originalValue, final boolean currentValue) {
		if (originalValue == currentValue) {
			return;
		}
		makeDirty(fieldNumber);
		try {
			final Field field = getReflectField(fieldNumber);
			field.setBoolean(pbo, currentValue);
		} catch (final IllegalAccessException e) {
		}
	}

	public void setByteField(final PersistenceCapable pbo, final int fieldNumber, final byte originalValue, final byte currentValue) {
		if (originalValue == currentValue) {
			return;
		}
		makeDirty(fieldNumber);
		try {
			final Field field = getReflectField(fieldNumber);
			field.setByte(pbo, currentValue);
		} catch (final IllegalAccessException e) {
		}
	}

	public void setCharField(final PersistenceCapable pbo, final int fieldNumber, final char originalValue, final char currentValue) {
		if (originalValue == currentValue) {
			return;
		}
		makeDirty(fieldNumber);
		try {
			final Field field = getReflectField(fieldNumber);
			field.setChar(pbo, currentValue);
		} catch (final IllegalAccessException e) {
		}
	}

	public void setShortField(final PersistenceCapable pbo, final int fieldNumber, final short originalValue, final short currentValue) {
		if (originalValue == currentValue) {
			return;
		}
		makeDirty(fieldNumber);
		try {
			final Field field = getReflectField(fieldNumber);
			field.setShort(pbo, currentValue);
		} catch (final IllegalAccessException e) {
		}
	}

	public void setIntField(final PersistenceCapable pbo, final int fieldNumber, final int originalValue, final int currentValue) {
		if (originalValue == currentValue) {
			return;
		}
		makeDirty(fieldNumber);
		try {
			final Field field = getReflectField(fieldNumber);
			field.setInt(pbo, currentValue);
		} catch (final IllegalAccessException e) {
		}
	}

	public void setLongField(final PersistenceCapable pbo, final int fieldNumber, final long originalValue, final long currentValue) {
		if (originalValue == currentValue) {
			return;
		}
		makeDirty(fieldNumber);
		try {
			final Field field = getReflectField(fieldNumber);
			field.setLong(pbo, currentValue);
		} catch (final IllegalAccessException e) {
		}
	}

	public void setFloatField(final PersistenceCapable pbo, final int fieldNumber, final float originalValue, final float currentValue) {
		if (originalValue == currentValue) {
			return;
		}
		makeDirty(fieldNumber);
		try {
			final Field field = getReflectField(fieldNumber);
			field.setFloat(pbo, currentValue);
		} catch (final IllegalAccessException e) {
		}
	}

	public void setDoubleField(final PersistenceCapable pbo, final int fieldNumber, final double originalValue, final double currentValue) {
		if (originalValue == currentValue) {
			return;
		}
		makeDirty(fieldNumber);
		try {
			final Field field = getReflectField(fieldNumber);
			field.setDouble(pbo, currentValue);
		} catch (final IllegalAccessException e) {
		}
	}

	/**
	 * The two values are compared with ==, so an equal but distinct string still marks the field
	 * dirty.
	 */
	public void setStringField(final PersistenceCapable pbo, final int fieldNumber, final String originalValue, final String currentValue) {
		if (originalValue == currentValue) {
			return;
		}
		makeDirty(fieldNumber);
		try {
			final Field field = getReflectField(fieldNumber);
			field.set(pbo, currentValue);
		} catch (final IllegalAccessException e) {
		}
	}

	public void setObjectField(final PersistenceCapable pbo, final int fieldNumber, final Object originalValue, final Object currentValue) {
		if (originalValue == currentValue) {
			return;
		}
		makeDirty(fieldNumber);
		try {
			final Field field = getReflectField(fieldNumber);
			field.set(pbo, currentValue);
		} catch (final IllegalAccessException e) {
		}
	}

	/**
	 * Looks up the reflective Field for a field number from the metadata's field table.
	 */
	private Field getReflectField(final int fieldNumber) {
		return metadata.getFields()[fieldNumber].getReflectField();
	}

	/**
	 * Each replacing method reads sequentially from the session's pendingBuffer when one is set.
	 * Otherwise it reads from the stored record for this field number, and with neither it returns
	 * the type's default.
	 */
	public boolean replacingBooleanField(final PersistenceCapable pbo, final int fieldNumber) {
		final BinaryBuffer in;
		if ((in = manager.pendingBuffer) != null) {
			return in.readBoolean();
		}
		if (serialized != null) {
			return openFieldReader(fieldNumber).readBoolean();
		}
		return false;
	}

	public byte replacingByteField(final PersistenceCapable pbo, final int fieldNumber) {
		final BinaryBuffer in;
		if ((in = manager.pendingBuffer) != null) {
			return in.readByte();
		}
		if (serialized != null) {
			return openFieldReader(fieldNumber).readByte();
		}
		return 0;
	}

	public char replacingCharField(final PersistenceCapable pbo, final int fieldNumber) {
		final BinaryBuffer in;
		if ((in = manager.pendingBuffer) != null) {
			return in.readChar();
		}
		if (serialized != null) {
			return openFieldReader(fieldNumber).readChar();
		}
		return 0;
	}

	public short replacingShortField(final PersistenceCapable pbo, final int fieldNumber) {
		final BinaryBuffer in;
		if ((in = manager.pendingBuffer) != null) {
			return (short) in.readShort();
		}
		if (serialized != null) {
			return (short) openFieldReader(fieldNumber).readShort();
		}
		return 0;
	}

	public int replacingIntField(final PersistenceCapable pbo, final int fieldNumber) {
		final BinaryBuffer in;
		if ((in = manager.pendingBuffer) != null) {
			return in.readIntValue();
		}
		if (serialized != null) {
			return openFieldReader(fieldNumber).readIntValue();
		}
		return 0;
	}

	public long replacingLongField(final PersistenceCapable pbo, final int fieldNumber) {
		final BinaryBuffer in;
		if ((in = manager.pendingBuffer) != null) {
			return in.readLongValue();
		}
		if (serialized != null) {
			return openFieldReader(fieldNumber).readLongValue();
		}
		return 0;
	}

	public float replacingFloatField(final PersistenceCapable pbo, final int fieldNumber) {
		final BinaryBuffer in;
		if ((in = manager.pendingBuffer) != null) {
			return in.readFloat();
		}
		if (serialized != null) {
			return openFieldReader(fieldNumber).readFloat();
		}
		return 0;
	}

	public double replacingDoubleField(final PersistenceCapable pbo, final int fieldNumber) {
		final BinaryBuffer in;
		if ((in = manager.pendingBuffer) != null) {
			return in.readDouble();
		}
		if (serialized != null) {
			return openFieldReader(fieldNumber).readDouble();
		}
		return 0;
	}

	public String replacingStringField(final PersistenceCapable pbo, final int fieldNumber) {
		final BinaryBuffer in;
		if ((in = manager.pendingBuffer) != null) {
			return in.readString();
		}
		if (serialized != null) {
			return openFieldReader(fieldNumber).readString();
		}
		return null;
	}

	/**
	 * If the session holds a current managed wrapper, set by providedObjectField, that wrapper
	 * becomes the field value. Otherwise the instance's class loader is installed on the store
	 * while the field is decoded, and the previous loader is restored in finally. pendingBuffer is
	 * cleared before reading so that nested reads do not consume it.
	 */
	public Object replacingObjectField(final PersistenceCapable pbo, final int fieldNumber) {
		final DatabaseSession session = manager;
		IManaged mo;
		if ((mo = session.getCurrentManaged()) != null) {
			return mo;
		}
		final ClassRegistry store = getInfo().getStore();
		ClassLoader classLoader = store.setOverrideLoader(pbo.getClass().getClassLoader());
		try {
			BinaryBuffer in = session.pendingBuffer;
			session.pendingBuffer = null;
			if (in == null) {
				if (serialized == null) {
					return null;
				}
				in = openFieldReader(fieldNumber);
			}
			return session.resolveField(in, this, fieldNumber);
		} finally {
			store.setOverrideLoader(classLoader);
		}
	}

	/**
	 * Each call wraps the stored record anew and passes it, with fieldNumber, to the metadata's
	 * writeFieldsUpTo. The buffer that comes back is read for one value.
	 */
	private BinaryBuffer openFieldReader(final int fieldNumber) {
		return metadata.writeFieldsUpTo(manager.wrapBuffer(serialized), fieldNumber);
	}

	/**
	 * Each providedXxxField method appends its value to the session's ObjectSerializer in the
	 * order the instance provides fields.
	 */
	public void providedBooleanField(final PersistenceCapable pbo, final int fieldNumber, final boolean currentValue) {
		getStateWriter().writeBoolean(currentValue);
	}

	public void providedByteField(final PersistenceCapable pbo, final int fieldNumber, final byte currentValue) {
		getStateWriter().writeByte(currentValue);
	}

	public void providedCharField(PersistenceCapable pbo, int fieldNumber, char currentValue) {
		getStateWriter().writeChar(currentValue);
	}

	public void providedShortField(final PersistenceCapable pbo, final int fieldNumber, final short currentValue) {
		getStateWriter().writeShort(currentValue);
	}

	public void providedIntField(final PersistenceCapable pbo, final int fieldNumber, final int currentValue) {
		getStateWriter().writeIntValue(currentValue);
	}

	public void providedLongField(final PersistenceCapable pbo, final int fieldNumber, final long currentValue) {
		getStateWriter().writeLongValue(currentValue);
	}

	public void providedFloatField(final PersistenceCapable pbo, final int fieldNumber, final float currentValue) {
		getStateWriter().writeFloat(currentValue);
	}

	public void providedDoubleField(final PersistenceCapable pbo, final int fieldNumber, final double currentValue) {
		getStateWriter().writeDouble(currentValue);
	}

	public void providedStringField(final PersistenceCapable pbo, final int fieldNumber, String currentValue) {
		// A null string fails in an exception-group field and is written as "" in a default-group
		// field. In any other field the null is written as is.
		if (currentValue == null) {
			final WriteContext fd = metadata.getFields()[fieldNumber];
			if (fd.isExceptionGroup())
				throw Logger.newUserException("Illegal null value in field '" + fd.getName() + "'");
			else if (fd.isDefaultGroup()) {
				currentValue = "";
			}
		}
		getStateWriter().writeString(currentValue);
	}

	/**
	 * When writeField returns a wrapper, the field is replaced again so the instance holds that
	 * wrapper. The wrapper is parked as the session's current managed object, which
	 * replacingObjectField returns, and it is cleared in finally.
	 */
	public void providedObjectField(final PersistenceCapable pbo, final int fieldNumber, final Object currentValue) {
		final Object o = getStateWriter().writeField(currentValue, metadata, fieldNumber);
		if (o != null) {
			final DatabaseSession session = manager;
			session.setCurrentManaged((IManaged) o);
			try {
				session.pushObject(pbo);
				replaceField(pbo, fieldNumber);
			} finally {
				session.setCurrentManaged(null);
				session.popObject();
			}
		}
	}

	private ObjectSerializer getStateWriter() {
		return manager.getStateWriter();
	}

	// JDO 2.0 members: objects carry no version and no detached state.
	public Object getVersion(PersistenceCapable pc) {
		return null;
	}

	public Object[] replacingDetachedState(javax.jdo.spi.Detachable pc, Object[] state) {
		return state;
	}
}
