/*
 * Collects static helpers used across the package: product, edition and version strings read from
 * PMF's properties and cached, loading of the XML configuration, and mappings between type names,
 * TypeCodes values, Java classes and descriptor letters. It also builds reflection-based debug
 * text, converts objects to and from byte arrays with Java serialization, and does
 * case-insensitive wildcard matching. Loading the class registers an instance of itself as a
 * shutdown hook, whose run closes the Logger's log files, and sets lineSeparator. The type-code
 * helpers share forName's rule that 0 means no match.
 */
package com.fenvedex;

import com.fenvedex.jdo.PMF;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

public class ObjectDbInfo implements TypeCodes, Runnable
{
  static
  {
    Runtime.getRuntime().addShutdownHook(new Thread(new ObjectDbInfo()));

    lineSeparator = System.getProperty("line.separator"); //NOI18N
  }

  public void run()
  {
    Logger.closeLogFiles();
  }


  private static String cachedProductName;
  private static String cachedEditionCode;
  private static String cachedVersionNumber;

  private static String applicationName;

  public static String lineSeparator;

  /**
   * Each lazy getter loads the properties on its first call. When the load throws, a fallback
   * string is stored instead, so a failing load is not retried.
   */
  public static String getProductName()
  {
    if (cachedProductName == null)
    {
      try
      {
        Properties props = PMF.getObjectDBProperties();
        cachedProductName = props.getProperty("ProductEdition") + " " + props.getProperty("VersionNumber"); //NOI18N
      }
      catch (Exception e)
      {
        cachedProductName = "Unknown ObjectDB Version"; //NOI18N
      }
    }

    return cachedProductName;
  }

  public static String getReleaseYear()
  {
    return "2005"; //NOI18N
  }

  public static String getEditionCode()
  {
    if (cachedEditionCode == null)
    {
      try
      {
        Properties props = PMF.getObjectDBProperties();
        cachedEditionCode = props.getProperty("EditionCode") + " " + props.getProperty("VersionNumber"); //NOI18N
      }
      catch (Exception e)
      {
        cachedEditionCode = "ObjectDB"; //NOI18N
      }
    }

    return cachedEditionCode;
  }

  public static String getVersionNumber()
  {
    if (cachedVersionNumber == null)
    {
      try
      {
        Properties props = PMF.getObjectDBProperties();
        cachedVersionNumber = props.getProperty("VersionNumber"); //NOI18N
      }
      catch (Exception e)
      {
        cachedVersionNumber = ""; //NOI18N
      }
    }

    return cachedVersionNumber;
  }

  /**
   * Uses the default locale's date-and-time style.
   */
  public static String getCurrentTimestamp()
  {
    return SimpleDateFormat.getDateTimeInstance().format(new Date());
  }

  public static void setApplicationName(String name)
  {
    applicationName = name;
  }

  public static void main(String[] args)
  {
    System.out.println(ObjectDbInfo.getCurrentTimestamp());
  }

  /**
   * The configuration file (under the home folder) and its root element.
   */
  static final String CONFIGURATION_FILE = "$objectdb/config/objectdb.xml"; //NOI18N
  static final String CONFIGURATION_ROOT = "objectdb"; //NOI18N

  /**
   * Reads the configuration file through FileUtil. Returns null when the file is absent, and
   * throws a user exception when the parsed root element is not named "objectdb".
   */
  public static XmlElement loadConfiguration()
  {
    String fileName = CONFIGURATION_FILE;
    if (!FileUtil.isFile(fileName))
    {
      return null;
    }
    String text = FileUtil.readTextFile(fileName);

    XmlElement retval = new XmlTreeParser(true, true).parseDocument(text);
    if (!CONFIGURATION_ROOT.equals(retval.getName()))
    {
      throw Logger.newUserException("<objectdb> root not found");
    }

    return retval;
  }

  public static boolean isSupported()
  {
    return true;
  }

