package com.couchbase.lite;

import java.util.List;

/**
 * Stand-in for Couchbase Lite 1.x's Reducer (the library is not served): a view's reduce
 * function, called with the keys and values of the rows it folds.
 */
public interface Reducer {

    Object reduce(List<Object> keys, List<Object> values, boolean rereduce);
}
