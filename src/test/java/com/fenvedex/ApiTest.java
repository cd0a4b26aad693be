/*
 * Each test works on its own database file in a temporary folder, and most close their manager and
 * open the file again before checking, so the asserts read what was stored in the file. The helper
 * storeThree writes the shared sample data and returns the ids the tests look up by position: 0 is
 * Ann, 1 is Bob and 2 is Eve. The helper names reads an extent into a sorted list of names.
 */
package com.fenvedex;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.jdo.JDODataStoreException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOHelper;
import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Transaction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvedex.jdo.OID;
import com.fenvedex.jdo.PMF;
import com.fenvedex.model.Bag;
import com.fenvedex.model.Employee;
import com.fenvedex.model.Person;

/**
 * The JDO API on a local database file: factories, storing, reading by id, by extent and by
 * root name, changing, deleting, rolling back, the class names and a class rename, and the
 * errors of bad URLs and misused transactions.
 */
public class ApiTest {

	/**
	 * JUnit creates a fresh folder before each test and deletes it afterwards, so no test sees
	 * another test's files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each test passes its own file name, so tests never share a database file.
	 */
	private String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	/** A factory from JDOHelper, as the JDO bootstrap makes it. */
	private PersistenceManagerFactory factory(String name) {
		Properties props = new Properties();
		// JDOHelper reads this property to choose the factory class, and the connection URL is the
		// file path.
		props.setProperty("javax.jdo.PersistenceManagerFactoryClass", "com.fenvedex.jdo.PMF");
		props.setProperty("javax.jdo.option.ConnectionURL", path(name));
		return JDOHelper.getPersistenceManagerFactory(props);
	}

	private PersistenceManager open(String name) {
		// Builds the factory directly rather than through the JDO bootstrap; the URL must be set
		// before the first manager is requested.
		PMF pmf = new PMF();
		pmf.setConnectionURL(path(name));
		return pmf.getPersistenceManager();
	}

	/**
	 * Three persons, Bob and Ann referring to each other (a friend is read with the person, by
	 * the fetch group of package.jdo), and Eve an employee; returns their ids.
	 */
	private Object[] storeThree(PersistenceManager pm) {
		Person ann = new Person("Ann", 30);
		Person bob = new Person("Bob", 40);
		Employee eve = new Employee("Eve", 25, 1000);
		bob.setFriend(ann);
		ann.setFriend(bob);
		pm.currentTransaction().begin();
		// Ann is never passed to makePersistent, yet the tests read her back by id, so she is
		// stored because Bob refers to her.
		pm.makePersistent(bob);
		pm.makePersistent(eve);
		pm.currentTransaction().commit();
		// The ids are taken after commit, in the order Ann, Bob, Eve, which the tests index as 0,
		// 1 and 2.
		return new Object[] {pm.getObjectId(ann), pm.getObjectId(bob), pm.getObjectId(eve)};
	}

	/** The names of the persons of an extent, sorted. */
	static List names(PersistenceManager pm, Class cls, boolean subclasses) {
		List names = new ArrayList();
		// With subclasses true, a Person extent also yields Employee instances such as Eve.
		for (Iterator i = pm.getExtent(cls, subclasses).iterator(); i.hasNext();) {
			names.add(((Person) i.next()).getName());
		}
		// Sorting lets the tests compare lists without depending on extent order.
		Collections.sort(names);
		return names;
	}

	@Test
	public void storedObjectsReadBackByIdAndByExtentInANewFactory() {
		PersistenceManager pm = factory("three.odb").getPersistenceManager();
		Object[] ids = storeThree(pm);
		pm.close();

		// A second factory with the same properties, so the reads below come from the file and not
		// from the first manager.
		pm = factory("three.odb").getPersistenceManager();
		Person bob = (Person) pm.getObjectById(ids[1]);
		assertEquals(40, bob.getAge());
		// Identity check: the friend reached through Bob and the lookup by id must give the same
		// instance within one manager.
		assertSame(pm.getObjectById(ids[0]), bob.getFriend());
		assertEquals("Ann", bob.getFriend().getName());
		assertSame(bob, bob.getFriend().getFriend());
		// An OID rebuilt from the id's string form finds the same object; the salary is compared
		// as a double with delta 0.
		assertEquals(1000, ((Employee) pm.getObjectById(new OID(ids[2].toString()))).getSalary(), 0);
		assertEquals(Arrays.asList("Ann", "Bob", "Eve"), names(pm, Person.class, true));
		// Without subclasses the Person extent leaves out Eve, and the Employee extent below holds
		// only her.
		assertEquals(Arrays.asList("Ann", "Bob"), names(pm, Person.class, false));
		assertEquals(Arrays.asList("Eve"), names(pm, Employee.class, false));
		pm.close();
	}

