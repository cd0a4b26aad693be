package com.fenvedex;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * A stand-in for the database server, which is not part of this code. It listens on a loopback
 * port, accepts the one user and password it is given, and serves the requests of the client
 * classes (RemoteDatabase, ToolRunnerThread) from the local DataStore files of its data folder,
 * and those of RemoteFileSystem and FileTransferThread on its files.
 * With -ssl it takes its key from the JSSE key store properties (javax.net.ssl.keyStore and
 * javax.net.ssl.keyStorePassword).
 * <p>
 * java com.fenvedex.StandInServer [-port 6136] [-data folder] [-user admin] [-password admin] [-ssl]
 */
public class StandInServer extends Thread {

	/** The data folder; every database path of a request is taken below it. */
	final File root;

	private final String user;
	private final String password;
	private final ServerSocket serverSocket;

	/** The connections being served, closed with the server. */
	private final ArrayList connections = new ArrayList();

	public StandInServer(int port, File root, String user, String password, boolean ssl) throws IOException {
		this.root = root.getCanonicalFile();
		this.user = user;
		this.password = password;
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		serverSocket = ssl ? SSLServerSocketFactory.getDefault().createServerSocket() : new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(address);
		root.mkdirs();
		setName("Stand-in server " + getPort());
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/**
	 * Whether the user and password of a connection's first request are the ones accepted.
	 */
	boolean accepts(String name, String pass) {
		return user.equals(name) && password.equals(pass);
	}

	public void run() {
		try {
			for (;;) {
				Socket socket = serverSocket.accept();
				StandInConnection connection = new StandInConnection(this, socket);
				synchronized (connections) {
					connections.add(connection);
				}
				connection.start();
			}
		} catch (IOException e) {
			// the server socket was closed
		}
	}

	void remove(StandInConnection connection) {
		synchronized (connections) {
			connections.remove(connection);
		}
	}

	/**
	 * Stops accepting and closes every open connection, as a server that stops does.
	 */
	public void close() throws IOException, InterruptedException {
		// The port is free once the accepting thread has left accept.
		serverSocket.close();
		join();
		Object[] open;
		synchronized (connections) {
			open = connections.toArray();
		}
		for (int i = 0; i < open.length; i++) {
			((StandInConnection) open[i]).closeConnection();
		}
	}

	public static void main(String[] args) throws IOException {
		int port = 6136;
		File root = new File("data");
		String user = "admin";
		String password = "admin";
		boolean ssl = false;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-ssl")) {
				ssl = true;
			} else if (i + 1 < args.length && args[i].equals("-port")) {
				port = Integer.parseInt(args[++i]);
			} else if (i + 1 < args.length && args[i].equals("-data")) {
				root = new File(args[++i]);
			} else if (i + 1 < args.length && args[i].equals("-user")) {
				user = args[++i];
			} else if (i + 1 < args.length && args[i].equals("-password")) {
				password = args[++i];
			} else {
				System.err.println("Usage: StandInServer [-port n] [-data folder] [-user name] [-password text] [-ssl]");
				System.exit(1);
			}
		}
		StandInServer server = new StandInServer(port, root, user, password, ssl);
		System.out.println("Serving " + server.root + " on " + InetAddress.getLoopbackAddress().getHostAddress()
			+ ":" + server.getPort() + (ssl ? " (SSL)" : ""));
		server.run();
	}
}
