package com.fenvedex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * ClassPathLoader reads class files from a class path or through a parent
 * class loader and maps them to enhancement tasks.
 */
public final class ClassPathLoader extends ClassLoader implements MetadataSource {
	
	private MetadataManager resolver;
	
	// Parent class loader (or <code>null</code> when scanning the file system)
	private ClassLoader parentLoader;
	
	// List the class path directories and jar files: 
	private ArrayList/*<File>*/ classPath;
	
	// Flag that causes folders to be added to class path:
	private boolean extendClassPath;
	
	// Map class names to their enhancement tasks:
	private HashMap/*<TypeDescriptor, ClassEnhancerTask>*/ entries = new HashMap(101, 0.5f);
	
	// Set once scanMatching has completed:
	private boolean scanComplete;
	
	// Names of super classes with metadata that still have to be loaded: 
	private ArrayList pendingPackages;
	
	/**
	 * Creates a ClassPathLoader to work either with a parent class loader or with a
	 * given file system path.
	 */
	ClassPathLoader(ClassLoader loader, String path, boolean extend) {
		// The context class loader becomes the ClassLoader parent, so names passed to
		// super.loadClass (the system prefixes) are resolved there, whichever mode is chosen
		// below.
		super(Thread.currentThread().getContextClassLoader());
		
		// An explicit path takes precedence and leaves parentLoader null; scanMatching then scans
		// the class path instead of asking a loader for resources.
		if (path != null) {
			setClassPath(path);
		} else if (loader != null) {
			parentLoader = loader;
		} else {
			// Work with current thread's context class loader by default:
			parentLoader = Thread.currentThread().getContextClassLoader();
		}

		// Create the metadata manager used by this loader:
		resolver = new MetadataManager(this.parentLoader, this);

		// Set after setClassPath, so only classes loaded later add their roots to the class path.
		this.extendClassPath = extend;
	}
	
	/**
	 * Define the class path from a string (possibly with multiple paths).
	 */
	void setClassPath(String classPathStr) {
		classPath = new ArrayList(16);
		if (classPathStr != null) {
			// Entries are split on the path separator and on spaces, so a path containing a space
			// is split into parts. Entries that do not exist are dropped. An empty string still
			// leaves an empty, non-null list.
			StringTokenizer tokenizer = new StringTokenizer(classPathStr, 
				File.pathSeparatorChar + " ");
			while (tokenizer.hasMoreTokens()) {
				File dir = new File(tokenizer.nextToken());
				if (dir.exists()) {
					classPath.add(dir);
				}
			}
		}
	}
	
	/**
	 * Returns an empty array when there is no class path. It also returns an empty array if any
	 * single entry fails URL conversion; partial results are discarded.
	 */
	public URL[] getClassPathUrls() {
		if (classPath != null) {
			try {
				URL[] urls = new URL[classPath.size()];
				for (int i = 0; i < urls.length; i++) {
					urls[i] = ((File)classPath.get(i)).toURL();
				}
				return urls;
			} catch (MalformedURLException ignore) {
			}
		}
		return new URL[0];
	}
	
	/**
	 * Get names of enhanceable classes (i.e. classes having metadata). 
	 */
	public String[] getClassNames() {
		ClassEnhancerTask[] loadedEntries = getLoadedEntries();
		ArrayList/*<String>*/ list = new ArrayList();
		for (int i = loadedEntries.length; i-- > 0;) {
			if (loadedEntries[i].hasMetadata()) {
				list.add(loadedEntries[i].getClassFile().getClassName().toString());
			}
		}
		return (String[])list.toArray(new String[list.size()]);
	}