  /**
   * A missing or non-numeric property gives defaultValue: "-Dname=12" returns 12, while "12a" or
   * an unset name returns defaultValue.
   */
  public static int getIntProperty(String name, int defaultValue)
  {
    try
    {
      String s = System.getProperty(name);
      return s == null ? defaultValue : Integer.parseInt(s);
    }
    catch (NumberFormatException e)
    {
      return defaultValue;
    }
  }

  /**
   * Returns the TypeCodes value of a primitive keyword such as "int". With withWrappers it also
   * accepts a wrapper name, with or without a "java.lang." or "java/lang/" prefix, both ten
   * characters long. A result of 0 means no match.
   */
  public static int forName(String name, boolean withWrappers)
  {
    if (withWrappers)
    {
      boolean isClassName = false;
      if (name.startsWith("java.lang.") || name.startsWith("java/lang/")) //NOI18N
      {
        name = name.substring(10);
        isClassName = true;
      }

      if ("Integer".equals(name)) //NOI18N
      {
        return typeInt;
      }
      if ("Long".equals(name)) //NOI18N
      {
        return typeLong;
      }
      if ("Float".equals(name)) //NOI18N
      {
        return typeFloat;
      }
      if ("Double".equals(name)) //NOI18N
      {
        return typeDouble;
      }
      if ("Boolean".equals(name)) //NOI18N
      {
        return typeBoolean;
      }
      if ("Byte".equals(name)) //NOI18N
      {
        return typeByte;
      }
      if ("Character".equals(name)) //NOI18N
      {
        return typeChar;
      }
      if ("Short".equals(name)) //NOI18N
      {
        return typeShort;
      }

      // A prefixed name that is not a wrapper, such as "java.lang.String", returns 0 at once and
      // is not tested against the primitive keywords.
      if (isClassName)
      {
        return 0;
      }
    }

    if ("int".equals(name)) //NOI18N
    {
      return typeInt;
    }
    if ("long".equals(name)) //NOI18N
    {
      return typeLong;
    }
    if ("float".equals(name)) //NOI18N
    {
      return typeFloat;
    }
    if ("double".equals(name)) //NOI18N
    {
      return typeDouble;
    }
    if ("boolean".equals(name)) //NOI18N
    {
      return typeBoolean;
    }
    if ("byte".equals(name)) //NOI18N
    {
      return typeByte;
    }
    if ("char".equals(name)) //NOI18N
    {
      return typeChar;
    }
    if ("short".equals(name)) //NOI18N
    {
      return typeShort;
    }

    return 0;
  }

  /**
   * Adds String, Date, BigInteger and BigDecimal to what forName knows, matched by full name only;
   * anything else maps to typeObject. "java.lang.Integer", "Integer" and "int" all give typeInt,
   * but a bare "String" gives typeObject.
   */
  public static int typeCodeOfName(String name)
  {
    int id = forName(name, true);
    if (id != 0)
    {
      return id;
    }

    if ("java.lang.String".equals(name)) //NOI18N
    {
      return typeString;
    }
    if ("java.util.Date".equals(name)) //NOI18N
    {
      return typeDate;
    }

    if ("java.math.BigInteger".equals(name)) //NOI18N
    {
      return typeBigInteger;
    }
    if ("java.math.BigDecimal".equals(name)) //NOI18N
    {
      return typeBigDecimal;
    }

    return typeObject;
  }

  /**
   * Only the eight primitive codes are mapped, here and in wrapperClass, descriptorChar, getSize
   * and defaultValue. Any other code reaches Logger.newInternalException.
   */
  public static Class primitiveClass(int id)
  {
    switch (id)
    {
      case typeInt:
        return int.class;
      case typeLong:
        return long.class;
      case typeFloat:
        return float.class;
      case typeDouble:
        return double.class;
      case typeBoolean:
        return boolean.class;
      case typeByte:
        return byte.class;
      case typeChar:
        return char.class;
      case typeShort:
        return short.class;
    }

    throw Logger.newInternalException();
  }


