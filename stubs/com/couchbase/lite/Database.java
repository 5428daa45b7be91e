package com.couchbase.lite;

import org.apache.commons.codec.digest.DigestUtils;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for Couchbase Lite 1.x's Database (the library is not served). Every document is held
 * in memory, ordered by id, and each write is stored at once as one JSON file (Jackson 1.9) in the
 * database directory, named by a hash of the id, so a new Manager on the same directory sees it.
 * Revision ids are "<generation>-<random hex>"; a write whose parent revision is not the current
 * one is a conflict (status 409). Purged documents leave nothing behind. Views live in memory
 * only and are computed from their map function when queried. One re-entrant lock guards every
 * call, so a transaction is that lock held around its task.
 */
public class Database {

    private static final ObjectMapper JSON = new ObjectMapper();

    final ReentrantLock lock = new ReentrantLock();

    private final File directory;

    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();

    private final TreeMap<String, View> views = new TreeMap<>();

    private long sequence = 0;

    private boolean open = true;

    Database(String name, File directory) throws CouchbaseLiteException {
        this.directory = directory;
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new CouchbaseLiteException("cannot create database " + name + " at " + directory, 500);
        }
        File[] files = directory.listFiles();
        if (files == null) {
            throw new CouchbaseLiteException("cannot list database " + name + " at " + directory, 500);
        }
        for (File file : files) {
            if (file.getName().endsWith(".json")) {
                try {
                    Map<String, Object> properties = JSON.readValue(file, Map.class);
                    documents.put((String) properties.get("_id"), properties);
                } catch (IOException e) {
                    throw new CouchbaseLiteException("cannot read " + file + ": " + e, 500);
                }
            }
        }
    }

    /**
     * True until the database is deleted.
     */
    public boolean open() {
        lock.lock();
        try {
            return open;
        } finally {
            lock.unlock();
        }
    }

    public int getDocumentCount() {
        lock.lock();
        try {
            return documents.size();
        } finally {
            lock.unlock();
        }
    }

    public View getView(String name) {
        lock.lock();
        try {
            View view = views.get(name);
            if (view == null) {
                view = new View(this, name);
                views.put(name, view);
            }
            return view;
        } finally {
            lock.unlock();
        }
    }

    public View getExistingView(String name) {
        lock.lock();
        try {
            return views.get(name);
        } finally {
            lock.unlock();
        }
    }

    public List<View> getAllViews() {
        lock.lock();
        try {
            return new ArrayList<>(views.values());
        } finally {
            lock.unlock();
        }
    }

    public void deleteViewNamed(String name) {
        lock.lock();
        try {
            views.remove(name);
        } finally {
            lock.unlock();
        }
    }

    public Query createAllDocumentsQuery() {
        return new Query(this, null);
    }

    public Document getExistingDocument(String id) {
        lock.lock();
        try {
            return documents.containsKey(id) ? new Document(this, id) : null;
        } finally {
            lock.unlock();
        }
    }

    public Document getDocument(String id) {
        return new Document(this, id);
    }

    /**
     * Runs the task holding the database lock; nested calls, also from the task, are allowed.
     */
    public boolean runInTransaction(TransactionalTask task) {
        lock.lock();
        try {
            return task.run();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Purges each listed document whose list holds "*" or its current revision id, and returns
     * the ids purged, each with the revision removed.
     */
    public Map<String, Object> purgeRevisions(Map<String, List<String>> docsToRevs) {
        lock.lock();
        try {
            Map<String, Object> purged = new HashMap<>();
            for (Map.Entry<String, List<String>> entry : docsToRevs.entrySet()) {
                String revision = currentRevisionId(entry.getKey());
                if (revision != null && (entry.getValue().contains("*") || entry.getValue().contains(revision))) {
                    if (remove(entry.getKey())) {
                        List<String> revisions = new ArrayList<>();
                        revisions.add(revision);
                        purged.put(entry.getKey(), revisions);
                    }
                }
            }
            return purged;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Documents here are handles that read the store on every call, so there is nothing cached.
     */
    public void clearDocumentCache() {
    }

    /**
     * Removes the database and its files. This object stays closed; the Manager gives a new one.
     */
    public void delete() throws CouchbaseLiteException {
        lock.lock();
        try {
            open = false;
            documents.clear();
            views.clear();
            sequence++;
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            if (directory.exists() && !directory.delete()) {
                throw new CouchbaseLiteException("cannot delete database at " + directory, 500);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * A number that changes with every change of the documents, so views know when to map again.
     */
    long getSequence() {
        return sequence;
    }

    /**
     * The stored documents by id, in id order; only read them, with the lock held. A stored map is
     * replaced on a write, never changed in place, so a reader may keep one as a snapshot.
     */
    TreeMap<String, Map<String, Object>> getDocuments() {
        return documents;
    }

    String currentRevisionId(String id) {
        lock.lock();
        try {
            Map<String, Object> properties = documents.get(id);
            return properties == null ? null : (String) properties.get("_rev");
        } finally {
            lock.unlock();
        }
    }

    Map<String, Object> getDocumentProperties(String id) {
        lock.lock();
        try {
            return (Map<String, Object>) copy(documents.get(id));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Stores a new revision of the document made of the user properties (keys not starting with
     * "_") plus _id and _rev. Unless conflicts are allowed, parentRevision must be the current
     * revision (null for a new document).
     */
    SavedRevision putRevision(Document document, String parentRevision, Map<String, Object> properties, boolean allowConflict) throws CouchbaseLiteException {
        String id = document.id;
        lock.lock();
        try {
            if (!open) {
                throw new CouchbaseLiteException("database is deleted", 500);
            }
            String current = currentRevisionId(id);
            if (!allowConflict && (current == null ? parentRevision != null : !current.equals(parentRevision))) {
                throw new CouchbaseLiteException("conflict: document " + id + " is at revision " + current + ", not " + parentRevision, 409);
            }
            int generation = current == null ? 1 : Integer.parseInt(current.substring(0, current.indexOf('-'))) + 1;
            String revision = generation + "-" + UUID.randomUUID().toString().replace("-", "");

            Map<String, Object> stored = new LinkedHashMap<>();
            stored.put("_id", id);
            stored.put("_rev", revision);
            if (properties != null) {
                for (Map.Entry<String, Object> entry : properties.entrySet()) {
                    if (entry.getKey() != null && !entry.getKey().startsWith("_")) {
                        stored.put(entry.getKey(), entry.getValue());
                    }
                }
            }

            try {
                byte[] bytes = JSON.writeValueAsBytes(stored);
                File file = fileOf(id);
                File temporary = new File(directory, file.getName() + ".tmp");
                OutputStream out = new FileOutputStream(temporary);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                if (!temporary.renameTo(file)) {
                    temporary.delete();
                    throw new IOException("cannot rename " + temporary + " to " + file);
                }
                documents.put(id, JSON.readValue(bytes, Map.class));
            } catch (IOException e) {
                throw new CouchbaseLiteException("cannot store document " + id + ": " + e, 500);
            }
            sequence++;
            return new SavedRevision(document, revision);
        } finally {
            lock.unlock();
        }
    }

    void purgeDocument(String id) throws CouchbaseLiteException {
        lock.lock();
        try {
            if (!open) {
                throw new CouchbaseLiteException("database is deleted", 500);
            }
            remove(id);
        } finally {
            lock.unlock();
        }
    }

    private boolean remove(String id) {
        if (!open || documents.remove(id) == null) {
            return false;
        }
        fileOf(id).delete();
        sequence++;
        return true;
    }

    private File fileOf(String id) {
        return new File(directory, DigestUtils.sha1Hex(id) + ".json");
    }

    /**
     * A deep copy of a JSON-like value: maps and lists are copied, other values are shared.
     */
    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) {
                list.add(copy(element));
            }
            return list;
        }
        return value;
    }
}
