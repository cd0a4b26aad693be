package com.fenvedex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Represents a set of values stored in a file.
 */
public abstract class PersistentStore
	implements Serializable
{
	// Dynamic Variables:

	private transient long				fileTimestamp;
											// The modification time of the file when it was loaded.
	private transient long				expiryTime;
											// Timestamp after which we verify the file timestamp.
	private HashMap					attributes = new HashMap ();
											// A list of our stored attributes.
	
	// Utility method:
	
	/**
	 * Load store from the given file. An unreadable file is deleted and null returned.
	 */
	
	protected static Object loadFrom (
		File fileRef)
	{
		// Any failure, including a missing file, a corrupt stream or a different class, deletes
		// the file and yields null, so callers must handle null.
		try
		{
			InputStream theFile = new FileInputStream (fileRef);
			PersistentStore retVal;
			
			try
			{
				ObjectInputStream inputStream = new ObjectInputStream (theFile);
				retVal = (PersistentStore) inputStream.readObject ();
			}
			finally
			{
				theFile.close ();
			}
			
			// The timestamps are transient, so after deserialization they must be set here;
			// otherwise isUpToDate would treat the store as never loaded.
			retVal.fileTimestamp = fileRef.lastModified ();
			retVal.extendExpiry ();
			return retVal;
		}
		catch (Throwable t)
		{
			fileRef.delete ();
			return null;
		}
	}
	
	// Common code:
	
	/**
	 * Return our destination directory as a file.
	 */
	
	protected static File getStoreDirectory ()
	{
		File dir =  new File (System.getProperty ("user.home"), ".objectdb");
		// The result of mkdir is not checked, and only the last directory level is created.
		if (!dir.exists ()) dir.mkdir ();
		return dir;
	}

	// Constructor:
	
	/**
	 * Construct instance.
	 */
	
	protected PersistentStore ()
	{
		extendExpiry ();
	}
	
	/**
	 * Postpone the next check of the file's modification time by ten seconds.
	 */
	
	void extendExpiry ()
	{
		// 10000 ms is ten seconds, during which isUpToDate does not touch the disk.
		expiryTime = System.currentTimeMillis () + 10000l;
	}
	
	// Methods:
	
	/**
	 * Return a flag indicating whether the store is up to date with the file it's stored in.
	 */
	
	public boolean isUpToDate ()
	{
		if (System.currentTimeMillis () < expiryTime)
			return true;
		// A store that was never loaded from a file stays up to date only while its file does not
		// exist.
		if (fileTimestamp == 0)
			return !getFile ().exists ();
		// lastModified returns 0 for a missing file, so a deleted file counts as up to date.
		return getFile ().lastModified () <= fileTimestamp;
	}
	
	/**
	 * Save our set of attributes to the appropriate file.
	 */
	
	public void save ()
	{
		try
		{
			FileOutputStream theFile = new FileOutputStream (getFile ());
			try
			{
				ObjectOutputStream outputStream = new ObjectOutputStream (theFile);
				outputStream.writeObject (this);
			}
			finally
			{
				theFile.close ();
			}
		}
		catch (Throwable t)
		{
			// Save failures are reported, not thrown, and fileTimestamp is not updated by a save.
			MainWindow.reportError (t);
		}
	}
	
	// Attribute accessors:
	
	/**
	 * Return our set of attributes.
	 */
	
	public HashMap getAttributes ()
	{
		// This returns the live map, so changes made by callers change the store.
		return attributes;
	}
	
	/**
	 * Get an attribute by name. The stored value is expected to be a string.
	 */
	
	public String getAttribute (Object name)
	{
		// A stored value that is not a String throws ClassCastException here.
		return (String) attributes.get (name);
	}
	
	/**
	 * Store an attribute with the given name.
	 */
	
	public void setAttribute (
		Object name,
		Object value)
	{
		attributes.put (name, value);
	}
	
	/**
	 * Remove the attribute by the given name.
	 */
	
	public void removeAttribute (
		Object name)
	{
		attributes.remove (name);
	}

	// Abstract methods:
	
	/**
	 * Return the file we represent on disk.
	 */
	
	protected abstract File getFile ();
}