  public static Class wrapperClass(int id)
  {
    switch (id)
    {
      case typeInt:
        return Integer.class;
      case typeLong:
        return Long.class;
      case typeFloat:
        return Float.class;
      case typeDouble:
        return Double.class;
      case typeBoolean:
        return Boolean.class;
      case typeByte:
        return Byte.class;
      case typeChar:
        return Character.class;
      case typeShort:
        return Short.class;
    }

    throw Logger.newInternalException();
  }

  /**
   * The letters are the JVM field-descriptor codes, so typeLong maps to 'J' and typeBoolean to
   * 'Z'.
   */
  public static char descriptorChar(int id)
  {
    switch (id)
    {
      case typeInt:
        return 'I'; //NOI18N
      case typeLong:
        return 'J'; //NOI18N
      case typeFloat:
        return 'F'; //NOI18N
      case typeDouble:
        return 'D'; //NOI18N
      case typeBoolean:
        return 'Z'; //NOI18N
      case typeByte:
        return 'B'; //NOI18N
      case typeChar:
        return 'C'; //NOI18N
      case typeShort:
        return 'S'; //NOI18N
    }

    throw Logger.newInternalException();
  }


  public static int getSize(int id)
  {
    switch (id)
    {
      case typeInt:
        return 0;
      case typeLong:
        return 0;
      case typeDouble:
        return 8;
      case typeFloat:
        return 4;
      case typeBoolean:
        return 1;
      case typeByte:
        return 1;
      case typeChar:
        return 2;
      case typeShort:
        return 2;
    }

    throw Logger.newInternalException();
  }


  /**
   * Joins the simple class name and the identity hash with '_': an ArrayList whose identity hash
   * is 31 gives "ArrayList_31".
   */
  public static String objectKey(Object object)
  {
    StringBuffer retval = new StringBuffer();

    retval.append(simpleClassName(object));

    retval.append('_');

    retval.append(identityHash(object));

    return retval.toString();
  }

  public static long identityHash(Object object)
  {
    return System.identityHashCode(object);
  }

  public static String simpleClassName(Object object)
  {
    return simpleName(object.getClass().getName());
  }

  /**
   * Keeps the text after the last dot, so "java.util.Map$Entry" gives "Map$Entry", and a name
   * without dots is returned whole.
   */
  public static String simpleName(String name)
  {
    int pos = name.lastIndexOf('.');

    if (pos < 0)
    {
      return name;
    }

    return name.substring(pos + 1);
  }

  /**
   * Lists only the fields the runtime class declares itself, not inherited ones, as name=value
   * pairs inside angle brackets. Static fields, null values and empty object arrays are left out,
   * object arrays print as lists, and an "m_" prefix is dropped. A class p.Q with m_id = 5 and a
   * null name prints "p.Q<id=5>".
   */
  public static String toString(Object object)
  {
    if (object == null)
    {
      return "null"; //NOI18N
    }

    Class cls = object.getClass();
    StringBuffer retval = new StringBuffer();

    retval.append(cls.getName()).append('<');

    boolean first = true;
    Field[] fields = cls.getDeclaredFields();
    for (int i = 0; i < fields.length; i++)
    {
      try
      {
        Field f = fields[i];
        f.setAccessible(true);

        if (Modifier.isStatic(f.getModifiers()))
        {
          continue;
        }
        Object val = f.get(object);
        if (val == null)
        {
          continue;
        }

        if (val instanceof Object[])
        {
          Object[] va = (Object[])val;
          if (va.length == 0)
          {
            continue;
          }

          val = Arrays.asList((Object[])val);
        }

        String name = f.getName();
        if (name.startsWith("m_")) //NOI18N
        {
          name = name.substring(2);
        }

        if (first)
        {
          first = false;
        }
        else
        {
          retval.append(',');
        }

        retval.append(name).append('=').append(val);
      }
      catch (Exception e)
      {
        // ignore
      }
    }
    retval.append('>');

    return retval.toString();
  }

  public static Object defaultValue(int typeCode)
  {
    switch (typeCode)
    {
      case typeByte:
        return new Byte((byte)0);
      case typeChar:
        return new Character((char)0);
      case typeShort:
        return new Short((short)0);
      case typeInt:
        return new Integer(0);
      case typeLong:
        return new Long(0);
      case typeFloat:
        return new Float((float)0.0);
      case typeDouble:
        return new Double(0.0);
      case typeBoolean:
        return new Boolean(false);
    }

    throw Logger.newInternalException();
  }

