package com.couchbase.lite;

import java.util.Map;

/**
 * Stand-in for Couchbase Lite 1.x's Mapper (the library is not served): a view's map function,
 * called with a copy of each document's properties.
 */
public interface Mapper {

    void map(Map<String, Object> document, Emitter emitter);
}