	/**
	 * Get entities metadata. If requested, the metadata is first retrieved
	 * from this loader's map; otherwise (or if not found there) the metadata
	 * manager is consulted (but null can still be returned).
	 * 
	 * @param typeDescriptor Metadata lookup key.
	 * @param strict Whether this loader's map is checked first.
	 * @return Metadata object or null.
	 */
	ClassMetadata getClassDescriptor(ByteString typeDescriptor, boolean strict) {
		// In strict mode a task found in the map wins, even if its metadata is null. The manager
		// is only asked when no task exists.
		if (strict) {
			// Look at the tasks of the loaded classes:
			Object entity = entries.get(typeDescriptor);
			if (entity != null) {
				return ((ClassEnhancerTask)entity).getMetadata();
			}
		}
		// Now try the metadata manager:
		return resolver.getClassMetadata(typeDescriptor.toString().replace('/', '.'));
	}

	ClassEnhancerTask[] getLoadedEntries() {
		Collection values = entries.values();
		return (ClassEnhancerTask[])values.toArray(new ClassEnhancerTask[values.size()]);
	}
	
	ClassEnhancerTask getEntry(ByteString internalName) {
		return (ClassEnhancerTask)entries.get(internalName);
	}
	
	/**
	 * Load metadata files and/or scan folders / packages to find classes.
	 * <br>Note: Either the files list or the filter parameter can be null.
	 */
	void scanMatching(ClassFilter filter, List/*<File>*/ files) {
		// Files go first so that .jdo metadata is registered before the manager's persistent
		// classes are added to the filter. This also lets loadClass find metadata for classes read
		// from these files.
		if (files != null && !files.isEmpty()) {
			loadFiles(files);
		}
		
		if (filter != null) {
			// Add the classes of the metadata manager's entities:
			Collection/*<ClassMetadata>*/ metadataCollection  = resolver.getAllClassMetadata();
			for (Iterator i = metadataCollection.iterator(); i.hasNext();) {				
				ClassMetadata meta = (ClassMetadata)i.next();
				if (meta.isPersistenceCapable()) {
					filter.add(meta.getName());
				}
			}
		}
		
		if (filter != null && !filter.isEmpty()) {
			if (parentLoader != null) {
				loadPackages(filter);
			} else {
				scanPath(filter);
			}
		}
		
		// The size is re-read on every pass because findEntry can load a class whose super class
		// is appended here. Index access avoids iterator invalidation while the list grows. This
		// way a whole chain of super classes with metadata is pulled in.
		if (pendingPackages != null) {
			// Some super classes were not loaded in previous steps:
			for (int i = 0; i < pendingPackages.size(); i++) {
				findEntry((String)pendingPackages.get(i));
			}
		}
		
		// Classes loaded from now on are created as loaded after the scan:
		scanComplete = true;
	}
	
	/**
	 * Load known file types (.class, .zip, .jar and .jdo).
	 */
	void loadFiles(List/*<File>*/ files) {
		for (Iterator i = files.iterator(); i.hasNext();) {
			loadFile((File)i.next());
		}
	}
	
	private void loadFile(File file) {
		try {
			String fname = file.getName();
			if (fname.endsWith(".class")) {
				// The stream is closed by loadClass.
				loadClass(new FileInputStream(file), file.length(), file, null, null);
			} else if (fname.endsWith(".jdo")) {
				String uri = file.getAbsolutePath();
				resolver.loadMetadata(FileUtil.readTextFile(uri), uri);
			} else if (fname.endsWith(".zip") || fname.endsWith(".jar")) {
				ZipFile zipFile = new ZipFile(file);
				try {
					for (Enumeration entries = zipFile.entries(); entries.hasMoreElements();) {
						loadZipEntry(zipFile, (ZipEntry)entries.nextElement());
					}
				} finally {
					zipFile.close();
				}
			} else {
				// Thrown inside the try block. If getCanonicalPath itself fails, the IOException
				// handler reports a read error instead.
				throw Logger.newUserException("Unknown file type '" + 
					file.getCanonicalPath() + "'");
			}
		} catch (IOException e) {
			throw Logger.newUserException("Error reading file '" + 
				file.getPath() + "'", e);
		}
	}
	
