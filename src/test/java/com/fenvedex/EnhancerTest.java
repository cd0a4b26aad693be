/*
 * Tests compile small demo classes, with their package.jdo, into temporary folders. They then run
 * the enhancer either through its main method, with the output captured by run, or through
 * Enhancer.enhance on a URLClassLoader, and check the printed report and the loaded classes. Item
 * and Part are declared in the CLASSES metadata and are expected to become PersistenceCapable,
 * while Report, which only reads their fields, is counted as persistence aware. MetadataManager is
 * tested directly for the order of its lookups and for how it reports errors. Each test that swaps
 * System.out restores it in a finally block.
 */
package com.fenvedex;

import static com.fenvedex.TestClasses.jdo;
import static com.fenvedex.TestClasses.write;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.jdo.JDOUserException;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvedex.jdo.PMF;

/**
 * The class enhancer from its command line and at run time, and the rules it rests on: its
 * options, where JDO metadata is looked up, and which classes become capable or aware.
 */
public class EnhancerTest {

	/**
	 * Each test gets a fresh temporary root, so folder names such as classes, out and out2 are
	 * reused without clashing between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Two persistent classes, one extending the other, and a class that reads their fields. */
	private static final String[] SOURCES = {
		"demo/Item.java", "package demo; import java.util.*; public class Item implements java.io.Serializable {"
			+ " String name; int count; Date created; List tags = new ArrayList(); }",
		"demo/Part.java", "package demo; public class Part extends Item { String code; }",
		"demo/Report.java", "package demo; public class Report {"
			+ " public static String show(Part p) { return p.name + p.count + p.created + p.tags + p.code; } }",
	};

	/**
	 * Part names demo.Item as its persistence-capable superclass, which is why the enhanced Part
	 * lists only its own field code among its JDO field names.
	 */
	private static final String CLASSES =
		"<class name=\"Item\"/><class name=\"Part\" persistence-capable-superclass=\"demo.Item\"/>";

