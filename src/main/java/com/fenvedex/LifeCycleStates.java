package com.fenvedex;

/**
 * The codes are consecutive from 0, and ObjectEntry compares them with >= and <, so their order
 * matters. The names do not tell what the codes do: ObjectEntry, the state managers and
 * DatabaseSession treat them as 0 transient, 1 transient-clean, 2 transient-dirty, 3
 * persistent-new, 4 hollow, 5 persistent-clean, 6 persistent-dirty, 7
 * persistent-nontransactional, 8 persistent-deleted and 9 persistent-new-deleted.
 */
public interface LifeCycleStates {

	int HOLLOW = 0;
	int CLEAN = HOLLOW + 1;
	int DIRTY = CLEAN + 1;
	int NEW = DIRTY + 1;
	int TRANSIENT = NEW + 1;
	int TRANSIENT_DIRTY = TRANSIENT + 1;
	int TRANSIENT_NEW = TRANSIENT_DIRTY + 1;
	int DELETED = TRANSIENT_NEW + 1;
	int DELETED_DIRTY = DELETED + 1;
	int NEW_DELETED = DELETED_DIRTY + 1;
}
