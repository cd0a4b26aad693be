/*
 * Provides a data store that mirrors a master database over a server connection and applies
 * changes the server pushes rather than writing them itself. getInstance shares one instance per
 * URL, user and password through a static map with reference counting, and a released instance
 * waits in a StoreCloser pool until it is requested again. The constructor logs in, opens the
 * database by path and starts a daemon thread that passes update frames to fetch. The write,
 * delete and lock methods do nothing, and lockClass always succeeds.
 */
package com.fenvedex;

import com.fenvedex.jdo.PMF;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.HashMap;

import javax.jdo.JDODataStoreException;

public final class ReplicaClient extends DataStore implements Protocol {

    /**
     * Live instances keyed by makeKey, guarded by synchronizing on pool.
     */
    private static HashMap instances = new HashMap(16, 0.5f);

    private static StoreCloser pool = new StoreCloser();

    ServerConnection connection;

    private String cacheKey;

    public static ReplicaClient getInstance(String url, String user,
        String password, PMF pmf, ClassLoader cl) {

        synchronized (pool) {
            String name = makeKey(url, user, password);
            ReplicaClient master = (ReplicaClient) instances.get(name);
            if (master != null) {
                // A zero count means the instance sits idle in the pool and must leave it before
                // reuse. A cached instance that fails the connection probe is dropped from the map
                // and closed, and a fresh one is built below.
                if (master.refCount == 0) {
                    pool.remove(master);
                }
                if (master.isConnected()) {
                    master.refCount++;
                    return master;
                } else {
                    instances.remove(master.getDatabaseName());
                    master.close();
                }
            }

            // delimiter between server details to database file path:
            int d = url.indexOf('#');
            String server = url.substring(0, d);
            String file = url.substring(d + 1);

            master = new ReplicaClient(file, server, user, password, pmf, cl);
            master.cacheKey = name;
            instances.put(name, master);
            return master;
        }
    }

    public String getDatabaseName() {
        return cacheKey;
    }

    /**
     * Sends request 4 as a probe; any runtime failure is reported as not connected instead of
     * being thrown.
     */
    public synchronized boolean isConnected() {
        try {
            connection.sendRequest(4);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public ReplicaClient(String file, String url, String user,
        String password, PMF parent, ClassLoader cl) {
        super(file, file, cl, true, false, true);
        this.connection = new ServerConnection(user, password);
        this.cacheKey = makeKey(url, user, password);

        int tp;
        if (url.startsWith("objectdb://")) {
            tp = 1;
            url = url.substring("objectdb://".length());
        } else if (url.startsWith("objectdbs://")) {
            throw Logger.newUserException("SSL is not supported for replication");
        } else {
            throw new IllegalArgumentException("Unsupported protocol");
        }

        // After the scheme prefix is stripped, the host part must be non-empty and followed by a
        // path: "h:7000/db" gives host "h", port "7000" and path "/db", while "h/db" takes the
        // default port.
        int s = url.indexOf('/');
        if (s <= 0) {
            throw new IllegalArgumentException("Missing host or path");
        }
        String param = url.substring(0, s);
        String path = url.substring(s);

        // Search for port delimiter or use default port:
        String host;
        String port;
        int p = param.indexOf(':');
        if (p >= 0) {
            port = param.substring(p + 1);
            host = param.substring(0, p);
        } else {
            port = "6136";
            host = param;
        }
        connection.connect(tp, host, port, null);

        try {
            BinaryBuffer write =
                connection.beginRequest(31);
            write.writeString(path);
            write.writeBoolean(parent.isAutoDatabaseCreationEnabled());
            write.writeLong(System.currentTimeMillis());
            connection.sendBuffer();
            connection.checkResponse();

            // The reply gives the store id passed to every later fetch, followed by a flag read
            // only to step past it.
            storeId = connection.getReadBuffer().readLong();
            connection.getReadBuffer().readBoolean(); // ignored

            // remove timeout before starting update reader thread:
            try {
                // connect set a 10-second read timeout; the update thread may wait much longer
                // between pushed updates, and a timed-out read would end it.
                connection.socket.setSoTimeout(0);
            } catch (SocketException e) {
                throw Logger.newDataStoreException("Replication Error", e);
            }
        } catch (RuntimeException e) {
            connection.closeConnection();
            throw e;
        }

        (new UpdateReader(this, connection.getInputStream())).start();
    }

    private static class UpdateReader extends Thread {

        DataInputStream input;

        private final ReplicaClient replica;

        UpdateReader(ReplicaClient replica, InputStream in) {
            this.replica = replica;
            input = new DataInputStream(in);
            setName("Replication Update");
            setDaemon(true);
        }

        public void run() {
            try {
                ChangeLog state = new ChangeLog();
                PendingChanges pending = new PendingChanges();
                CommandBuffer commands = new CommandBuffer(
                    new BinaryBuffer(4096), state);
                BinaryBuffer buffer = new BinaryBuffer(20000);
                for (;;) {
                    // Each frame is a length prefix followed by that many bytes, and the buffer
                    // only grows to the largest frame seen. The change log, commands and pending
                    // changes must be read in this order, since they share one buffer position.
                    int length = input.readInt();
                    if (buffer.getBytes().length < length) {
                        buffer.setBytes(new byte[length]);
                    }
                    input.readFully(buffer.getBytes(), 0, length);
                    buffer.setPosition(0);
                    state.readState(buffer);
                    commands.readState(buffer);
                    pending.readState(buffer);
                    replica.fetch(state, commands, pending, replica.storeId);
                    Thread.yield();
                }

            } catch (IOException e) {
                throw Logger.newDataStoreException("Replication Error", e);
            } finally {
                try {
                    input.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Only the last release hands the instance to the pool; earlier ones just lower the count.
     */
    public void dispose() {
        synchronized (pool) {
            if (--refCount > 0)
                return;
            pool.add(this);
        }
    }

    /**
     * Request 3 is tried only while a socket exists, and the connection is closed even if sending
     * fails. Data store errors from this step are ignored, so the instance still leaves the cache.
     */
    public synchronized void close() {
        super.close();

        try {
            if (connection.socket != null) {
                try {
                    connection.sendRequest(3);
                } finally {
                    connection.closeConnection();
                }
            }
        } catch (JDODataStoreException ignored) {
        }

        instances.remove(getDatabaseName());
    }

    public static String makeKey(String d, String u, String p) {
        return d + " " + u + " " + p;
    }

    public boolean isOpen() {
        return true;
    }

    public void writeObject(long oid, int tid, long size) {
    }

    public void updateRecord(int index, long value) {
    }

    public void deleteObject(long oid) {
    }

    public void flush() {
    }

    public void writeRecord(long index, int tid, long ts) {
    }

    public void writeRecords(long[] indexes, int tid, int size, long ts) {
    }

    public void deleteRecord(long index) {
    }

    public boolean lockClass(String name, boolean forWrite, long ts) {
        return true;
    }

    public void unlockClass(String name, long oid) {
    }
}
