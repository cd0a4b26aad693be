package com.fenvedex;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Closes added data stores after a few idle rounds, unless they are removed first.
 */
public final class StoreCloser
		implements Runnable {

	private static Integer[] COUNTS;
	static {
		COUNTS = new Integer[] {new Integer(0), new Integer(1), new Integer(2), new Integer(3)};
	}

	private HashMap pending;

	public StoreCloser() {
		pending = new HashMap(16, 0.5f);
		Thread thread = new Thread(this, "ODB-StoreMgrCloser");
		// Daemon, so it never keeps the JVM alive; stores still pending at exit are not closed
		// here.
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void add(DataStore2 store) {
		// A store is closed on the fourth pass after its last add; re-adding resets the count.
		pending.put(store, COUNTS[3]);
		notify();
	}

	public synchronized void remove(DataStore2 store) {
		pending.remove(store);
	}

	/**
	 * Holds the lock except while waiting, so add and remove block while a store closes.
	 */
	public synchronized void run() {
		for (;;) {
			while (pending.isEmpty()) {
				// Suspend until new elements are added.
				try {wait();} catch (InterruptedException e) {}
			}
			Iterator iter = pending.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry e = (Map.Entry)iter.next();
				int i = ((Integer)e.getValue()).intValue();
				if (i == 0) {
					// Close store and remove it from pending list.
					 ((DataStore2)e.getKey()).close();
					 iter.remove();
				} else {
					// Decrease counter and continue.
					e.setValue(COUNTS[i - 1]);
				}
			}
			try {wait(500);} catch (InterruptedException e) {}
		}
	}

}