  /**
   * Writes the object into memory with Java serialization. An IOException, including one for a
   * non-serializable object, becomes a user exception that names the object's class.
   */
  public static byte[] serialize(Object object)
  {
    try
    {
      ByteArrayOutputStream mbos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(mbos);
      try
      {
        oos.writeObject(object);
        return mbos.toByteArray();
      }
      finally
      {
        oos.close();
      }
    }
    catch (IOException e)
    {
      throw Logger.newUserException(" Error in serialization of an " + object.getClass().getName() + " instance"); //NOI18N
    }
  }

  /**
   * A class missing at read time is reported as NoClassDefFoundError carrying the original
   * message. Other read errors become a user exception.
   */
  public static Object deserialize(byte[] bytes)
  {
    try
    {
      ByteArrayInputStream mbis = new ByteArrayInputStream(bytes);

      ObjectInputStream ois = new ObjectInputStream(mbis);
      try
      {
        return ois.readObject();
      }
      finally
      {
        ois.close();
      }
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
    catch (IOException e)
    {
      throw Logger.newUserException(" Error in deserialization");
    }
  }


  /**
   * Matches expr from exprOff against data from dataOff, ignoring case; '*' stands for any run of
   * characters and '?' for exactly one. The literal run up to the first wildcard is compared in
   * place, and the rest is matched by recursion.
   */
  public static boolean wildcardMatch(char[] expr, int exprOff, char[] data, int dataOff)
  {
    int exprLen = expr.length;
    int dataLen = data.length;

    int dataSkip = dataLen - dataOff;

    int ndx = exprOff;

    char ch = 0;
    for (; ndx < exprLen; ndx++)
    {
      if ((ch = expr[ndx]) == '*' || ch == '?')
        break;
    }

    int fix = ndx - exprOff;

    // With no wildcard left, the remaining data must be exactly the literal's length; with one, it
    // must be at least that long.
    if (dataSkip != fix && (ndx == exprLen || dataSkip < fix))
    {
      return false;
    }

    for (int i = 0; i < fix; i++)
    {
      if (Character.toLowerCase(data[dataOff + i]) != Character.toLowerCase(expr[exprOff + i]))
      {
        return false;
      }
    }
    if (ndx == exprLen)
    {
      return true;
    }

    exprOff = ++ndx;
    dataOff += fix;

    if (ch == '?')
    {
      // A '?' consumes one data character. When none is left, dataOff goes past dataLen, so the
      // next call sees a negative dataSkip and fails.
      return wildcardMatch(expr, exprOff, data, dataOff + 1);
    }

    for (; ndx < exprLen && expr[ndx] != '*'; ndx++) ;

    // With no further '*', the tail has a fixed length and is matched against the end of data. For
    // "*.odb" against "Test.ODB", ".odb" is compared with the last four characters, ".ODB", and
    // the match succeeds.
    if (ndx == exprLen)
    {
      int skip = exprLen - exprOff;
      if (dataLen - dataOff < skip)
      {
        return false;
      }
      return wildcardMatch(expr, exprOff, data, dataLen - skip);
    }

    // Otherwise each start position for the text after the '*' is tried in turn.
    for (int i = dataOff; i < dataLen; i++)
    {
      if (wildcardMatch(expr, exprOff, data, i))
      {
        return true;
      }
    }

    return false;
  }


  /**
   * Any Throwable from System.arraycopy is printed to both standard streams and passed to
   * Logger.getRoot().logFatal. The catch block itself does not rethrow.
   */
  public static void arraycopy(Object src, int srcOff, Object dst, int dstOff, int len)
  {
    try
    {
      System.arraycopy(src, srcOff, dst, dstOff, len);
    }
    catch (Throwable t)
    {
      t.printStackTrace(System.out);
      t.printStackTrace(System.err);
      Logger.getRoot().logFatal(t);
    }
  }
}
