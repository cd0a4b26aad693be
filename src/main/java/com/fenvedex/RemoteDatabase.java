/*
 * Presents a remote object database as a DataStore2 by turning each call into a numbered request
 * over a ServerConnection and reading the reply from the shared read buffer. getInstance shares
 * one open instance per url/host/password key, counting users in refCount. dispose hands an unused
 * instance to a StoreCloser for a scheduled close, and getInstance can take it back before that
 * happens. The constructor parses the URL, connects and opens the database, and tryReconnect
 * repeats those steps while keeping a pending request. Query and extent calls return
 * RemoteResultSet cursors that page through the server-side result with advanceResultSet,
 * cloneResultSet and closeResultSet.
 */
package com.fenvedex;

import com.fenvedex.jdo.PMF;
import com.fenvedex.jdo.QueryImpl;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jdo.JDOException;

/*
 * A DataStore2 facade via a connection to an ObjectDB server
 */

public final class RemoteDatabase extends ServerConnection implements
		DataStore2 {

	/**
	 * Trace output below is built only when the logger level is 2 or lower, so string building is
	 * skipped otherwise.
	 */
	private static Logger log = Logger.getLogger("client.store");

	// Instance pool for remote database representatives
	private static HashMap instances = new HashMap(16, (float) 0.5);
	/**
	 * Serves both as the lock for the instances map and refCount, and as the queue of instances
	 * waiting to be closed.
	 */
	private static StoreCloser pool = new StoreCloser();

	// The session ID
	private long sessionId;

	/**
	 * Host parsed from the URL, kept apart from the host field set from the constructor argument,
	 * and used again by tryReconnect.
	 */
	String host2;
	String port;
	String path;
	private boolean autoCreate;
	private SslConfig socketFactory;
	private boolean readOnly;

	// Returns a pooled instance for the key, or opens a new one
	public static RemoteDatabase getInstance(String url, String host,
			String password, PMF pmf) {
		// The whole lookup runs under the pool lock so that dispose cannot change refCount or
		// queue the same instance in the middle of it.
		synchronized (pool) {
			// Search the pool for open objectManager
			String name = makeKey(url, host, password);
			// The key joins url, host and password with spaces, so a different password gives a
			// separate connection.
			RemoteDatabase didj = (RemoteDatabase) instances.get(name);

			// check if such object is already open
			if (didj != null) {
				// A count of 0 means dispose has queued this instance for closing, so it must
				// leave the queue before it is handed out again.
				if (didj.refCount == 0) {
					// cancel the close task
					pool.remove(didj);
				}
				// check that the previous connection is still working
				if (didj.isConnected()) {
					// Reusing an instance adds a reference, and each reference needs its own
					// dispose call.
					didj.refCount++;
					return didj;
				}
				// actually close the obsolete database object
				instances.remove(didj.getDatabaseName());
				// A dead connection is dropped from the map and closed, and a fresh instance is
				// then made under the same key.
				didj.close();
			}

			// create a new one
			didj = new RemoteDatabase(url, host, password, pmf);
			instances.put(name, didj);
			return didj;
		}
	}

	/**
	 * Starts at 1 because the caller who creates the instance holds the first reference.
	 */
	private int refCount = 1;

	private String key;

	private String[] cachedClassNames;
	private String[] cachedRootNames;

	private boolean reconnecting;

	public RemoteDatabase(String url, String host, String password, PMF pmf) {
		super(null, null);

		// Store connection properties:
		this.autoCreate = pmf.isAutoDatabaseCreationEnabled();
		this.host = host;
		this.password = password;
		this.key = makeKey(url, host, password);

		// Parse db url
		String x = null;
		if (url.startsWith("objectdb://")) {
			x = url.substring("objectdb://".length());
		} else if (url.startsWith("objectdbs://")) {
			x = url.substring("objectdbs://".length());
			// Only the objectdbs scheme takes the PMF socket factory, and a non-null factory later
			// tells runTool to use the secure variant.
			socketFactory = pmf.getSocketFactory();
		} else {
			throw new IllegalArgumentException("Unsupported protocol");
		}
		int p1 = x.indexOf('/');
		// A result of -1 means there is no path, and 0 means the host part is empty; both are
		// rejected.
		if (p1 <= 0) {
			throw new IllegalArgumentException("Missing host or path");
		}
		String hostPort = x.substring(0, p1);
		this.path = x.substring(p1);

		int p2 = hostPort.indexOf(':');
		// server-port
		if (p2 >= 0) {
			port = hostPort.substring(p2 + 1);
			host2 = hostPort.substring(0, p2);
		} else {
			host2 = hostPort;
			port = "6136";
		}

		// Establish connection to storage server
		connect(1, host2, port, socketFactory);

		// If the open fails, the socket is closed so that a half-made instance does not hold it.
		try {
			openDatabase();
		} catch (RuntimeException e) {
			closeConnection();
			throw e;
		}
	}

	// Open remote database
	synchronized private void openDatabase() {
		if (log.getLevel() <= 2) {
			log.logTrace("openDatabase -> path = "
					+ path
					+ (autoCreate ? " open or create)"
							: " (open)"));
		}
		// Request 2 sends the path and the create flag, and the reply carries the session id
		// followed by the read-only flag, read in that order.
		BinaryBuffer wb = beginRequest(2);
		wb.writeString(path);
		wb.writeBoolean(autoCreate);
		sendBuffer();
		checkResponse();
		sessionId = readBuffer.readLong();
		readOnly = readBuffer.readBoolean();
		if (log.getLevel() <= 2) {
			log
					.logTrace("openDatabase <- id = " + sessionId
							+ (readOnly ? " (read only)" : " (read or write)"));
		}
	}

	/**
	 * Reconnects on the same host, port and factory, then reopens the database. The bytes of the
	 * pending request are saved first because openDatabase writes its own request into
	 * writeBuffer; they are put back so the caller can resend. It returns false if a JDOException
	 * occurs or a reconnect is already running.
	 */
	protected synchronized boolean tryReconnect() {
		try {
			// This guard keeps a failure inside the reconnect itself from starting a nested
			// reconnect.
			if (reconnecting)
				return false;

			reconnecting = true;
			// save state
			int savedWriteLength = writeLength;
			byte[] savedData = new byte[savedWriteLength];
			ObjectDbInfo.arraycopy(writeBuffer.getBytes(), 0, savedData, 0,
					savedWriteLength);

			// Establish connection to storage server
			closeConnection();
			connect(1, host2, port, socketFactory);
			openDatabase();

			writeLength = savedWriteLength;
			ObjectDbInfo.arraycopy(savedData, 0, writeBuffer.getBytes(), 0,
					savedWriteLength);

			return true;
		} catch (JDOException e) {
			return false;
		} finally {
			reconnecting = false;
		}
	}

	/**
	 * Sends request 4 with no arguments as a probe; any RuntimeException while sending or checking
	 * is taken as a lost connection.
	 */
	public synchronized boolean isConnected() {
		try {
			sendRequest(4);
			checkResponse();
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * The socket stays open at a count of 0; the StoreCloser closes it later unless getInstance
	 * reclaims the instance first.
	 */
	public void dispose() {
		synchronized (pool) {
			// decrement reference counter
			refCount--;
			if (refCount > 0)
				return; // other references still use this DataStore
			// publish into pool for scheduled close
			pool.add(this);
		}
	}

	/**
	 * Request 3 is sent only while a socket exists, and the socket is closed even if that request
	 * fails. JDOExceptions are swallowed so the map entry is still removed.
	 */
	public synchronized void close() {
		try {
			// check if the connection is still open
			if (socket != null) {
				try {
					sendRequest(3);
					checkResponse();
				} finally {
					closeConnection();
				}
			}
		} catch (JDOException e) {
			// ignore
		}
		instances.remove(getDatabaseName());
	}

	public String getDatabaseName() {
		return key;
	}

	public static String makeKey(String url, String host, String password) {
		return url + " " + host + " " + password;
	}

	public long getSize() {
		return sessionId;
	}

	public synchronized long getTimestamp() {
		sendRequest(24);
		checkResponse();
		return readBuffer.readLong();
	}

	public synchronized String[] filterClassNames(String[] names) {
		BinaryBuffer wb = beginRequest(23);
		wb.writeStrings(names);
		sendBuffer();
		checkResponse();
		return readBuffer.readStrings();
	}

	public ClassRegistry getSchema() {
		return null;
	}

	public SslConfig getSocketFactory() {
		return socketFactory;
	}

	public boolean isOpen() {
		return readOnly;
	}

	/**
	 * Request 5 with an int id; status 1 from checkResponse means nothing was found and yields
	 * null. The name and object reads below follow the same rule.
	 */
	public synchronized byte[] readPage(int typeId) {
		if (log.getLevel() <= 2) {
			log.logTrace("retrieveClassVersion -> typeId = " + typeId);
		}
		sendIntRequest(5, typeId);
		byte[] bytes;
		int status = checkResponse();
		if (status == 1) {
			bytes = null;
		} else {
			bytes = readBuffer.readBytes();
		}
		if (log.getLevel() <= 2) {
			log.logTrace("retrieveClassVersion <- "
					+ (bytes == null ? "null" : "length = " + bytes.length));
		}
		return bytes;
	}

	public synchronized byte[] readPageByName(String name) {
		if (log.getLevel() <= 2) {
			log.logTrace("retrieveClassVersion -> className = " + name);
		}
		sendStringRequest(6, name);
		byte[] bytes;
		int status = checkResponse();
		if (status == 1) {
			bytes = null;
		} else {
			bytes = readBuffer.readBytes();
		}
		if (log.getLevel() <= 2) {
			log.logTrace("retrieveClassVersion <- "
					+ (bytes == null ? "null" : "length = " + bytes.length));
		}
		return bytes;
	}

	public synchronized int getClassId(String name) {
		if (log.getLevel() <= 2) {
			log.logTrace("getClassVersionId -> className = " + name);
		}
		sendStringRequest(7, name);
		checkResponse();
		int id = readBuffer.readInt();
		if (log.getLevel() <= 2) {
			log.logTrace("getClassVersionId <- typeId = " + id);
		}
		return id;
	}

	/**
	 * Request 10 writes the fields in the order id, typeId (as a page number), lockMode, key.
	 */
	public synchronized byte[] readObjectData(long objectId, int typeId,
			int lockMode, long key) {
		if (log.getLevel() <= 2) {
			log.logTrace("retrieveObject -> objId = " + objectId + ", pageId = "
					+ typeId + ", lockMode = " + lockMode + ", ownerId = "
					+ key);
		}
		BinaryBuffer wb = beginRequest(10);
		wb.writeLong(objectId);
		wb.writePageNumber(typeId);
		wb.writeInt(lockMode);
		wb.writeLong(key);
		sendBuffer();
		byte[] bytes;
		int status = checkResponse();
		if (status == 1) {
			bytes = null;
		} else {
			bytes = readBuffer.readBytes();
		}
		if (log.getLevel() <= 2) {
			log.logTrace("retrieveObject <- "
					+ (bytes == null ? "null" : "length = " + bytes.length));
		}
		return bytes;
	}

	/**
	 * The id count comes before the ids, followed by lockMode and key; all matching records come
	 * back as a single byte array.
	 */
	public synchronized byte[] readObjectsByIds(long[] objectIds, int lockMode, long key) {
		if (log.getLevel() <= 2) {
			log.logTrace("retrieveObject -> objIds = " + objectIds.length
					+ ", lockMode = " + lockMode + ", ownerId = " + key);
		}
		BinaryBuffer wb = beginRequest(25);
		int count = objectIds.length;
		wb.writeInt(count);
		for (int i = 0; i < count; i++) {
			wb.writeLong(objectIds[i]);
		}
		wb.writeInt(lockMode);
		wb.writeLong(key);
		sendBuffer();
		byte[] bytes;
		int status = checkResponse();
		if (status == 1) {
			bytes = null;
		} else {
			bytes = readBuffer.readBytes();
		}
		if (log.getLevel() <= 2) {
			log.logTrace("retrieveObject <- "
					+ (bytes == null ? "null" : "length = " + bytes.length));
		}
		return bytes;
	}

	public synchronized byte[] readObjectDataByName(String name, int lockMode,
			long handle) {
		if (log.getLevel() <= 2) {
			log.logTrace(">retrieveObject(\"" + name + ", lockMode = "
					+ lockMode + ", ownerId = " + handle);
		}
		BinaryBuffer wb = beginRequest(9);
		wb.writeString(name);
		wb.writeInt(lockMode);
		wb.writeLong(handle);
		sendBuffer();
		byte[] bytes;
		int status = checkResponse();
		if (status == 1) {
			bytes = null;
		} else {
			bytes = readBuffer.readBytes();
		}
		if (log.getLevel() <= 2) {
			log.logTrace("retrieveObject <- "
					+ (bytes == null ? "null" : "length = " + bytes.length));
		}
		return bytes;
	}

	public synchronized ObjectIterator openCursor(DatabaseSession objectManager,
			String className, boolean includeSubclasses) {
		if (log.getLevel() <= 2) {
			log.logTrace("getExtentResultSet -> className = " + className
					+ ", hasSubclasses = " + includeSubclasses);
		}
		// The session's field count, max results and size follow the class name in every cursor
		// request, so the server can size the first batch.
		BinaryBuffer wb = beginRequest(12);
		wb.writeString(className);
		wb.writeBoolean(includeSubclasses);
		wb.writeInt(objectManager.getFieldCount());
		wb.writeInt(objectManager.getMaxResults());
		wb.writeLong(objectManager.getSize());
		sendBuffer();
		ObjectIterator result = createResultSet(objectManager);
		if (log.getLevel() <= 2) {
			log.logTrace("getExtentResultSet <- size = " + result.size());
		}
		return result;
	}

	/**
	 * The RemoteResultSet constructor copies its data out of the shared readBuffer at once, so
	 * later requests can reuse that buffer.
	 */
	private ObjectIterator createResultSet(DatabaseSession objectManager) {
		checkResponse();
		RemoteResultSet remoteResultSet = new RemoteResultSet(this,
				objectManager, readBuffer);
		return remoteResultSet;
	}

	/**
	 * Returns the shared readBuffer itself, which the next request overwrites;
	 * RemoteResultSet.fetchBatch copies it while holding this object's lock.
	 */
	public synchronized BinaryBuffer advanceResultSet(
			DatabaseSession objectManager, long remoteResultSetId, long skip) {
		if (log.getLevel() <= 2) {
			log.logTrace("advanceResultSet -> remoteSetId = "
					+ remoteResultSetId + ", skipCount = " + skip);
		}
		BinaryBuffer wb = beginRequest(13);
		wb.writeLong(remoteResultSetId);
		wb.writeLong(skip);
		wb.writeInt(objectManager.getFieldCount());
		wb.writeInt(objectManager.getMaxResults());
		wb.writeLong(objectManager.getSize());
		sendBuffer();
		checkResponse();
		return readBuffer;
	}

	public synchronized ObjectIterator cloneResultSet(
			DatabaseSession objectManager, long remoteResultSetId) {
		if (log.getLevel() <= 2) {
			log.logTrace("cloneResultSet -> remoteSetId = "
					+ remoteResultSetId);
		}
		BinaryBuffer wb = beginRequest(14);
		wb.writeLong(remoteResultSetId);
		wb.writeInt(objectManager.getFieldCount());
		wb.writeInt(objectManager.getMaxResults());
		wb.writeLong(objectManager.getSize());
		sendBuffer();
		ObjectIterator result = createResultSet(objectManager);
		if (log.getLevel() <= 2) {
			log.logTrace("cloneResultSet <- size = " + result.size());
		}
		return result;
	}

	public synchronized void closeResultSet(long remoteResultSetId) {
		if (log.getLevel() <= 2) {
			log.logTrace("closeResultSet -> remoteSetId = "
					+ remoteResultSetId);
		}
		// Once the connection is gone there is no server cursor left to release, so nothing is
		// sent.
		if (outputStream == null)
			return;
		BinaryBuffer wb = beginRequest(15);
		wb.writeLong(remoteResultSetId);
		sendBuffer();
		checkResponse(false);
		if (log.getLevel() <= 2) {
			log.logTrace("closeResultSet <-");
		}
	}

	public synchronized Collection executeQuery(DatabaseSession context,
			QueryImpl query, Object parameters) {
		if (log.getLevel() <= 2) {
			log.logTrace("executeQuery -> objectManager = "
					+ context.getSize() + ", query = " + query
					+ ", parameters = " + parameters);
		}
		BinaryBuffer wb = beginRequest(16);
		writeQuery(query, parameters, wb);
		wb.writeInt(context.getFieldCount());
		wb.writeInt(context.getMaxResults());
		wb.writeLong(context.getSize());
		sendBuffer();
		ObjectIterator result = createResultSet(context);
		result.setManager(context);
		if (log.getLevel() <= 2) {
			log.logTrace("executeQuery <- size = " + result.size());
		}
		// For a candidate Collection the server evaluated the query over the candidate class. The
		// results are walked, kept only when the collection contains them (order preserved), and
		// the cursor is closed because everything has been copied into the list. Otherwise the
		// lazy ResultList is returned.
		Object candidates = query.getCandidates();
		if (candidates instanceof Collection) {
			// The server ran the query on the candidate class; the results are those of them
			// that are among the candidates.
			ResultList all = new ResultList(result);
			ArrayList kept = new ArrayList();
			for (Iterator i = all.iterator(); i.hasNext();) {
				Object o = i.next();
				if (((Collection) candidates).contains(o)) {
					kept.add(o);
				}
			}
			all.close();
			return kept;
		}
		return new ResultList(result);
	}

	/**
	 * Any candidates that are not a Collection must be a String class name, because of the cast
	 * below. Parameters go as a count and then, for a Map, true plus name/value pairs, or for an
	 * Object[], false plus values. For null only the count 0 is written, with no flag.
	 */
	private void writeQuery(QueryImpl query, Object parameters, BinaryBuffer wb) {
		// The field order here must match what the server reads. A candidate Collection is
		// sent as its class.
		Object candidates = query.getCandidates();
		wb.writeString(candidates instanceof Collection ? query.getCandidateClass().getName() : (String) candidates);
		wb.writeBoolean(query.hasSubclasses());
		wb.writeString(query.getImports());
		wb.writeString(query.getParameters());
		wb.writeString(query.getVariables());
		wb.writeString(query.getFilter());
		wb.writeString(query.getOrdering());
		wb.writeBoolean(query.getIgnoreCache());

		// write parameters:
		if (parameters == null) {
			wb.writeInt(0);
		} else if (parameters instanceof Map) {
			Map m = (Map) parameters;
			wb.writeInt(m.size());
			wb.writeBoolean(true);
			for (Iterator iter = m.entrySet().iterator(); iter.hasNext();) {
				Map.Entry p = (Map.Entry) iter.next();
				wb.writeString((String) p.getKey());
				writeParameter(wb, p.getValue());
			}
		} else {
			Object[] a = (Object[]) parameters;
			wb.writeInt(a.length);
			wb.writeBoolean(false);
			for (int i = 0; i < a.length; i++) {
				writeParameter(wb, a[i]);
			}

		}
	}

	/**
	 * Each value starts with a tag byte: 0 for null, 1 with the persistent object id when
	 * objectIdOf gives a non-zero id, 2 with serialized bytes, and 3 for a field-by-field copy.
	 */
	private void writeParameter(BinaryBuffer wb, Object p) {
		if (p == null) {
			wb.writeByte(0);
			return;
		}
		long id = DatabaseSession.objectIdOf(p);
		if (id != 0) {
			wb.writeByte(1);
			wb.writeLong(id);
			return;
		}
		if (p instanceof Serializable) {
			wb.writeByte(2);
			wb.writeBytes(ObjectDbInfo.serialize(p));
			return;
		}
		wb.writeByte(3);
		Class cls = p.getClass();
		wb.writeString(cls.getName());
		try {
			// Only fields declared by the value's own class are sent, not inherited ones. Final
			// fields are skipped, and so are fields whose value is null or not Serializable; the
			// rest go in reverse declaration order.
			Field[] fields = cls.getDeclaredFields();
			int i = fields.length;
			while (i-- > 0) {
				Field f = fields[i];
				if (Modifier.isFinal(f.getModifiers())) {
					continue;
				}
				f.setAccessible(true);
				Object r = f.get(p);
				if (r instanceof Serializable) {
					wb.writeString(f.getName());
					wb.writeBytes(ObjectDbInfo.serialize(r));
				}
			}
			// A null name marks the end of the field list for tag 3.
			wb.writeString(null);
		} catch (Exception e) {
			// Reflection and serialization failures are rethrown as a user exception that names
			// client server mode.
			throw Logger.newUserException(
					"Invalid query parameter for client server mode", e);
		}
	}

	public synchronized void fetch(ChangeLog toFetch,
			CommandBuffer listener, PendingChanges callback, long ownerId) {
		if (log.getLevel() <= 2) {
			log.logTrace("update -> ...");
		}
		// Request 11 sends the owner id and then the three objects' states in a fixed order. The
		// reply is read back by toFetch first and then by listener, so that order has to match the
		// server's.
		BinaryBuffer wb = beginRequest(11);
		wb.writeLong(ownerId);
		toFetch.writeState(wb);
		listener.writeState(wb);
		callback.writeState(wb);
		sendBuffer();
		checkResponse();
		toFetch.resolveIds(readBuffer);
		listener.resolveIds(readBuffer);
		if (log.getLevel() <= 2) {
			log.logTrace("update <- ...");
		}
	}

	public synchronized void writeObject(long objectId, int lockMode,
			long handle) {
		if (log.getLevel() <= 2) {
			log.logTrace("lockObject -> objId = " + objectId + ", lockMode = "
					+ lockMode + ", ownerId = " + handle);
		}
		BinaryBuffer wb = beginRequest(17);
		wb.writeLong(objectId);
		wb.writeInt(lockMode);
		wb.writeLong(handle);
		sendBuffer();
		checkResponse();
		if (log.getLevel() <= 2) {
			log.logTrace("lockObject <-");
		}
	}

	/**
	 * Starts request 18 without sending it. The caller then appends ids with deleteObject and
	 * sends the whole request with flush, so these three calls must run in that order.
	 */
	public void updateRecord(int lockMode, long handle) {
		if (log.getLevel() <= 2) {
			log.logTrace("beginMultiLock -> lockMode = " + lockMode
					+ ", ownerId = " + handle);
		}
		BinaryBuffer wb = beginRequest(18);
		wb.writeInt(lockMode);
		wb.writeLong(handle);
		if (log.getLevel() <= 2) {
			log.logTrace("beginMultiLock <-");
		}
	}

	/**
	 * Appends straight to the open request started by updateRecord instead of beginning a new one.
	 */
	public void deleteObject(long objectId) {
		if (log.getLevel() <= 2) {
			log.logTrace("lockObject -> objId = " + objectId);
		}
		writeBuffer.writeLong(objectId);
	}

	public void flush() {
		if (log.getLevel() <= 2) {
			log.logTrace("endMultiLock ->");
		}
		sendBuffer();
		checkResponse();
		if (log.getLevel() <= 2) {
			log.logTrace("endMultiLock <-");
		}
	}

	public synchronized void writeRecord(long objectId, int lockMode, long handle) {
		writeObject(objectId, 0 | lockMode, handle);
	}

	/**
	 * Only the first count entries are sent, written from the last to the first after lockMode,
	 * handle and count.
	 */
	public synchronized void writeRecords(long[] objectIds, int count, int lockMode,
			long handle) {
		if (log.getLevel() <= 2) {
			log.logTrace("unlockObjects -> count = " + count + ", lockMode = "
					+ lockMode + ", ownerId = " + handle);
		}
		BinaryBuffer wb = beginRequest(19);
		wb.writeInt(lockMode);
		wb.writeLong(handle);
		wb.writeInt(count);
		int i = count;
		while (i-- > 0) {
			wb.writeLong(objectIds[i]);
		}
		sendBuffer();
		checkResponse();
		if (log.getLevel() <= 2) {
			log.logTrace("unlockObjects <-");
		}
	}

	public synchronized void deleteRecord(long handle) {
		if (log.getLevel() <= 2) {
			log.logTrace("unlockAllObjects -> ownerId = " + handle);
		}
		BinaryBuffer wb = beginRequest(20);
		wb.writeLong(handle);
		sendBuffer();
		checkResponse();
		if (log.getLevel() <= 2) {
			log.logTrace("unlockAllObjects <-");
		}
	}

	public synchronized boolean lockClass(String req, boolean hint, long handle) {
		if (log.getLevel() <= 2) {
			log.logTrace("lockName -> name = " + req
					+ ", requiresExist = " + hint + ", ownerId = " + handle);
		}
		BinaryBuffer wb = beginRequest(21);
		wb.writeString(req);
		wb.writeBoolean(hint);
		wb.writeLong(handle);
		sendBuffer();
		int status = checkResponse();
		// Status 1 means the name lock was refused; any other status counts as granted.
		boolean granted = status != 1;
		if (log.getLevel() <= 2) {
			log.logTrace("lockName <- granted = " + granted);
		}
		return granted;
	}

	public synchronized void unlockClass(String req, long handle) {
		if (log.getLevel() <= 2) {
			log.logTrace("unlockName -> name = " + req
					+ ", ownerId = " + handle);
		}
		BinaryBuffer wb = beginRequest(22);
		wb.writeString(req);
		wb.writeLong(handle);
		sendBuffer();
		checkResponse();
		if (log.getLevel() <= 2) {
			log.logTrace("unlockName <-");
		}
	}

	public synchronized ToolThread runTool(String tool, String[] args) {
		return new ToolRunnerThread(this, tool, args, socketFactory != null);
	}

	public synchronized void backup(String backupName) throws IOException {
	}

	public synchronized String[] getClassNames() {
		if (log.getLevel() <= 2) {
			log.logTrace("getClassNames ->");
		}
		// A cached array, when present, is returned once and then cleared, so the next call asks
		// the server with request 32.
		if (cachedClassNames != null) {
			String[] result = cachedClassNames;
			cachedClassNames = null;
			return result;
		}
		sendRequest(32);
		checkResponse();
		String[] result = readBuffer.readStrings();
		if (log.getLevel() <= 2) {
			log.logTrace("getClassNames <- count = " + result.length);
		}
		return result;
	}

	public synchronized String[] getIndexNames() {
		if (log.getLevel() <= 2) {
			log.logTrace("getRootNames ->");
		}
		// Works like getClassNames, but with request 33.
		if (cachedRootNames != null) {
			String[] result = cachedRootNames;
			cachedRootNames = null;
			return result;
		}
		sendRequest(33);
		checkResponse();
		String[] result = readBuffer.readStrings();
		if (log.getLevel() <= 2) {
			log.logTrace("getClassNames <- count = " + result.length);
		}
		return result;
	}

}
