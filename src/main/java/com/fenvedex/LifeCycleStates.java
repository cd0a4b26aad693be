package com.fenvedex;

/**
 * The codes are consecutive from 0, and ObjectEntry compares them with >= and <, so their order
 * matters.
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
