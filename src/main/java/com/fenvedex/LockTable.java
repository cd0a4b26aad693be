package com.fenvedex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The object locks of one store. A lock is taken by an owner (a transaction id) in mode 1
 * (read, shared) or 2 (write, exclusive); the low 4 bits of a mode argument carry the mode. An
 * owner may lock the same object again, and may turn its read lock into a write lock when no
 * other owner holds a lock on the object. The caller synchronizes.
 */
public class LockTable {

	// Object id (Long) to its Lock.
	private final HashMap locks = new HashMap(256);

	// Owner (Long) to the ids (Long) of the objects it has locked.
	private final HashMap lockedByOwner = new HashMap(16);

	/**
	 * The locks of one object.
	 */
	private static final class Lock {
		// The owner of the write lock, when writeLocked.
		long writer;
		boolean writeLocked;
		// The owners (Long) that hold a read lock.
		HashSet readers = new HashSet(4);

		boolean isFree() {
			return !writeLocked && readers.isEmpty();
		}
	}

	/**
	 * @param storeId the id of the store whose objects are locked
	 */
	public LockTable(long storeId) {
	}

	/**
	 * Grants a lock of the mode in the low 4 bits (1 read, 2 write) on the object to the owner,
	 * or returns false when another owner's lock is in the way. Mode 0 asks for no lock.
	 */
	public boolean lock(long id, int mode, long owner) {
		mode &= 0xf;
		if (mode == 0) {
			return true;
		}
		Long key = new Long(id);
		Lock lock = (Lock)locks.get(key);
		if (lock == null) {
			lock = new Lock();
		}
		Long ownerKey = new Long(owner);
		if (lock.writeLocked && lock.writer != owner) {
			return false;
		}
		if (mode >= 2) {
			if (!lock.readers.isEmpty()
					&& !(lock.readers.size() == 1 && lock.readers.contains(ownerKey))) {
				return false;
			}
			lock.writeLocked = true;
			lock.writer = owner;
		} else if (!lock.writeLocked) {
			lock.readers.add(ownerKey);
		}
		locks.put(key, lock);
		HashSet ids = (HashSet)lockedByOwner.get(ownerKey);
		if (ids == null) {
			lockedByOwner.put(ownerKey, ids = new HashSet());
		}
		ids.add(key);
		return true;
	}

	/**
	 * Releases the owner's lock on the object: a write lock when the mode is 2, a read lock
	 * when it is 1, and both when the mode bits are 0.
	 */
	public void unlock(long id, int mode, long owner) {
		mode &= 0xf;
		Long key = new Long(id);
		Lock lock = (Lock)locks.get(key);
		if (lock == null) {
			return;
		}
		Long ownerKey = new Long(owner);
		if (mode != 1 && lock.writeLocked && lock.writer == owner) {
			lock.writeLocked = false;
		}
		if (mode != 2) {
			lock.readers.remove(ownerKey);
		}
		boolean holds = (lock.writeLocked && lock.writer == owner) || lock.readers.contains(ownerKey);
		if (!holds) {
			HashSet ids = (HashSet)lockedByOwner.get(ownerKey);
			if (ids != null) {
				ids.remove(key);
				if (ids.isEmpty()) {
					lockedByOwner.remove(ownerKey);
				}
			}
		}
		if (lock.isFree()) {
			locks.remove(key);
		}
	}

	/**
	 * Turns the owner's lock on the object into a write lock, taking one if it holds none.
	 * Returns false when another owner holds a lock on it.
	 */
	public boolean upgrade(long id, long owner) {
		return lock(id, 2, owner);
	}

	/**
	 * Releases every lock held by the owner (the protocol's "unlock all objects of owner").
	 */
	public void unlockAll(long owner) {
		Long ownerKey = new Long(owner);
		HashSet ids = (HashSet)lockedByOwner.remove(ownerKey);
		if (ids == null) {
			return;
		}
		for (Iterator i = ids.iterator(); i.hasNext();) {
			Long key = (Long)i.next();
			Lock lock = (Lock)locks.get(key);
			if (lock != null) {
				if (lock.writeLocked && lock.writer == owner) {
					lock.writeLocked = false;
				}
				lock.readers.remove(ownerKey);
				if (lock.isFree()) {
					locks.remove(key);
				}
			}
		}
	}

}
