/*
 * Holds the application's persisted settings as one shared object: display flags, a class path, a
 * charset used to re-encode strings, two key store locations with their values, three named views
 * and a set of colour styles. getInstance loads it from a file in the store directory, builds
 * defaults when nothing loads, and loads again whenever the cached copy is no longer up to date.
 * saveIfLoaded writes it back only if it has been obtained. Views hold per-class entries that
 * refreshViews invalidates together, and the style getters pick the table or browser variant from
 * one flag.
 */
package com.fenvedex;

import java.awt.Color;
import java.awt.Graphics;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public final class ValueCodec extends PersistentStore {

   /**
    * Static, so every instance, loaded or new, shares these names; the constructor names the three
    * default views with them and the name getters return them.
    */
   private static String tableViewName = "Table View";
   private static String browserViewName = "Browser View";
   private static String summaryName = "Summary";
   private static ValueCodec instance;
   /**
    * Resolved once when the class loads; getInstance and getFile both use this same file.
    */
   private static final File configFile = new File(getStoreDirectory(), "cfg.dat");

   private boolean sortColumns;
   private boolean wrapText;
   private boolean highlightRows;
   private boolean showRowNumbers;
   private boolean useHexFormat;
   private boolean showNullValues;
   private String charset;
   private String classPath;
   private String extraPath;
   private String primaryKeyField;
   private String primaryKeyValue;
   private String secondaryKeyField;
   private String secondaryKeyValue;

   /**
    * After construction it holds tableView, browserView and summaryView in that order; findView,
    * getViewArray and refreshViews walk this list, not the three fields.
    */
   private ArrayList views;
   private ViewDefinition tableView;
   private ViewDefinition browserView;
   private ViewDefinition summaryView;

   private Style generalTestStyle;
   private Style leftTabStyle;
   private Style browserSimpleStyle;
   private Style browserUserStyle;
   private Style browserCollectionStyle;
   private Style browserMapStyle;
   private Style tableSimpleStyle;
   private Style tableUserStyle;
   private Style tableCollectionStyle;
   private Style tableMapStyle;
   private Style tablesHeaderStyle;

   /**
    * Returns the cached instance unless there is none or isUpToDate reports it stale, in which
    * case it loads from configFile again; callers holding an earlier instance keep the old object,
    * so fetch it afresh instead of keeping it.
    */
   public static ValueCodec getInstance() {
      if (instance == null || !instance.isUpToDate()) {
         instance = (ValueCodec) loadFrom(configFile);
         if (instance == null) {
            instance = new ValueCodec();
         }
      }

      return instance;
   }

   /**
    * Does nothing when getInstance has not run since start or since resetInstance cleared the
    * cache.
    */
   public static void saveIfLoaded() {
      if (instance != null) {
         instance.save();
      }
   }

   public static void resetInstance() {
      instance = null;
   }

   /**
    * Leaves classPath, extraPath, charset and the key fields null, which the path, codec and
    * criteria methods treat as not set.
    */
   private ValueCodec() {
      initDefaults();
      initViews();
      initStyles();
   }

   private void initDefaults() {
      sortColumns = true;
      wrapText = true;
      highlightRows = true;
      showRowNumbers = true;
      useHexFormat = false;
      showNullValues = false;
   }

   /**
    * Browser and table variants share one colour per kind: cyan for simple fields, yellow for user
    * objects, green for collections and orange for map entries; only these eight styles pass true
    * as the last argument.
    */
   private void initStyles() {
      Color light = Color.white;
      Color dark = Color.black;
      Color cyan = Color.cyan;
      Color yellow = Color.yellow;
      Color green = Color.green;
      Color gray = Color.lightGray;
      Color orange = Color.orange;

      generalTestStyle = new Style("GeneralTest", light, dark, false);
      leftTabStyle = new Style("Left Side Tabbed Windows", light, dark, false);

      browserSimpleStyle = new Style("Browser > Simple Fields", cyan, dark, true);
      browserUserStyle = new Style("Browser > User Objects", yellow, dark, true);
      browserCollectionStyle = new Style("Browser > Collections & Arrays", green, dark, true);
      browserMapStyle = new Style("Browser > Map Entries", orange, dark, true);

      tableSimpleStyle = new Style("Table > Simple Fields", cyan, dark, true);
      tableUserStyle = new Style("Table > User Objects", yellow, dark, true);
      tableCollectionStyle = new Style("Table > Collections & Arrays", green, dark, true);
      tableMapStyle = new Style("Table > Map Entries", orange, dark, true);

      tablesHeaderStyle = new Style("Tables Header", gray, dark, false);
   }

   private void initViews() {
      views = new ArrayList();

      // The summary view is the only one built with groupByClass false.
      tableView = new ViewDefinition(tableViewName, true);
      browserView = new ViewDefinition(browserViewName, true);
      summaryView = new ViewDefinition(summaryName, false);

      views.add(tableView);
      views.add(browserView);
      views.add(summaryView);
   }

   public void refreshViews() {
      for (Iterator iter = views.iterator(); iter.hasNext(); ) {
         ((ViewDefinition) iter.next()).refreshEntries();
      }
   }

   protected File getFile() {
      return configFile;
   }

   public boolean isSortColumns() {
      return (sortColumns);
   }

   public boolean isWrapText() {
      return (wrapText);
   }

   public boolean isHighlightRows() {
      return (highlightRows);
   }

   public boolean isShowRowNumbers() {
      return (showRowNumbers);
   }

   public boolean isUseHexFormat() {
      return (useHexFormat);
   }

   public boolean isShowNullValues() {
      return (showNullValues);
   }

   public void setSortColumns(boolean sortColumns) {
      this.sortColumns = sortColumns;
   }

   public void setWrapText(boolean wrapText) {
      this.wrapText = wrapText;
   }

   public void setHighlightRows(boolean highlightRows) {
      this.highlightRows = highlightRows;
   }

   public void setShowRowNumbers(boolean showRowNumbers) {
      this.showRowNumbers = showRowNumbers;
   }

   public void setUseHexFormat(boolean useHexFormat) {
      this.useHexFormat = useHexFormat;
   }

   public void setShowNullValues(boolean showNullValues) {
      this.showNullValues = showNullValues;
   }

   public String getClassPath() {
      return classPath;
   }

   /**
    * Splits classPath on the platform path separator and turns each piece into a file URL; a piece
    * that throws is dropped, and a null classPath gives an empty list.
    */
   public List getClassPathUrls() {
      ArrayList list = new ArrayList();
      if (classPath != null) {
         StringTokenizer tokenizer = new StringTokenizer(classPath, File.pathSeparator);
         while (tokenizer.hasMoreTokens()) {
            try {
               list.add(new File(tokenizer.nextToken()).toURL());
            } catch (Exception exc) {
               //silently ignore wrong paths
            }
         }
      }
      return list;
   }

   public void setClassPath(String classPath) {
      this.classPath = classPath;
   }

   /**
    * Rebuilds classPath from scratch: each URL's file part is URL-decoded, made canonical and
    * joined with the path separator, so file:/a/my%20lib.jar and file:/b.jar give /a/my
    * lib.jar:/b.jar on a Unix-like system with no links to resolve. An empty list leaves classPath
    * null.
    */
   public void setClassPathUrls(List urls) {
      classPath = null;
      for (Iterator iterator = urls.iterator(); iterator.hasNext(); ) {
         URL url = (URL) iterator.next();
         String path = url.getFile();
         // If decoding or canonicalising fails, the path keeps the form it had reached and is
         // still appended.
         try {
            path = URLDecoder.decode(path, "UTF8");
            path = (new File(path)).getCanonicalPath();
         } catch (IOException e) {//ignore
         }
         if (classPath == null) {
            classPath = path;
         } else {
            classPath = classPath + File.pathSeparatorChar + path;
         }
      }
   }

   public String getExtraPath() {
      return extraPath;
   }

   public void setExtraPath(String extraPath) {
      this.extraPath = extraPath;
   }

   public String getCharset() {
      return charset;
   }

   public void setCharset(String charset) {
      this.charset = charset;
   }

   /**
    * Turns the string into bytes in the configured charset and reads them back as ISO-8859-1, one
    * character per byte; with charset UTF-8, é becomes two characters. A null or unsupported
    * charset returns the input unchanged.
    */
   public String encodeString(String str) {
      String cs = charset;
      if (cs == null) {
         return str;
      }

      try {
         return new String(str.getBytes(cs), "ISO8859_1");
      } catch (UnsupportedEncodingException uec) {
         return str;
      }
   }

   /**
    * Reverses encodeString: each character is taken as one ISO-8859-1 byte and the bytes are read
    * in the configured charset, so the two characters from é under UTF-8 become é again. Null
    * input gives null; a null or unsupported charset returns the input.
    */
   public String decode(String str) {
      if (str == null) {
         return null;
      }

      String cs = charset;
      if (cs == null) {
         return str;
      }

      try {
         return new String(str.getBytes("ISO8859_1"), cs);
      } catch (UnsupportedEncodingException uec) {
         return str;
      }
   }

   /**
    * Encodes the one-character string and keeps only the first character of the result;
    * decode(Character) below does the same in reverse.
    */
   public Character encodeCharacter(Character ch) {
      return (new Character(encodeString(ch.toString()).charAt(0)));
   }

   public Character decode(Character ch) {
      return (new Character(decode(ch.toString()).charAt(0)));
   }

   public void setPrimaryKeyField(String field) {
      this.primaryKeyField = field;
   }

   public String getPrimaryKeyField() {
      return (primaryKeyField);
   }

   public void setPrimaryKeyValue(String value) {
      primaryKeyValue = value;
   }

   public String getPrimaryKeyValue() {
      return (primaryKeyValue);
   }

   public void setSecondaryKeyField(String field) {
      this.secondaryKeyField = field;
   }

   public String getSecondaryKeyField() {
      return (secondaryKeyField);
   }

   public void setSecondaryKeyValue(String value) {
      secondaryKeyValue = value;
   }

   public String getSecondaryKeyValue() {
      return (secondaryKeyValue);
   }

   /**
    * Builds a fresh SslConfig each call: a key store is set only when primaryKeyField is non-null,
    * and a trust store only when secondaryKeyField is, each path passed through
    * FileUtil.resolvePath with its matching value, which may itself be null.
    */
   public SslConfig buildCriteria() {
      SslConfig sc = new SslConfig();
      if (primaryKeyField != null) {
         sc.setKeyStore(FileUtil.resolvePath(primaryKeyField),
                 primaryKeyValue);
      }
      if (secondaryKeyField != null) {
         sc.setTrustStore(FileUtil.resolvePath(secondaryKeyField),
                 secondaryKeyValue);
      }
      return (sc);
   }

   /**
    * Returns a new array on every call; replacing its slots leaves this object's fields alone, but
    * changing a Style in it changes the shared one.
    */
   public Style[] getAllStyles() {
      return new Style[]{
              leftTabStyle,
              browserSimpleStyle,
              browserUserStyle,
              browserCollectionStyle,
              browserMapStyle,
              tableSimpleStyle,
              tableUserStyle,
              tableCollectionStyle,
              tableMapStyle,
              tablesHeaderStyle
      };
   }

   public Style getGeneralTestStyle() {
      return generalTestStyle;
   }

   public Style getLeftTabStyle() {
      return leftTabStyle;
   }

   /**
    * Each of these style getters returns the table variant when forTable is true, else the browser
    * one.
    */
   public Style getSimpleFieldsStyle(boolean forTable) {
      return forTable ? tableSimpleStyle : browserSimpleStyle;
   }

   public Style getUserObjectsStyle(boolean forTable) {
      return forTable ? tableUserStyle : browserUserStyle;
   }

   public Style getCollectionsStyle(boolean forTable) {
      return forTable ? tableCollectionStyle : browserCollectionStyle;
   }

   public Style getMapEntriesStyle(boolean forTable) {
      return forTable ? tableMapStyle : browserMapStyle;
   }

   public Style getTablesHeaderStyle() {
      return tablesHeaderStyle;
   }

   /**
    * Reads fonts from the current shared instance rather than this one and returns the tallest of
    * the simple field, user object and collection font heights; the main window must be
    * displayable, since getGraphics returns null otherwise.
    */
   public int getRowHeight(boolean forTable) {
      ValueCodec cs = getInstance();
      Graphics g = MainWindow.getMainWindow().getGraphics();

      int h1 = g.getFontMetrics(cs.getSimpleFieldsStyle(forTable).getFont()).getHeight();
      int h2 = g.getFontMetrics(cs.getUserObjectsStyle(forTable).getFont()).getHeight();
      int h3 = g.getFontMetrics(cs.getCollectionsStyle(forTable).getFont()).getHeight();

      return Math.max(h1, Math.max(h2, h3));
   }

   public ViewDefinition[] getViewArray() {
      return (ViewDefinition[]) views.toArray(new ViewDefinition[views.size()]);
   }

   /**
    * Searches from the last view backwards, so with duplicate names the latest added wins; returns
    * null when no name matches.
    */
   public ViewDefinition findView(String name) {
      ArrayList snapshot = views;
      for (int i = snapshot.size(); i-- > 0; ) {
         if (((ViewDefinition) snapshot.get(i)).getName().equals(name)) {
            return ((ViewDefinition) snapshot.get(i));
         }
      }
      return null;
   }

   public String getTableViewName() {
      return tableViewName;
   }

   public ViewDefinition getTableView() {
      return tableView;
   }

   /**
    * Replaces only this field; the views list keeps the earlier object, so findView, getViewArray
    * and refreshViews still see that one.
    */
   public void setTableView(ViewDefinition tableView) {
      this.tableView = tableView;
   }

   public String getBrowserViewName() {
      return browserViewName;
   }

   public ViewDefinition getBrowserView() {
      return browserView;
   }

   /**
    * As with setTableView, the views list is left unchanged.
    */
   public void setBrowserView(ViewDefinition browserView) {
      this.browserView = browserView;
   }

   public String getSummaryName() {
      return summaryName;
   }

   public ViewDefinition getSummaryView() {
      return summaryView;
   }

   /**
    * As with setTableView, the views list is left unchanged.
    */
   public void setSummaryView(ViewDefinition summaryView) {
      this.summaryView = summaryView;
   }
}
