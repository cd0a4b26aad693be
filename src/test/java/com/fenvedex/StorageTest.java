package com.fenvedex;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.jdo.JDODataStoreException;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvedex.model.Person;

/**
 * The local database file: created, committed to through DataStore.fetch as the session commits,
 * reopened, recovered, backed up, grown, and logged where the configuration file says.
 */
public class StorageTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	private static DataStore open(String path, boolean create) {
		return DataStore.getInstance(path, null, StorageTest.class.getClassLoader(), create, false, false);
	}

	/**
	 * Commits new Person records as the session writes them: the type header (through the change
	 * log while the class is not stored yet), the text, then an object field slot that refers to
	 * the previous record of the commit (null in the first). The root name is bound to the first
	 * record; a second name is bound to the temporary id given, when it is not 0.
	 */
	private static ObjectEntry[] commit(DataStore store, String root, String[] texts, int badTempId) {
		ManagedClassMeta meta = store.getSchema().getManagedScheme(Person.class.getName());
		ChangeLog log = new ChangeLog();
		CommandBuffer commands = new CommandBuffer(new BinaryBuffer(256), log);
		PendingChanges roots = new PendingChanges();
		ObjectEntry[] entries = new ObjectEntry[texts.length];
		for (int i = 0; i < texts.length; i++) {
			ObjectStateManager entry = new ObjectStateManager();
			entry.setInfo(meta);
			entry.setState(i);
			entries[i] = entry;
			commands.addStep(1);
			commands.addObject(entry);
			if (meta.getTypeCode() > 0) {
				commands.writer.writeMetadata(meta.getTypeCode(), 0, false);
			} else {
				if (meta.isPrimitive()) {
					log.attachTo(meta);
				}
				commands.emit(CommandBuffer.OP_WRITE_ARRAY, meta.getState(), 0, 0);
			}
			commands.writer.writeString(texts[i]);
			if (i == 0) {
				commands.writer.writeByte(0);
			} else {
				commands.emit(CommandBuffer.OP_WRITE_ID);
				commands.emit(CommandBuffer.OP_WRITE_PREV, i - 1);
				commands.emit(CommandBuffer.OP_WRITE_REF, 0);
			}
			commands.addStep(2);
		}
		roots.addPut(root, entries[0]);
		if (badTempId != 0) {
			roots.addPut("broken", new ObjectIdentity(0, badTempId));
		}
		store.fetch(log, commands, roots, store.getTimestamp());
		return entries;
	}

	/**
	 * Reads a record back: its id, class, text and the id its field slot refers to (0 for null).
	 */
	private static String read(DataStore store, long id) {
		byte[] bytes = store.readObjectData(id, 0, 0, 1);
		if (bytes == null) {
			return null;
		}
		BinaryBuffer in = new BinaryBuffer(bytes, 4);
		assertEquals(id, in.readId());
		int classId = in.readTypeId() >> 4;
		assertEquals(store.getClassId(Person.class.getName()), classId);
		String text = in.readString();
		int slot = in.readLength();
		return text + "->" + (slot == 0 ? 0 : in.readLong());
	}

	private static String[] texts(String prefix, int count) {
		String[] texts = new String[count];
		for (int i = 0; i < count; i++) {
			texts[i] = prefix + i;
		}
		return texts;
	}

	@Test
	public void committedRecordsAndRootNameReadBackAfterReopen() {
		String path = path("a.odb");
		DataStore store = open(path, true);
		ObjectEntry[] a = commit(store, "first", new String[] {"x", "y", "z"}, 0);
		store.close();

		store = open(path, false);
		try {
			assertArrayEquals(new String[] {Person.class.getName()}, store.getClassNames());
			assertNotNull(store.readPage(store.getClassId(Person.class.getName())));
			assertEquals("x->0", read(store, a[0].getObjectId()));
			assertEquals("z->" + a[1].getObjectId(), read(store, a[2].getObjectId()));
			assertArrayEquals(new String[] {"first"}, store.getIndexNames());
			byte[] root = store.readObjectDataByName("first", 0, 1);
			assertEquals(a[0].getObjectId(), new BinaryBuffer(root, 4).readId());
			assertEquals(3, store.getSchema2().getClassInfo(Person.class.getName()).getInstanceCount());
		} finally {
			store.close();
		}
	}

	@Test
	public void aStoreClosedAgainLeavesTheNewerStoreOfItsPathShared() {
		String path = path("pool.odb");
		DataStore first = open(path, true);
		first.close();
		DataStore second = open(path, false);
		first.close();
		assertSame(second, open(path, false));
		second.close();
	}

	@Test
	public void missingFileWithoutCreateFlagGivesTheStoresError() {
		try {
			open(path("missing.odb"), false);
			fail();
		} catch (JDODataStoreException e) {
			assertEquals("Database is not found", e.getMessage());
		}
		assertFalse(new File(path("missing.odb")).exists());
	}

	/**
	 * A process that stops after the recovery file of a commit is written, before the database
	 * file is: the database file as it was before the commit, with the recovery file of the
	 * commit beside it.
	 */
	@Test
	public void reopenAfterCommitBrokeOffShowsLastCommit() throws IOException {
		String path = path("b.odb");
		DataStore store = open(path, true);
		commit(store, "a", texts("a", 3), 0);
		Files.copy(new File(path).toPath(), new File(path("crash.odb")).toPath());
		ObjectEntry[] b = commit(store, "b", texts("b", 500), 0);
		Files.copy(new File(path(".$b.odb$")).toPath(), new File(path(".$crash.odb$")).toPath());
		store.close();

		store = open(path("crash.odb"), false);
		try {
			assertArrayEquals(new String[] {"a", "b"}, store.getIndexNames());
			assertEquals("b499->" + b[498].getObjectId(), read(store, b[499].getObjectId()));
		} finally {
			store.close();
		}
		assertFalse(new File(path(".$crash.odb$")).exists());
	}

	/**
	 * A process killed while a commit starts the full recovery file over, after its records and
	 * before their count: the files as they are then (copied at that moment) open at the last
	 * commit.
	 */
	@Test
	public void reopenAfterKillWhileRecoveryFileStartsOverShowsLastCommit() throws Exception {
		System.setProperty("com.fenvedex.recovery.size.max", "20");
		final String path = path("k.odb");
		final DataStore store;
		try {
			store = open(path, true);
		} finally {
			System.clearProperty("com.fenvedex.recovery.size.max");
		}
		commit(store, "r0", texts("r0-", 3), 0);
		Field handle = PageStore.class.getDeclaredField("recoveryRaf");
		handle.setAccessible(true);
		((RandomAccessFile) handle.get(store.getStorage())).close();
		final boolean[] killed = new boolean[2];
		handle.set(store.getStorage(), new RandomAccessFile(path(".$k.odb$"), "rw") {
			public void seek(long pos) throws IOException {
				if (pos == 4) {
					killed[0] = true;
				} else if (pos == 0 && killed[0] && !killed[1]) {
					killed[1] = true;
					Files.copy(new File(path).toPath(), new File(path("kill.odb")).toPath());
					Files.copy(new File(path(".$k.odb$")).toPath(), new File(path(".$kill.odb$")).toPath());
				}
				super.seek(pos);
			}
		});
		int n = 1;
		ObjectEntry[] last = null;
		for (; !killed[1]; n++) {
			ObjectEntry[] entries = commit(store, "r" + n, texts("r" + n + "-", 3), 0);
			if (!killed[1]) {
				last = entries;
			}
		}
		store.close();

		DataStore reopened = open(path("kill.odb"), false);
		try {
			assertEquals(n - 1, reopened.getIndexNames().length);
			assertEquals("r" + (n - 2) + "-2->" + last[1].getObjectId(), read(reopened, last[2].getObjectId()));
			assertEquals(3 * (n - 1), reopened.getSchema2().getClassInfo(Person.class.getName()).getInstanceCount());
		} finally {
			reopened.close();
		}
	}

	/**
	 * A commit that fails after its records were written (a root name bound to an object that is
	 * not in the commit) leaves the store as it was: the next commit gets the same ids, and the
	 * failed one is not in the file.
	 */
	@Test
	public void failedCommitIsRolledBack() {
		String path = path("c.odb");
		DataStore store = open(path, true);
		ObjectEntry[] a = commit(store, "a", texts("a", 3), 0);
		try {
			commit(store, "c", texts("c", 1000), 5000);
			fail();
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
		assertArrayEquals(new String[] {"a"}, store.getIndexNames());
		ObjectEntry[] d = commit(store, "d", texts("d", 2), 0);
		assertEquals(a[2].getObjectId() + 1, d[0].getObjectId());
		store.close();

		store = open(path, false);
		try {
			assertArrayEquals(new String[] {"a", "d"}, store.getIndexNames());
			assertEquals("d1->" + d[0].getObjectId(), read(store, d[1].getObjectId()));
			assertEquals(5, store.getSchema2().getClassInfo(Person.class.getName()).getInstanceCount());
		} finally {
			store.close();
		}
	}

	@Test
	public void backupOpensWithTheSameContentKeepsTheDatabaseOnItsOwnPathAndABadPathFails() {
		DataStore store = open(path("d.odb"), true);
		ObjectEntry[] a = commit(store, "a", texts("a", 20), 0);
		store.backup(path("copies/d.odb"));
		try {
			store.backup(new File(path("d.odb"), "copy.odb").getPath());
			fail();
		} catch (JDODataStoreException e) {
			assertTrue(e.getMessage().endsWith("copy.odb"));
		}
		commit(store, "later", texts("l", 1), 0);
		// A backup onto the database's own file leaves it whole.
		store.backup(path("d.odb"));
		store.close();

		store = open(path("copies/d.odb"), false);
		try {
			assertArrayEquals(new String[] {"a"}, store.getIndexNames());
			assertEquals("a19->" + a[18].getObjectId(), read(store, a[19].getObjectId()));
		} finally {
			store.close();
		}
		store = open(path("d.odb"), false);
		try {
			assertArrayEquals(new String[] {"a", "later"}, store.getIndexNames());
			assertEquals("a19->" + a[18].getObjectId(), read(store, a[19].getObjectId()));
		} finally {
			store.close();
		}
	}

	/**
	 * A record of about 100 KB with object field slots of each inline size form, and a file grown
	 * past 10 MB; the slot headers written at commit are read and skipped alike.
	 */
	@Test
	public void largeRecordAndLargeFileReadBackAfterReopen() {
		String path = path("e.odb");
		DataStore store = open(path, true);
		commit(store, "a", texts("a", 1), 0);
		int[] sizes = {100, 3000, 100000};
		ChangeLog log = new ChangeLog();
		CommandBuffer commands = new CommandBuffer(new BinaryBuffer(256), log);
		ObjectStateManager big = new ObjectStateManager();
		commands.addStep(1);
		commands.addObject(big);
		commands.writer.writeMetadata(store.getClassId(Person.class.getName()), 0, false);
		for (int i = 0; i < sizes.length; i++) {
			commands.emit(CommandBuffer.OP_WRITE_ID);
			for (int k = 0; k < sizes[i]; k++) {
				commands.writer.writeByte(k + i);
			}
			commands.emit(CommandBuffer.OP_WRITE_REF, 1);
		}
		commands.addStep(2);
		store.fetch(log, commands, new PendingChanges(), 1);
		ObjectEntry[] last = null;
		while (new File(path).length() < 10 * 1024 * 1024) {
			last = commit(store, "r" + store.getTimestamp(), texts("a fairly long text that fills the pages ", 2000), 0);
		}
		store.close();

		store = open(path, false);
		try {
			BinaryBuffer in = new BinaryBuffer(store.readObjectData(big.getObjectId(), 0, 0, 1), 4);
			in.readId();
			in.readTypeId();
			for (int i = 0; i < sizes.length; i++) {
				int start = in.getPosition();
				in.skipField((byte)-4);
				int end = in.getPosition();
				in.setPosition(start);
				assertEquals(sizes[i], in.readLength());
				assertEquals((byte)(sizes[i] - 1 + i), in.getBytes()[end - 1]);
				in.setPosition(end);
			}
			assertEquals(in.getBytes().length, in.getPosition());
			assertEquals("a fairly long text that fills the pages 1999->" + last[1998].getObjectId(),
					read(store, last[1999].getObjectId()));
		} finally {
			store.close();
		}
	}

	/**
	 * A page whose buffer grew past the page size (as index pages do) is written as one page:
	 * the next page, not written in the same flush, keeps its bytes.
	 */
	@Test
	public void aPageWithAGrownBufferLeavesTheNextPageAlone() {
		DataStore store = open(path("f.odb"), true);
		try {
			PageStore storage = store.getStorage();
			PageRecord page = storage.newPage(5);
			PageRecord next = storage.newPage(5);
			assertEquals(page.getPageId() + 1, next.getPageId());
			page.markDirty();
			next.markDirty();
			storage.flush(null);
			page.ensureCapacity(2 * page.getBytes().length);
			page.markDirty();
			storage.flush(null);
			assertEquals(5, storage.readPageBytes(next.getPageId())[0]);
		} finally {
			store.close();
		}
	}

	/**
	 * The configuration file under the home folder names the log folder and the levels; one with
	 * another root element is reported and leaves the default logging.
	 */
	@Test
	public void logFilesGoWhereTheConfigurationFileSays() throws IOException {
		File config = new File(FileUtil.resolvePath(ObjectDbInfo.CONFIGURATION_FILE));
		Assume.assumeFalse(config.exists());
		File logs = tmp.newFolder("logs");
		config.getParentFile().mkdirs();
		try {
			write(config, "<" + ObjectDbInfo.CONFIGURATION_ROOT + "><logging path=\"" + logs.getPath()
					+ "\"><logger name=\"store\" level=\"trace\"/></logging></" + ObjectDbInfo.CONFIGURATION_ROOT + ">");
			Logger.closeLogFiles();
			Logger.init();
			assertEquals(Logger.TRACE, Logger.getLogger("store.manager").getLevel());
			try {
				open(path("missing.odb"), false);
				fail();
			} catch (JDODataStoreException expected) {
			}
			assertTrue(new String(Files.readAllBytes(new File(logs, "error.log").toPath())).indexOf("Database is not found") >= 0);
			assertTrue(new File(logs, "info.log").exists());
			assertTrue(new File(logs, "debug.log").exists());

			write(config, "<settings><logging path=\"" + tmp.newFolder("other").getPath() + "\"/></settings>");
			Logger.closeLogFiles();
			Logger.init();
			assertEquals(Logger.ERROR, Logger.getLogger("store.manager").getLevel());
			assertEquals(0, new File(tmp.getRoot(), "other").list().length);
		} finally {
			config.delete();
			config.getParentFile().delete();
			Logger.closeLogFiles();
			Logger.init();
		}
	}

	private static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}
}
