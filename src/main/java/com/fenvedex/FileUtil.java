/*
 * Provides file-system helpers for the package: it creates folders and database files under free
 * names, copies, moves and deletes whole trees, and reads text from files, class-path resources
 * and streams. Paths that start with "$objectdb/" or "$objectdb\" are mapped onto a home folder,
 * which getObjectDbHome finds once and keeps in a static field. copyFiles and moveFiles send each
 * entry through copyRecursive, which picks a free target with uniqueFile. When a rename fails,
 * moveFiles copies the entry and then calls deleteRecursive. The nested LogFile appends lines to a
 * file inside a resolved folder and locks the file around each write.
 */
package com.fenvedex;

import com.fenvedex.jdo.PMF;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class FileUtil
{
  private static String homeDirectory;

  private static ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();

  public File[] listRoots()
  {
    return File.listRoots();
  }

  public boolean isCaseSensitive()
  {
    return false;
  }

  public String getSeparator()
  {
    return File.separator;
  }

  public void reset()
  {
  }

  /**
   * Tries "new-folder", then "new-folder$1", "new-folder$2" and onward, so with the first two
   * names taken the result is "new-folder$2".
   */
  public File createFolder(File src) throws IOException
  {
    File retval = new File(src, "new-folder"); //NOI18N
    int counter = 1;

    while (retval.exists())
    {
      retval = new File(src, "new-folder$" + counter); //NOI18N
      counter++;
    }
    retval.mkdir();

    return retval;
  }

  /**
   * Numbering starts at 2 here: "new-db.odb", then "new-db$2.odb" and onward. The free path goes
   * to a DataStore that is closed at once, before the File is returned.
   */
  public File createDatabaseFile(File src) throws IOException
  {
    File retval = new File(src, "new-db" + ".odb"); //NOI18N
    int counter = 2;

    while (retval.exists())
    {
      retval = new File(src, "new-db$" + counter + ".odb"); //NOI18N
      counter++;
    }
    String path = retval.getAbsolutePath();
    new DataStore(path, path, null, true, false, false).close();

    return retval;
  }

  /**
   * Returns f unchanged if it does not exist. Otherwise returns the first free name with $n
   * inserted before the last dot of the file's name, or at its end when it has none, counting
   * from 2: "x/a.odb" gives "x/a$2.odb", then "x/a$3.odb", and "x.d/a" gives "x.d/a$2".
   */
  public static File uniqueFile(File f)
  {
    if (!f.exists())
    {
      return f;
    }
    else
    {
      String parent = f.getAbsolutePath();

      int n = parent.lastIndexOf(".");
      // parent.length() - f.getName().length() is the index where the name starts in the absolute
      // path. A last dot before that index belongs to a folder, so it is ignored and $n goes at
      // the end.
      if (n < parent.length() - f.getName().length())
      {
        n = -1;
      }
      String prefix;
      String suffix;
      if (n < 0)
      {
        prefix = parent + "$"; //NOI18N
        suffix = ""; //NOI18N
      }
      else
      {
        prefix = parent.substring(0, n) + "$"; //NOI18N
        suffix = parent.substring(n);
      }

      int counter = 2;

      while (true)
      {
        File retval = new File(prefix + counter + suffix);
        if (!retval.exists())
        {
          return retval;
        }
        counter++;
      }
    }
  }

  /**
   * Each entry keeps its own name inside dst unless copyRecursive has to pick a $n name. The array
   * is walked from its last element to its first.
   */
  public void copyFiles(File[] src, File dst) throws IOException
  {
    for (int i = src.length; i-- > 0; )
    {
      File old = src[i];
      File neww = new File(dst, old.getName());
      copyRecursive(old, neww);
    }
  }

  /**
   * Returns the path actually written, which differs from neww when uniqueFile found neww taken.
   * Children are copied into that returned path, so a renamed folder still receives its contents.
   */
  private File copyRecursive(File old, File neww) throws IOException
  {
    File retval = uniqueFile(neww);

    if (old.isDirectory())
    {
      retval.mkdirs();

      String[] children = old.list();
      if (children != null)
      {
        for (int i = children.length; i-- > 0; )
        {
          copyRecursive(new File(old, children[i]), new File(retval, children[i]));
        }
      }
    }
    else
    {
      File parent = new File(retval.getParent());
      if (!parent.isDirectory())
      {
        parent.mkdirs();
      }

      copyFile(old, retval);
    }

    return retval;
  }

  public static void copyFile(File src, File dst) throws IOException
  {
    copyFile(src.getAbsolutePath(), dst.getAbsolutePath());
  }

  /**
   * Copies raw bytes in 4096-byte chunks and writes only the got bytes of each read. Any stream
   * opened before a failure is closed in finally.
   */
  public static void copyFile(String src_name, String dst_name) throws IOException
  {
    FileInputStream src = null;
    FileOutputStream dst = null;

    try
    {
      dst = new FileOutputStream(dst_name);
      src = new FileInputStream(src_name);

      byte[] buffer = new byte[4096];
      int got;

      while ((got = src.read(buffer)) != -1)
      {
        dst.write(buffer, 0, got);
      }
    }
    finally
    {
      if (src != null)
      {
        src.close();
      }
      if (dst != null)
      {
        dst.close();
      }
    }
  }

  /**
   * The target may get a $n name. A rename is tried first. If it fails, for example across file
   * systems, the entry is copied and the source is deleted.
   */
  public void moveFiles(File[] src, File dst) throws IOException
  {
    for (int i = src.length; i-- > 0; )
    {
      File old = src[i];
      File neww = new File(dst, old.getName());
      // Only a target that differs from the source is made unique, so moving an entry into its own
      // folder hands renameTo the same path.
      if (!neww.getAbsoluteFile().equals(old.getAbsoluteFile()))
      {
        neww = uniqueFile(neww);
      }

      if (old.renameTo(neww))
      {
        continue;
      }

      // copyRecursive applies uniqueFile to neww again. The source is deleted only after the copy
      // returns without an exception.
      copyRecursive(old, neww);
      deleteRecursive(old);
    }
  }

  public File renameFile(File old, String name) throws IOException
  {
    File neww = new File(old.getParent(), name);
    if (!old.renameTo(neww))
    {
      throw new IOException("Error renaming '" + old.getName() + "'" + " to '" + name + "'");
    }

    return neww;
  }

  public void deleteFiles(File[] files) throws IOException
  {
    for (int i = files.length; i-- > 0; )
    {
      deleteRecursive(files[i]);
    }
  }

  /**
   * Children are deleted before their folder because File.delete removes only empty directories.
   * The first failure throws and leaves the remaining entries in place.
   */
  private void deleteRecursive(File file) throws IOException
  {
    if (file.isDirectory())
    {
      String[] children = file.list();

      if (children != null)
      {
        for (int i = children.length; i-- > 0; )
        {
          deleteRecursive(new File(file, children[i]));
        }
      }
    }

    if (!file.delete())
    {
      throw new IOException("Error deleting '" + file.getName() + "'");
    }
  }

  public static boolean isFile(String name)
  {
    return new File(resolvePath(name)).isFile();
  }

  public static boolean isDirectory(String name)
  {
    return new File(resolvePath(name)).isDirectory();
  }

  public static boolean mkdirs(String name)
  {
    return new File(resolvePath(name)).mkdirs();
  }

  public static long lastModified(String name)
  {
    return new File(resolvePath(name)).lastModified();
  }

  /**
   * Both prefixes are ten characters long, so cutting standardPrefix.length() works for either
   * one: "$objectdb/config/objectdb.xml" becomes the home folder joined with
   * "config/objectdb.xml". Matching is case-sensitive, and any other path is returned unchanged.
   */
  public static String resolvePath(String path)
  {
    String standardPrefix = "$objectdb/"; //NOI18N

    if (path.startsWith(standardPrefix) || path.startsWith("$objectdb\\")) //NOI18N
    {
      String rest = path.substring(standardPrefix.length());
      path = new File(getObjectDbHome(), rest).getPath();
    }

    return path;
  }

  /**
   * Checks the cache first, then the objectdb.home system property, then the location PMF.class
   * was loaded from. If that location cannot be decoded or does not end with the class path, the
   * JVM ends with System.exit(1).
   */
  private static String getObjectDbHome()
  {
    if (homeDirectory != null)
    {
      return homeDirectory;
    }

    homeDirectory = System.getProperty("objectdb.home"); //NOI18N
    if (homeDirectory != null)
    {
      return homeDirectory;
    }

    String CLASS_NAME = "/com/fenvedex/jdo/PMF.class"; //NOI18N

    String root = null;

    try
    {
      try
      {
        root = URLDecoder.decode(PMF.class.getResource(CLASS_NAME).getFile(), "UTF8"); //NOI18N
      }
      catch (NoSuchMethodError e)
      {
        root = URLDecoder.decode(PMF.class.getResource(CLASS_NAME).getFile());
      }
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
      System.exit(1);
    }

    if (!root.endsWith(CLASS_NAME))
    {
      System.err.println("Error locating ObjectDB Home");
      System.exit(1);
    }

    // For a jar, the URL file looks like "file:/opt/odb/lib/odb.jar!/com/fenvedex/jdo/PMF.class".
    // Cutting off the class path and "file:" leaves "/opt/odb/lib/odb.jar!", whose parent folder
    // "lib" is stepped over to give "/opt/odb". A class folder "/opt/odb/classes" gives
    // "/opt/odb".
    root = root.substring(0, root.length() - CLASS_NAME.length());

    if (root.startsWith("file:")) //NOI18N
    {
      root = root.substring("file:".length()); //NOI18N
    }

    File parent = new File(root).getParentFile();
    if ("lib".equalsIgnoreCase(parent.getName())) //NOI18N
    {
      parent = parent.getParentFile();
    }
    homeDirectory = parent.getAbsolutePath();

    return homeDirectory;
  }

  public static String readTextFile(String path)
  {
    try
    {
      return readStream(new FileInputStream(resolvePath(path)));
    }
    catch (FileNotFoundException e)
    {
      throw Logger.newUserException("Cannot read file at path " + path, e);
    }
  }

  /**
   * A null loader becomes this class's loader, or the system loader when that is also null. A path
   * the chosen loader cannot find is retried on the system loader, and null is returned when
   * neither finds it.
   */
  public static String readResource(String path, ClassLoader cl)
  {
    if (cl == null)
    {
      cl = FileUtil.class.getClassLoader();
      if (cl == null)
      {
        cl = systemClassLoader;
      }
    }

    URL resource = cl.getResource(path);

    if (resource == null)
    {
      if (systemClassLoader != cl)
      {
        resource = systemClassLoader.getResource(path);
      }
      if (resource == null)
      {
        return null;
      }
    }

    try
    {
      return readStream(resource.openStream());
    }
    catch (IOException e)
    {
      throw Logger.newUserException("Error reading text stream", e);
    }
  }

  /**
   * Decodes with the platform default charset, one char per read through the buffer, and closes
   * the stream when done. An IOException is thrown as a Logger user exception.
   */
  public static String readStream(InputStream in)
  {
    try
    {
      StringBuffer buffer = new StringBuffer(4096);

      BufferedReader reader = new BufferedReader(new InputStreamReader(in));
      try
      {
        int b;

        while ((b = reader.read()) != -1)
        {
          buffer.append((char)b);
        }
      }
      finally
      {
        reader.close();
      }

      return buffer.toString();
    }
    catch (IOException e)
    {
      throw Logger.newUserException("Error reading text stream", e);
    }
  }


  /**
   * Writes to the file named suffix inside the folder fileName, opened in append mode. If that
   * file cannot be opened, output goes to System.out and channel stays null, so writeLine does no
   * file locking.
   */
  public final static class LogFile
  {
    private PrintWriter writer;
    private boolean lastLineEndedWithNewline = true;

    private FileChannel channel;

    public LogFile(String fileName, String suffix)
    {
      File dir = new File(FileUtil.resolvePath(fileName));
      dir.mkdirs();

      try
      {
        File file = new File(dir, suffix);
        FileOutputStream logFile = new FileOutputStream(file.getPath(), true);
        writer = new PrintWriter(logFile);
        channel = logFile.getChannel();
      }
      catch (FileNotFoundException e)
      {
        writer = new PrintWriter(System.out);
        System.err.println("Error opening " + suffix + " file"); //NOI18N
      }
    }

    synchronized public void writeLine(String line)
    {
      FileLock lock = null;

      // The synchronized method orders writers within this JVM, and the FileLock, which waits
      // until it is granted, also keeps out other processes using the same file. If locking fails,
      // the line is still written.
      if (channel != null)
      {
        try
        {
          lock = channel.lock();
        }
        catch (IOException e)
        {
          // continue without locking
        }
      }

      try
      {
        if (line.endsWith(ObjectDbInfo.lineSeparator))
        {
          line = line.substring(0, line.length() - ObjectDbInfo.lineSeparator.length());
        }

        // The flag records whether the previous line contained a '\n', and it starts true. When a
        // multi-line entry follows a single-line one, a blank line goes between them: "a" then
        // "b\nc" is written as "a", an empty line, then "b\nc".
        if (!lastLineEndedWithNewline && line.indexOf('\n') >= 0)
        {
          writer.println();
        }

        lastLineEndedWithNewline = line.indexOf('\n') >= 0;

        writer.println(line);
        writer.flush();
      }
      finally
      {
        if (lock != null)
        {
          try
          {
            lock.release();
          }
          catch (IOException e)
          {
            // ignore
          }
        }
      }
    }

    public void close()
    {
      writer.close();
    }
  }
}
