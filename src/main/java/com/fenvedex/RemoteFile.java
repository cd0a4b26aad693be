/*
 * Models one entry of a remote directory tree in memory: a File subclass whose path, size,
 * timestamp, parent and listings come from stored fields and linked child nodes rather than the
 * local disk. addChild links nodes, keeping directories and plain files in two lazily created
 * lists and setting the child's parentNode. Because every node stores its full path, renamed
 * rebuilds the whole subtree under the new name.
 */
package com.fenvedex;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class RemoteFile extends File {

    /**
     * The full slash-separated path as given, returned unchanged by getAbsolutePath,
     * getCanonicalPath and toString.
     */
    private String path;

    private long length;

    private long lastModifiedTime;

    private RemoteFile parentNode;

    private ArrayList fileChildren;

    private ArrayList directoryChildren;

    public RemoteFile(String path, long length, long lastModified) {
        // File's own pathname is built from "/" and this path, and it is what the inherited
        // getName and compareTo use.
        super("/", path);
        this.path = path;
        this.length = length;
        this.lastModifiedTime = lastModified;
    }

    /**
     * The copy sits beside this node: for "/a/b" renamed to "c" the parent "/a" gives "/a/c", and
     * for "/b" the parent "/" loses its trailing slash, giving "/c". Children are copied, not
     * moved, and the copy has no parentNode until someone adds it.
     */
    public RemoteFile renamed(String newName) {
        RemoteFile file = new RemoteFile(getParent().replaceFirst("/$", "") + "/" + newName,
            length, lastModifiedTime);
        file.addChildren(this);
        return file;
    }

    /**
     * Adds the children of the given folder below this one's path, and theirs below them.
     */
    private void addChildren(RemoteFile folder) {
        File[] children = folder.listFiles();
        for (int i = 0; i < children.length; i++) {
            RemoteFile child = (RemoteFile) children[i];
            // Each copy keeps the child's size and time but takes a path rebuilt from this node's
            // path, so the whole subtree reflects the new name.
            RemoteFile moved = new RemoteFile(path + "/" + child.getName(), child.length, child.lastModifiedTime);
            moved.addChildren(child);
            addChild(moved);
        }
    }

    public RemoteFile getParentNode() {
        return parentNode;
    }

    public void addChild(RemoteFile child) {
        if (child.isDirectory()) {
            if (directoryChildren == null) {
                directoryChildren = new ArrayList(4);
            }
            directoryChildren.add(child);
        } else {
            if (fileChildren == null) {
                fileChildren = new ArrayList(4);
            }
            fileChildren.add(child);
        }
        child.parentNode = this;
    }

    /**
     * Precondition: child was earlier added here, so the list matching its kind exists.
     */
    public void removeChild(RemoteFile child) {
        if (child.isDirectory()) {
            directoryChildren.remove(child);
        } else {
            fileChildren.remove(child);
        }
    }

    /**
     * Order comes from File.compareTo on the pathnames, with directories and files sorted
     * separately.
     */
    public void sortChildren() {
        if (fileChildren != null) {
            Collections.sort(fileChildren);
        }
        if (directoryChildren != null) {
            Collections.sort(directoryChildren);
        }
    }

    /**
     * The lists are emptied but kept, and the removed nodes still name this node as their
     * parentNode.
     */
    public void clearChildren() {
        if (directoryChildren != null) {
            directoryChildren.clear();
        }
        if (fileChildren != null) {
            fileChildren.clear();
        }
    }

    public String getAbsolutePath() {
        return path;
    }

    public String getCanonicalPath() {
        return path;
    }

    public long length() {
        return length;
    }

    public long lastModified() {
        return lastModifiedTime;
    }

    /**
     * Size alone decides the kind: any length of 0 or below marks a directory.
     */
    public boolean isDirectory() {
        return length <= 0;
    }

    public boolean isFile() {
        return !isDirectory();
    }

    /**
     * Examples: "/" has no parent, "/a" gives "/" and "/a/b" gives "/a".
     */
    public String getParent() {
        if (path.equals("/")) {
            return null;
        } else {
            String dir = path.substring(0, path.lastIndexOf("/"));
            if (dir.length() == 0) {
                dir = "/";
            }
            return dir;
        }
    }

    /**
     * Directories come first, then files, each in list order; list() uses the same order for
     * names.
     */
    public File[] listFiles() {
        ArrayList children = new ArrayList();
        if (directoryChildren != null) {
            children.addAll(directoryChildren);
        }
        if (fileChildren != null) {
            children.addAll(fileChildren);
        }

        return (File[]) children.toArray(new File[children.size()]);
    }

    public String[] list() {
        int dn = directoryChildren == null ? 0 : directoryChildren.size();
        int fn = fileChildren == null ? 0 : fileChildren.size();
        String[] names = new String[dn + fn];
        for (int j = 0; j < dn; j++) {
            names[j] = ((RemoteFile) directoryChildren.get(j)).getName();
        }
        for (int i = 0; i < fn; i++) {
            names[dn + i] = ((RemoteFile) fileChildren.get(i)).getName();
        }
        return names;
    }

    public File[] getFileChildren() {
        if (fileChildren == null) {
            return new File[0];
        }
        return (File[]) fileChildren.toArray(new File[fileChildren.size()]);
    }

    public File[] getDirectoryChildren() {
        if (directoryChildren == null) {
            return new File[0];
        }
        return (File[]) directoryChildren.toArray(
            new File[directoryChildren.size()]);
    }

    /**
     * Files are searched before directories, each from the end; returns null when nothing matches.
     */
    public RemoteFile getChild(String name) {
        if (fileChildren != null) {
            for (int i = fileChildren.size(); i-- > 0;) {
                RemoteFile file = (RemoteFile) fileChildren.get(i);
                if (name.equals(file.getName())) {
                    return file;
                }
            }
        }
        if (directoryChildren != null) {
            for (int i = directoryChildren.size(); i-- > 0;) {
                RemoteFile dir = (RemoteFile) directoryChildren.get(i);
                if (name.equals(dir.getName())) {
                    return dir;
                }
            }
        }
        return null;
    }

    public String toString() {
        return path;
    }
}
