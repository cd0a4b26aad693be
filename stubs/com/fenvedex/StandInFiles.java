package com.fenvedex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Part of the stand-in for the database server (StandInServer), which is not part of this code:
 * the file requests of transport 2 on a StandInConnection, that is the listing, creation, copy,
 * move, deletion and renaming of the files of its data folder, done by FileUtil, and the upload
 * and download of one file. The client names a file by its path below the data folder, written
 * with '/' and starting with '/'.
 */
final class StandInFiles {

	private final StandInConnection connection;

	private final FileUtil files = new FileUtil();

	StandInFiles(StandInConnection connection) {
		this.connection = connection;
	}

	/**
	 * Answers one request; as a transport 1 request, with code 0 when its reply has no body.
	 */
	void handle(int type) throws IOException {
		BinaryBuffer rb = connection.getReadBuffer();
		switch (type) {
		case 52: // listing of a folder
			File folder = existing(rb.readString());
			writeListing(connection.beginRequest(0), folder);
			break;
		case 53: // a new folder, or 54 a new database file, in a folder; reply its path, length and date
		case 54:
			folder = existing(rb.readString());
			File created = type == 53 ? files.createFolder(folder) : files.createDatabaseFile(folder);
			BinaryBuffer wb = connection.beginRequest(0);
			wb.writeString(remotePath(created));
			wb.writeLong(length(created));
			wb.writeLong(created.lastModified());
			break;
		case 55: // copy, or 56 move, of files into a folder; reply the folder's new listing
		case 56:
			File[] sources = existingFiles(rb.readStrings());
			folder = existing(rb.readString());
			if (type == 55) {
				files.copyFiles(sources, folder);
			} else {
				files.moveFiles(sources, folder);
			}
			writeListing(connection.beginRequest(0), folder);
			break;
		case 57:
			files.deleteFiles(existingFiles(rb.readStrings()));
			connection.beginRequest(0);
			break;
		case 58: // a file and its new name, in the same folder
			File source = existing(rb.readString());
			String name = rb.readString();
			inside(source.getParentFile(), name);
			files.renameFile(source, name);
			connection.beginRequest(0);
			break;
		case Protocol.UPLOAD_START: // folder, name and size, then the file's bytes
			folder = existing(rb.readString());
			name = rb.readString();
			long size = rb.readLong();
			// The target is opened before the go-ahead, so that a failure to open it reaches the client.
			OutputStream target = new FileOutputStream(FileUtil.uniqueFile(inside(folder, name)));
			connection.sendRequest(0);
			copy(connection.getInputStream(), target, size);
			return;
		case Protocol.DOWNLOAD_START: // the file's size, then its bytes
			source = existing(rb.readString());
			connection.beginRequest(0).writeLong(source.length());
			connection.sendBuffer();
			copy(new FileInputStream(source), connection.getOutputStream(), source.length());
			return;
		default:
			throw Logger.newUserException("Unknown request " + type);
		}
		connection.sendBuffer();
	}

	/**
	 * A path that the client names, below the data folder; a missing file is refused.
	 */
	private File existing(String path) throws IOException {
		File file = connection.resolve(path);
		if (!file.exists()) {
			throw Logger.newUserException("File '" + path + "' is not found");
		}
		return file;
	}

	private File[] existingFiles(String[] paths) throws IOException {
		File[] result = new File[paths.length];
		for (int i = 0; i < paths.length; i++) {
			result[i] = existing(paths[i]);
		}
		return result;
	}

	/**
	 * A file of the given name in a folder; a name that leads out of the data folder is refused.
	 */
	private File inside(File folder, String name) throws IOException {
		return connection.resolve(remotePath(new File(folder, name)));
	}

	/**
	 * The path by which the client names a file of the data folder.
	 */
	private String remotePath(File file) throws IOException {
		String path = file.getPath().substring(connection.resolve(null).getPath().length());
		path = path.replace(File.separatorChar, '/');
		return path.length() == 0 ? "/" : path;
	}

	/**
	 * The length that the client reads: -1 for a folder.
	 */
	private static long length(File file) {
		return file.isDirectory() ? -1 : file.length();
	}

	/**
	 * The listing that RemoteFileSystem.loadTree reads: the paths of every file below the folder,
	 * a folder before its contents and each folder's entries by name; then their lengths and
	 * their dates, each from the last entry to the first.
	 */
	private void writeListing(BinaryBuffer wb, File folder) throws IOException {
		ArrayList list = new ArrayList();
		addTree(folder, list);
		String[] paths = new String[list.size()];
		for (int i = 0; i < paths.length; i++) {
			paths[i] = remotePath((File) list.get(i));
		}
		wb.writeStrings(paths);
		for (int j = paths.length; j-- > 0;) {
			wb.writeLong(length((File) list.get(j)));
		}
		for (int j = paths.length; j-- > 0;) {
			wb.writeLong(((File) list.get(j)).lastModified());
		}
	}

	private static void addTree(File folder, ArrayList list) {
		File[] children = folder.listFiles();
		if (children == null) {
			return;
		}
		Arrays.sort(children);
		for (int i = 0; i < children.length; i++) {
			list.add(children[i]);
			addTree(children[i], list);
		}
	}

	/**
	 * Copies the bytes of a transfer, up to the given size or the end of the input, then closes
	 * the file and the connection, as the client does.
	 */
	private void copy(InputStream in, OutputStream out, long size) throws IOException {
		try {
			byte[] buffer = new byte[4096];
			for (int read; size > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, size))) != -1;) {
				out.write(buffer, 0, read);
				size -= read;
			}
			out.flush();
		} finally {
			connection.closeConnection();
			in.close();
			out.close();
		}
	}
}
