package com.couchbase.lite;

/**
 * Stand-in for Couchbase Lite 1.x's CouchbaseLiteException (the library is not served): a failure
 * with an HTTP-like status, such as 409 for a conflict.
 */
public class CouchbaseLiteException extends Exception {

    private final int status;

    public CouchbaseLiteException(String message, int status) {
        super(message);
        this.status = status;
    }

    @Override
    public String toString() {
        return super.toString() + " (status " + status + ")";
    }
}
