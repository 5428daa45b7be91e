package com.couchbase.lite;

/**
 * Stand-in for Couchbase Lite 1.x's TransactionalTask (the library is not served): work run by
 * Database.runInTransaction.
 */
public interface TransactionalTask {

    boolean run();
}
