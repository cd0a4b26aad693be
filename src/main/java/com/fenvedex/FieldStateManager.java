/*
 * Serves as the JDO state manager for one object entry and one field number. Every mediated field
 * write marks that field number dirty on the entry, then stores the new value straight into the
 * instance by reflection. Lifecycle queries answer as for a loaded, non-persistent,
 * non-transactional object with no identity or persistence manager. All get, replacing and
 * provided callbacks throw an internal exception. After dispose detaches the entry, writes still
 * store values but mark nothing dirty.
 */
package com.fenvedex;

import java.lang.reflect.Field;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * State manager that reports field modifications to an object entry and sets the fields by reflection.
 */
public final class FieldStateManager implements StateManager {

	private ObjectEntry entry;
	/**
	 * Fixed at construction, this is the only field number ever passed to the entry, whatever
	 * field a setter receives.
	 */
	private int fieldNumber;	// The field number being accessed
	/**
	 * Supplies the reflection Field for each field number the setters are given.
	 */
	private ManagedClassMeta meta;
	
	public FieldStateManager(ObjectEntry entry, int fieldNumber, ManagedClassMeta meta) {
		this.entry = entry;
		this.fieldNumber = fieldNumber;
		this.meta = meta;
	}

	/**
	 * Dropping the entry makes later makeDirty calls do nothing, while the setters can still write
	 * the instance.
	 */
	void dispose() {
		entry = null;
	}
	
	/**
	 * The field name is not used; the dirty mark goes to the constructor's field number.
	 */
	public void makeDirty(PersistenceCapable pc, String fieldName) {
		makeDirty();
	}

	/**
	 * The argument is ignored as well: each setter calls this with its own field number, yet the
	 * entry is told fieldNumber.
	 */
	public void makeDirty(int fieldNumber) {
		makeDirty();
	}
	
	private void makeDirty() {
		// The entry is null once dispose has run.
		if (entry != null) {
			entry.makeDirty(fieldNumber);
		}
	}
	
	/**
	 * Returning the proposed manager unchanged lets the instance switch to it.
	 */
	public StateManager replacingStateManager(PersistenceCapable pc, StateManager sm) {
		return sm;
	}

	public PersistenceManager getPersistenceManager(PersistenceCapable pc) {
		return null;
	}

	/**
	 * Every field counts as loaded, so no load is ever requested for any field number.
	 */
	public boolean isLoaded(PersistenceCapable pc, int fieldNumber) {
		return true;
	}

	public void preSerialize(PersistenceCapable pc) {
	}

	/**
	 * Under the JDO flag constants, -1 is READ_OK, letting enhanced code read fields directly
	 * while writes still come through the set methods.
	 */
	public byte replacingFlags(PersistenceCapable pc) {
		return -1;
	}

	/**
	 * No identity is exposed: both id queries return null.
	 */
	public Object getObjectId(PersistenceCapable pc) {
		return null;
	}

	public Object getTransactionalObjectId(PersistenceCapable pc) {
		return null;
	}

	public boolean isPersistent(PersistenceCapable pc) {
		return false;
	}

	public boolean isTransactional(PersistenceCapable pc) {
		return false;
	}

	public boolean isDirty(PersistenceCapable pc) {
		return false;
	}

	public boolean isNew(PersistenceCapable pc) {
		return false;
	}

	public boolean isDeleted(PersistenceCapable pc) {
		return false;
	}

	/**
	 * Each get method throws an internal exception, so field reads must not be routed to this
	 * manager.
	 */
	public boolean getBooleanField(PersistenceCapable pc, int field, boolean currentValue) {
		throw Logger.newInternalException();
	}

	public byte getByteField(PersistenceCapable pc, int field, byte currentValue) {
		throw Logger.newInternalException();
	}

	public char getCharField(PersistenceCapable pc, int field, char currentValue) {
		throw Logger.newInternalException();
	}

	public short getShortField(PersistenceCapable pc, int field, short currentValue) {
		throw Logger.newInternalException();
	}

	public int getIntField(PersistenceCapable pc, int field, int currentValue) {
		throw Logger.newInternalException();
	}

	public long getLongField(PersistenceCapable pc, int field, long currentValue) {
		throw Logger.newInternalException();
	}

	public float getFloatField(PersistenceCapable pc, int field, float currentValue) {
		throw Logger.newInternalException();
	}

	public double getDoubleField(PersistenceCapable pc, int field, double currentValue) {
		throw Logger.newInternalException();
	}

	public String getStringField(PersistenceCapable pc, int field, String currentValue) {
		throw Logger.newInternalException();
	}

	public Object getObjectField(PersistenceCapable pc, int field, Object currentValue) {
		throw Logger.newInternalException();
	}

	/**
	 * The dirty mark comes before the write. If the write fails with IllegalAccessException, the
	 * exception is swallowed: the entry stays marked dirty while the field keeps its old value.
	 * All ten setters follow the same order.
	 */
	public void setBooleanField(PersistenceCapable pc, int field, boolean currentValue, boolean newValue) {
		makeDirty(field);
		try {
			// Writing through java.lang.reflect.Field stores the value directly, without going
			// back through the enhanced setter that called this method.
			getReflectField(field).setBoolean(pc, newValue);
		}
		catch (IllegalAccessException e) {
		}
	}

