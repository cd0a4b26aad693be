/*
 * Runs each maintenance tool on a database held in a temporary folder and checks what the tool
 * logs and what the database then holds. A test stores objects through a PersistenceManager, and
 * Utilities starts the tool and returns its Thread. finish waits for that thread and returns its
 * log. Most tests then close the file and open it again, so queries read what the tool left on
 * disk. storePersons is the shared data set: one named root that reaches a second person, and two
 * objects that nothing reaches.
 */
package com.fenvedex;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.fenvedex.jdo.OID;
import com.fenvedex.jdo.PMImpl;
import com.fenvedex.model.Employee;
import com.fenvedex.model.Item;
import com.fenvedex.model.Person;
import com.fenvedex.model.Shop;
import com.fenvedex.model.Values;

/**
 * The maintenance tools on a database with objects that a root reaches and objects that nothing
 * reaches: garbage collector, exporter, index builder, extent builder (backup is in StorageTest),
 * and the refusal of a second run of a tool while one runs.
 */
public class ToolsTest {

	/**
	 * Each test gets a fresh folder that is deleted afterwards, so no database file carries over
	 * from one test to the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	/**
	 * The cast to DataStore holds here because every test opens a local file through
	 * Utilities.getPersistenceManager.
	 */
	private static DataStore store(PersistenceManager pm) {
		return (DataStore) ((PMImpl) pm).getSession().getDataStore();
	}

	/** Waits for the tool and returns its log; the tool must have ended with its work done. */
	private static List finish(Thread tool) throws InterruptedException {
		// The 60 second timeout keeps a stuck tool from hanging the run; the isAlive check below
		// then fails the test instead.
		tool.join(60000);
		ToolThread thread = (ToolThread) tool;
		// An exception the tool recorded during its run is only seen here, since it is not thrown
		// into the test thread.
		assertNull(thread.getException());
		assertFalse(thread.isAlive());
		return thread.getLog();
	}

	/** Ann (whose friend is Bob) is the root "ann"; Zed and the employee Eve are reached by nothing. */
	private static void storePersons(PersistenceManager pm) {
		Person ann = new Person("Ann", 30);
		// Bob is never made persistent directly; he is stored only because he is reached through
		// Ann's friend field.
		ann.setFriend(new Person("Bob", 40));
		pm.currentTransaction().begin();
		Utilities.bind(pm, ann, "ann");
		// Zed and Eve get no name binding, so no root reaches them.
		pm.makePersistent(new Person("Zed", 50));
		pm.makePersistent(new Employee("Eve", 25, 1000));
		pm.currentTransaction().commit();
	}

	@Test
	public void garbageCollectorDeletesWhatNoRootReachesAndLogsTheCountPerClass() throws Exception {
		PersistenceManager pm = Utilities.getPersistenceManager(path("gc.odb"));
		storePersons(pm);
		// Items reached through the list of a root, and more unreachable ones than one flush
		// of the collector takes.
		Shop shop = new Shop("S", null);
		pm.currentTransaction().begin();
		for (int i = 0; i < 300; i++) {
			shop.getItems().add(new Item("kept", 1, shop));
		}
		Utilities.bind(pm, shop, "shop");
		// These 2500 items, plus Zed and Eve from storePersons, make up the 2502 deletions that
		// the log is expected to report.
		for (int i = 0; i < 2500; i++) {
			pm.makePersistent(new Item("lost", 2, null));
		}
		pm.currentTransaction().commit();

		List log = finish(Utilities.startGarbageCollector(pm));
		// The whole log is passed as the failure message, so a wrong count shows every line the
		// collector wrote.
		assertTrue(log.toString(), log.contains("2502 objects have been deleted."));
		assertTrue(log.contains("  1 => " + Employee.class.getName()));
		assertTrue(log.contains("  2500 => " + Item.class.getName()));
		assertTrue(log.contains("  1 => " + Person.class.getName()));
		TestClasses.closeFile(pm);

		pm = Utilities.getPersistenceManager(path("gc.odb"));
		// Only Ann (the root) and Bob (reached through her) are left of the stored persons.
		assertEquals(Arrays.asList("Ann", "Bob"), ApiTest.names(pm, Person.class, false));
		assertEquals(Collections.EMPTY_LIST, ApiTest.names(pm, Employee.class, false));
		assertEquals(300, ((Shop) pm.getObjectById("shop")).getItems().size());
		// The kept items cost 1 and the lost ones cost 2, so both match price < 3; a result of 300
		// shows that none of the lost items remain.
		assertEquals(300, ((Collection) pm.newQuery(Item.class, "price < 3").execute()).size());
		TestClasses.closeFile(pm);
	}

