/*
 * Rebuilds class extents by scanning every page under the store monitor. For pages of type 9 or
 * 10, visitIndexes calls addObject for each stored object. addObject groups locations into a
 * LongSet per class and writes each location pair into the object locator. After the scan,
 * commitExtents installs each collected set as that class's extent. A null className rebuilds all
 * classes; otherwise only the named class is collected.
 */
package com.fenvedex;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jdo.JDODataStoreException;

/**
 * A recovery tool that re-creates class extents.
 */
public final class ExtentBuilder extends BackgroundTask {

	protected DataStore database;
	protected ClassRegistry classes;

	protected PageLocator extentStore;

	private String className;
	/**
	 * Maps class name to either a LongSet being filled or an empty-string marker for a skipped
	 * class, so the decision is made once per name.
	 */
	private HashMap extentsByClass = new HashMap(41, 0.5f);
	/**
	 * Caches the same per-class value by class id, so the schema is consulted only the first time
	 * an id appears. Ids that share a class name share one set.
	 */
	private IntCache extentsByClassId = new IntCache(101, 0.5f);

	public ExtentBuilder(DataStore database, String className) {
		this.database = database;
		this.classes = database.getSchema();
		this.className = className;
		extentStore = this.database.getObjectLocator();
	}

	/**
	 * Scans all the pages and collects the objects of each class.
	 */
	public void execute() throws Throwable {

		if (className == null) {
			addMessage("Rebuilding extents of all classes");
		} else {
			addMessage("Rebuilding extent of " + className);
		}

		PageStore storage = database.getStorage();
		ReferenceScanner scanner = new ReferenceScanner(storage);
		int total = storage.getPageCount();

		addMessage("Starting scanning the database");
		// The pages are read, and the location index repaired, under the store monitor, as
		// commits write them under it. Every 100 pages, wait(1) briefly releases the monitor.
		synchronized (database) {
			int count = 0;
			PageRecord page;
			while ((page = scanner.next()) != null) {

				checkInterrupted();

				int type = page.getType();
				if (type == 9 || type == 10) {
					((PageOps)page).visitIndexes(this);
				}

				if (++count % 100 == 0) {
					int percent = page.getPageId() * 100 / total;
					setMessage("Database scanning  - " + percent + "% completed");
					database.wait(1);
				}
			}
		}

		setMessage("Database scanning completed");

		commitExtents();

		addMessage("Rebuilding completed");
	}

	/**
	 * Both locations go into the class's set and into the locator. An existing locator entry is
	 * updated; when setLocation throws JDODataStoreException, a new entry is inserted instead.
	 */
	public void addObject(int classId, long location, int oldLocation) {
		Object extent = extentsByClassId.get(classId);
		if (extent instanceof LongSet) {
			((LongSet)extent).add(location, oldLocation);
			try {
				extentStore.setLocation(location, oldLocation);
			} catch (JDODataStoreException notFound) {
				extentStore.insert(location, oldLocation);
			}
		} else if (extent == null) {
			ManagedClassMeta meta = (ManagedClassMeta)classes.getSchemeById(classId);
			String className = meta.getClassName();
			extent = extentsByClass.get(className);
			if (extent == null) {
				// A set is created only for a detachable class that matches the requested
				// className, or for any detachable class when className is null. Every other class
				// gets the marker, and its objects are ignored.
				extentsByClass.put(className, extent = (meta.isDetachable() && (this.className == null || this.className.equals(className)) ? new LongSet(true, true) : ""));
			}
			extentsByClassId.put(classId, extent);
			if (extent instanceof LongSet) {
				((LongSet)extent).add(location, oldLocation);
				try {
					extentStore.setLocation(location, oldLocation);
				} catch (JDODataStoreException notFound) {
					extentStore.insert(location, oldLocation);
				}
			}
		}
	}

	/**
	 * Stores the collected extents.
	 */
	private void commitExtents() throws InterruptedException {

		for (Iterator i = extentsByClass.entrySet().iterator(); i.hasNext();) {

			final Map.Entry e = (Map.Entry)i.next();

			String className = (String)e.getKey();
			Object extent = e.getValue();

			// Marker entries are skipped, so only rebuilt extents are installed and reported.
			if (extent instanceof LongSet) {
				database.getSchema2().getClassInfo(className).setExtent((LongSet)extent, database);
				addMessage(" + " + className);
			}
		}
	}

	public String toString() {
		return "Extent Builder";
	}
}
