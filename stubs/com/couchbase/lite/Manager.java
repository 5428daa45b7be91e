package com.couchbase.lite;

import com.couchbase.lite.android.AndroidContext;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Couchbase Lite 1.x's Manager (the library is not served). It keeps each database
 * in the directory "<name>.cblite" under the context's files directory and hands out one open
 * Database per name; after a database is deleted, getDatabase gives a fresh, empty one.
 */
public class Manager {

    public static final ManagerOptions DEFAULT_OPTIONS = new ManagerOptions();

    private final File directory;

    private final Map<String, Database> databases = new HashMap<>();

    public Manager(AndroidContext context, ManagerOptions options) throws IOException {
        directory = context.getFilesDir();
        if (directory == null || !(directory.isDirectory() || directory.mkdirs())) {
            throw new IOException("cannot use directory " + directory);
        }
    }

    public synchronized Database getDatabase(String name) throws CouchbaseLiteException {
        Database database = databases.get(name);
        if (database == null || !database.open()) {
            database = new Database(name, new File(directory, name + ".cblite"));
            databases.put(name, database);
        }
        return database;
    }
}
