/*
 * Presents a server's file tree through the FileUtil interface by mirroring it in RemoteFile
 * nodes. Each operation sends a numbered request over one ServerConnection and updates the local
 * nodes only after checkResponse returns, so a failed request leaves the tree as it was. File
 * arguments are cast to RemoteFile, so they must be nodes produced here. loadTree builds trees
 * from a response of parallel path, size and timestamp lists, both for loadRoot and after a copy
 * or move.
 */
package com.fenvedex;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public final class RemoteFileSystem extends FileUtil {

    private ServerConnection connection;

    public RemoteFileSystem(String server, String port, String user,
            String password, SslConfig ssl) {
        connection = new ServerConnection(user, password);
        connection.connect(2, server, port, ssl);
    }

    public File[] listRoots() {
        return new File[] { loadRoot("/") };
    }

    public boolean isCaseSensitive() {
        return true;
    }

    public File createFolder(File f) {
        return requestEntry(53, f);
    }

    public File createDatabaseFile(File f) {
        return requestEntry(54, f);
    }

    /**
     * The response carries the new entry's path, size and modification time, and the node is
     * attached under target.
     */
    private File requestEntry(int request, File target) {
        connection.sendStringRequest(request, target.getAbsolutePath());
        connection.checkResponse();
        BinaryBuffer read = connection.getReadBuffer();
        String name = read.readString();
        long length = read.readLong();
        long lastModified = read.readLong();
        RemoteFile file = new RemoteFile(name, length, lastModified);
        ((RemoteFile) target).addChild(file);
        return file;
    }

    public void copyFiles(File[] sources, File target) throws IOException {
        transfer(sources, target, 55);
    }

    public void moveFiles(File[] sources, File target) throws IOException {
        transfer(sources, target, 56);
    }

    /**
     * The request body is the source list followed by the target path. After a move the sources
     * are first detached from their old parents. The target's children are then dropped and
     * rebuilt from the response, which carries the same tree lists as loadRoot.
     */
    private void transfer(File[] sources, File target, int mode) {
        BinaryBuffer write = connection.beginRequest(mode);
        write.writeFiles(sources);
        write.writeString(target.getAbsolutePath());
        connection.sendBuffer();
        connection.checkResponse();

        // Remove from parent nodes after successful move:
        if (mode == 56) {
            detachFromParents(sources);
        }

        // Update target tree:
        RemoteFile tf = (RemoteFile) target;
        tf.clearChildren();
        loadTree(tf);
    }

    public void deleteFiles(File[] files) {
        connection.beginRequest(57).writeFiles(files);
        connection.sendBuffer();
        connection.checkResponse();

        // Remove from parent nodes after successful delete:
        detachFromParents(files);
    }

    private void detachFromParents(File[] files) {
        for (int i = files.length; i-- > 0;) {
            RemoteFile file = (RemoteFile) files[i];
            RemoteFile parent = file.getParentNode();
            if (parent != null) {
                parent.removeChild(file);
            }
        }
    }

    /**
     * On success the old node is swapped for a renamed copy in its parent, which is re-sorted
     * because the new name can change its position; a node without a parent is returned
     * unattached.
     */
    public File renameFile(File source, String newName) {
        BinaryBuffer write = connection.beginRequest(58);
        write.writeString(source.getAbsolutePath());
        write.writeString(newName);
        connection.sendBuffer();
        connection.checkResponse();

        RemoteFile oldFile = (RemoteFile) source;
        RemoteFile newFile = oldFile.renamed(newName);
        RemoteFile parent = oldFile.getParentNode();
        if (parent != null) {
            parent.removeChild(oldFile);
            parent.addChild(newFile);
            parent.sortChildren();
        }
        return newFile;
    }

    public RemoteFile loadRoot(String root) {
        connection.beginRequest(52).writeString(root);
        connection.sendBuffer();
        connection.checkResponse();
        // Length 0 makes the root a directory node.
        RemoteFile rootFile = new RemoteFile(root, 0, 0);
        loadTree(rootFile);
        return rootFile;
    }

    private void loadTree(RemoteFile rootFile) {
        BinaryBuffer buffer = connection.getReadBuffer();

        // Read Abstract Paths:

        String[] paths = buffer.readStrings();
        int length = paths.length;

        // Read Lengths:

        long[] lengths = new long[length];
        // Sizes and then dates are stored from the last index down, so the first value read
        // belongs to the last path; reversing these loops would pair values with the wrong paths.
        for (int j = lengths.length; j-- > 0;) {
            lengths[j] = buffer.readSize();
        }

        // Read Dates:

        long[] dates = new long[length];
        for (int j = dates.length; j-- > 0;) {
            dates[j] = buffer.readTimestamp();
        }

        HashMap map = new HashMap(101, 0.5f);
        map.put(rootFile.getAbsolutePath(), rootFile);

        // A path already in the map, whether the root or a placeholder made for an earlier
        // descendant, keeps its existing node and values. For a new path the walk climbs parents,
        // creating directory placeholders with length -1, until it meets a known node or passes
        // "/": with root "/" and path "/a/b.txt" it creates "/a/b.txt", then placeholder "/a", and
        // attaches "/a" to the root.
        for (int i = 0; i < length; i++) {
            String path = paths[i];
            RemoteFile current = (RemoteFile) map.get(path);
            if (current == null) {
                current = new RemoteFile(path, lengths[i], dates[i]);
                map.put(path, current);
                for (;;) {
                    path = current.getParent();
                    if (path == null) {
                        break; // stop at root
                    }
                    RemoteFile parent = (RemoteFile) map.get(path);
                    if (parent != null) {
                        parent.addChild(current);
                        break; // connected to an existing parent-child branch
                    }
                    parent = new RemoteFile(path, -1, 0);
                    map.put(path, parent);
                    parent.addChild(current);
                    current = parent;
                }
            }
        }
    }

    public String getSeparator() {
        return "/";
    }

    public void close() {
        connection.close();
    }
}
