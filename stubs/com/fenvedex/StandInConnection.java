package com.fenvedex;

import com.fenvedex.jdo.OID;
import com.fenvedex.jdo.PMF;
import com.fenvedex.jdo.PMImpl;
import com.fenvedex.jdo.QueryImpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.PersistenceManager;

/**
 * One client connection of the stand-in server (StandInServer): the framing of BaseConnection
 * in both directions, the handshake, then each request of the client's protocol answered from
 * a local DataStore, or on transport 2 from the files of the data folder (StandInFiles). A
 * reply is framed as a request is, with the reply code in place of the request type.
 */
final class StandInConnection extends BaseConnection {

	private final StandInServer server;
	private String password;

	/** The database that request 2 opened, and the session that runs its queries. */
	private DataStore store;
	private PersistenceManager queryManager;

	/** The result sets that the client may advance, clone and close, by their ids. */
	private final HashMap resultSets = new HashMap();
	private long lastSetId;

	StandInConnection(StandInServer server, Socket socket) throws IOException {
		this.server = server;
		this.socket = socket;
		inputStream = new BufferedInputStream(socket.getInputStream());
		outputStream = new BufferedOutputStream(socket.getOutputStream());
	}

	void start() {
		Thread thread = new Thread() {
			public void run() {
				serve();
			}
		};
		thread.setName("Stand-in connection");
		thread.setDaemon(true);
		thread.start();
	}

	private void serve() {
		try {
			// The magic code, the protocol version, the transport; then request 1 with the user
			// and the password.
			if (inputStream.read() != '<' || inputStream.read() != 31) {
				return;
			}
			int transport = inputStream.read();
			if (readResponse() != 1) {
				return;
			}
			String user = readBuffer.readString();
			password = readBuffer.readString();
			if (!server.accepts(user, password)) {
				sendRequest(-2);
				return;
			}
			sendRequest(0);
			StandInFiles files = transport == Protocol.ROLE_FILE_TRANSFER ? new StandInFiles(this) : null;
			for (int type; (type = readResponse()) != 3;) {
				try {
					if (files != null) {
						files.handle(type);
					} else {
						handle(type);
					}
				} catch (Throwable e) {
					beginRequest(-1).writeBytes(ObjectDbInfo.serialize(e));
					sendBuffer();
				}
			}
			sendRequest(0);
		} catch (Exception e) {
			// the client went away, or the server closed the connection
		} finally {
			closeConnection();
			release();
			server.remove(this);
		}
	}

	/**
	 * Closes what the connection holds open: its result sets, its query session and its database.
	 */
	private void release() {
		for (Iterator i = resultSets.values().iterator(); i.hasNext();) {
			((ObjectIterator) i.next()).close();
		}
		resultSets.clear();
		if (queryManager != null) {
			queryManager.close();
			queryManager = null;
		}
		if (store != null) {
			store.dispose();
			store = null;
		}
	}

	/**
	 * A path that the client names, taken below the data folder; a path that leads out of it
	 * is refused.
	 */
	File resolve(String path) throws IOException {
		File file = new File(server.root, path == null ? "" : path).getCanonicalFile();
		if (!file.toPath().startsWith(server.root.toPath())) {
			throw Logger.newUserException("Path '" + path + "' is outside the server's data folder");
		}
		return file;
	}

	private DataStore open(String path, boolean create) throws IOException {
		return DataStore.getInstance(resolve(path).getPath(), password, getClass().getClassLoader(), create, true, false);
	}

