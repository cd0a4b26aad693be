/*
 * Builds SSL server and client sockets from an optional key store and trust store named in
 * properties. newInstance returns null when neither store path is set, checks that each given path
 * names a file, and records it with its password. createServerSocket and createSocket then build a
 * new SSLContext on each call, loading each store file again. A store left unset yields null
 * managers, so SSLContext.init uses its defaults for that side.
 */
package com.fenvedex;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SslConfig 
{
    private String keyStorePath;
    private char[] keyStorePassword;
    private String trustStorePath;
    private char[] trustStorePassword;
	
    // Returns null when SSL is disabled.
	public static SslConfig newInstance(Properties props)
	{
		final String keyStorePath = props.getProperty("com.fenvedex.ssl.keystore.path");
		final String trustStorePath = props.getProperty("com.fenvedex.ssl.truststore.path");

		if (keyStorePath == null && trustStorePath == null)
		{
			return null;
		}
		
		final SslConfig config = new SslConfig();

		if (keyStorePath != null)
		{
			// Without a password property, a built-in default password is used for the store.
			final String keypass = props.getProperty("com.fenvedex.ssl.keystore.password", "password");
			
			final String path = FileUtil.resolvePath(keyStorePath);
			
			// Checking here makes a missing file fail when the config is built instead of on the
			// first socket.
			if (!FileUtil.isFile(path))
			{
				throw new RuntimeException("Invalid keystore file '" + path + "'");
			}
			
			config.setKeyStore(path, keypass);
		}
		
		if (trustStorePath != null)
		{
			final String trustpass = props.getProperty("com.fenvedex.ssl.truststore.password", "password");

			final String path = FileUtil.resolvePath(trustStorePath);
			
			if (!FileUtil.isFile(path))
			{
				throw new RuntimeException("Invalid truststore file '" + path + "'");
			}
			
			config.setTrustStore(path, trustpass);
		}
		
		return config;
	}
	
	public void setKeyStore(String path, String passwd)
	{
	    keyStorePath = path;
	    keyStorePassword = passwd.toCharArray();
	}
	
	public void setTrustStore(String path, String passwd)
	{
	    trustStorePath = path;
	    trustStorePassword = passwd.toCharArray();
	}
	
	public ServerSocket createServerSocket(int port, int backlog) throws IOException, GeneralSecurityException 
	{
	    final SSLContext ctx = createSslContext();
	    final ServerSocketFactory f = ctx.getServerSocketFactory();
	    return f.createServerSocket(port, backlog);
	}
	
	public Socket createSocket(String host, int port) throws IOException, GeneralSecurityException 
	{
	    SSLContext ctx = createSslContext();
	    SocketFactory f = ctx.getSocketFactory();
	    return f.createSocket(host, port);
	}
	
	private SSLContext createSslContext() throws IOException, GeneralSecurityException 
	{
	    // The null third init argument lets SSLContext use its default source of randomness.
	    final SSLContext ctx = SSLContext.getInstance("SSL");
	    ctx.init(getKeyManagers(), getTrustManagers(), null);
	    return ctx;
	}

	private KeyManager[] getKeyManagers() throws IOException, GeneralSecurityException 
	{
		if (keyStorePath == null)
		{
			return null;
		}
	    
	    // The store uses the platform default type, and its password also unlocks the keys inside
	    // it for the key manager factory.
	    final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
	    final InputStream in = new FileInputStream(keyStorePath);
	    try {
	        ks.load(in, keyStorePassword);
	    }
	    finally {
	        // A close failure is ignored; a load failure still propagates from the try.
	        try { in.close(); } catch (IOException ioe) {}
	    }
	    final KeyManagerFactory kmfactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
	    kmfactory.init(ks, keyStorePassword);
	    return kmfactory.getKeyManagers();
	}
	
	private TrustManager[] getTrustManagers() throws IOException, GeneralSecurityException 
	{
		if (trustStorePath == null)
		{
			return null;
		}
		
		final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
	    final InputStream in = new FileInputStream(trustStorePath);
	    try {
	        ks.load(in, trustStorePassword);
	    }
	    finally {
	        try { in.close(); } catch (IOException ioe) {}
	    }
	    final TrustManagerFactory tmfactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	    // The trust manager factory takes only the loaded store, with no password.
	    tmfactory.init(ks);
	    return tmfactory.getTrustManagers();
	}
}