	/**
	 * Entries other than .class and .jdo, including directory entries, are skipped silently.
	 */
	private void loadZipEntry(ZipFile zipFile, ZipEntry zipEntry) {
		try {
			String uri = zipEntry.getName();
			if (uri.endsWith(".class")) {
				loadClass(zipFile.getInputStream(zipEntry), zipEntry.getSize(), 
					null, uri, null);
			} else if (uri.endsWith(".jdo")) {
				resolver.loadMetadata(FileUtil.readStream(zipFile.getInputStream(zipEntry)), uri);
			}
		} catch (IOException e) {
			throw Logger.newUserException("Error reading zip entry '" + 
				zipEntry.getName() + "'", e);
		}
	}
	
	/**
	 * Analyze a class and accept it for enhancement. The ClassEnhancerTask of
	 * the analyzed class ({@code ClassFile} object) is stored in the loader's
	 * {@code entries} map.
	 * <br>Note: The stream is closed by this method.
	 * <br>Note: An entity description is searched in the metadata resolver.
	 * 
	 * @param istream	Loaded class stream 
	 * @param iSize		Number of loaded bytes from the stream
	 * @param file	In case that the stream was read from a file, 
	 * 		this argument should point to that file; otherwise this argument
	 * 		should be null.
	 * @param entryName	Used for validating the class name of the loaded entry
	 *		against the name reported by the analyzed class. If no validation
	 * 		is required then this argument should be null. 
	 * @param connection The URL connection the class was read from, or null.
	 * @throws IOException	An IOException is thrown if the class cannot be added.
	 */
	private void loadClass(
		InputStream istream, 
		long iSize, 
		File file, 
		String entryName,
		URLConnection connection) throws IOException {
		// The finally block closes the stream on every path, including a name mismatch.
		try {
			// Create the ClassFile object from the loaded file:
			ClassFile classFile = new ClassFile(istream, (int)iSize);
			
			// Check that the class is under the correct entry name:
			if (entryName != null) {
				String name = classFile.getInternalName().toString();
				// For example, entry "demo/app/User.class" gives len 13. Only the first 13 chars
				// of the internal name, "demo/app/User", are compared.
				int len = entryName.length() - ".class".length();
				if (!name.regionMatches(0, entryName, 0, len)) {
					throw Logger.newUserException("Class '" + classFile.getClassName() + 
						"' found instead of '" + entryName.substring(0, len).replace('/', '.') + "'.");
				}
			}
			
			ByteString internalName = classFile.getInternalName();

			// Duplicates are ignored: the first copy of a class that is loaded keeps its task. The
			// stream is still closed.
			if (entries.get(internalName) == null) {
				
				// For example, /work/classes/demo/app/User.class becomes /work/classes/ once
				// ".class" and the internal name are stripped. Backslashes are normalized only for
				// the comparison. If the folder layout does not match the package, the path
				// without ".class" is added as it is.
				if (extendClassPath && file != null) {
					String path = file.getAbsolutePath();
					if (path.endsWith(".class")) {
						path = path.substring(0, path.length() - ".class".length());
					}
					
					// Add the class path root of the class file to the class path:  
					if (path.replace('\\', '/').endsWith(internalName.toString())) {
						path = path.substring(0, path.length() - internalName.length());
					}
					
					if (classPath == null) {
						classPath = new ArrayList();
					}
					File packageOrFolder = new File(path);
					if (!classPath.contains(packageOrFolder)) {
						classPath.add(packageOrFolder);
					}
				}

				// Search for the metadata of the class:
				ClassMetadata metadata = resolver.getClassMetadata(
					classFile.getClassName().toString()); 
				// A task holds metadata only for a persistence capable class (as scanMatching).
				if (metadata != null && !metadata.isPersistenceCapable()) {
					metadata = null;
				}
					
				ClassEnhancerTask classTask = new ClassEnhancerTask(
					classFile, metadata, file, connection, !scanComplete);

				entries.put(internalName, classTask);
				String superClass = classTask.getClassFile().
					getSuperClassName().toString();
				// System super classes are never queued. The same name may be queued more than
				// once; findEntry then just returns the existing task.
				if (!isSystemClass(superClass)
					&& resolver.getClassMetadata(superClass) != null) {
					// Get parent class into consideration: 
					if (pendingPackages == null) {
						pendingPackages = new ArrayList();
					}
					pendingPackages.add(superClass);
				}
			}
		} finally {
			try {
				istream.close();
			} catch (IOException ignore) {
			}
		}
	}
	
