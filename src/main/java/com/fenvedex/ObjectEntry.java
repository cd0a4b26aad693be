package com.fenvedex;

import com.fenvedex.jdo.PMF;

import java.lang.ref.Reference;

import javax.jdo.spi.PersistenceCapable;

/**
 * Root base class for entries of persistent instances.
 * Entries maintain system information on managed objects and store their states (or old states for updated objects).
 */
public abstract class ObjectEntry extends ObjectIdentity implements LifeCycleStates {

	DatabaseSession manager;
	Object value;
	byte stateCode;
	private Object snapshot;
	/**
	 * Cached and masked non-negative at setValue, so it stays usable after a soft reference is
	 * cleared. The identity table indexes by it.
	 */
	private int identityHash;
	/**
	 * Chain link for IdentityHashTable. hashNext chains ObjectIdHashTable, so an entry can sit in
	 * both tables at once.
	 */
	public ObjectEntry identityNext;
	public ObjectEntry hashNext;
	public ObjectEntry linkPrev;
	public ObjectEntry linkNext;

	/**
	 * Called by creator to initialize entry.
	 * 
	 * @param value a value to initialize entry with
	 * @param oid a persistent identity to initialize entry with
	 * @param stateCode the initial state code
	 * @param manager the manager the entry belongs to
	 * @param ic the info of the entry class
	 */
	public void initialize(Object value, long oid, int stateCode, DatabaseSession manager, ExpressionType ic) {
		
		// The state code must be set before setValue(), which chooses a strong or soft reference
		// by state.
		this.stateCode = (byte)stateCode;
		setValue(value);
		objectId = oid;
		this.manager = manager;
		setInfo(ic);
	}
	
	/**
	 * Reinitialize entry.
	 *
	 * @param oid a persistent identity to initialize entry with
	 * @param state the object identity state
	 * @param stateCode the state code
	 * @param manager the manager the entry belongs to
	 * @param ic the info of the entry class
	 */
	public final void reinitialize(long oid, int state, int stateCode, DatabaseSession manager, ExpressionType ic) {
		objectId = oid;
		this.stateCode = (byte)stateCode;
		this.state = state;
		this.manager = manager;
		setInfo(ic);
	}

	/**
	 * Restores persistent fields of the given instance from the internal stored field data.
	 * 
	 * @param instance the instance to restore from the serialized data
	 */
	abstract void restoreFields(Object instance);
	
	void onDeleted() {
	}
	
	public void clear() {
	}
	
	public final void setValue(Object value) {
		
		// Keep a strong reference in the NEW, TRANSIENT_NEW and DELETED_DIRTY states, a soft one otherwise
		if (stateCode != NEW && stateCode != TRANSIENT_NEW && stateCode != DELETED_DIRTY && !PMF.ms_isInJDOTCK) {
			// In JDO TCK mode the value is always held strongly.
			this.value = new SoftEntryRef(this, value);
		}
		else {
			this.value = value;
		}

		// Hashes the given object itself, even when it is wrapped in a soft reference.
		identityHash = System.identityHashCode(value) & 0x7FFFFFFF;
	}
	
	public final Object getValue() {
		
		final Object value = this.value;
		// A cleared soft reference yields null here.
		if (value instanceof Reference) {
			return ((Reference)value).get();
		}
		else {
			return value;
		}
	}

	public void setManager(DatabaseSession manager) {
		this.manager = manager;
	}
	
	public DatabaseSession getManager() {
		return manager;
	}

	/**
	 * Gets the (non negative) identity hash code of the value (allows fast hashing of value objects).
	 *  
	 * @return the identity hash
	 */
	public final int getIdentityHash() {
		return identityHash;
	}
	
	/**
	 * Returns the managed object (if any) even if the state of the managed object is HOLLOW or TRANSIENT.
	 * 
	 * @return the managed object or null if none
	 */
	public IManaged getManagedObject() {
		return null;
	}
		
	/**
	 * Sets the type info of the managed instance to the given type mapping information object.
	 * 
	 * @param info the new type mapping information for the managed object
	 */
	public abstract void setInfo(ExpressionType info);
	
	/**
	 * Gets the type mapping information of the managed object.
	 * 
	 * @return the type mapping information of the managed object
	 */
	public abstract ExpressionType getInfo();
	
	/**
	 * Gets the current detailed state code.
	 *  
	 * @return the state code describing the current entry state
	 */
	public final int getStateCode() {
		return stateCode;
	}
	
