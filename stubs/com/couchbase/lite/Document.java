package com.couchbase.lite;

import java.util.Map;

/**
 * Stand-in for Couchbase Lite 1.x's Document (the library is not served): a handle on one
 * document id of a Database, reading the store on every call.
 */
public class Document {

    final Database database;

    final String id;

    Document(Database database, String id) {
        this.database = database;
        this.id = id;
    }

    /**
     * Null while the document does not exist (never saved, or purged).
     */
    public SavedRevision getCurrentRevision() {
        String revision = database.currentRevisionId(id);
        return revision == null ? null : new SavedRevision(this, revision);
    }

    /**
     * A fresh copy of the current properties, with _id and _rev; null if the document does not
     * exist.
     */
    public Map<String, Object> getProperties() {
        return database.getDocumentProperties(id);
    }

    public void purge() throws CouchbaseLiteException {
        database.purgeDocument(id);
    }

    public UnsavedRevision createRevision() {
        database.lock.lock();
        try {
            return new UnsavedRevision(this, database.currentRevisionId(id), database.getDocumentProperties(id));
        } finally {
            database.lock.unlock();
        }
    }

    /**
     * Saves the properties as the next revision. Their _rev must be the current revision (absent
     * for a new document), else this throws a conflict (status 409).
     */
    public SavedRevision putProperties(Map<String, Object> properties) throws CouchbaseLiteException {
        return database.putRevision(this, (String) properties.get("_rev"), properties, false);
    }
}