	public void setByteField(PersistenceCapable pc, int field, byte currentValue, byte newValue) {
		makeDirty(field);
		try {
			getReflectField(field).setByte(pc, newValue);
		}
		catch (IllegalAccessException e) {
		}
	}

	public void setCharField(PersistenceCapable pc, int field, char currentValue, char newValue) {
		makeDirty(field);
		try {
			getReflectField(field).setChar(pc, newValue);
		}
		catch (IllegalAccessException e) {
		}
	}

	public void setShortField(PersistenceCapable pc, int field, short currentValue, short newValue) {
		makeDirty(field);
		try {
			getReflectField(field).setShort(pc, newValue);
		}
		catch (IllegalAccessException e) {
		}
	}

	public void setIntField(PersistenceCapable pc, int field, int currentValue, int newValue) {
		makeDirty(field);
		try {
			getReflectField(field).setInt(pc, newValue);
		}
		catch (IllegalAccessException e) {
		}
	}

	public void setLongField(PersistenceCapable pc, int field, long currentValue, long newValue) {
		makeDirty(field);
		try {
			getReflectField(field).setLong(pc, newValue);
		}
		catch (IllegalAccessException e) {
		}
	}

	public void setFloatField(PersistenceCapable pc, int field, float currentValue, float newValue) {
		makeDirty(field);
		try {
			getReflectField(field).setFloat(pc, newValue);
		}
		catch (IllegalAccessException e) {
		}
	}

	public void setDoubleField(PersistenceCapable pc, int field, double currentValue, double newValue) {
		makeDirty(field);
		try {
			getReflectField(field).setDouble(pc, newValue);
		}
		catch (IllegalAccessException e) {
		}
	}

	public void setStringField(PersistenceCapable pc, int field, String currentValue, String newValue) {
		makeDirty(field);
		try {
			// String and Object fields share the untyped Field.set.
			getReflectField(field).set(pc, newValue);
		}
		catch (IllegalAccessException e) {
		}
	}

	public void setObjectField(PersistenceCapable pc, int field, Object currentValue, Object newValue) {
		makeDirty(field);
		try {
			getReflectField(field).set(pc, newValue);
		}
		catch (IllegalAccessException e) {
		}
	}
	
	/**
	 * The field number indexes the metadata's field array directly, so a number outside it throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private Field getReflectField(int field) {
		return meta.getFields()[field].getReflectField();
	}

	/**
	 * Replacing callbacks throw because this manager never supplies field values to the instance.
	 */
	public boolean replacingBooleanField(PersistenceCapable pc, int field) {
		throw Logger.newInternalException();
	}

	public byte replacingByteField(PersistenceCapable pc, int field) {
		throw Logger.newInternalException();
	}

	public char replacingCharField(PersistenceCapable pc, int field) {
		throw Logger.newInternalException();
	}

	public short replacingShortField(PersistenceCapable pc, int field) {
		throw Logger.newInternalException();
	}

	public int replacingIntField(PersistenceCapable pc, int field) {
		throw Logger.newInternalException();
	}

	public long replacingLongField(PersistenceCapable pc, int field) {
		throw Logger.newInternalException();
	}

	public float replacingFloatField(PersistenceCapable pc, int field) {
		throw Logger.newInternalException();
	}

	public double replacingDoubleField(PersistenceCapable pc, int field) {
		throw Logger.newInternalException();
	}

	public String replacingStringField(PersistenceCapable pc, int field) {
		throw Logger.newInternalException();
	}

	public Object replacingObjectField(PersistenceCapable pc, int field) {
		throw Logger.newInternalException();
	}

	/**
	 * Provided callbacks also throw because this manager never asks the instance to hand over its
	 * fields.
	 */
	public void providedBooleanField(PersistenceCapable pc, int field, boolean newValue) {
		throw Logger.newInternalException();
	}

	public void providedByteField(PersistenceCapable pc, int field, byte newValue) {
		throw Logger.newInternalException();
	}

	public void providedCharField(PersistenceCapable pc, int field, char newValue) {
		throw Logger.newInternalException();
	}

	public void providedShortField(PersistenceCapable pc, int field, short newValue) {
		throw Logger.newInternalException();
	}

	public void providedIntField(PersistenceCapable pc, int field, int newValue) {
		throw Logger.newInternalException();
	}

	public void providedLongField(PersistenceCapable pc, int field, long newValue) {
		throw Logger.newInternalException();
	}

	public void providedFloatField(PersistenceCapable pc, int field, float newValue) {
		throw Logger.newInternalException();
	}

	public void providedDoubleField(PersistenceCapable pc, int field, double newValue) {
		throw Logger.newInternalException();
	}

	public void providedStringField(PersistenceCapable pc, int field, String newValue) {
		throw Logger.newInternalException();
	}

	public void providedObjectField(PersistenceCapable pc, int field, Object newValue) {
		throw Logger.newInternalException();
	}

	// JDO 2.0 members: objects carry no version and no detached state.
	public Object getVersion(PersistenceCapable pc) {
		return null;
	}

	/**
	 * Hands the detached state back unchanged, so the instance keeps whatever it already holds.
	 */
	public Object[] replacingDetachedState(javax.jdo.spi.Detachable pc, Object[] state) {
		return state;
	}
}
