package com.fenvedex;

/**
 * The root of query results: one child per result, read through a cursor of the result list.
 */
final class ExternalNode extends LazyChildrenNode {

	ExternalNode(ResultList results) {
		super(results, null);
		reloadCursor();
	}

	protected void reloadCursor() {
		if (cursor != null) {
			cursor.close();
		}
		cursor = (ObjectIterator) ((ResultList) value).iterator();
		cursorIndex = 0;
	}

	/**
	 * A result deleted here is deleted from the database.
	 */
	public void deleteAt(int index) {
		getDatabase().getSession().deletePersistent(fetchChild(index));
	}
}
