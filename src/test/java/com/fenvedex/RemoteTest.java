package com.fenvedex;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javax.jdo.JDODataStoreException;
import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvedex.jdo.PMF;
import com.fenvedex.jdo.PMImpl;
import com.fenvedex.model.Address;
import com.fenvedex.model.Bag;
import com.fenvedex.model.Employee;
import com.fenvedex.model.Person;

/**
 * The client of the database server, against the stand-in server (stubs/) started on a free
 * loopback port over a data folder: the jobs of a local database through a server URL.
 */
public class RemoteTest {

	/**
	 * The scheme of the server URLs that RemoteDatabase reads: the name of ObjectDbInfo, in lower
	 * case, without its last word.
	 */
	static final String SCHEME = ObjectDbInfo.class.getSimpleName().replace("Info", "").toLowerCase();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = new StandInServer(0, tmp.newFolder("data"), "admin", "secret", false);
		server.start();
	}

	@After
	public void stopServer() throws Exception {
		server.close();
	}

	private String url(String path) {
		return SCHEME + "://localhost:" + server.getPort() + "/" + path;
	}

	private PMF factory(String path) {
		PMF pmf = new PMF();
		pmf.setConnectionURL(url(path));
		pmf.setConnectionUserName("admin");
		pmf.setConnectionPassword("secret");
		return pmf;
	}

	@Test
	public void objectsAreStoredReadByIdExtentAndQueryThroughTheServer() {
		PersistenceManager pm = factory("db.odb").getPersistenceManager();
		pm.currentTransaction().begin();
		Person ann = new Person("Ann", 30);
		ann.setFriend(new Person("Bob", 40));
		pm.makePersistent(ann);
		for (int i = 0; i < 150; i++) {
			pm.makePersistent(new Employee("E" + i, i, 1000));
		}
		pm.currentTransaction().commit();
		Object id = pm.getObjectId(ann);
		pm.close();
		assertTrue(new File(tmp.getRoot(), "data/db.odb").exists());

		pm = factory("db.odb").getPersistenceManager();
		Person read = (Person) pm.getObjectById(id);
		assertEquals("Bob", read.getFriend().getName());
		assertEquals(Arrays.asList("Ann", "Bob"), ApiTest.names(pm, Person.class, false));
		assertEquals(152, ApiTest.names(pm, Person.class, true).size());
		Query query = pm.newQuery(Person.class, "age > minimum");
		query.declareParameters("int minimum");
		query.setOrdering("age descending");
		List result = (List) query.execute(new Integer(145));
		assertEquals(4, result.size());
		assertEquals("E149", ((Person) result.get(0)).getName());
		assertEquals("E146", ((Person) result.get(3)).getName());
		// Candidates of a Collection: the server's results among them.
		Collection candidates = Arrays.asList(new Object[] {read, result.get(0), read.getFriend()});
		assertEquals(new HashSet(Arrays.asList(new Object[] {result.get(0), read.getFriend()})),
			new HashSet((Collection) pm.newQuery(Person.class, candidates, "age > 35").execute()));
		pm.close();
	}

	@Test
	public void rootsClassNamesAndARenameGoThroughTheServer() throws Exception {
		ClassLoader v1 = TestClasses.build(tmp.newFolder("v1"), "t", "<class name=\"Fruit\"/>", "t/Fruit.java", TestClasses.FRUIT);
		ClassLoader v2 = TestClasses.build(tmp.newFolder("v2"), "t", "<class name=\"Apple\"/>", "t/Apple.java",
			TestClasses.FRUIT.replace("Fruit", "Apple"));
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(v1);
			PersistenceManager pm = factory("roots.odb").getPersistenceManager();
			pm.currentTransaction().begin();
			Utilities.bind(pm, new Person("Ann", 30), "ann");
			Utilities.bind(pm, v1.loadClass("t.Fruit").getConstructor(String.class).newInstance("fig"), "fig");
			pm.currentTransaction().commit();
			pm.close();

			Thread.currentThread().setContextClassLoader(v2);
			pm = factory("roots.odb").getPersistenceManager();
			assertEquals("Ann", ((Person) pm.getObjectById("ann")).getName());
			assertEquals(2, Utilities.getClassNames(pm).length);
			pm.currentTransaction().begin();
			Utilities.unbind(pm, "ann");
			Utilities.renameClass(pm, "t.Fruit", "t.Apple");
			pm.currentTransaction().commit();
			pm.close();

			pm = factory("roots.odb").getPersistenceManager();
			assertTrue(Arrays.asList(Utilities.getClassNames(pm)).contains("t.Apple"));
			Object fig = pm.getObjectById("fig");
			assertSame(v2.loadClass("t.Apple"), fig.getClass());
			assertEquals("fig", fig.getClass().getMethod("getName").invoke(fig));
			assertEquals(Arrays.asList("Ann"), ApiTest.names(pm, Person.class, false));
			try {
				pm.getObjectById("ann");
				fail();
			} catch (JDOObjectNotFoundException e) {
			}
			pm.close();
		} finally {
			Thread.currentThread().setContextClassLoader(context);
		}
	}

	@Test
	public void toolsRunOnTheServerStreamTheirLogAndCancel() throws Exception {
		PersistenceManager pm = factory("tools.odb").getPersistenceManager();
		pm.currentTransaction().begin();
		Utilities.bind(pm, new Person("Ann", 30), "ann");
		for (int i = 0; i < 20; i++) {
			pm.makePersistent(new Person("lost", i));
		}
		pm.currentTransaction().commit();
		ToolThread gc = (ToolThread) Utilities.startGarbageCollector(pm);
		gc.join(60000);
		assertNull(gc.getException());
		assertTrue(gc.getLog().toString(), gc.getLog().contains("20 objects have been deleted."));
		assertEquals(Arrays.asList("Ann"), ApiTest.names(pm, Person.class, false));

		// The server's run of the second collection is held in the flush after its first 1000
		// deletions, by a listener of the store that it shares with this process, until the
		// cancel has interrupted it.
		pm.currentTransaction().begin();
		for (int i = 0; i < 2000; i++) {
			pm.makePersistent(new Person("more", i));
		}
		pm.currentTransaction().commit();
		PersistenceManager master = Utilities.getPersistenceManager(new File(tmp.getRoot(), "data/tools.odb").getCanonicalPath());
		DataStore store = (DataStore) ((PMImpl) master).getSession().getDataStore();
		final CountDownLatch flushing = new CountDownLatch(1);
		PacketWriter gate = new PacketWriter(new OutputStream() {
			public void write(int b) {
			}

			public void flush() {
				flushing.countDown();
				for (long end = System.nanoTime() + 60000000000L; !Thread.currentThread().isInterrupted() && System.nanoTime() < end;) {
					LockSupport.parkNanos(end - System.nanoTime());
				}
			}
		});
		store.addListener(gate);
		ToolThread second = (ToolThread) Utilities.startGarbageCollector(pm);
		assertTrue(flushing.await(60, TimeUnit.SECONDS));
		second.execute();
		second.join(60000);
		store.removeListener(gate);
		master.close();
		assertNull(second.getException());
		assertFalse(second.isRunning());
		assertEquals(3, second.m_status);
		pm.close();
	}

	private void restartServer() throws Exception {
		int port = server.getPort();
		server.close();
		server = new StandInServer(port, new File(tmp.getRoot(), "data"), "admin", "secret", false);
		server.start();
	}

	@Test
	public void theSameManagerGoesOnAfterTheServerRestarts() throws Exception {
		PersistenceManager pm = factory("restart.odb").getPersistenceManager();
		pm.currentTransaction().begin();
		pm.makePersistent(new Person("Ann", 30));
		pm.currentTransaction().commit();
		restartServer();

		assertEquals(Arrays.asList("Ann"), ApiTest.names(pm, Person.class, false));
		pm.currentTransaction().begin();
		pm.makePersistent(new Person("Bob", 40));
		pm.currentTransaction().commit();
		assertEquals(Arrays.asList("Ann", "Bob"), ApiTest.names(pm, Person.class, false));
		pm.close();
	}

	/**
	 * A result set of more than one batch, left open while the server restarts: the server no
	 * longer has the rest of it, and the client reports that rather than ending it early.
	 */
	@Test
	public void anOpenResultSetIsRefusedOnceTheServerHasRestarted() throws Exception {
		PersistenceManager pm = factory("sets.odb").getPersistenceManager();
		pm.currentTransaction().begin();
		for (int i = 0; i < 130; i++) {
			pm.makePersistent(new Person("P" + i, i));
		}
		pm.currentTransaction().commit();
		Iterator persons = pm.getExtent(Person.class, false).iterator();
		for (int i = 0; i < 10; i++) {
			persons.next();
		}
		restartServer();
		int read = 10;
		try {
			for (; persons.hasNext(); persons.next()) {
				read++;
			}
			fail("The results end at " + read);
		} catch (JDOUserException e) {
			assertEquals(64, read);
		}
		pm.close();
	}

	@Test
	public void theSslSchemeConnectsWithTheServersKey() throws Exception {
		File keys = new File(tmp.getRoot(), "keys.jks");
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
			"-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
			"-keystore", keys.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		System.setProperty("javax.net.ssl.keyStore", keys.getPath());
		System.setProperty("javax.net.ssl.keyStorePassword", "secret");
		System.setProperty("com.fenvedex.ssl.truststore.path", keys.getPath());
		System.setProperty("com.fenvedex.ssl.truststore.password", "secret");
		StandInServer ssl = new StandInServer(0, new File(tmp.getRoot(), "data"), "admin", "secret", true);
		ssl.start();
		try {
			PMF pmf = factory("ssl.odb");
			pmf.setConnectionURL(SCHEME + "s://localhost:" + ssl.getPort() + "/ssl.odb");
			PersistenceManager pm = pmf.getPersistenceManager();
			pm.currentTransaction().begin();
			pm.makePersistent(new Person("Ann", 30));
			pm.currentTransaction().commit();
			assertEquals(Arrays.asList("Ann"), ApiTest.names(pm, Person.class, false));
			pm.close();
			// With no SSL settings of its own, the server's file system is listed over SSL too.
			System.clearProperty("com.fenvedex.ssl.truststore.path");
			System.setProperty("javax.net.ssl.trustStore", keys.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", "secret");
			File root = Utilities.getServerFileSystem("localhost", ssl.getPort(), "admin", "secret", true);
			assertNotNull(((RemoteFile) root).getChild("ssl.odb"));
		} finally {
			ssl.close();
			System.clearProperty("javax.net.ssl.keyStore");
			System.clearProperty("javax.net.ssl.keyStorePassword");
			System.clearProperty("com.fenvedex.ssl.truststore.path");
			System.clearProperty("com.fenvedex.ssl.truststore.password");
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
	}

	private static void bind(PersistenceManager pm, Person person, String root) {
		pm.currentTransaction().begin();
		Utilities.bind(pm, person, root);
		pm.currentTransaction().commit();
	}

	/**
	 * Waits up to ten seconds for a replica to show the persons of the given names; each look
	 * opens a manager of its own, beside any that is open.
	 */
	private static void awaitNames(PMF replica, List expected) throws InterruptedException {
		List names = null;
		for (long end = System.currentTimeMillis() + 10000; !expected.equals(names) && System.currentTimeMillis() < end;) {
			PersistenceManager pm = replica.getPersistenceManager();
			names = ApiTest.names(pm, Person.class, false);
			pm.close();
			Thread.sleep(50);
		}
		assertEquals(expected, names);
	}

	@Test(timeout = 60000)
	public void aReplicaFollowsTheCommitsOfTheServersDatabase() throws Exception {
		// The replica follows the commits made after it connects: it opens (and creates) the
		// database before anything is stored.
		File local = new File(tmp.getRoot(), "replica.odb");
		PMF replica = factory("db.odb#" + local.getPath());
		PersistenceManager reader = replica.getPersistenceManager();
		PersistenceManager pm = factory("db.odb").getPersistenceManager();
		Person ann = new Person("Ann", 30);
		ann.setFriend(new Person("Bob", 40));
		bind(pm, ann, "ann");
		awaitNames(replica, Arrays.asList("Ann", "Bob"));
		assertEquals("Bob", ((Person) reader.getObjectById("ann")).getFriend().getName());
		bind(pm, new Person("Cid", 50), "cid");
		awaitNames(replica, Arrays.asList("Ann", "Bob", "Cid"));
		pm.close();

		// Closed once its last manager is closed, the replica leaves a database of its own.
		ReplicaClient client = (ReplicaClient) ((PMImpl) reader).getSession().getDataStore();
		reader.close();
		while (client.connection.socket != null) {
			Thread.sleep(50);
		}
		pm = Utilities.getPersistenceManager(local.getPath());
		assertEquals(Arrays.asList("Ann", "Bob", "Cid"), ApiTest.names(pm, Person.class, false));
		pm.close();

		replica.setConnectionURL(SCHEME + "s://localhost:" + server.getPort() + "/db.odb#" + local.getPath());
		try {
			replica.getPersistenceManager();
			fail();
		} catch (JDOUserException e) {
			assertEquals("SSL is not supported for replication", e.getMessage());
		}
	}

	/**
	 * Flushes of the database with no commit of their own (garbage collections): one after a
	 * commit, one after a query that saw a transaction's changes that were then rolled back.
	 */
	@Test(timeout = 60000)
	public void aFlushWithoutACommitSendsTheReplicaNothing() throws Exception {
		PMF replica = factory("gc.odb#" + new File(tmp.getRoot(), "replica.odb").getPath());
		PersistenceManager reader = replica.getPersistenceManager();
		PersistenceManager pm = factory("gc.odb").getPersistenceManager();
		bind(pm, new Person("Ann", 30), "ann");
		bind(pm, new Person("Bob", 40), "bob");
		awaitNames(replica, Arrays.asList("Ann", "Bob"));

		// The database file opened in this process shares the server's store.
		PersistenceManager master = Utilities.getPersistenceManager(new File(tmp.getRoot(), "data/gc.odb").getCanonicalPath());
		Utilities.startGarbageCollector(master).join(60000);
		master.currentTransaction().begin();
		master.makePersistent(new Person("Ghost", 1));
		assertEquals(3, ((List) master.newQuery(Person.class).execute()).size());
		master.currentTransaction().rollback();
		Utilities.startGarbageCollector(master).join(60000);
		master.close();

		bind(pm, new Person("Cid", 50), "cid");
		awaitNames(replica, Arrays.asList("Ann", "Bob", "Cid"));
		pm.close();
		reader.close();
	}

	@Test
	public void aWrongPasswordAndAMissingDatabaseGiveTheClientsErrors() {
		PMF pmf = factory("db.odb");
		pmf.setConnectionPassword("wrong");
		try {
			pmf.getPersistenceManager();
			fail();
		} catch (JDOUserException e) {
			assertEquals("No permission for this operation", e.getMessage());
		}
		Properties props = new Properties();
		props.setProperty("javax.jdo.option.ConnectionURL", url("missing.odb"));
		props.setProperty("javax.jdo.option.ConnectionUserName", "admin");
		props.setProperty("javax.jdo.option.ConnectionPassword", "secret");
		props.setProperty("com.fenvedex.autoCreate", "false");
		try {
			PMF.getPersistenceManagerFactory(props).getPersistenceManager();
			fail();
		} catch (JDODataStoreException e) {
			assertEquals("Database is not found", e.getMessage());
		}
		assertFalse(new File(tmp.getRoot(), "data/missing.odb").exists());
	}

	/**
	 * A collection and an export, each right after a commit through the server, whose new
	 * registry has loaded no class yet: the classes' records, read from the page being scanned,
	 * leave the fields and the references of the list on it in place.
	 */
	@Test
	public void theCollectorAndTheExportReadThePagesRightAfterACommit() throws Exception {
		PersistenceManager pm = factory("bag.odb").getPersistenceManager();
		pm.currentTransaction().begin();
		Bag bag = new Bag();
		bag.getList().add(new Person("Ann", 30));
		bag.getList().add(new Person("Bob", 40));
		Utilities.bind(pm, bag, "bag");
		pm.currentTransaction().commit();
		pm.currentTransaction().begin();
		((Person) bag.getList().get(0)).setAge(31);
		pm.currentTransaction().commit();
		ToolThread gc = (ToolThread) Utilities.startGarbageCollector(pm);
		gc.join(60000);
		assertNull(gc.getException());
		assertTrue(gc.getLog().toString(), gc.getLog().contains("0 objects have been deleted."));
		assertEquals(Arrays.asList("Ann", "Bob"), ApiTest.names(pm, Person.class, false));

		// A new class: the registry is new again.
		pm.currentTransaction().begin();
		Utilities.bind(pm, new Address("Rome"), "address");
		pm.currentTransaction().commit();
		File xml = new File(tmp.getRoot(), "bag.xml");
		Utilities.startExport(pm, xml.getPath()).join(60000);
		assertTrue(new String(Files.readAllBytes(xml.toPath())).contains("<age>31</age><born>null</born><name>Ann</name>"));
		pm.close();
	}

	/**
	 * A new class with an indexed field, which the server does not have on its class path, so
	 * that it builds it from the class's record.
	 */
	@Test
	public void aClassWithAnIndexedFieldIsCreatedThroughTheServer() throws Exception {
		ClassLoader loader = TestClasses.build(tmp.newFolder("classes"), "t",
			"<class name=\"Fruit\"><field name=\"name\" indexed=\"true\"/></class>", "t/Fruit.java", TestClasses.FRUIT);
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(loader);
			PersistenceManager pm = factory("indexed.odb").getPersistenceManager();
			pm.currentTransaction().begin();
			pm.makePersistent(loader.loadClass("t.Fruit").getConstructor(String.class).newInstance("pear"));
			pm.currentTransaction().commit();
			assertEquals(1, ((List) pm.newQuery(loader.loadClass("t.Fruit"), "name == \"pear\"").execute()).size());
			pm.close();
		} finally {
			Thread.currentThread().setContextClassLoader(context);
		}
	}

	/**
	 * Two managers of a server database each have a class registry of their own, as two programs
	 * do: both define the same new class, one commits after the other, and the extent and a query
	 * list the objects of both.
	 */
	@Test
	public void twoClientsThatDefineTheSameNewClassBothListTheirObjects() {
		PersistenceManager a = factory("twice.odb").getPersistenceManager();
		PersistenceManager b = factory("twice.odb").getPersistenceManager();
		a.currentTransaction().begin();
		b.currentTransaction().begin();
		for (int i = 0; i < 10; i++) {
			a.makePersistent(new Person("A" + i, i));
			b.makePersistent(new Person("B" + i, i));
		}
		a.currentTransaction().commit();
		b.currentTransaction().commit();
		a.close();
		b.close();

		PersistenceManager pm = factory("twice.odb").getPersistenceManager();
		assertEquals(20, ApiTest.names(pm, Person.class, false).size());
		assertEquals(20, ((List) pm.newQuery(Person.class, "age >= 0").execute()).size());
		pm.close();
	}
}