	/**
	 * Answers one request of those that the client sends. A request whose reply has no body of its own is answered with code 0
	 * once it is done; code 1 answers a null result or a refusal.
	 */
	private void handle(int type) throws IOException {
		BinaryBuffer rb = readBuffer;
		switch (type) {
		case 2: // open database: path, create flag; reply the session id and the read-only flag
		case 31: // replica: the same, and the client's time; then the commits follow on the stream
			String path = rb.readString();
			boolean create = rb.readBoolean();
			release();
			store = open(path, create);
			if (type == 31) {
				replicate();
				return;
			}
			sendOpened();
			return;
		case 4: // ping
			break;
		case 5:
			sendBytes(store.readPage(rb.readIntValue()));
			return;
		case 6:
			sendBytes(store.readPageByName(rb.readString()));
			return;
		case 7:
			beginRequest(0).writeInt(store.getClassId(rb.readString()));
			sendBuffer();
			return;
		case 9:
			sendBytes(store.readObjectDataByName(rb.readString(), rb.readInt(), rb.readLong()));
			return;
		case 10:
			sendBytes(store.readObjectData(rb.readLong(), rb.readInt(), rb.readInt(), rb.readLong()));
			return;
		case 11:
			commit(rb);
			return;
		case 12: // extent: class name, with subclasses, then the result set context
			String className = rb.readString();
			boolean subclasses = rb.readBoolean();
			sendResults(store.openCursor(getSession(), className, subclasses), rb.readInt());
			return;
		case 13: // advance: set id, entries to skip
			advance(rb.readLong(), rb.readLong(), rb.readInt());
			return;
		case 14: // clone: a new set from the start of a kept one
			sendResults(keptSet(rb.readLong()).newInstance(), rb.readInt());
			return;
		case 15:
			ObjectIterator closed = (ObjectIterator) resultSets.remove(new Long(rb.readLong()));
			if (closed != null) {
				closed.close();
			}
			break;
		case 16:
			ResultList result = (ResultList) runQuery(rb);
			sendResults(result.getSource(), rb.readInt());
			return;
		case 17:
			store.writeObject(rb.readLong(), rb.readInt(), rb.readLong());
			break;
		case 20:
			store.deleteRecord(rb.readLong());
			break;
		case 21:
			sendRequest(store.lockClass(rb.readString(), rb.readBoolean(), rb.readLong()) ? 0 : 1);
			return;
		case 22:
			store.unlockClass(rb.readString(), rb.readLong());
			break;
		case 23:
			sendStrings(store.filterClassNames(rb.readStrings()));
			return;
		case 24:
			beginRequest(0).writeLong(store.getTimestamp());
			sendBuffer();
			return;
		case 32:
			sendStrings(store.getClassNames());
			return;
		case 33:
			sendStrings(store.getIndexNames());
			return;
		case Protocol.RUN_TOOL:
			runTool(rb.readString(), rb.readString(), rb.readStringArray());
			return;
		default:
			throw Logger.newUserException("Unknown request " + type);
		}
		sendRequest(0);
	}

	private void sendOpened() {
		BinaryBuffer wb = beginRequest(0);
		wb.writeLong(store.getSize());
		wb.writeBoolean(false);
		sendBuffer();
	}

	/**
	 * Request 31: each commit on the database goes to the client as a PacketWriter packet. The
	 * writer is registered before the reply, under the store's lock, so that no commit comes
	 * between them. The stream carries nothing else, so the client's later requests (4, 3) get
	 * no reply; request 3 or the end of the connection stops it.
	 */
	private void replicate() throws IOException {
		PacketWriter writer = new PacketWriter(outputStream);
		synchronized (store) {
			store.addListener(writer);
			sendOpened();
		}
		try {
			while (readResponse() != 3) {
			}
		} finally {
			store.removeListener(writer);
			closeConnection();
		}
	}

	private void sendStrings(String[] strings) {
		beginRequest(0).writeStrings(strings);
		sendBuffer();
	}

	/**
	 * Code 1 for null, else the bytes.
	 */
	private void sendBytes(byte[] bytes) {
		if (bytes == null) {
			sendRequest(1);
		} else {
			beginRequest(0).writeBytes(bytes);
			sendBuffer();
		}
	}

