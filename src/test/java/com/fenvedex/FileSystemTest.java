package com.fenvedex;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvedex.jdo.PMF;
import com.fenvedex.model.Person;

/**
 * The server's files through transport 2, against the stand-in server over a data folder that
 * holds a database file (one.odb) and a folder (sub, with note.txt).
 */
public class FileSystemTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File data;

	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		data = tmp.newFolder("data");
		PersistenceManager pm = Utilities.getPersistenceManager(new File(data, "one.odb").getPath());
		pm.currentTransaction().begin();
		pm.makePersistent(new Person("Ann", 30));
		pm.currentTransaction().commit();
		pm.close();
		pm.getPersistenceManagerFactory().close();
		new File(data, "sub").mkdir();
		Files.write(new File(data, "sub/note.txt").toPath(), "a note".getBytes());
		server = new StandInServer(0, data, "admin", "secret", false);
		server.start();
	}

	@After
	public void stopServer() throws Exception {
		server.close();
	}

	private String port() {
		return String.valueOf(server.getPort());
	}

	private static List sortedNames(String[] names) {
		List list = new ArrayList(Arrays.asList(names));
		Collections.sort(list);
		return list;
	}

	/**
	 * The listed tree has the folder's entries, by name, with their folders, the sizes and dates
	 * of their files, and the remote paths below the listed one.
	 */
	static void assertSameTree(File folder, File listed) {
		assertEquals(listed.getAbsolutePath(), sortedNames(folder.list()), sortedNames(listed.list()));
		File[] children = listed.listFiles();
		for (int i = 0; i < children.length; i++) {
			File disk = new File(folder, children[i].getName());
			String parent = listed.getAbsolutePath();
			assertEquals((parent.equals("/") ? "" : parent) + "/" + disk.getName(), children[i].getAbsolutePath());
			assertEquals(disk.getPath(), disk.isDirectory(), children[i].isDirectory());
			if (disk.isDirectory()) {
				assertSameTree(disk, children[i]);
			} else {
				assertEquals(disk.getPath(), disk.length(), children[i].length());
				assertEquals(disk.getPath(), disk.lastModified(), children[i].lastModified());
			}
		}
	}

	@Test
	public void theServersTreeIsListedWithItsFoldersSizesAndDates() {
		File root = Utilities.getServerFileSystem("localhost", server.getPort(), "admin", "secret", false);
		assertEquals("/", root.getAbsolutePath());
		assertSameTree(data, root);
		File sub = root.listFiles()[0];
		assertEquals("sub", sub.getName());
		assertEquals(new File(data, "sub").lastModified(), sub.lastModified());

		File folder = Utilities.getServerFileSystem("localhost", server.getPort(), "admin", "secret", "/sub", false);
		assertSameTree(new File(data, "sub"), folder);
	}

	@Test
	public void filesAreCreatedCopiedMovedRenamedAndDeletedOnTheServer() throws Exception {
		RemoteFileSystem fs = new RemoteFileSystem("localhost", port(), "admin", "secret", null);
		try {
			RemoteFile root = fs.loadRoot("/");
			File folder = fs.createFolder(root);
			File db = fs.createDatabaseFile(root);
			assertEquals("/new-folder", folder.getAbsolutePath());
			assertEquals("/new-db.odb", db.getAbsolutePath());
			assertSameTree(data, root);

			RemoteFile sub = (RemoteFile) root.getDirectoryChildren()[0];
			fs.copyFiles(new File[] {sub.getChild("note.txt")}, folder);
			assertSameTree(data, root);
			fs.moveFiles(new File[] {((RemoteFile) folder).getChild("note.txt")}, root);
			assertSameTree(data, root);
			File renamed = fs.renameFile(root.getChild("note.txt"), "memo");
			assertEquals("/memo", renamed.getAbsolutePath());
			assertSameTree(data, root);
			// A renamed folder keeps its files below its new path; two copies of a file without an
			// extension go into it side by side.
			File dotted = fs.renameFile(sub, "sub.d");
			assertSameTree(data, root);
			fs.copyFiles(new File[] {renamed, renamed}, dotted);
			assertNotNull(((RemoteFile) dotted).getChild("memo$2"));
			assertSameTree(data, root);
			// A file moved onto a name the folder holds gets the next free name; both keep their
			// contents.
			Files.write(new File(data, "memo").toPath(), "a memo".getBytes());
			fs.moveFiles(new File[] {renamed}, dotted);
			assertSameTree(data, root);
			assertEquals("a note", new String(Files.readAllBytes(new File(data, "sub.d/memo").toPath())));
			assertEquals("a memo", new String(Files.readAllBytes(new File(data, "sub.d/memo$3").toPath())));
			fs.deleteFiles(new File[] {((RemoteFile) dotted).getChild("memo$3")});
			assertSameTree(data, root);
			assertSameTree(data, fs.loadRoot("/"));
		} finally {
			fs.close();
		}

		// The new database file opens through the server.
		PMF pmf = new PMF();
		pmf.setConnectionURL(RemoteTest.SCHEME + "://localhost:" + port() + "/new-db.odb");
		pmf.setConnectionUserName("admin");
		pmf.setConnectionPassword("secret");
		PersistenceManager pm = pmf.getPersistenceManager();
		pm.currentTransaction().begin();
		pm.makePersistent(new Person("Bob", 40));
		pm.currentTransaction().commit();
		assertEquals(Arrays.asList("Bob"), ApiTest.names(pm, Person.class, false));
		pm.close();
	}

	/**
	 * Runs a transfer to its end and returns its log.
	 */
	private List transfer(String localPath, String remotePath, boolean upload) throws Exception {
		FileTransferThread thread = new FileTransferThread("localhost", port(), "admin", "secret", localPath, remotePath,
			upload, false);
		thread.join(60000);
		assertFalse(thread.isRunning());
		if (thread.getException() != null) {
			throw (Exception) thread.getException();
		}
		return thread.getLog();
	}

	/**
	 * The bytes of an uploaded file on the server, once it has the length given: the client's
	 * transfer may end before the server has written the last of them. Waits up to ten seconds.
	 */
	static byte[] uploaded(File file, int length) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; file.length() < length && System.currentTimeMillis() < end;) {
			Thread.sleep(5);
		}
		return Files.readAllBytes(file.toPath());
	}

	@Test
	public void aFileIsUploadedToAServerFolderAndDownloadedWithItsProgress() throws Exception {
		byte[] bytes = new byte[300 * 1024];
		new Random(14).nextBytes(bytes);
		File local = new File(tmp.getRoot(), "upload.bin");
		Files.write(local.toPath(), bytes);
		List log = transfer(local.getPath(), "/sub/", true);
		assertEquals("Transferred 300kb / 300kb", ((String) log.get(2)).substring(0, 25));
		assertTrue(Arrays.equals(bytes, uploaded(new File(data, "sub/upload.bin"), bytes.length)));

		File folder = tmp.newFolder("downloads");
		log = transfer(folder.getPath(), "/sub/upload.bin", false);
		assertEquals("Transferred 300kb / 300kb", ((String) log.get(2)).substring(0, 25));
		assertTrue(Arrays.equals(bytes, Files.readAllBytes(new File(folder, "upload.bin").toPath())));
	}

	@Test
	public void aFailedDownloadReportsTheServersErrorAndWritesNoFile() throws Exception {
		File folder = tmp.newFolder("downloads");
		try {
			transfer(folder.getPath(), "/sub/missing.bin", false);
			fail();
		} catch (JDOUserException e) {
			assertEquals("File '/sub/missing.bin' is not found", e.getMessage());
		}
		assertEquals(0, folder.list().length);
	}
}