	private static boolean isSystemClass(String className) {
		// This is a plain prefix test without a dot, so any name starting with "java" counts.
		return className.startsWith("java") || className.startsWith("javax");
	}

	/**
	 * Load Java packages and/or single classes using the class loader.
	 */
	private void loadPackages(ClassFilter filter) {

		// Scan each package:
		for (Iterator i = filter.getPackages().iterator(); i.hasNext();) {
			loadPackage((String)i.next());
		}
		
		// Load single classes: 
		List classes = filter.getClasses();
		for (Iterator i = classes.iterator(); i.hasNext();) {
			loadClassResource((String)i.next());
		}
	}
	
	private void loadPackage(String packageUri) {

		// Find the directory of the package:
		URL url = parentLoader.getResource(packageUri);
		
		// Fall back to the loader of this class:
		if (url == null && parentLoader != getClass().getClassLoader()) {
			url = getClass().getClassLoader().getResource(packageUri);
		}
		
		if (url != null) {
			String protocol = url.getProtocol();
			if ("file".equals(protocol)) {
				if (loadDirectory(urlToFile(url))) {
					return;
				}
			} else if ("nbfs".equals(protocol)) {
				// A special NetBeans protocol:
				if (loadDirectory(new File(unescapeName(url.getFile())))) {
					return;
				}
			} else if("jar".equals(protocol)) {
				try {
					JarURLConnection connection = (JarURLConnection)url.openConnection();
					JarFile jar = connection.getJarFile();
					for (Enumeration entries = jar.entries(); entries.hasMoreElements();) {
						JarEntry entry = (JarEntry)entries.nextElement();
						String entryName = entry.getName();
						// Only entries directly inside the package are taken. For package
						// "demo/app", entry "demo/app/User.class" has its last '/' at index 8,
						// which is the package length; "demo/app/sub/X.class" is excluded.
						if (entryName.startsWith(packageUri) &&
							entryName.lastIndexOf("/") == packageUri.length()) {
							loadZipEntry(jar, entry);
						}
					}
					return; // Done
				} catch (IOException ignore) {
				}
			}
		}

		// This is reached when there is no URL, the protocol is unknown, the resource is not a
		// directory, or the jar could not be read.
		throw Logger.newUserException("Package '" + 
			packageUri.replace('/', '.') + "' cannot be found by the class loader");
	}
	
	/**
	 * Scan a directory for class files.
	 * @param packageDir The directory to scan.
	 * @return true if the given file is a directory.
	 */
	private boolean loadDirectory(File packageDir) {
		if (!packageDir.isDirectory()) {
			return false;
		}
		String[] files = packageDir.list();
		for (int i = files.length; i-- > 0;) {
			if (files[i].endsWith(".class")) {
				loadFile(new File(packageDir, files[i]));
			}
		}
		return true;
	}

