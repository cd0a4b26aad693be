/*
 * Opens and keeps a client socket to a server: connect sends a fixed three-byte greeting and a
 * login request, and checkResponse then validates every reply, turning negative codes into
 * exceptions. An optional client timeout, read in seconds from a system property, makes
 * flushBuffer refuse after a long idle period. That in turn blocks the single retry checkResponse
 * makes after an I/O error.
 */
package com.fenvedex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;

public class ServerConnection extends BaseConnection {

    private static long sequence;

    protected String host;

    protected String password;

    private String serverHost;

    private String serverPort;

    /**
     * Zero disables the idle check; a property value of "30" gives 30000.
     */
    private final long timeoutMillis; // milliseconds

    protected ServerConnection(String host, String password) {
        this.host = host;
        this.password = password;
        String timeout = System.getProperty("objectdb.temp.client.timeout");
        if (timeout != null) {
            timeoutMillis = 1000 * Long.parseLong(timeout);
        } else {
            timeoutMillis = 0;
        }
    }

    public void close() {
        closeConnection();
    }

    protected void disconnect() {
        closeConnection();
    }

    public String getHost() {
        return host;
    }

    public String getPassword() {
        return password;
    }

    public String getServerHost() {
        return serverHost;
    }

    public String getServerPort() {
        return serverPort;
    }

    protected boolean flushBuffer() {

        // Returns false without flushing when the last successful exchange is older than the
        // timeout, so the retry path in checkResponse gives up.
        if (timeoutMillis > 0) {
            long t = System.currentTimeMillis() - timeoutMillis;
            if (lastActivity < t) {
                return false;
            }
        }
        return super.flushBuffer();
    }

    protected final void connect(int transport, String server, String port,
        SslConfig sslInfo) {

        if (server == null || server.trim().length() == 0) {
            throw new IllegalArgumentException("Host is missing");
        }
        if (port == null || port.trim().length() == 0) {
            throw new IllegalArgumentException("Port is missing");
        }

        // Try connecting to the server:
        int p = Integer.parseInt(port);
        try {
            if (sslInfo != null) { // SSL Connection
                socket = sslInfo.createSocket(server, p);
            } else { // Regular connection
                socket = new Socket(server, p);
            }
            // Reads time out after 10 seconds; callers that must wait longer reset this.
            socket.setSoTimeout(10000);

            inputStream = new BufferedInputStream(socket.getInputStream());
            outputStream = new BufferedOutputStream(socket.getOutputStream());

            // The greeting is the byte '<', the byte 31 and the transport code, and it goes out
            // before the login request carrying host and password.
            outputStream.write('<'); // magic code
            outputStream.write(31);
            outputStream.write(transport);
            lastActivity = System.currentTimeMillis();

            BinaryBuffer write = beginRequest(1);
            write.writeString(host);
            write.writeString(password);
            sendBuffer();
            checkResponse();

            // The server address is recorded only after login succeeds.
            this.serverHost = server;
            this.serverPort = port;

        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Security error: " +
                e.getMessage());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Illegal port specified '" +
                port + "'");
        } catch (IOException e) {
            // I/O and runtime failures close the connection before propagating, so no half-open
            // socket is kept.
            closeConnection();
            throw Logger.newDataStoreException(e.getMessage(), e);
        } catch (RuntimeException e) {
            closeConnection();
            throw e;
        }
    }

    public final int checkResponse() {
        return checkResponse(true);
    }

    public final int checkResponse(boolean tryReconnect) {
        try {
            int res = readResponse();
            if (res < 0) {
                throwServerError(res);
            }
            this.lastActivity = System.currentTimeMillis();
            return res;

        } catch (IOException e) {
            // A failed read is retried at most once, and only after both a reconnect and a flush
            // succeed; the retry passes false, so a second failure throws instead of recursing.
            if (tryReconnect && tryReconnect() && flushBuffer()) {
                return checkResponse(false);
            }
            // Connection failed:
            RuntimeException err =
                Logger.newDataStoreException("Connection failed", e);
            throw err;
        }
    }

    /**
     * -2 means a permission error with no payload. Any other negative code is followed by a
     * serialized exception, which is rethrown unchanged if unchecked and wrapped otherwise.
     */
    public final void throwServerError(int response) {
        if (response == -2) {
            throw Logger.newUserException("No permission for this operation");
        }
        Throwable exception = (Throwable) ObjectDbInfo
            .deserialize(readBuffer.readBytes());
        if (exception instanceof RuntimeException) {
            Logger.getRoot().logError(exception);
            throw (RuntimeException) exception;
        }
        throw Logger.newDataStoreException("Server Error", exception);
    }
}
