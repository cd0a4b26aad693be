package com.fenvedex;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.jdo.JDOHelper;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.Transaction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvedex.jdo.PMF;
import com.fenvedex.jdo.PMImpl;
import com.fenvedex.model.Bag;
import com.fenvedex.model.Person;
import com.fenvedex.model.Values;

/**
 * The object layer: field values of every supported type map to records and back, collections
 * and maps report their changes, classes missing from the class path or changed since their
 * objects were stored still read, the encodings of the type mappings, and the life cycle of the
 * objects of a session.
 */
public class TypesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private PersistenceManager open(String name) {
		PMF pmf = new PMF();
		pmf.setConnectionURL(new File(tmp.getRoot(), name).getPath());
		return pmf.getPersistenceManager();
	}

	/** Makes the object persistent in a transaction of its own and returns its id. */
	private static Object store(PersistenceManager pm, Object o) {
		pm.currentTransaction().begin();
		pm.makePersistent(o);
		pm.currentTransaction().commit();
		return pm.getObjectId(o);
	}

	@Test
	public void everyFieldTypeReadsBackEqualAfterReopen() throws Exception {
		Values v = new Values();
		v.z = true; v.b = -5; v.c = 'q'; v.s = -300; v.i = 123456; v.j = -1L << 40; v.f = 1.5f; v.d = -2.25;
		v.z2 = Boolean.FALSE; v.b2 = Byte.valueOf((byte) 7); v.c2 = Character.valueOf('\u4e2d');
		v.s2 = Short.valueOf((short) 9); v.i2 = Integer.valueOf(-70000); v.j2 = Long.valueOf(5L << 35);
		v.f2 = Float.valueOf(3.5f); v.d2 = Double.valueOf(1e100);
		v.text = "plain"; v.wide = "\u00e9t\u00e9 \u4e2d";
		v.date = new Date(123456789L); v.sqlDate = new java.sql.Date(86400000L * 3);
		v.time = new Time(3600000L); v.timestamp = new Timestamp(999000L); v.timestamp.setNanos(123456789);
		v.bigInteger = new BigInteger("-123456789012345678901234567890");
		v.bigDecimal = new BigDecimal("3.14159265358979323846");
		v.locale = new Locale("fr", "CA", "x");
		v.ints = new int[] {1, -2, 300000}; v.longs = new long[] {Long.MAX_VALUE, -1};
		v.texts = new String[] {"a", null, "c"}; v.objects = new Object[] {"s", Integer.valueOf(4), null};
		v.person = new Person("P", 1); v.persons = new Person[] {v.person, new Person("Q", 2)};
		PersistenceManager pm = open("types.odb");
		Object id = store(pm, v);
		pm.close();

		pm = open("types.odb");
		Values w = (Values) pm.getObjectById(id);
		pm.retrieve(w);
		for (Field f : Values.class.getDeclaredFields()) {
			if (!f.getName().startsWith("jdo") && f.getType() != Person.class && f.getType() != Person[].class) {
				assertTrue(f.getName(), Objects.deepEquals(f.get(v), f.get(w)));
			}
		}
		// The timestamp read back is a managed one; it still compares with a plain date.
		assertTrue(w.timestamp.compareTo(new Date(1000000L)) < 0);
		assertEquals("P", w.person.getName());
		assertSame(w.person, w.persons[0]);
		assertEquals("Q", w.persons[1].getName());
		pm.close();
	}

	@Test
	public void listAndMapChangesAreStoredAfterReopen() {
		Bag bag = new Bag();
		bag.getList().add("a");
		bag.getVector().add(Integer.valueOf(1));
		bag.getLinked().addAll(Arrays.asList(new Date(4), new ArrayList(), new Date(5), new Date(6), new Date(7)));
		// Each date of a hash set is replaced by its managed form while the set is stored.
		bag.getSet().addAll(Arrays.asList("s", new Date(1), new Date(2), new Date(3)));
		bag.getSorted().add("t1");
		bag.getSorted().add("t0");
		bag.getMap().put("k", new Person("P", 1));
		bag.getTable().put("t", Long.valueOf(2));
		bag.getSortedMap().put("b", "2");
		PersistenceManager pm = open("bag.odb");
		Object id = store(pm, bag);
		pm.close();

		pm = open("bag.odb");
		Transaction tx = pm.currentTransaction();
		tx.begin();
		Bag read = (Bag) pm.getObjectById(id);
		read.getList().add("b");
		read.getMap().put("k2", "v2");
		read.getSortedMap().remove("b");
		tx.commit();
		// Each change below is the only one of its transaction, so it must report itself. The
		// list stored empty on its own (an element of the linked list) is read outside the
		// transactions and again at its first change; it must stay bound for the second. The
		// bag is evicted after a removal, to be read again from the file.
		List inner = (List) read.getLinked().get(1);
		tx.begin();
		inner.add("x");
		tx.commit();
		tx.begin();
		inner.add("y");
		tx.commit();
		tx.begin();
		read.getLinked().removeFirst();
		tx.commit();
		pm.evict(read);
		tx.begin();
		read.getLinked().removeLast();
		tx.commit();
		pm.evict(read);
		tx.begin();
		Iterator it = read.getLinked().iterator();
		it.next();
		it.next();
		it.remove();
		tx.commit();
		pm.close();

		pm = open("bag.odb");
		read = (Bag) pm.getObjectById(id);
		assertEquals(Arrays.asList("a", "b"), read.getList());
		assertTrue(read.getList() instanceof _ArrayList);
		assertEquals(Arrays.asList(Integer.valueOf(1)), read.getVector());
		// The elements of this field are stored on their own (dependent-element="false").
		assertEquals(Arrays.asList(Arrays.asList("x", "y"), new Date(6)), read.getLinked());
		assertEquals(new HashSet(Arrays.asList("s", new Date(1), new Date(2), new Date(3))), read.getSet());
		assertEquals(Arrays.asList("t0", "t1"), new ArrayList(read.getSorted()));
		assertEquals("P", ((Person) read.getMap().get("k")).getName());
		assertEquals("v2", read.getMap().get("k2"));
		assertEquals(Long.valueOf(2), read.getTable().get("t"));
		assertTrue(read.getSortedMap().isEmpty());
		pm.close();
	}

	@Test
	public void isDirtyNamesTheFieldChangedBeforeCommit() {
		PersistenceManager pm = open("dirty.odb");
		Person p = new Person("Ann", 30);
		store(pm, p);
		pm.currentTransaction().begin();
		p.setAge(31);
		assertTrue(Utilities.isDirty(p, "age"));
		assertFalse(Utilities.isDirty(p, "name"));
		pm.currentTransaction().commit();
		assertFalse(Utilities.isDirty(p, "age"));
		pm.close();
	}

	@Test
	public void classesMissingFromTheClassPathAreRebuiltWithReloadClasses() throws Exception {
		ClassLoader loader = TestClasses.build(tmp.newFolder("v1"), "t", "<class name=\"Fruit\"/>", "t/Fruit.java", TestClasses.FRUIT);
		String path = new File(tmp.getRoot(), "reload.odb").getPath();
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(loader);
		PersistenceManager pm;
		try {
			pm = Utilities.getPersistenceManager(path);
			pm.currentTransaction().begin();
			Utilities.bind(pm, loader.loadClass("t.Fruit").getConstructor(String.class).newInstance("fig"), "fig");
			pm.currentTransaction().commit();
			TestClasses.closeFile(pm);
		} finally {
			Thread.currentThread().setContextClassLoader(context);
		}

		Properties props = new Properties();
		props.setProperty("javax.jdo.option.ConnectionURL", path);
		props.setProperty("com.fenvedex.reloadClasses", "true");
		pm = PMF.getPersistenceManagerFactory(props).getPersistenceManager();
		Object fig = pm.getObjectById("fig");
		pm.retrieve(fig);
		assertEquals("t.Fruit", fig.getClass().getName());
		assertTrue(fig.getClass().getClassLoader() instanceof TypeClassLoader);
		assertEquals("fig", fig.getClass().getField("name").get(fig));
		TestClasses.closeFile(pm);
	}

	@Test
	public void fieldAddedToAStoredClassReadsAtItsDefaultAndTheExtentKeepsEveryVersion() throws Exception {
		String path = new File(tmp.getRoot(), "evolve.odb").getPath();
		String classes = "<class name=\"Fruit\"/><class name=\"Lime\"/>";
		String lime = "package t; public class Lime extends Fruit { public Lime() {} }";
		ClassLoader v1 = TestClasses.build(tmp.newFolder("v1"), "t", classes, "t/Fruit.java", TestClasses.FRUIT, "t/Lime.java", lime);
		ClassLoader v2 = TestClasses.build(tmp.newFolder("v2"), "t", classes, "t/Fruit.java",
			TestClasses.FRUIT.replace("String name;", "String name; int weight = 7; public int getWeight() { return weight; }"),
			"t/Lime.java", lime);
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(v1);
			PersistenceManager pm = Utilities.getPersistenceManager(path);
			Object id = store(pm, v1.loadClass("t.Fruit").getConstructor(String.class).newInstance("fig"));
			store(pm, v1.loadClass("t.Lime").newInstance());
			TestClasses.closeFile(pm);

			Thread.currentThread().setContextClassLoader(v2);
			pm = Utilities.getPersistenceManager(path);
			Object fig = pm.getObjectById(id);
			assertSame(v2.loadClass("t.Fruit"), fig.getClass());
			assertEquals("fig", fig.getClass().getMethod("getName").invoke(fig));
			assertEquals(Integer.valueOf(0), fig.getClass().getMethod("getWeight").invoke(fig));

			// An object stored as the new version joins those of the old one and of the subclass
			// stored before the change, in the extent and in a query; the class is listed once.
			store(pm, fig.getClass().getConstructor(String.class).newInstance("kiwi"));
			assertEquals(3, ((Collection) pm.newQuery(pm.getExtent(fig.getClass(), true)).execute()).size());
			assertEquals(2, ((Collection) pm.newQuery(fig.getClass(), "name != null").execute()).size());
			assertEquals(2, Utilities.getClassNames(pm).length);
			TestClasses.closeFile(pm);
		} finally {
			Thread.currentThread().setContextClassLoader(context);
		}
	}

	@Test
	public void subclassWithFieldsNumberedFrom64ReadsBackAfterReopen() throws Exception {
		// The 62 fields of the base class (numbered by name) give c and d of the subclass, out of
		// the default fetch group, the numbers 64 and 65. Having no bit of their own, they are
		// read at once with that group and must be counted with it, or the last fields of the
		// group are left unread.
		StringBuilder base = new StringBuilder("package t; public class Base { int f00");
		for (int i = 1; i < 62; i++) {
			base.append(String.format(", f%02d", i));
		}
		ClassLoader loader = TestClasses.build(tmp.newFolder("v1"), "t", "<class name=\"Base\"/><class name=\"Sub\"/>",
			"t/Base.java", base.append("; }").toString(), "t/Sub.java", "package t; public class Sub extends Base { Object a, b, c, d;"
			+ " public Sub() {} public Sub(int v) { f60 = v; f61 = v + 1; c = v + 2; d = v + 3; }"
			+ " public String toString() { return f60 + \" \" + f61 + \" \" + c + \" \" + d; } }");
		String path = new File(tmp.getRoot(), "wide.odb").getPath();
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(loader);
		try {
			PersistenceManager pm = Utilities.getPersistenceManager(path);
			Object id = store(pm, loader.loadClass("t.Sub").getConstructor(int.class).newInstance(5));
			TestClasses.closeFile(pm);

			pm = Utilities.getPersistenceManager(path);
			assertEquals("5 6 7 8", pm.getObjectById(id).toString());
			TestClasses.closeFile(pm);
		} finally {
			Thread.currentThread().setContextClassLoader(context);
		}
	}

	@Test
	public void eachMappingReadsAndSkipsWhatItWrites() {
		PersistenceManager pm = open("mappings.odb");
		DatabaseSession session = ((PMImpl) pm).getSession();
		ObjectSerializer out = session.getStateWriter();
		Vector vector = new Vector(Arrays.asList("v"));
		LinkedList linked = new LinkedList(Arrays.asList(Integer.valueOf(3)));
		Hashtable table = new Hashtable();
		table.put("k", Double.valueOf(1.5));
		TreeMap sortedMap = new TreeMap(table);
		Object[] values = {
			Boolean.TRUE, Byte.valueOf((byte) -1), Character.valueOf('c'), Short.valueOf((short) 300),
			Integer.valueOf(-65), Long.valueOf(1L << 50), Float.valueOf(0.25f), Double.valueOf(-1e-9),
			"plain", "\u4e2d", Locale.GERMANY, new Date(77), new java.sql.Date(86400000L), new Time(1000),
			new Timestamp(2000), BigInteger.valueOf(-300), new BigDecimal("-0.001"),
			new boolean[] {true}, new byte[] {1, -1}, new char[] {'x'}, new short[] {-2}, new int[] {-1, 1 << 20},
			new long[] {-1L << 40}, new float[] {0.5f}, new double[] {2.5}, new String[] {"a", null},
			new int[][] {{1}, null}, new Object[] {"o", Integer.valueOf(1)},
			vector, new ArrayList(Arrays.asList("a", null)), linked, new HashSet(Arrays.asList("h")),
			new TreeSet(Arrays.asList("b", "a")), table, new HashMap(table), sortedMap,
		};
		for (int i = 0; i < values.length; i++) {
			out.setPosition(0);
			out.writeValue(values[i], Boolean.TRUE);
			out.writeByte(99);
			BinaryBuffer in = new BinaryBuffer(out.toByteArray(), 0);
			session.getClassRegistry().readObject(in);
			assertEquals(String.valueOf(i), 99, in.readByte());
			in.setPosition(0);
			assertTrue(String.valueOf(i), Objects.deepEquals(values[i], session.readElement(in, null, -1, null, 0)));
			assertEquals(String.valueOf(i), 99, in.readByte());
		}
		pm.close();
	}

	@Test
	public void lifeCycleFollowsTheTransaction() {
		PersistenceManager pm = open("states.odb");
		Transaction tx = pm.currentTransaction();
		Person p = new Person("Ann", 30);
		Person q = new Person("Bob", 40);
		assertEquals("-----", states(p));
		tx.begin();
		pm.makePersistent(p);
		assertEquals("PTDN-", states(p));
		pm.makePersistent(q);
		pm.deletePersistent(q);
		assertEquals("PTDNX", states(q));
		tx.commit();
		// Hollow after commit; the new object deleted again is transient.
		assertEquals("P----", states(p));
		assertEquals("-----", states(q));
		assertEquals("Ann", p.getName());
		assertEquals("P----", states(p));
		tx.begin();
		p.getAge();
		assertEquals("PT---", states(p));
		p.setAge(31);
		assertEquals("PTD--", states(p));
		pm.deletePersistent(p);
		assertEquals("PTD-X", states(p));
		try {
			p.getName();
			fail();
		} catch (JDOUserException e) {
			assertEquals("Deleted object cannot be accessed", e.getMessage());
		}
		tx.rollback();
		assertEquals("P----", states(p));
		assertEquals(30, p.getAge());
		try {
			p.setAge(32);
			fail();
		} catch (JDOUserException e) {
			assertEquals("Persistent object cannot be modified outside a transaction", e.getMessage());
		}
		pm.makeTransient(p);
		assertEquals("-----", states(p));
		pm.close();
	}

	/** Persistent, transactional, dirty, new and deleted, as JDOHelper reports them. */
	private static String states(Object o) {
		return (JDOHelper.isPersistent(o) ? "P" : "-") + (JDOHelper.isTransactional(o) ? "T" : "-")
			+ (JDOHelper.isDirty(o) ? "D" : "-") + (JDOHelper.isNew(o) ? "N" : "-")
			+ (JDOHelper.isDeleted(o) ? "X" : "-");
	}
}