	/**
	 * The internal name includes the ".class" suffix, e.g. "demo/app/User.class".
	 */
	private void loadClassResource(String internalName) {

		// Find the .class resource:
		URL url = parentLoader.getResource(internalName);
		
		// Fall back to the loader of this class:
		if (url == null && parentLoader != getClass().getClassLoader()) {
			url = getClass().getClassLoader().getResource(internalName);
		}
		
		if (url != null) {
			String protocol = url.getProtocol();
			if ("file".equals(protocol)) {
				File file = urlToFile(url);
				if (file.isFile()) {
					loadFile(file);
					return;
				}
			} else if ("nbfs".equals(protocol)) {
				// A special NetBeans protocol:
				loadFile(new File(unescapeName(url.getFile())));
				return;
			} else if("jar".equals(protocol)) {
				try {
					JarURLConnection connection = (JarURLConnection)url.openConnection();
					loadZipEntry(connection.getJarFile(), connection.getJarEntry());
					return;
				} catch (IOException ignore) {
				}
			} else {
				// For other protocols the raw stream is read, and the connection is kept in the
				// task.
				try {
					URLConnection connection = url.openConnection();
					loadClass(connection.getInputStream(), connection.getContentLength(), 
						null, null, connection);
					return;
				} catch (IOException ignore) {
				}
			}
		}
		
		// For example, "demo/app/User.class" becomes "demo.app.User". With a class path, scanPath
		// throws if the class is not found there either.
		String className = internalName.substring(0, internalName.length() - 
			".class".length()).replace('/', '.');
		if (classPath != null) {
			scanPath(new ClassFilter(className));
		} else {
			throw Logger.newUserException("'" + className + "' cannot be found by the class loader");
		}
	}
	
	private File urlToFile(URL url) {
		String fname = url.getFile();
		try {
			// The file name of the URL may contain encoded chars:
			try {
				// URL file names escape characters such as spaces. If decoding fails, the encoded
				// name is used unchanged.
				fname = URLDecoder.decode(fname, "UTF8");
			} catch (NoSuchMethodError ignore) {
				// Fall back to the single argument decoder:
				fname = URLDecoder.decode(fname);
			}
		} catch (UnsupportedEncodingException ignore) {
		}
		return new File(fname);
	}
	
	/**
	 * Convert a NetBeans file name to standard file name.
	 * NetBeans has a special protocol for accessing files, which uses file paths having
	 * a special encoding. For instance, '#' and '/' in paths are encoded.  
	 * 
	 * @param name Filename as reported by NetBeans.
	 * @return Decoded file name.
	 */
	public static String unescapeName(String name) {
		StringBuffer out = new StringBuffer();
		int i = 0;
		for (int len = name.length() ; i < len;) {
			char ch = name.charAt(i++);
			// A 'Q' starts a two-char escape: QB is '/', QC is ':', QD is '\', QE is '#'. For
			// example, "aQBb" becomes "a/b". A trailing 'Q' is kept as it is.
			if (ch != 'Q' || i >= len) {
				out.append(ch);
				continue;
			}
			switch (name.charAt(i++)) {
				case 'B':
					out.append('/');
					break;
				case 'C':
					out.append(':');
					break;
				case 'D':
					out.append('\\');
					break;
				case 'E':
					out.append('#');
					break;
				default:
					out.append('Q');
			}
		}
		return out.toString();
	}
	
	/**
	 * Requires a non-null classPath. The scanners remove each single class they find from the
	 * filter's list, so any names left over were not found anywhere. Package specs never cause an
	 * error.
	 */
	private void scanPath(ClassFilter filter) {
		int size = classPath.size();
		for (int i = 0; i < size; i++) {
			File file = (File)classPath.get(i);
			if (file.isDirectory()) {
				scanDirectory(file, filter);
			} else {
				scanJar(file, filter);
			}
		}
		List classes = filter.getClasses();
		if (!classes.isEmpty()) {
			// Some classes were mentioned by the user but were not found:  
			throw Logger.newUserException("Classes cannot be found " + 
				classes);
		}
	}