	/**
	 * Request 11: the change log, the commands and the root changes of a commit, as the session
	 * wrote them. The reply gives the ids that the store assigned, the log's objects first, then
	 * the commands' objects, as ChangeLog.resolveIds and OperationBuffer.resolveIds read them.
	 */
	private void commit(BinaryBuffer rb) {
		long owner = rb.readLong();
		ChangeLog log = new ChangeLog();
		CommandBuffer commands = new CommandBuffer(new BinaryBuffer(4096), log);
		PendingChanges roots = new PendingChanges();
		log.readState(rb);
		commands.readState(rb);
		roots.readState(rb);
		store.fetch(log, commands, roots, owner);
		BinaryBuffer wb = beginRequest(0);
		writeIds(wb, log.objects, log.objectCount);
		writeIds(wb, commands.objects, commands.endIndex);
		sendBuffer();
	}

	private static void writeIds(BinaryBuffer wb, ObjectIdentity[] objects, int count) {
		wb.writeVarInt(count);
		for (int i = 0; i < count; i++) {
			wb.writeLong(objects[i].getObjectId());
		}
	}

	/**
	 * The session of this connection's queries and extents, over its database.
	 */
	private DatabaseSession getSession() {
		if (queryManager == null) {
			PMF pmf = new PMF();
			pmf.setConnectionURL(store.getDatabaseName());
			pmf.setConnectionPassword(password);
			queryManager = pmf.getPersistenceManager();
		}
		return ((PMImpl) queryManager).getSession();
	}

	/**
	 * Request 16: the query's clauses and its parameters, run by this connection's session.
	 */
	private Object runQuery(BinaryBuffer rb) {
		DatabaseSession session = getSession();
		Class cls = session.getClassRegistry().loadClassByName(rb.readString());
		QueryImpl query = (QueryImpl) queryManager.newQuery(queryManager.getExtent(cls, rb.readBoolean()));
		query.declareImports(rb.readString());
		query.declareParameters(rb.readString());
		query.declareVariables(rb.readString());
		query.setFilter(rb.readString());
		query.setOrdering(rb.readString());
		query.setIgnoreCache(rb.readBoolean());
		int count = rb.readInt();
		if (count == 0) {
			return query.execute();
		}
		if (rb.readBoolean()) {
			Map parameters = new HashMap();
			for (int i = 0; i < count; i++) {
				String name = rb.readString();
				parameters.put(name, readParameter(rb, session));
			}
			return query.executeWithMap(parameters);
		}
		Object[] parameters = new Object[count];
		for (int i = 0; i < count; i++) {
			parameters[i] = readParameter(rb, session);
		}
		return query.executeWithArray(parameters);
	}

	/**
	 * A parameter as RemoteDatabase writes it: 0 null, 1 a stored object's id, 2 a serialized
	 * value, 3 a class name and its fields' serialized values up to a null name.
	 */
	private Object readParameter(BinaryBuffer rb, DatabaseSession session) {
		switch (rb.readByte()) {
		case 0:
			return null;
		case 1:
			return queryManager.getObjectById(new OID(rb.readLong()));
		case 2:
			return ObjectDbInfo.deserialize(rb.readBytes());
		default:
			String className = rb.readString();
			try {
				Class cls = session.getClassRegistry().loadClassByName(className);
				Object value = cls.newInstance();
				for (String name; (name = rb.readString()) != null;) {
					Field field = cls.getDeclaredField(name);
					field.setAccessible(true);
					field.set(value, ObjectDbInfo.deserialize(rb.readBytes()));
				}
				return value;
			} catch (Exception e) {
				throw Logger.newUserException("Invalid query parameter of class '" + className + "'", e);
			}
		}
	}

	/**
	 * A result set block: the total size, the id under which the rest is kept (0 when nothing
	 * is left), the first batch of entries and whether more follow.
	 */
	private void sendResults(ObjectIterator it, int batchSize) {
		BinaryBuffer wb = beginRequest(0);
		wb.writeInt(it.size());
		long[] ids = new long[batchSize];
		int[] states = new int[batchSize];
		int count = fill(it, ids, states);
		boolean more = it.hasNext();
		if (more) {
			resultSets.put(new Long(++lastSetId), it);
		}
		wb.writeLong(more ? lastSetId : 0);
		writeEntries(wb, ids, states, count, more);
		sendBuffer();
	}