	public void transitionState(int stateCode) {

		this.stateCode = (byte)stateCode;
		
		// CLEAN drops the snapshot. NEW and TRANSIENT_NEW make the value strong. DELETED_DIRTY
		// makes it strong and calls onDeleted().
		switch (stateCode) {
			case CLEAN:
				snapshot = null;
				break;
			case DIRTY:
				break;
			case NEW:
			case TRANSIENT_NEW:
				unwrapValue();
				break;
			case DELETED:
				// DELETED restores the fields only if the value is still reachable. It then falls
				// through, with no break, to clear the snapshot and soften the value.
				final Object instance = getValue();
				if (instance != null) {
					restoreFields(instance);
				}
			case TRANSIENT:
			case TRANSIENT_DIRTY:
			case NEW_DELETED:
				snapshot = null;
				wrapValue();
				break;
			case DELETED_DIRTY:
				unwrapValue();
				onDeleted();
				break;
			default:
				throw Logger.newInternalException();
		}
	}
	
	final void setStateCode(int stateCode) {
		this.stateCode = (byte)stateCode;
	}
	
	private void wrapValue() {
		
		// Replace the strong reference by a soft one:
		if (!PMF.ms_isInJDOTCK) {
			// Does nothing for a null or already wrapped value.
			final Object value = this.value;
			if (value != null && !(value instanceof SoftEntryRef)) {
				this.value = new SoftEntryRef(this, value);
			}
		}
	}
	
	private void unwrapValue() {
		
		final Object value = this.value;
		if (value instanceof SoftEntryRef) {
			// If the referent was already collected, value becomes null.
			this.value = ((SoftEntryRef)value).get();
		}
	}
	
	public void saveSnapshot(boolean lock) {
		
		// Keep the current field data for a possible rollback
		snapshot = getInfo().readNullable(this, lock);
	}
	
	/**
	 * Rollback this instance (after making dirty and before commit).
	 */
	public void rollback() {
		
		// With a snapshot, the instance is rolled back in memory. Without one, the entry is
		// reloaded unless its state code is 0 (transient).
		if (snapshot != null) {

			// Rollback the instance if managed:
			final Object instance = getValue();
			getInfo().rollback(instance, snapshot);
		}
		else if (getStateCode() != 0) {
			manager.reloadEntry(this, null, -1, -1);
		}
	}
	
	/**
	 * Marks the given field of the managed object as modified.
	 * 
	 * @param fieldNumber the number of the modified field
	 */
	public abstract void makeDirty(int fieldNumber);
	
	public void makeReady(int fieldNumber) {
		manager.loadEntry(this, false);
	}
	
	public Object getObjectId(PersistenceCapable pc) {
		return manager.getObjectId(pc);
	}

	public Object getTransactionalObjectId(PersistenceCapable pc) {
		// The same identity as getObjectId: ids do not change within a transaction.
		return manager.getObjectId(pc);
	}

	protected byte getReplaceFlag() {
		
		// The returned values match the JDO flags READ_WRITE_OK (0), READ_OK (-1) and
		// LOAD_REQUIRED (1).
		switch (stateCode) {
			case HOLLOW:
			case DIRTY:
			case NEW:
			case TRANSIENT_NEW:
				return 0;
			case CLEAN:
			case TRANSIENT_DIRTY:
				return -1;
			case TRANSIENT:
			case DELETED:
			case DELETED_DIRTY:
			case NEW_DELETED:
				return 1;
			default:
				throw Logger.newInternalException();
		}
	}

	public boolean isPersistent(PersistenceCapable pc) {
		return stateCode >= NEW;
	}

	public boolean isTransactional(PersistenceCapable pc) {
		
		final byte code = stateCode;
		return code != HOLLOW && code != TRANSIENT && code != DELETED;
	}

	public boolean isDirty(PersistenceCapable pc) {
		
		switch (stateCode) {
			case HOLLOW:
			case CLEAN:
			case TRANSIENT:
			case TRANSIENT_DIRTY:
			case DELETED:
				return false;
			default:
				return true;
		}
	}

	public boolean isNew(PersistenceCapable pc) {
		final int stateCode = getStateCode();
		return stateCode == NEW || stateCode == NEW_DELETED;
	}

	public boolean isDeleted(PersistenceCapable pc) {
		// Only the last two codes qualify: DELETED_DIRTY and NEW_DELETED.
		return getStateCode() >= DELETED_DIRTY;
	}
}
