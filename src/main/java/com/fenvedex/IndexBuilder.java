/*
 * Rebuilds indexes. A null className selects all indexes, and a null fieldName selects every index
 * of that class. The selected indexes are cleared first. Then every page is rescanned under the
 * store monitor, and each page of type 9 or 10 is passed to visitAll with the store.
 * renameSchemaEntry is called afterwards with the same two arguments.
 */
package com.fenvedex;

/**
 * Rebuilds database indexes.
 */
public final class IndexBuilder extends BackgroundTask {

	protected DataStore database;

	private String className;
	private String fieldName;

	public IndexBuilder(DataStore database, String className, String fieldName) {
		this.database = database;
		this.className = className;
		this.fieldName = fieldName;
	}

	/**
	 * Clears the selected indexes and rebuilds them by scanning all the pages.
	 */
	public void execute() throws Throwable {

		if (className == null) {
			addMessage("Rebuilding all database indexes");
		} else if (fieldName == null) {
			addMessage("Rebuilding indexes of class " + className);
		} else {
			addMessage("Rebuilding index of field " + className + "." + fieldName);
		}

		// The returned count is reported as the number of indexes cleared. When it is zero,
		// execute returns before the scan.
		int count = database.renameClass(className, fieldName);

		addMessage(count + " index" + (count != 1 ? "es" : "") + " were found and cleared");
		if (count == 0) {
			return;
		}

		PageStore storage = database.getStorage();
		ReferenceScanner scanner = new ReferenceScanner(storage);
		int total = storage.getPageCount();

		addMessage("Starting rebuilding indexes");
		synchronized (database) {
			count = 0;
			PageRecord page;
			while ((page = scanner.next()) != null) {

				checkInterrupted();

				int type = page.getType();
				if (type == 9 || type == 10) {
					((PageOps)page).visitAll(database);
				}

				if (++count % 100 == 0) {
					int percent = page.getPageId() * 100 / total;
					setMessage("Rebuilding indexes - " + percent + "% completed");

					// Every 100 pages, the store caches are flushed before wait(1) briefly
					// releases the monitor.
					database.flushCaches();
					database.wait(1);
				}
			}
		}
		// Runs after the synchronized block has ended, once the page loop has finished.
		database.renameSchemaEntry(className, fieldName);
		setMessage("Rebuilding indexes completed");
	}

	public String toString() {
		return "Index Builder";
	}
}