	@Test
	public void commandLineWritesEnhancedClasses() throws Exception {
		File classes = compile("classes");
		File out = new File(tmp.getRoot(), "out");
		// demo.* selects every class of the package found under the -cp path, so the report counts
		// Item and Part as capable and Report as aware.
		String report = run("-cp", classes.getPath(), "-d", out.getPath(), "demo.*");
		assertTrue(report, report.contains("2 persistence capable classes have been enhanced"));
		assertTrue(report, report.contains("1 persistence aware class has been enhanced"));

		// The enhanced class files are read from out, with the test's own loader as parent for the
		// JDO and project classes.
		ClassLoader loader = new URLClassLoader(new URL[] {out.toURI().toURL()}, getClass().getClassLoader());
		Class part = Class.forName("demo.Part", true, loader);
		assertTrue(PersistenceCapable.class.isAssignableFrom(part));
		// Only the field declared by Part itself is listed; the inherited fields name, count,
		// created and tags belong to Item.
		assertEquals(Arrays.asList("code"), Arrays.asList(JDOImplHelper.getInstance().getFieldNames(part)));
		assertFalse(PersistenceCapable.class.isAssignableFrom(loader.loadClass("demo.Report")));

		// A package and a class of another package, both in one jar on the class path.
		TestClasses.compile(classes, "t", "<class name=\"Fruit\"/>", "t/Fruit.java", TestClasses.FRUIT);
		File jar = new File(tmp.getRoot(), "classes.jar");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar));
		// The entry demo/ is a directory entry, so the loop below writes bytes only for the
		// entries that do not end with a slash.
		String[] entries = {"demo/", "demo/Item.class", "demo/Part.class", "demo/Report.class", "demo/package.jdo",
			"t/Fruit.class", "t/package.jdo"};
		for (int i = 0; i < entries.length; i++) {
			zip.putNextEntry(new ZipEntry(entries[i]));
			if (!entries[i].endsWith("/")) {
				zip.write(Files.readAllBytes(new File(classes, entries[i]).toPath()));
			}
		}
		zip.close();
		// Both the wildcard and the single class t.Fruit are resolved inside the jar, together
		// with their package.jdo entries, giving three capable classes: Item, Part and Fruit.
		report = run("-cp", jar.getPath(), "-d", new File(tmp.getRoot(), "out2").getPath(), "demo.*", "t.Fruit");
		assertTrue(report, report.contains("3 persistence capable classes have been enhanced"));
	}

	@Test
	public void enhanceRewritesTheClassesOfALoader() throws Exception {
		File classes = compile("classes");
		ClassLoader loader = new URLClassLoader(new URL[] {classes.toURI().toURL()}, getClass().getClassLoader());
		// enhance prints its report, so System.out is silenced during the call and restored even
		// if enhancement throws.
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(new ByteArrayOutputStream(), true));
		try {
			Enhancer.enhance("demo.Item, demo.Part", loader);
		} finally {
			System.setOut(stdout);
		}
		// After enhance, loading demo.Part through the same loader is expected to return the
		// enhanced, capable form.
		assertTrue(PersistenceCapable.class.isAssignableFrom(loader.loadClass("demo.Part")));

		try {
			// An empty segment between two dots is rejected, and the message quotes the whole
			// specification.
			Enhancer.enhance("demo..Part", loader);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Bad class specification (demo..Part)", e.getMessage());
		}
	}

	@Test
	public void optionsAndInputsAreChecked() throws Exception {
		Properties product = PMF.getObjectDBProperties();
		// With no arguments, main prints a usage text whose first line is built from the edition
		// and version in the product properties.
		String usage = run();
		assertTrue(usage, usage.startsWith(product.getProperty("ProductEdition") + " "
			+ product.getProperty("VersionNumber") + " Class Enhancer (2005)"));
		assertTrue(usage, usage.contains("-noverbose"));

		assertTrue(run("-zz").endsWith("Error] Unknown option - '-zz'."));
		// The message names '-d' for the input -D, so options are matched without regard to case.
		assertTrue(run("-D").endsWith("Error] Argument is missing for the '-d' option."));
		assertTrue(run("no-such-input").endsWith("Error] File 'no-such-input' has not been found."));
		// The file exists but is not of a supported type, and the error quotes its absolute path.
		File text = tmp.newFile("notes.txt");
		assertTrue(run(text.getPath()).endsWith("Error] File type of '" + text.getAbsolutePath() + "' is not supported."));
	}

	@Test
	public void metadataIsLookedUpInOrderAndValidated() throws Exception {
		File root = tmp.newFolder("meta");
		// Customer is declared in both META-INF/package.jdo and com/acme/package.jdo; the
		// assertions below show that the META-INF entry, with requires-extent false, is the one
		// used.
		write(root, "META-INF/package.jdo", jdo("com.acme", "<class name=\"Customer\" requires-extent=\"false\"/>"));
		write(root, "com/acme/package.jdo", jdo("com.acme", "<class name=\"Customer\"/><class name=\"Order\"/>"));
		write(root, "com/acme.jdo", jdo("com.acme", "<class name=\"Invoice\"/>"));
		// A null parent keeps the lookup to the meta folder alone.
		ClassLoader loader = new URLClassLoader(new URL[] {root.toURI().toURL()}, null);

		MetadataManager manager = new MetadataManager(loader, null);
		assertFalse(manager.getClassMetadata("com.acme.Customer").requiresExtent());
		assertTrue(manager.getClassMetadata("com.acme.Order").requiresExtent());
		assertNotNull(manager.getClassMetadata("com.acme.Invoice"));
		// A class that no file declares yields null rather than an exception.
		assertNull(manager.getClassMetadata("com.acme.Missing"));

		// The source (the enhancer's -cp path) is asked before the class loader for each path.
		manager = new MetadataManager(loader, new MetadataSource() {
			public String findMetadata(String path) {
				return path.equals("com/acme/package.jdo") ? jdo("com.acme", "<class name=\"Order\" requires-extent=\"false\"/>") : null;
			}
		});
		// The source's Order entry, with requires-extent false, takes the place of the entry in
		// the loader's package.jdo.
		assertFalse(manager.getClassMetadata("com.acme.Order").requiresExtent());

		try {
			// The misspelt attribute nam makes the document invalid, and the message begins with
			// the resource name given as the second argument.
			manager.loadMetadata(jdo("com.acme", "<class nam=\"Bad\"/>"), "bad.jdo");
			fail();
		} catch (JDOUserException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Metadata error at bad.jdo: "));
		}
	}

	@Test
	public void capableNeedsMetadataAndEnhancedClassesAreLeft() throws Exception {
		File classes = compile("classes");
		File demo = new File(classes, "demo");
		// Without -cp, metadata is looked up through the class loader only, which does not see it.
		String report = run("-nowrite", new File(demo, "Item.class").getPath(), new File(demo, "Part.class").getPath());
		assertTrue(report, report.contains("2 persistence aware classes have been enhanced"));

		// Report is now declared aware explicitly, through its persistence-modifier.
		write(classes, "demo/package.jdo", jdo("demo", "<class name=\"Item\"/><class name=\"Part\"/>"
			+ "<class name=\"Report\" persistence-modifier=\"persistence-aware\"/>"));
		File out = new File(tmp.getRoot(), "out");
		report = run("-noverbose", "-cp", classes.getPath(), "-d", out.getPath(), "demo.*");
		assertTrue(report, report.contains("2 persistence capable classes have been enhanced"));
		assertTrue(report, report.contains("1 persistence aware class has been enhanced"));

		// Classes in out are already enhanced, so running the enhancer on them again with their
		// metadata prints nothing.
		write(out, "demo/package.jdo", jdo("demo", CLASSES));
		assertEquals("", run("-cp", out.getPath(), "demo.*"));
	}

	/**
	 * Compiles the sources at release 8 into a new folder, with their package.jdo beside them.
	 */
	private File compile(String name) throws IOException {
		File classes = tmp.newFolder(name);
		TestClasses.compile(classes, "demo", CLASSES, SOURCES);
		return classes;
	}

	/**
	 * Runs the command line and returns what it printed, trimmed.
	 */
	private static String run(String... args) {
		PrintStream stdout = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			Enhancer.main(args);
		} finally {
			System.setOut(stdout);
		}
		// The captured bytes are decoded with the platform charset by
		// ByteArrayOutputStream.toString.
		return bytes.toString().trim();
	}
}
