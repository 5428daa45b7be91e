package com.couchbase.lite;

/**
 * Stand-in for Couchbase Lite 1.x's SavedRevision (the library is not served): a stored
 * revision of a document, by its revision id.
 */
public class SavedRevision {

    final Document document;

    final String revisionId;

    SavedRevision(Document document, String revisionId) {
        this.document = document;
        this.revisionId = revisionId;
    }
}