	@Test
	public void exportWritesEachObjectWithItsFieldsAndABadPathFails() throws Exception {
		PersistenceManager pm = Utilities.getPersistenceManager(path("export.odb"));
		storePersons(pm);
		Person ann = (Person) pm.getObjectById("ann");
		// The exporter writes a reference as "#" plus this numeric id, and it writes each object's
		// own id as an attribute (both are checked below).
		long bobId = ((OID) pm.getObjectId(ann.getFriend())).id;
		String xml = path("export.xml");
		List log = finish(Utilities.startExport(pm, xml));
		assertEquals("Database Export completed", log.get(log.size() - 1));

		Element objects = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xml))
			.getDocumentElement().getElementsByTagName("objects").item(0);
		// Objects are found by the text of their name element, so the checks do not depend on the
		// order of the export.
		Map byName = new HashMap();
		NodeList list = objects.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Element object = (Element) list.item(i);
			byName.put(object.getElementsByTagName("name").item(0).getTextContent(), object);
		}
		// There are four objects, Ann, Bob, Zed and Eve, so the export also includes objects that
		// no root reaches.
		assertEquals(4, list.getLength());
		Element eve = (Element) byName.get("Eve");
		assertEquals(Employee.class.getName(), eve.getAttribute("type"));
		assertEquals("1000.0", eve.getElementsByTagName("salary").item(0).getTextContent());
		Element annXml = (Element) byName.get("Ann");
		assertEquals("30", annXml.getElementsByTagName("age").item(0).getTextContent());
		assertEquals("#" + bobId, annXml.getElementsByTagName("friend").item(0).getTextContent());
		assertEquals(String.valueOf(bobId), ((Element) byName.get("Bob")).getAttribute("id"));

		// The parent of this path is the export file itself, which is a regular file, so
		// startExport throws at once instead of returning a thread.
		String bad = new File(xml, "no.xml").getPath();
		try {
			Utilities.startExport(pm, bad);
			fail();
		} catch (JDOUserException e) {
			assertEquals("Invalid path '" + bad + "'", e.getMessage());
		}
		TestClasses.closeFile(pm);
	}

	@Test
	public void exportWritesCharsAsText() throws Exception {
		PersistenceManager pm = Utilities.getPersistenceManager(path("chars.odb"));
		pm.currentTransaction().begin();
		// Two characters that are markup in XML and one plain letter; parsing the file back shows
		// each one comes out as the same character.
		String chars = "<&a";
		for (int i = 0; i < chars.length(); i++) {
			Values values = new Values();
			values.c = chars.charAt(i);
			pm.makePersistent(values);
		}
		pm.currentTransaction().commit();
		String xml = path("chars.xml");
		finish(Utilities.startExport(pm, xml));
		TestClasses.closeFile(pm);

		NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xml))
			.getDocumentElement().getElementsByTagName("c");
		String read = "";
		for (int i = 0; i < list.getLength(); i++) {
			read += list.item(i).getTextContent();
		}
		// Sorting removes the export order: '&' (38) comes before '<' (60), which comes before 'a'
		// (97), which gives "&<a".
		char[] sorted = read.toCharArray();
		Arrays.sort(sorted);
		assertEquals("&<a", new String(sorted));
	}

	/**
	 * Both class versions compile this same source; they differ only in their package.jdo, where
	 * v2 marks weight as indexed.
	 */
	private static final String FRUIT = "package t; public class Fruit { String name; int weight;"
		+ " public Fruit() {} public Fruit(String n, int w) { name = n; weight = w; } }";

	@Test
	public void indexAddedToAStoredClassAnswersQueriesAfterTheIndexBuilder() throws Exception {
		ClassLoader v1 = TestClasses.build(tmp.newFolder("v1"), "t", "<class name=\"Fruit\"/>", "t/Fruit.java", FRUIT);
		ClassLoader v2 = TestClasses.build(tmp.newFolder("v2"), "t",
			"<class name=\"Fruit\"><field name=\"weight\" indexed=\"true\"/></class>", "t/Fruit.java", FRUIT);
		// Each phase uses its own class version as the context class loader; the original loader
		// is put back in finally.
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(v1);
			Class fruit = v1.loadClass("t.Fruit");
			PersistenceManager pm = Utilities.getPersistenceManager(path("index.odb"));
			pm.currentTransaction().begin();
			for (int i = 0; i < 6; i++) {
				// The weights are 0, 3, 6, 9, 12 and 15, so weight > 5 matches the last four.
				pm.makePersistent(fruit.getConstructor(String.class, int.class).newInstance("f" + i, 3 * i));
			}
			pm.currentTransaction().commit();
			assertEquals(4, ((Collection) pm.newQuery(fruit, "weight > 5").execute()).size());
			TestClasses.closeFile(pm);

			// The class now has an index: it holds only what is stored from now on, until the
			// index builder has run.
			Thread.currentThread().setContextClassLoader(v2);
			fruit = v2.loadClass("t.Fruit");
			pm = Utilities.getPersistenceManager(path("index.odb"));
			pm.currentTransaction().begin();
			// Weight 100 gives the fifth match, once the builder has added the six older objects
			// to the index.
			pm.makePersistent(fruit.getConstructor(String.class, int.class).newInstance("g", 100));
			pm.currentTransaction().commit();
			List log = finish(Utilities.startIndexBuilder(pm, "t.Fruit", "weight"));
			// The comparison is against the exact list, so both the wording and the order of the
			// log lines are fixed.
			assertEquals(Arrays.asList("Rebuilding index of field t.Fruit.weight", "1 index were found and cleared",
				"Starting rebuilding indexes", "Rebuilding indexes completed"), log);
			assertEquals(5, ((Collection) pm.newQuery(fruit, "weight > 5").execute()).size());
			TestClasses.closeFile(pm);
		} finally {
			Thread.currentThread().setContextClassLoader(context);
		}
	}

	@Test
	public void extentBuilderListsEveryObjectOfTheClassAndRepairsTheLocationIndex() throws Exception {
		PersistenceManager pm = Utilities.getPersistenceManager(path("extent.odb"));
		storePersons(pm);
		DataStore store = store(pm);
		// Ann's id is read before her location entry is removed below.
		long annId = ((OID) pm.getObjectId(pm.getObjectById("ann"))).id;
		ClassInfo info = store.getSchema2().getClassInfo(Person.class.getName());
		// The extent of Person is replaced by an empty set and Ann's location entry is removed;
		// flushCaches writes this damage so that the query sees no persons.
		synchronized (store) {
			info.setExtent(new LongSet(true, false), store);
			store.getObjectLocator().remove(annId);
			store.flushCaches();
		}
		assertEquals(Collections.EMPTY_LIST, ApiTest.names(pm, Person.class, false));

		List log = finish(Utilities.startExtentBuilder(pm, Person.class.getName()));
		// The builder writes " + " and the class name for a class it processed; only Person was
		// requested here.
		assertTrue(log.contains(" + " + Person.class.getName()));
		assertFalse(log.contains(" + " + Employee.class.getName()));
		TestClasses.closeFile(pm);

		pm = Utilities.getPersistenceManager(path("extent.odb"));
		assertEquals(Arrays.asList("Ann", "Bob", "Zed"), ApiTest.names(pm, Person.class, false));
		// Looking Ann up by her old id works again, so her location entry was rebuilt along with
		// the extent.
		assertEquals("Bob", ((Person) pm.getObjectById(new OID(annId))).getFriend().getName());
		TestClasses.closeFile(pm);
	}

	@Test
	public void aSecondRunOfARunningToolIsRefused() throws Exception {
		PersistenceManager pm = Utilities.getPersistenceManager(path("twice.odb"));
		storePersons(pm);
		DataStore store = store(pm);
		// The names follow the tool numbers used by start: 0, 1 and 2.
		String[] names = {"Garbage Collector", "Extent Builder", "Index Builder"};
		for (int i = 0; i < names.length; i++) {
			Thread first;
			// Holding the store monitor keeps the first run from ending.
			synchronized (store) {
				first = start(pm, i);
				try {
					start(pm, i);
					fail(names[i]);
				} catch (JDOUserException e) {
					assertEquals(names[i] + " is already running", e.getMessage());
				}
			}
			// Once the monitor is released, the first run ends, and a new run then succeeds, so
			// the running state is cleared when a tool ends.
			finish(first);
			finish(start(pm, i));
		}
		TestClasses.closeFile(pm);
	}

	/**
	 * Any number other than 0 or 1 starts the index builder.
	 */
	private static Thread start(PersistenceManager pm, int tool) {
		switch (tool) {
			case 0: return Utilities.startGarbageCollector(pm);
			case 1: return Utilities.startExtentBuilder(pm, null);
			default: return Utilities.startIndexBuilder(pm, null, null);
		}
	}
}
