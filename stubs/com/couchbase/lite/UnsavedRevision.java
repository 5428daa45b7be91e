package com.couchbase.lite;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Couchbase Lite 1.x's UnsavedRevision (the library is not served): the next
 * revision of a document, made from the revision current when it was created.
 */
public class UnsavedRevision {

    private final Document document;

    private final String parentRevisionId;

    private final Map<String, Object> properties = new LinkedHashMap<>();

    UnsavedRevision(Document document, String parentRevisionId, Map<String, Object> properties) {
        this.document = document;
        this.parentRevisionId = parentRevisionId;
        if (properties != null) {
            setUserProperties(properties);
        }
    }

    /**
     * Replaces the properties of this revision; keys starting with "_" are left out.
     */
    public void setUserProperties(Map<String, Object> userProperties) {
        properties.clear();
        for (Map.Entry<String, Object> entry : userProperties.entrySet()) {
            if (entry.getKey() != null && !entry.getKey().startsWith("_")) {
                properties.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Stores the revision. Without allowConflict, a document changed since this revision was
     * created gives a conflict (status 409).
     */
    public SavedRevision save(boolean allowConflict) throws CouchbaseLiteException {
        return document.database.putRevision(document, parentRevisionId, properties, allowConflict);
    }
}