	@Test
	public void changeAndDeleteAreStoredAfterReopen() {
		PersistenceManager pm = open("change.odb");
		Object[] ids = storeThree(pm);
		pm.close();

		pm = open("change.odb");
		pm.currentTransaction().begin();
		Person bob = (Person) pm.getObjectById(ids[1]);
		bob.setAge(41);
		// Bob's reference to Ann is cleared in the same transaction that deletes her.
		bob.setFriend(null);
		pm.deletePersistent(pm.getObjectById(ids[0]));
		pm.currentTransaction().commit();
		pm.close();

		pm = open("change.odb");
		assertEquals(41, ((Person) pm.getObjectById(ids[1])).getAge());
		assertNull(((Person) pm.getObjectById(ids[1])).getFriend());
		try {
			pm.getObjectById(ids[0]);
			fail();
		} catch (JDOObjectNotFoundException e) {
			// The message contains the id's string form.
			assertEquals("Object " + ids[0] + " is not found", e.getMessage());
		}
		assertEquals(Arrays.asList("Bob", "Eve"), names(pm, Person.class, true));
		pm.close();
	}

	@Test
	public void rollbackDropsTheChangesOfTheTransaction() {
		PersistenceManager pm = open("rollback.odb");
		Object[] ids = storeThree(pm);
		Transaction tx = pm.currentTransaction();
		tx.begin();
		Person bob = (Person) pm.getObjectById(ids[1]);
		bob.setName("Robert");
		pm.deletePersistent(pm.getObjectById(ids[2]));
		Person tom = new Person("Tom", 5);
		pm.makePersistent(tom);
		// Rollback must restore Bob's name in memory, leave Tom transient and keep Eve, which is
		// checked in this manager and again after reopening.
		tx.rollback();
		assertEquals("Bob", bob.getName());
		assertFalse(JDOHelper.isPersistent(tom));
		assertEquals(Arrays.asList("Ann", "Bob", "Eve"), names(pm, Person.class, true));
		pm.close();

		pm = open("rollback.odb");
		assertEquals(Arrays.asList("Ann", "Bob", "Eve"), names(pm, Person.class, true));
		pm.close();
	}

	@Test
	public void boundRootReadsBackByNameAfterReopenUntilUnbound() {
		PersistenceManager pm = open("roots.odb");
		pm.currentTransaction().begin();
		Utilities.bind(pm, new Person("Ann", 30), "first");
		try {
			// A second bind under the same name fails, but the transaction still commits the first
			// binding.
			Utilities.bind(pm, new Person("Bob", 40), "first");
			fail();
		} catch (JDOUserException e) {
			assertEquals("Root name 'first' is already bound", e.getMessage());
		}
		pm.currentTransaction().commit();
		pm.close();

		pm = open("roots.odb");
		// getObjectById also accepts a root name given as a String.
		assertEquals("Ann", ((Person) pm.getObjectById("first")).getName());
		pm.currentTransaction().begin();
		Utilities.unbind(pm, "first");
		pm.currentTransaction().commit();
		pm.close();

		pm = open("roots.odb");
		try {
			pm.getObjectById("first");
			fail();
		} catch (JDOObjectNotFoundException e) {
			assertEquals("Root 'first' is not found", e.getMessage());
		}
		// The object stays when its name goes.
		assertEquals(Arrays.asList("Ann"), names(pm, Person.class, true));
		pm.close();
	}

