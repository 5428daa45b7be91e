package com.couchbase.lite;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Couchbase Lite 1.x's QueryRow (the library is not served): one row of a query,
 * with the document as of the query when it was prefetched. Every map handed out is a fresh copy.
 */
public class QueryRow {

    private final Database database;

    private final Object key;

    private final Object value;

    private final String documentId;

    /** The stored document as of the query when prefetched (never changed in place), else null. */
    private final Map<String, Object> document;

    QueryRow(Database database, Object key, Object value, String documentId, Map<String, Object> document) {
        this.database = database;
        this.key = key;
        this.value = value;
        this.documentId = documentId;
        this.document = document;
    }

    /**
     * The keys "key" and "value", plus "id" for a row of a document and "doc" when prefetched.
     */
    public Map<String, Object> asJSONDictionary() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("key", Database.copy(key));
        json.put("value", Database.copy(value));
        if (documentId != null) {
            json.put("id", documentId);
            if (document != null) {
                json.put("doc", Database.copy(document));
            }
        }
        return json;
    }

    public Object getValue() {
        return Database.copy(value);
    }

    public String getDocumentId() {
        return documentId;
    }

    /**
     * The prefetched document, or else the document as stored now; null for a reduce row.
     */
    public Map<String, Object> getDocumentProperties() {
        if (document != null) {
            return (Map<String, Object>) Database.copy(document);
        }
        return documentId == null ? null : database.getDocumentProperties(documentId);
    }
}