	/**
	 * A result set that the client names by its id. An id that is not kept here, such as one
	 * from before the server restarted, is refused.
	 */
	private ObjectIterator keptSet(long setId) {
		ObjectIterator it = (ObjectIterator) resultSets.get(new Long(setId));
		if (it == null) {
			throw Logger.newUserException("Result set " + setId + " is not found");
		}
		return it;
	}

	/**
	 * Request 13: skips entries of a kept set, then sends the next batch; an empty reply when
	 * nothing is left.
	 */
	private void advance(long setId, long skip, int batchSize) {
		ObjectIterator it = keptSet(setId);
		BinaryBuffer wb = beginRequest(0);
		it.skip(skip);
		long[] ids = new long[batchSize];
		int[] states = new int[batchSize];
		int count = fill(it, ids, states);
		boolean more = it.hasNext();
		if (count > 0 || more) {
			writeEntries(wb, ids, states, count, more);
		}
		sendBuffer();
	}

	private static int fill(ObjectIterator it, long[] ids, int[] states) {
		int count = 0;
		while (count < ids.length && it.hasNext()) {
			ObjectIdentity entry = it.fetch();
			ids[count] = entry.getObjectId();
			states[count++] = entry.getState();
		}
		return count;
	}

	/**
	 * The entries as DatabaseSession.readObject reads them (the object id, then its state),
	 * each after a true flag and its length; then false, then the more flag.
	 */
	private static void writeEntries(BinaryBuffer wb, long[] ids, int[] states, int count, boolean more) {
		for (int i = 0; i < count; i++) {
			wb.writeBoolean(true);
			int lengthAt = wb.getPosition();
			wb.writeInt(0);
			wb.writeLong(ids[i]);
			wb.writeInt(states[i]);
			BinaryBuffer.writeInt(wb.getBytes(), lengthAt, wb.getPosition() - lengthAt - 4);
		}
		wb.writeBoolean(false);
		wb.writeBoolean(more);
	}

	/**
	 * Request 64: runs a tool on a database, then sends its log as it grows (code 2 a new
	 * line, code 3 a new last line in place of the previous one) and its end: 0 done, 1
	 * cancelled, -1 failed. Request 65 on the same connection cancels it.
	 */
	private void runTool(String path, String name, String[] args) throws IOException {
		final DataStore toolStore = open(path, false);
		try {
			final ToolThread tool = toolStore.runTool(name, args);
			sendRequest(0);
			Thread canceller = new Thread() {
				public void run() {
					try {
						while (readResponse() != Protocol.CANCEL_TOOL) {
						}
						tool.execute();
					} catch (IOException e) {
						// the connection is closed
					}
				}
			};
			canceller.setDaemon(true);
			canceller.start();
			List log = tool.getLog();
			ArrayList sent = new ArrayList();
			for (boolean alive = true; alive;) {
				alive = tool.isAlive();
				Object[] lines;
				synchronized (log) {
					lines = log.toArray();
				}
				int n = sent.size();
				if (n > 0 && lines.length >= n && !lines[n - 1].equals(sent.get(n - 1))) {
					sent.set(n - 1, lines[n - 1]);
					beginRequest(3).writeString((String) lines[n - 1]);
					sendBuffer();
				}
				for (int i = n; i < lines.length; i++) {
					sent.add(lines[i]);
					beginRequest(2).writeString((String) lines[i]);
					sendBuffer();
				}
				if (alive) {
					try {
						tool.join(50);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
			if (tool.getException() != null) {
				beginRequest(-1).writeBytes(ObjectDbInfo.serialize(tool.getException()));
				sendBuffer();
			} else {
				sendRequest(tool.m_status == 3 ? 1 : 0);
			}
		} finally {
			toolStore.dispose();
			closeConnection();
		}
	}
}
