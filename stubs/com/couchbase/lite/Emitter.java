package com.couchbase.lite;

/**
 * Stand-in for Couchbase Lite 1.x's Emitter (the library is not served): what a map function
 * emits a view row through.
 */
public interface Emitter {

    void emit(Object key, Object value);
}