	private void scanDirectory(File directory, ClassFilter filter) {
		
		// Wild packages (e.g. demo.app.*):
		List packages = filter.getPackages();
		// Only .class files directly in the package folder are loaded. subPath + "/" + fName is
		// the expected internal name used for validation.
		for (int i = packages.size(); i-- > 0;) {
			String subPath = (String)packages.get(i);
			File subDir = new File(directory, subPath);
			if (subDir.exists()) {
				String[] fileNames = subDir.list();
				for (int f = 0; f < fileNames.length; f++) {
					String fName = fileNames[f];
					if (fName.endsWith(".class")) {
						File file = new File(subDir, fName);
						loadFileEntry(file, subPath + "/" + fName); 
					}
				}
			}
		}
		
		// Single classes (e.g. demo.app.User):
		List classes = filter.getClasses();
		for (int i = classes.size(); i-- > 0;) {
			String internalName = (String)classes.get(i);
			File classFile = new File(directory, internalName);
			if (classFile.exists()) {
				loadFileEntry(classFile, internalName);
				// Removing while iterating backwards keeps the remaining indices valid. It also
				// means later class path entries cannot load the same class again, so the first
				// entry wins.
				classes.remove(i);
			}
		}
	}
	
	private void loadFileEntry(File file, String entryName) {
		try {
			loadClass(new FileInputStream(file), file.length(), file, entryName, null);
		} catch (IOException e) {
			throw Logger.newUserException("Error reading file '" + 
				file.getPath() + "'", e);
		}
	}

	private void scanJar(File file, ClassFilter filter) {
		try {
			ZipFile zipFile = new ZipFile(file);
			try {
				// Wild packages (e.g. demo.app.*):
				boolean found = false;
				
				List packages = filter.getPackages();
				for (int i = packages.size(); i-- > 0;) {
					String packageUri = (String)packages.get(i);
					if (zipFile.getEntry(packageUri) != null) {
						found = true;
						break;
					}
				}

				// If any package exists in this jar, one full pass loads every entry that matches
				// either a package or a single class.
				if (found) {
					for (Enumeration entries = zipFile.entries(); entries.hasMoreElements();) {
						ZipEntry entry = (ZipEntry)entries.nextElement();
						String className = entry.getName();
						if (filter.matches(className)) {
							loadZipEntry(zipFile, entry);
							filter.getClasses().remove(className);
						}
					}
					return; // Done
				}
				
				// Single classes (e.g. demo.app.User):
				List classes = filter.getClasses();
				for (int i = classes.size(); i-- > 0;) {
					ZipEntry classEntry = zipFile.getEntry((String)classes.get(i));
					if (classEntry != null) {
						loadZipEntry(zipFile, classEntry);
						classes.remove(i);
					}
				}
			} finally {
				zipFile.close();
			}
		} catch (IOException e) {
			throw Logger.newUserException("Error reading jar file '" + 
				file.getPath() + "'", e);
		}
	}

	/**
	 * Map class names to their tasks.
	 * If the class has no entry yet then this class name should be
	 * resolved to a class file and only then an enhancement task 
	 * object will be created.
	 * 
	 * @param externalName    A dot separated class name with no extension
	 * @return the {@code ClassEnhancerTask} object or null.
	 */
	ClassEnhancerTask findEntry(String externalName) {
		// For example, "demo.app.User" becomes "demo/app/User".
		String internalName = externalName.replace('.', '/');
		ByteString type = new ByteString(internalName);
		ClassEnhancerTask entry = (ClassEnhancerTask)entries.get(type);
		if (entry == null) {
			if (parentLoader != null) {
				// Try locating the class resource through the parent loader:
				loadClassResource(internalName + ".class");
			} else {
				// Given only a class path (and no parent loader),
				// try looking for the class in that path. 
				ClassFilter filter = new ClassFilter(externalName);
				scanPath(filter);
			}
			// Re-read because loading registers the task in the map. The result may still be null.
			entry = (ClassEnhancerTask)entries.get(type);
		}
		return entry;
	}

