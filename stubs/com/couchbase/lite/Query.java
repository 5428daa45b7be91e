package com.couchbase.lite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Couchbase Lite 1.x's Query (the library is not served), over a view or over all
 * documents by id. Keys collate as in CouchDB: null < false < true < numbers < strings (by
 * String.compareTo) < arrays (element by element, a prefix first) < objects. startKey and endKey
 * are inclusive; a descending query runs from startKey down to endKey. With keys set, the rows of
 * each key come in the order of the keys. A view with a reduce function gives, unless mapOnly,
 * one row (key null) with the reduction of all selected rows, or none if there are none.
 */
public class Query {

    private final Database database;

    private final View view;

    private Object startKey;

    private Object endKey;

    private List<Object> keys;

    private boolean prefetch;

    private boolean descending;

    private boolean mapOnly;

    Query(Database database, View view) {
        this.database = database;
        this.view = view;
    }

    public void setStartKey(Object startKey) {
        this.startKey = startKey;
    }

    public void setEndKey(Object endKey) {
        this.endKey = endKey;
    }

    public void setKeys(List<Object> keys) {
        this.keys = keys;
    }

    public void setPrefetch(boolean prefetch) {
        this.prefetch = prefetch;
    }

    public void setDescending(boolean descending) {
        this.descending = descending;
    }

    public void setMapOnly(boolean mapOnly) {
        this.mapOnly = mapOnly;
    }

    public QueryEnumerator run() throws CouchbaseLiteException {
        database.lock.lock();
        try {
            if (!database.open()) {
                throw new CouchbaseLiteException("database is deleted", 500);
            }

            List<View.Row> all;
            if (view != null) {
                all = view.rows();
            } else {
                all = new ArrayList<>();
                for (Map.Entry<String, Map<String, Object>> document : database.getDocuments().entrySet()) {
                    Map<String, Object> value = new LinkedHashMap<>();
                    value.put("rev", document.getValue().get("_rev"));
                    all.add(new View.Row(document.getKey(), value, document.getKey()));
                }
            }

            List<View.Row> selected = new ArrayList<>();
            if (keys != null) {
                for (Object key : keys) {
                    for (View.Row row : all) {
                        if (collate(row.key, key) == 0) {
                            selected.add(row);
                        }
                    }
                }
            } else {
                List<View.Row> ordered = all;
                if (descending) {
                    ordered = new ArrayList<>(all);
                    Collections.reverse(ordered);
                }
                int direction = descending ? -1 : 1;
                for (View.Row row : ordered) {
                    if ((startKey == null || direction * collate(row.key, startKey) >= 0)
                            && (endKey == null || direction * collate(row.key, endKey) <= 0)) {
                        selected.add(row);
                    }
                }
            }

            List<QueryRow> rows = new ArrayList<>();
            Reducer reducer = view == null ? null : view.getReducer();
            if (reducer != null && !mapOnly) {
                if (!selected.isEmpty()) {
                    List<Object> reduceKeys = new ArrayList<>();
                    List<Object> reduceValues = new ArrayList<>();
                    for (View.Row row : selected) {
                        reduceKeys.add(Database.copy(row.key));
                        reduceValues.add(Database.copy(row.value));
                    }
                    rows.add(new QueryRow(database, null, reducer.reduce(reduceKeys, reduceValues, false), null, null));
                }
            } else {
                for (View.Row row : selected) {
                    // Stored documents are replaced, never changed in place: the row may hold the stored map.
                    Map<String, Object> document = prefetch ? database.getDocuments().get(row.documentId) : null;
                    rows.add(new QueryRow(database, row.key, row.value, row.documentId, document));
                }
            }
            return new QueryEnumerator(rows);
        } finally {
            database.lock.unlock();
        }
    }

    static int collate(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return rankA < rankB ? -1 : 1;
        }
        switch (rankA) {
            case 3:
                if (isIntegral(a) && isIntegral(b)) {
                    return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
                }
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 4:
                // Couchbase Lite orders strings by a Unicode collation, so "a" < "b" < "B" there,
                // but this stub compares UTF-16 code units, giving "B" < "a" < "b". Keys that
                // differ in case, or that hold accented letters, can therefore come out of the
                // index and the range filter in a different order than with the library.
                return a.toString().compareTo(b.toString());
            case 5: {
                List<?> listA = (List<?>) a;
                List<?> listB = (List<?>) b;
                for (int i = 0; i < listA.size() && i < listB.size(); i++) {
                    int result = collate(listA.get(i), listB.get(i));
                    if (result != 0) {
                        return result;
                    }
                }
                return Integer.compare(listA.size(), listB.size());
            }
            case 6: {
                Iterator<? extends Map.Entry<?, ?>> entriesA = ((Map<?, ?>) a).entrySet().iterator();
                Iterator<? extends Map.Entry<?, ?>> entriesB = ((Map<?, ?>) b).entrySet().iterator();
                while (entriesA.hasNext() && entriesB.hasNext()) {
                    Map.Entry<?, ?> entryA = entriesA.next();
                    Map.Entry<?, ?> entryB = entriesB.next();
                    int result = collate(String.valueOf(entryA.getKey()), String.valueOf(entryB.getKey()));
                    if (result == 0) {
                        result = collate(entryA.getValue(), entryB.getValue());
                    }
                    if (result != 0) {
                        return result;
                    }
                }
                return entriesA.hasNext() ? 1 : entriesB.hasNext() ? -1 : 0;
            }
            default:
                return 0;
        }
    }

    /**
     * 0 null, 1 false, 2 true, 3 number, 4 string (and anything else, by its text), 5 array,
     * 6 object.
     */
    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 2 : 1;
        }
        if (value instanceof Number) {
            return 3;
        }
        if (value instanceof List) {
            return 5;
        }
        if (value instanceof Map) {
            return 6;
        }
        return 4;
    }

    private static boolean isIntegral(Object value) {
        return value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte;
    }
}
