package com.fenvedex;

import com.fenvedex.jdo.PMImpl;

import javax.jdo.PersistenceManager;
import javax.jdo.Transaction;

/**
 * The database that the explorer has open: its persistence manager, the URL or path it was
 * opened with, and whether the user asked for read-only access.
 */
public class Database {

	private PersistenceManager manager;

	private String url;

	private boolean readOnly;

	private String user;

	private String password;

	/**
	 * The database is read-only when the user asked for it or when the store says so (a remote
	 * database that the server opened read-only, or a replica).
	 */
	Database(PersistenceManager manager, String url, boolean readOnly, String user, String password) {
		this.manager = manager;
		this.url = url;
		this.user = user;
		this.password = password;
		this.readOnly = readOnly || getStore().isOpen();
	}

	public DatabaseSession getSession() {
		return ((PMImpl) manager).getSession();
	}

	public PersistenceManager getPersistenceManager() {
		return manager;
	}

	public DataStore2 getStore() {
		return getSession().getDataStore();
	}

	public ClassRegistry getSchema() {
		return getSession().getClassRegistry();
	}

	String getUrl() {
		return url;
	}

	/**
	 * A remote URL has a scheme; a local database is given by its file path.
	 */
	boolean isRemote() {
		return url.indexOf("://") > 0;
	}

	boolean isReadOnly() {
		return readOnly;
	}

	String getUser() {
		return user;
	}

	String getPassword() {
		return password;
	}

	/**
	 * Ends the current transaction with a commit or a rollback and starts the next one.
	 */
	void endTransaction(boolean commit) {
		Transaction tx = manager.currentTransaction();
		try {
			if (tx.isActive()) {
				if (commit) {
					tx.commit();
				} else {
					tx.rollback();
				}
			}
		} finally {
			if (!tx.isActive()) {
				tx.begin();
			}
		}
	}

	/**
	 * Rolls back what is left uncommitted and closes the persistence manager.
	 */
	void close() {
		try {
			Transaction tx = manager.currentTransaction();
			if (tx.isActive()) {
				tx.rollback();
			}
		} finally {
			manager.close();
		}
	}
}