	/**
	 * Define the class of a ClassFile (with its super classes) and
	 * return its ObjectStreamClass.
	 */
	ObjectStreamClass getObjectStreamClass(ClassFile classFile) {
		try {
			String externalName = classFile.getClassName().toString();
			Class clazz = findLoadedClass(externalName);
			if (clazz == null) {
				// Define super class first:
				String superClass = classFile.getSuperClassName().toString();
				// The super class is defined first, from its own task's bytes, when it has a task
				// and is not yet loaded. Its dotted name is converted to form the map key.
				if (!isSystemClass(superClass)) {
					if (findLoadedClass(superClass) == null) {
						superClass = superClass.replace('.', '/');
						ClassEnhancerTask superTask = (ClassEnhancerTask)entries.get(new ByteString(superClass));
						if (superTask != null) {
							getObjectStreamClass(superTask.getClassFile());
						}
					}
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				classFile.write(bytes);
				byte[] barray = bytes.toByteArray();
				bytes.close();
				
				// Checked again because defining the super class chain can already have defined
				// this class through loadClass. defineClass throws LinkageError for a name defined
				// twice.
				clazz = findLoadedClass(externalName);
				if (clazz == null) {
					clazz = defineClass(externalName, barray, 0, barray.length);
				}
			}
			// ObjectStreamClass.lookup returns null for classes that are not Serializable.
			return ObjectStreamClass.lookup(clazz);
		} catch (Exception e) {
			throw Logger.newInternalException(e);
		}
	}

	/**
	 * Load classes through this loader, except system classes which
	 * are delegated to the parent.
	 */
	protected Class loadClass(String externalName, boolean resolve) 
		throws ClassNotFoundException {
		// Do not break java classes... (jdk.* holds the JDK's own internal classes since JDK 9)
		if (!externalName.startsWith("java.") && 
			!externalName.startsWith("javax.") && 
			!externalName.startsWith("jdk.") && 
			!externalName.startsWith("com.sun.") && 
			!externalName.startsWith("sun.")) {
			Class clazz = findLoadedClass(externalName);
			if (clazz == null) {
				clazz = findClass(externalName);
			}
			if (resolve) {
				resolveClass(clazz);
			}
			return clazz;
		} else {
			return super.loadClass(externalName, resolve);
		}
	}
	
	/**
	 * Define a class from the class file of its enhancement task. 
	 */
	protected Class findClass(String externalName) 
		throws ClassNotFoundException {
		// findEntry may scan or load resources, and may throw a user exception instead of
		// returning null.
		ClassEnhancerTask task = findEntry(externalName);
		if (task == null) {
			throw new ClassNotFoundException(externalName);
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			task.getClassFile().write(bytes);
			byte[] barray = bytes.toByteArray();
			bytes.close();
			return defineClass(externalName, barray, 0, barray.length);		
		} catch (Exception e) {
			throw Logger.newInternalException(e);
		}
	}

	/**
	 * Read a metadata resource from the class path of this loader,
	 * or through the parent loader if it is not found there.
	 */
	public String findMetadata(String uri) {
		// Without a class path, null is returned even when a parent loader exists.
		if (classPath == null) {
			return null;
		}
		for (int i = 0, len = classPath.size(); i < len; i++) {
			File entry = (File)classPath.get(i);
			try {
				// Class path entries are searched in order and the first hit wins. An IOException
				// on one entry moves the search on to the next.
				if (entry.isDirectory()) {
					File resource = new File(entry, uri);
					if (resource.exists()) {
						String absolutePath = resource.getAbsolutePath();
						return FileUtil.readTextFile(absolutePath);
					}
				} else {
					ZipFile zipFile = new ZipFile(entry);
					try {
						ZipEntry resEntry = zipFile.getEntry(uri);
						if (resEntry == null) {
							continue;
						}
						return FileUtil.readStream(zipFile.getInputStream(resEntry));
					} finally {
						zipFile.close();
					}
				}
			} catch (IOException ignore) {
			}
		}
		// Fall back to the resources of the parent loader: 
		return FileUtil.readResource(uri, parentLoader);
	}
}
