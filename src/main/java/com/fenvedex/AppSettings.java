/*
 * Keeps the application's persisted preferences as one shared object stored in env.dat under the
 * store directory. getInstance loads it on first use and again whenever the base store reports it
 * out of date. When loading yields null, it falls back to a fresh object seeded with one local
 * default entry. Getters return the stored lists and map themselves, not copies, so callers edit
 * the settings in place; setLastLocalPath saves after each change.
 */
package com.fenvedex;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public final class AppSettings extends PersistentStore {

    private static AppSettings instance;
    
    private static final File settingsFile = new File(getStoreDirectory(), "env.dat");
    
    private Rectangle windowBounds;
    private ArrayList recentLocalPaths = new ArrayList();
    
    private ArrayList servers = new ArrayList();
    private ArrayList ports = new ArrayList();
    
    private ArrayList users = new ArrayList();
    private HashMap passwords = new HashMap();
    
    public static AppSettings getInstance() {
        // A reload replaces the shared object, so a reference obtained earlier may no longer be
        // the one getInstance returns.
        if (instance == null || !instance.isUpToDate()) {
            instance = (AppSettings)loadFrom(settingsFile);  // Read settings from file
            if (instance == null) instance = new AppSettings(); 
        }
        return instance;
    }
    
    public static void saveInstance() {  // Save settings in the file
        if (instance != null) instance.save();
    }

    private AppSettings() {
        // Initially add localhost information 
        servers.add("localhost");
        ports.add("6136");
        users.add("admin");
        passwords.put("admin", "admin");
    }
    
    public Rectangle getWindowBounds() {
        if (windowBounds == null) {
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            // First-run default, cached so later calls return this same Rectangle: a 1920x1080
            // screen gives x=50, y=50 and a size of 1820x930.
            windowBounds = new Rectangle(50, 50, d.width - 100, d.height - 150);
        }
        return windowBounds;
    }
    
    public ArrayList getRecentLocalPaths() {
        return recentLocalPaths;
    }
    
    public ArrayList getServers() {
        return servers;
    }
    
    public ArrayList getPorts() {
        return ports;
    }
    
    public ArrayList getUsers() {
        return users;
    }
    
    public HashMap getPasswords() {
        return passwords;
    }
    
    public void setLastLocalPath(String path, boolean add) {
        if (add) {
            File f = new File(path);
            String absPath = f.getAbsolutePath();
            String prevPath = getAttribute(LAST_LOCAL_PATH);
            // An unchanged path returns here without saving or reordering the recent list.
            if (absPath.equals(prevPath)) return; // ignore
            setAttribute(LAST_LOCAL_PATH, absPath);
            addToRecent(recentLocalPaths, absPath);
        }
        else {
            // The path argument is ignored when add is false.
            removeAttribute(LAST_LOCAL_PATH);
        }
        saveInstance(); // Save settings
    }
    
    public static final String CURRENT_DIRECTORY = "CurrentDirectory";
    public static final String LAST_LOCAL_PATH = "LastLocalPath";
    public static final String LAST_REMOTE_PATH = "LastRemotePath";
    
    public static final String SAVE_PASSWORD = "SAVE_PASSWORD";
    public static final String USE_SSL = "UseSSL";
        
    public static void addToRecent(ArrayList recentItems, Object newItem) {
        // A new item drops the last entry only when more than five are held, so six entries stay
        // six while five grow to six; an item already present is just moved to the front.
        if (! recentItems.remove(newItem) && recentItems.size() > 5) {
            recentItems.remove(recentItems.size()-1);  // remove the last item
        }
        recentItems.add(0, newItem);
    }
    
    protected File getFile() {
        return settingsFile;
    }
    
}
