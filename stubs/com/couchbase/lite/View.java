package com.couchbase.lite;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Couchbase Lite 1.x's View (the library is not served). Its index is made by
 * running the map function over every document when the view is queried or updated after a
 * change; rows are kept in key order (CouchDB collation, see Query), then by document id.
 */
public class View {

    private final Database database;

    private final String name;

    private Mapper mapper;

    private Reducer reducer;

    private String version;

    private List<Row> index;

    private long indexedSequence;

    View(Database database, String name) {
        this.database = database;
        this.name = name;
    }

    /**
     * Returns true when the version differs from the one set before.
     */
    public boolean setMap(Mapper mapper, String version) {
        return setMapReduce(mapper, null, version);
    }

    public boolean setMapReduce(Mapper mapper, Reducer reducer, String version) {
        database.lock.lock();
        try {
            boolean changed = this.version == null || !this.version.equals(version);
            this.mapper = mapper;
            this.reducer = reducer;
            this.version = version;
            index = null;
            return changed;
        } finally {
            database.lock.unlock();
        }
    }

    public String getName() {
        return name;
    }

    public Query createQuery() {
        return new Query(database, this);
    }

    public Mapper getMap() {
        database.lock.lock();
        try {
            return mapper;
        } finally {
            database.lock.unlock();
        }
    }

    public void updateIndex() throws CouchbaseLiteException {
        database.lock.lock();
        try {
            if (mapper == null) {
                throw new CouchbaseLiteException("view " + name + " has no map function", 400);
            }
            rows();
        } finally {
            database.lock.unlock();
        }
    }

    Reducer getReducer() {
        return reducer;
    }

    /**
     * The index, mapped again if a document changed since; call it with the lock held.
     */
    List<Row> rows() {
        if (mapper == null) {
            return Collections.emptyList();
        }
        if (index == null || indexedSequence != database.getSequence()) {
            final List<Row> rows = new ArrayList<>();
            for (final Map.Entry<String, Map<String, Object>> document : database.getDocuments().entrySet()) {
                try {
                    mapper.map((Map<String, Object>) Database.copy(document.getValue()), new Emitter() {
                        @Override
                        public void emit(Object key, Object value) {
                            rows.add(new Row(Database.copy(key), Database.copy(value), document.getKey()));
                        }
                    });
                } catch (RuntimeException e) {
                    Log.w("View", "map function of " + name + " failed on document " + document.getKey(), e);
                }
            }
            Collections.sort(rows, new Comparator<Row>() {
                @Override
                public int compare(Row a, Row b) {
                    int result = Query.collate(a.key, b.key);
                    return result != 0 ? result : a.documentId.compareTo(b.documentId);
                }
            });
            index = rows;
            indexedSequence = database.getSequence();
        }
        return index;
    }

    /**
     * One emitted row of an index.
     */
    static class Row {
        final Object key;
        final Object value;
        final String documentId;

        Row(Object key, Object value, String documentId) {
            this.key = key;
            this.value = value;
            this.documentId = documentId;
        }
    }
}