	@Test
	public void classNamesListTheStoredClassesAndARenamedClassReadsUnderItsNewNameAtOnceAndAfterReopen() throws Exception {
		// Two class loaders hold the same source: v1 compiles it as t.Fruit, and v2 compiles it as
		// t.Apple with no t.Fruit.
		ClassLoader v1 = TestClasses.build(tmp.newFolder("v1"), "t", "<class name=\"Fruit\"/>", "t/Fruit.java", TestClasses.FRUIT);
		ClassLoader v2 = TestClasses.build(tmp.newFolder("v2"), "t", "<class name=\"Apple\"/>", "t/Apple.java",
			TestClasses.FRUIT.replace("Fruit", "Apple"));
		// The original context loader is saved and restored in finally so later tests see it.
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(v1);
			PersistenceManager pm = Utilities.getPersistenceManager(path("rename.odb"));
			Bag bag = new Bag();
			bag.getList().add(v1.loadClass("t.Fruit").getConstructor(String.class).newInstance("fig"));
			pm.currentTransaction().begin();
			Utilities.bind(pm, bag, "bag");
			pm.makePersistent(new Person("Ann", 30));
			pm.currentTransaction().commit();
			List classes = Arrays.asList(Utilities.getClassNames(pm));
			// Three classes are stored: t.Fruit, Person, and Bag, whose list holds the fruit.
			assertEquals(3, classes.size());
			assertTrue(classes.containsAll(Arrays.asList("t.Fruit", Person.class.getName(), Bag.class.getName())));
			TestClasses.closeFile(pm);

			// The class was renamed in the program: the stored class follows.
			Thread.currentThread().setContextClassLoader(v2);
			pm = Utilities.getPersistenceManager(path("rename.odb"));
			pm.currentTransaction().begin();
			// The rename runs under v2, where only t.Apple exists.
			Utilities.renameClass(pm, "t.Fruit", "t.Apple");
			pm.currentTransaction().commit();
			pm.close();

			// Read in the same program, then after the file is opened again.
			Class apple = v2.loadClass("t.Apple");
			// Run 0 reads right after the rename, and run 1 reads with a newly opened manager.
			for (int run = 0; run < 2; run++) {
				pm = Utilities.getPersistenceManager(path("rename.odb"));
				assertTrue(Arrays.asList(Utilities.getClassNames(pm)).contains("t.Apple"));
				Iterator i = pm.getExtent(apple, false).iterator();
				Object fig = i.next();
				// The stored fig now comes back as an instance of v2's Apple class.
				assertSame(apple, fig.getClass());
				assertEquals("fig", apple.getMethod("getName").invoke(fig));
				assertFalse(i.hasNext());
				// The reference inside the bound Bag resolves to the same instance as the one from
				// the extent.
				assertSame(fig, ((Bag) pm.getObjectById("bag")).getList().get(0));
				TestClasses.closeFile(pm);
			}
		} finally {
			Thread.currentThread().setContextClassLoader(context);
		}
	}

	@Test
	public void emptyUrlAndMissingFileWithoutAutoCreateFail() {
		// The recovery file of the empty path would go to the working folder.
		System.setProperty("com.fenvedex.recovery.path", tmp.getRoot().getPath());
		try {
			Utilities.getPersistenceManager("");
			fail();
		} catch (JDODataStoreException e) {
			assertEquals("Failed to create database file", e.getMessage());
		} finally {
			System.clearProperty("com.fenvedex.recovery.path");
		}
		Properties props = new Properties();
		props.setProperty("javax.jdo.option.ConnectionURL", path("missing.odb"));
		// With auto-create off, opening a missing file must fail, and the check below shows that
		// no file was left behind.
		props.setProperty("com.fenvedex.autoCreate", "false");
		try {
			PMF.getPersistenceManagerFactory(props).getPersistenceManager();
			fail();
		} catch (JDODataStoreException e) {
			assertEquals("Database is not found", e.getMessage());
		}
		assertFalse(new File(path("missing.odb")).exists());
	}

	@Test
	public void serverUrlsGoToTheClientAndTheReplicaUrlsToTheReplica() {
		assertEquals(RemoteDatabase.class.getName(), failureSource("zz://localhost:1/db.odb"));
		// The part of the URL after '#' names a local replica file, which routes the URL to
		// ReplicaClient instead of RemoteDatabase.
		assertEquals(ReplicaClient.class.getName(), failureSource("zz://localhost:1/db.odb#" + path("replica.odb")));
	}

	/** The class whose code refused the URL. */
	private static String failureSource(String url) {
		try {
			Utilities.getPersistenceManager(url);
			fail();
			// Needed only for the compiler, because fail() is declared void.
			return null;
		} catch (IllegalArgumentException e) {
			assertEquals("Unsupported protocol", e.getMessage());
			// Frame 0 is the method where the exception was created, which tells which class
			// rejected the URL.
			return e.getStackTrace()[0].getClassName();
		}
	}

	@Test
	public void transactionsAndManagersAreCheckedBeforeUse() {
		PersistenceManager pm = open("errors.odb");
		try {
			// Commit without a begin is refused.
			pm.currentTransaction().commit();
			fail();
		} catch (JDOUserException e) {
			assertEquals("No active transaction", e.getMessage());
		}
		pm.currentTransaction().begin();
		try {
			// A manager cannot close while its transaction is active; after the rollback the close
			// below succeeds.
			pm.close();
			fail();
		} catch (JDOUserException e) {
			assertEquals("Transaction is still active", e.getMessage());
		}
		pm.currentTransaction().rollback();
		pm.close();
		assertTrue(pm.isClosed());
		try {
			// Once the manager is closed, even asking for its transaction throws a fatal user
			// error.
			pm.currentTransaction();
			fail();
		} catch (JDOFatalUserException e) {
			assertEquals("PersistenceManager is closed", e.getMessage());
		}
	}
}
