package com.fenvedex;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;

import javax.jdo.PersistenceManager;
import javax.tools.ToolProvider;

import com.fenvedex.jdo.PMImpl;

/**
 * Persistent classes built while a test runs, for the jobs where a class changes or goes away
 * between two runs of a program.
 */
final class TestClasses {

	/** The source of a class t.Fruit with a name, its constructors and its getter. */
	static final String FRUIT = "package t; public class Fruit { String name; public Fruit() {}"
		+ " public Fruit(String n) { name = n; } public String getName() { return name; } }";

	private TestClasses() {
	}

	/**
	 * Compiles the sources (pairs of path and text) at release 8 into the folder, writes the
	 * package.jdo of the package naming the classes, enhances them in place and returns a loader
	 * over the folder.
	 */
	static ClassLoader build(File folder, String packageName, String classes, String... sources) throws IOException {
		compile(folder, packageName, classes, sources);
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(new ByteArrayOutputStream(), true));
		try {
			Enhancer.main(new String[] {"-noverbose", "-cp", folder.getPath(), "-d", folder.getPath(), packageName + ".*"});
		} finally {
			System.setOut(stdout);
		}
		return new URLClassLoader(new URL[] {folder.toURI().toURL()}, TestClasses.class.getClassLoader());
	}

	/**
	 * Closes the manager and its database file at once (the store pool would keep it, and the
	 * classes it read, open for a while), as the end of a program does.
	 */
	static void closeFile(PersistenceManager pm) {
		DataStore2 store = ((PMImpl) pm).getSession().getDataStore();
		pm.close();
		store.close();
	}

	/**
	 * Compiles the sources (pairs of path and text) at release 8 into the folder and writes the
	 * package.jdo of the package naming the classes beside them.
	 */
	static void compile(File folder, String packageName, String classes, String... sources) throws IOException {
		String[] args = new String[sources.length / 2 + 4];
		args[0] = "--release";
		args[1] = "8";
		args[2] = "-d";
		args[3] = folder.getPath();
		File src = new File(folder.getParentFile(), folder.getName() + "-src");
		for (int i = 0; i < sources.length; i += 2) {
			args[4 + i / 2] = write(src, sources[i], sources[i + 1]).getPath();
		}
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
		write(folder, packageName + "/package.jdo", jdo(packageName, classes));
	}

	/**
	 * The text of a package.jdo that names the classes of one package.
	 */
	static String jdo(String packageName, String classes) {
		return "<?xml version=\"1.0\"?><jdo><package name=\"" + packageName + "\">" + classes + "</package></jdo>";
	}

	static File write(File root, String path, String text) throws IOException {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
		return file;
	}
}
