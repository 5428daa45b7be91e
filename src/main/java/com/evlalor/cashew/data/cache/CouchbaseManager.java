/*
 * Keeps one Couchbase Lite database as a process-wide local cache for form definitions, form
 * instances and callstack entries. open() builds or reuses the shared instance. The constructor
 * opens the database and registers two map/reduce views, keyed by form, parent, optional user and
 * modification date, which the instance queries read in descending key order. Per-field index
 * views are created on demand and pruned against the field links of the stored form definitions.
 * Writes purge existing documents rather than adding revisions, and importFormData chains purging,
 * view pruning and reindexing for a full or per-form reimport.
 */
package com.evlalor.cashew.data.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Manager;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.Reducer;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.TransactionalTask;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.View;
import com.couchbase.lite.android.AndroidContext;
import com.evlalor.cashew.forms.FormManager;
import com.evlalor.cashew.forms.FormManager.FieldLink;
import com.evlalor.cashew.forms.mapper.FieldIndexMapper;
import com.evlalor.cashew.tool.PerformanceTimer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouchbaseManager {

    /**
     * Shared instance, replaced by open() when it is null or its database no longer reports open;
     * getInstance() returns null until open() has succeeded once.
     */
    private static CouchbaseManager instance = null;

    /**
     * Replaced in importFormData when a full import deletes and recreates the database, so code
     * must not hold on to an earlier reference.
     */
    private Database database;

    private Manager manager;

    /**
     * DatabaseContext redirects the files directory, so the database named "kawet" is created
     * under the DiskCache storage directory; path is read only to build the error message.
     */
    private CouchbaseManager(Context context) throws IOException, CouchbaseLiteException {
        DatabaseContext dbcontext = new DatabaseContext(context);
        File path = dbcontext.getFilesDir();

        manager = new Manager(dbcontext, Manager.DEFAULT_OPTIONS);
        database = manager.getDatabase("kawet");
        if (database.open() == false) {
            // A failed open surfaces as a CouchbaseLiteException carrying status 590 and the
            // storage path, so callers of open() see one exception type for every failure.
            throw new CouchbaseLiteException("cannot open database at: " + (path == null ? "null" : path.getAbsolutePath()), 590);
        }

        Log.d("CBLiteManager", "database contains " + database.getDocumentCount() + " documents");

        // Views are defined right after opening because a Couchbase Lite view only has a map
        // function once setMap or setMapReduce has run in the current session.
        registerViews();
    }

    /**
     * A still-open instance is returned unchanged and the passed context is ignored; only a
     * missing or closed instance leads to a new Manager and database.
     */
    public static CouchbaseManager open(Context context) throws IOException, CouchbaseLiteException {
        if(instance == null || instance.isOpen() == false) {
            instance = new CouchbaseManager(context);
        }
        return instance;
    }

    public static CouchbaseManager getInstance() {
        return instance;
    }

    public boolean isOpen() {
        // True only when a database object exists and open() on it reports success.
        return database != null && database.open();
    }

    /**
     * A null reducer defines a map-only view. Changing the version string makes Couchbase Lite
     * treat the map or reduce code as new and rebuild that view's index.
     */
    public void defineView(final String name, final Mapper map, final Reducer reduce, final String version) {
        View view = database.getView(name);
        if(reduce == null) {
            view.setMap(map, version);
        } else{
            view.setMapReduce(map, reduce, version);
        }
    }

    /**
     * Keeps the two built-in views plus one field view per field link of every stored form
     * definition, and deletes every other view. For example, a link with sourceFormId 12 and
     * sourceMatchFieldId 3 keeps "objects_12/by_field_3".
     */
    public void removeUnusedViews() throws CouchbaseLiteException {
        PerformanceTimer timer = new PerformanceTimer("CBLiteManager", "removeUnusedViews");

        List<String> validViews = new ArrayList<String>();
        validViews.add("objects/by_type");
        validViews.add("objects/by_type_and_user");

        //get all stored form definitions
        Query query = database.createAllDocumentsQuery();
        // The key range starts at "form_" and ends at "form_" followed by a high character, so it
        // selects the document ids that begin with "form_", as built by DocumentKeys.formKey.
        query.setStartKey("form_");
        query.setEndKey("form_\u0fff");
        // Prefetch puts each document body under "doc" in the row's JSON dictionary, which the
        // loop below reads.
        query.setPrefetch(true);
        QueryEnumerator result = query.run();

        for (int i = 0; i < result.getCount(); i++) {
            Map<String, Object> doc = (Map<String, Object>) result.getRow(i).asJSONDictionary().get("doc");
            List<FieldLink> fieldLinks = FormManager.getSourceLinks(doc);
            for (FieldLink link : fieldLinks) {
                // The name format must match the one in createFieldView, hasFieldView and
                // getFormInstancesByFieldValue, or a view in use would be deleted here.
                validViews.add(String.format("objects_%s/by_field_%s", link.sourceFormId, link.sourceMatchFieldId));
            }
        }

        //remove all invalid existing views
        for (View view : database.getAllViews()) {
            String viewName = view.getName();
            boolean found = false;
            for (String validName : validViews) {
                if (viewName.equals(validName)) {
                    found = true;
                    break;
                }
            }

            // A view whose name appears nowhere in validViews is deleted together with its index;
            // duplicate names in the list do no harm.
            if (found == false) {
                database.deleteViewNamed(viewName);
            }
        }

        timer.finish(PerformanceTimer.Result.OK);
    }

    public List<View> getAllViews() {
        return database.getAllViews();
    }

    public Map<String, Object> getDocument(String id) {

        // getExistingDocument returns null for an unknown id rather than creating a document, and
        // the revision check also rejects a document that has no current revision.
        Document doc = database.getExistingDocument(id);
        if (doc != null && doc.getCurrentRevision() != null) {
            Map<String, Object> props = doc.getProperties();

            // Shallow copy into a HashMap: the top-level map can be modified by the caller, but
            // nested values are shared with the properties read from the database.
            Map<String, Object> serializableDoc = new HashMap<>();
            serializableDoc.putAll(props);

            return serializableDoc;
        }

        return null;
    }

    /**
     * An empty id list returns an empty list without running a query. Rows with no "doc", such as
     * ids not in the database, are skipped, so the result can be shorter than the id list.
     */
    public List<Map<String, Object>> getDocuments(List<String> ids) throws CouchbaseLiteException {
        List<Map<String, Object>> docs = new ArrayList<>();

        if (ids.size() != 0) {
            List<Object> keys = new ArrayList<Object>();
            keys.addAll(ids);

            Query query = database.createAllDocumentsQuery();
            query.setKeys(keys);
            query.setPrefetch(true);
            QueryEnumerator result = query.run();

            for (int i = 0; i < result.getCount(); i++) {
                Map<String, Object> doc = (Map<String, Object>) result.getRow(i).asJSONDictionary().get("doc");
                if (doc != null) {
                    docs.add(doc);
                }
            }
        }

        return docs;
    }

    /**
     * Purges the existing document with all its revisions and writes the properties as the first
     * revision of a new document, so no revision id is needed and no conflict with older content
     * can occur. Because the purge runs first, a save that returns null or throws leaves no copy
     * under that id; a null result also purges the empty new document and returns false.
     */
    public boolean saveDocument(String id, Map<String, Object> props) throws CouchbaseLiteException {
        boolean saved = false;

        Document oldDoc = database.getExistingDocument(id);
        if (oldDoc != null) {
            oldDoc.purge();
        }

        Document newDoc = database.getDocument(id);
        UnsavedRevision newRev = newDoc.createRevision();
        newRev.setUserProperties(props);

        SavedRevision savedRev = newRev.save(false);
        if (savedRev == null) {
            newDoc.purge();
        } else {
            saved = true;
        }

        return saved;
    }

    /**
     * Wraps the single id in a list and defers to deleteDocuments, so it also purges rather than
     * marks deleted.
     */
    public void deleteDocument(String id) throws CouchbaseLiteException {
        List<String> keys = new ArrayList<String>();
        keys.add(id);
        deleteDocuments(keys);
    }

    public void deleteDocuments(List<String> keys) {
        PerformanceTimer timer = new PerformanceTimer("CBLiteManager", "deleteDocuments", String.format("count: %s", keys.size()));

        // The single "*" entry asks purgeRevisions to remove every revision of the document; the
        // same list is shared as the value for each key.
        final List<String> revisionIds = new ArrayList<String>();
        revisionIds.add("*");
        final Map<String, List<String>> keysToPurge = new HashMap<>();
        for (String key : keys) {
            keysToPurge.put(key, revisionIds);
        }

        // Purging and clearing the document cache run in one transaction. Clearing the cache keeps
        // Document objects cached for purged ids from being handed out again by later lookups. An
        // empty key list still runs the transaction, with an empty map.
        this.database.runInTransaction(new TransactionalTask() {
            @Override
            public boolean run() {
                database.purgeRevisions(keysToPurge);
                database.clearDocumentCache();
                return true;
            }
        });

        timer.finish(PerformanceTimer.Result.OK);
    }

    /**
     * Both views skip documents that lack "form_id" or that carry "callstack", so callstack copies
     * never appear in instance queries or counts. Both use version "1.2".
     */
    public void registerViews() {

        defineView("objects/by_type", new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {

                //Only process instances that are not callstack entries
                if (document.containsKey("form_id") && !document.containsKey("callstack")) {
                    // The key layout is [form_id, parent or null, modified_date]; the range
                    // queries in getFormInstances and deleteFormInstances depend on this order.
                    List<Object> key = new ArrayList<>();

                    key.add(document.get("form_id"));

                    //Instances without parent get a null parent key
                    String parent = (String) document.get("parent");

                    // Missing or blank parents are stored as null, so getFormInstances with a null
                    // parentUUID matches top-level instances. A parent that is not a String throws
                    // ClassCastException here.
                    if (parent == null || parent.trim().equals("")) {
                        key.add(null);
                    } else {
                        key.add(document.get("parent"));
                    }

                    key.add(document.get("modified_date"));
                    emitter.emit(key, null);
                }
            }
        }, new Reducer() {
            @Override
            public Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {

                Map<String, Integer> counter = new HashMap<>();

                // First pass: counts emitted rows per form id from key[0]. For example, keys
                // ["a",…], ["a",…] and ["b",…] give {a=2, b=1}.
                if (rereduce == false) {
                    for (List<Object> key : (List<List<Object>>) (List<?>) keys) {
                        String formId = (String) key.get(0);
                        if (counter.containsKey(formId)) {
                            int baseCount = counter.get(formId);
                            counter.put(formId, baseCount + 1);
                        } else {
                            counter.put(formId, 1);
                        }
                    }
                } else {
                    // Rereduce: adds up the count maps from earlier passes, so {a=2} and {a=1,
                    // b=1} give {a=3, b=1}.
                    for (Map<String, Integer> value : (List<Map<String, Integer>>) (List<?>) values) {
                        for (String key : value.keySet()) {
                            if (counter.containsKey(key)) {
                                int baseCount = counter.get(key);
                                counter.put(key, baseCount + value.get(key));
                            } else {
                                counter.put(key, value.get(key));
                            }
                        }
                    }
                }

                return counter;
            }
        }, "1.2");

        defineView("objects/by_type_and_user", new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {

                //Only process instances that are not callstack entries
                if (document.containsKey("form_id") && !document.containsKey("callstack")) {
                    // The key layout is [form_id, parent or null, user_id, modified_date], which
                    // getFormInstancesByUser and the reducer's key.get(2) rely on.
                    List<Object> key = new ArrayList<>();

                    key.add(document.get("form_id"));

                    //Instances without parent get a null parent key
                    String parent = (String) document.get("parent");

                    if (parent == null || parent.trim().equals("")) {
                        key.add(null);
                    } else {
                        key.add(document.get("parent"));
                    }

                    key.add(document.get("user_id"));

                    key.add(document.get("modified_date"));
                    emitter.emit(key, null);
                }
            }
        }, new Reducer() {
            @Override
            public Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {

                // Counts rows per form id and then per user id, as in {formA={u1=2, u2=1}}. A null
                // user id becomes a null key in the inner HashMap.
                Map<String, Map<String, Integer>> counter = new HashMap<>();

                if (rereduce == false) {
                    for (List<Object> key : (List<List<Object>>) (List<?>) keys) {
                        String userId = (String) key.get(2);
                        String formId = (String) key.get(0);

                        if (counter.containsKey(formId) == false) {
                            counter.put(formId, new HashMap<String, Integer>());
                        }

                        Map<String, Integer> formCounter = counter.get(formId);
                        if (formCounter.containsKey(userId)) {
                            int baseCount = formCounter.get(userId);
                            formCounter.put(userId, baseCount + 1);
                        } else {
                            formCounter.put(userId, 1);
                        }
                    }
                } else {
                    for (Map<String, Map<String, Integer>> value : (List<Map<String, Map<String, Integer>>>) (List<?>) values) {
                        for (String key : value.keySet()) {
                            if (counter.containsKey(key) == false) {
                                // The first partial map seen for a form is stored by reference,
                                // and later partials for that form are added into it, so one of
                                // the input values is modified in place.
                                counter.put(key, value.get(key));
                            } else {
                                Map<String, Integer> formCounter = counter.get(key);
                                Map<String, Integer> valueCounter = value.get(key);
                                for (String subKey : valueCounter.keySet()) {
                                    if (formCounter.containsKey(subKey)) {
                                        int baseCount = formCounter.get(subKey);
                                        formCounter.put(subKey, baseCount + valueCounter.get(subKey));
                                    } else {
                                        formCounter.put(subKey, valueCounter.get(subKey));
                                    }
                                }
                            }
                        }
                    }
                }

                return counter;
            }
        }, "1.2");
    }

    public boolean hasFieldView(int formId, int fieldId) {
        // Formatting the int ids with %s gives plain decimal digits, for example
        // "objects_7/by_field_2".
        String name = String.format("objects_%s/by_field_%s", formId, fieldId);
        View existingView = database.getExistingView(name);
        return  existingView != null;
    }

    public void createFieldView(int formId, int fieldId) {
        String name = String.format("objects_%s/by_field_%s", formId, fieldId);
        // Map-only view at version "1.0". It must be defined in each session before querying,
        // because only defineView attaches the mapper.
        Mapper mapper = new FieldIndexMapper(formId, fieldId);

        defineView(name, mapper, null, "1.0");
    }

    /**
     * Returns the instances of one form under one parent (null for top-level) created by one user,
     * read from objects/by_type_and_user in descending key order, that is by modified_date from
     * highest to lowest.
     */
    public List<Map<String, Object>> getFormInstancesByUser(final String formId, final String parentUUID, final String userId) throws CouchbaseLiteException {
        PerformanceTimer timer = new PerformanceTimer("CBLiteManager", "getFormInstancesByUser", String.format("form_id: %s / parent: %s / user: %s", formId, parentUUID, userId));

        List<Object> startKey = new ArrayList<>();
        startKey.add(formId);
        startKey.add(parentUUID);
        startKey.add(userId);

        // An empty map sorts after every other JSON value in view collation. The key [form,
        // parent, user, {}] is therefore above every row of that prefix whatever its
        // modified_date.
        Map<String, Object> endKeyMap = new HashMap<>();

        List<Object> endKey = new ArrayList<>();
        endKey.add(formId);
        endKey.add(parentUUID);
        endKey.add(userId);
        endKey.add(endKeyMap);

        View view = database.getView("objects/by_type_and_user");
        Query query = view.createQuery();
        // Start and end are swapped because the query is descending: it runs from the high bound
        // down to the bare three-element prefix.
        query.setStartKey(endKey);
        query.setEndKey(startKey);
        query.setPrefetch(true);
        query.setDescending(true);
        // Map-only is required because the view has a reducer; without it the query would return
        // the single count row instead of the instance rows.
        query.setMapOnly(true);

        QueryEnumerator result = query.run();
        List<Map<String, Object>> instances = new ArrayList<>();
        for (int i = 0; i < result.getCount(); i++) {
            Map<String, Object> instance = (Map<String, Object>) result.getRow(i).asJSONDictionary().get("doc");
            instances.add(instance);
        }

        timer.finishWithNote(PerformanceTimer.Result.OK, String.format("%d instances", instances.size()));

        return instances;
    }

    @SuppressLint("UseValueOf")
    public List<Map<String, Object>> getFormInstances(final String formId, final String parentUUID) throws CouchbaseLiteException {
        PerformanceTimer timer = new PerformanceTimer("CBLiteManager", "getFormInstances", String.format("form_id: %s / parent: %s", formId, parentUUID));

        List<Object> startKey = new ArrayList<>();
        startKey.add(formId);
        startKey.add(parentUUID);

        Map<String, Object> endKeyMap = new HashMap<>();

        List<Object> endKey = new ArrayList<>();
        endKey.add(formId);
        endKey.add(parentUUID);
        endKey.add(endKeyMap);

        View view = database.getView("objects/by_type");
        Query query = view.createQuery();
        query.setStartKey(endKey);
        query.setEndKey(startKey);
        query.setPrefetch(true);
        query.setDescending(true);
        query.setMapOnly(true);

        QueryEnumerator result = query.run();
        List<Map<String, Object>> instances = new ArrayList<>();
        for (int i = 0; i < result.getCount(); i++) {
            Map<String, Object> instance = (Map<String, Object>) result.getRow(i).asJSONDictionary().get("doc");
            instances.add(instance);
        }

        timer.finishWithNote(PerformanceTimer.Result.OK, String.format("%d instances", instances.size()));

        return instances;
    }

    /**
     * Runs the reducer over the whole objects/by_type_and_user view without grouping and returns
     * its nested form → user → count map. It returns null when the query gives anything other than
     * exactly one row, for example no row when the view is empty.
     */
    public Map<String, Object> getSyncedFormStats() throws CouchbaseLiteException {
        PerformanceTimer timer = new PerformanceTimer("CBLiteManager", "getSyncedFormStats");

        //descending query over the whole view: from [{}] down to []
        Map<String, Object> startKeyMap = new HashMap<>();

        List<Object> endKey = new ArrayList<>();

        List<Object> startKey = new ArrayList<>();
        // [{}] is above every array key and [] below every one, so this descending range covers
        // all rows.
        startKey.add(startKeyMap);

        View view = database.getView("objects/by_type_and_user");
        Query query = view.createQuery();
        query.setStartKey(startKey);
        query.setEndKey(endKey);
        // Prefetch is off because a reduced row is not tied to a document.
        query.setPrefetch(false);
        query.setDescending(true);
        query.setMapOnly(false);

        QueryEnumerator result = query.run();
        Map<String, Object> stats = null;
        if (result.getCount() == 1) {
            stats = (Map<String, Object>) result.getRow(0).getValue();
            timer.finish(PerformanceTimer.Result.OK);
        } else {
            timer.finish(PerformanceTimer.Result.FAILED);
        }

        return stats;
    }

    @SuppressLint("UseValueOf")
    public List<Map<String, Object>> getFormInstancesByFieldValue(int formId, int fieldId, String value) throws CouchbaseLiteException {
        PerformanceTimer timer = new PerformanceTimer("CBLiteManager", "getFormInstancesByFieldValue", String.format("form_id: %d / field_id: %d / value: %s", formId, fieldId, value));

        String name = String.format("objects_%s/by_field_%s", formId, fieldId);
        View view = database.getView(name);

        Query query = view.createQuery();
        // Exact key match, so only rows whose emitted key equals value are returned, with their
        // documents prefetched.
        query.setKeys(Arrays.asList((Object) value));
        query.setPrefetch(true);

        QueryEnumerator result = query.run();

        List<Map<String, Object>> instances = new ArrayList<>();
        for (int i = 0; i < result.getCount(); i++) {
            Map<String, Object> instance = (Map<String, Object>) result.getRow(i).asJSONDictionary().get("doc");
            instances.add(instance);
        }

        timer.finishWithNote(PerformanceTimer.Result.OK, String.format("%d instances", instances.size()));

        return instances;
    }

    /**
     * Each instance must carry a string "uuid", which becomes its document id. The old copy is
     * purged and the instance rewritten. A write that returns null purges the document; an
     * exception rolls the transaction back and is rethrown.
     */
    public void saveFormInstances(final String formId, final List<Map<String, Object>> instances) throws CouchbaseLiteException {
        // formId is used only in the timer label; document ids come from each instance's "uuid".
        PerformanceTimer timer = new PerformanceTimer("CBLiteManager", "saveFormInstances", String.format("form_id: %s / count: %s", formId, instances.size()));

        // The anonymous task cannot throw a checked exception, so the failure is carried out in
        // this one-element array and rethrown after the transaction has ended.
        final CouchbaseLiteException[] failure = new CouchbaseLiteException[1];
        this.database.runInTransaction(new TransactionalTask() {
            @Override
            public boolean run() {
                try {
                    List<String> instanceIds = new ArrayList<>();
                    for (Map<String, Object> instance : instances) {
                        // All ids are collected first so that every old copy is purged before any
                        // new one is written.
                        instanceIds.add((String) instance.get("uuid"));
                    }

                    //delete all existing instances
                    deleteDocuments(instanceIds);

                    //save all new instances
                    for (Map<String, Object> instance : instances) {
                        // The old document was just purged, so a "_rev" left in the map would
                        // refer to a revision that no longer exists; removing it makes
                        // putProperties create a first revision. This modifies the caller's map.
                        instance.remove("_rev");
                        String id = (String) instance.get("uuid");
                        Document document = database.getDocument(id);
                        if (document.putProperties(instance) == null) {
                            document.purge();
                        }
                    }
                } catch (CouchbaseLiteException e) {
                    e.printStackTrace();
                    com.crash.reporting.ErrorReporter.logException(e);
                    failure[0] = e;
                    // Returning false makes runInTransaction roll back every purge and write made
                    // in this call.
                    return false;
                }
                return true;
            }
        });

        if (failure[0] != null) {
            timer.finish(PerformanceTimer.Result.FAILED);
            throw failure[0];
        }

        timer.finish(PerformanceTimer.Result.OK);
    }

    public boolean saveFormInstance(Map<String, Object> instance) throws CouchbaseLiteException {
        String id = (String) instance.get("uuid");
        return saveFormInstanceChecked(id, instance, true);
    }

    public boolean saveCallstackFormInstance(Map<String, Object> instance) throws CouchbaseLiteException {
        // The "callstack" flag keeps this copy out of both views, and the suffixed id keeps it
        // apart from the regular instance document. A null uuid gives the id "null_callstack", and
        // the caller's map is modified.
        instance.put("callstack", true);

        String id = (String) instance.get("uuid") + "_callstack";
        return saveFormInstanceChecked(id, instance, true);
    }

    /**
     * Saves through saveDocument and records a timer result only when traceCall is set; the return
     * value is saveDocument's.
     */
    private boolean saveFormInstanceChecked(String id, Map<String, Object> instance, boolean traceCall) throws CouchbaseLiteException {
        PerformanceTimer timer = null;
        if (traceCall) {
            timer = new PerformanceTimer("CBLiteManager", "saveFormInstance", String.format("form_id: %s / id: %s", instance.get("form_id"), id));
        }

        boolean added = saveDocument(id, instance);

        if (traceCall) {
            if (added) {
                timer.finish(PerformanceTimer.Result.OK);
            } else {
                timer.finish(PerformanceTimer.Result.FAILED);
            }
        }

        return added;
    }

    /**
     * Purges every instance of one form, whatever its parent or date, and then removes the files
     * CacheManager holds for those ids. Callstack copies are not in the view and are not purged
     * here.
     */
    private void deleteFormInstances(String formId) throws CouchbaseLiteException {
        PerformanceTimer timer = new PerformanceTimer("CBLiteManager", "deleteFormInstances", String.format("form_id: %s", formId));

        List<Object> startKey = new ArrayList<>();
        startKey.add(formId);

        List<Object> endKey = new ArrayList<>();
        endKey.add(formId);
        // [formId] is the lowest key with that form id and [formId, {}] is above all of them, so
        // this ascending range covers the form's whole key prefix.
        endKey.add(new HashMap<String, Object>()); //highest possible object

        View view = database.getView("objects/by_type");
        Query query = view.createQuery();
        query.setStartKey(startKey);
        query.setEndKey(endKey);
        // Only document ids are needed, so documents are not prefetched.
        query.setPrefetch(false);
        query.setDescending(false);
        query.setMapOnly(true);

        QueryEnumerator result = query.run();
        List<String> entryKeys = new ArrayList<>();
        for (int i = 0; i < result.getCount(); i++) {
            entryKeys.add(result.getRow(i).getDocumentId());
        }

        deleteDocuments(entryKeys);

        //remove associated files
        CacheManager.removeFiles(entryKeys);

        timer.finishWithNote(PerformanceTimer.Result.OK, String.format("%d instances", entryKeys.size()));
    }

    /**
     * A null formId deletes the whole database and recreates it empty under the same name.
     * Otherwise it reads resultSet → formId → form_ids from that form's app configuration and
     * purges the definition and all instances of each listed form. It then prunes the field views
     * and rebuilds the remaining indexes. JSON and database errors are logged and reported, not
     * thrown; a missing "resultSet" raises JSONException and ends up there.
     */
    public void importFormData(String formId) {
        try {
            if (formId == null) {
                //delete full database when full import is run
                database.delete();
                database = manager.getDatabase("kawet");
                // The recreated database has no view definitions, so they are registered again
                // before any query runs.
                registerViews();
            } else {
                JSONObject confJson = CacheManager.getJson(CacheManager.getAppConfPath(formId));
                if (confJson != null) {
                    JSONObject resultSetJson = confJson.getJSONObject("resultSet");
                    // A missing entry for formId under resultSet makes optJSONObject return null,
                    // and then there are no forms to import.
                    JSONObject formEntryJson = resultSetJson.optJSONObject(formId);
                    JSONArray formsJson = formEntryJson == null ? null : formEntryJson.optJSONArray("form_ids");
                    if (formsJson != null) {
                        List<String> formDocumentKeys = new ArrayList<>();
                        for (int i = 0; i < formsJson.length(); i++) {
                            // optString also turns a non-string entry, such as a number, into its
                            // string form.
                            String id = formsJson.optString(i);

                            //first of all remove all current form definitions
                            formDocumentKeys.add(DocumentKeys.formKey(id));

                            //remove the instances of the form separately
                            deleteFormInstances(id);
                        }
                        // Definitions are purged before removeUnusedViews so that the purged
                        // forms' field links no longer keep their field views alive.
                        deleteDocuments(formDocumentKeys);

                        //remove the views that are no longer necessary
                        removeUnusedViews();

                        //rebuild the index for all views
                        for (View view : getAllViews()) {
                            //skip index building for views without a map function
                            if (view.getMap() != null) {
                                // Updating each index here brings it in line with the purges now,
                                // instead of on the next query.
                                view.updateIndex();
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            com.crash.reporting.ErrorReporter.logException(e);
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            com.crash.reporting.ErrorReporter.logException(e);
        }
    }

    /**
     * Two passes: an all-documents query without bodies collects the ids ending in "_callstack",
     * then a second query fetches only those documents. With no matches, the second query is
     * skipped and an empty list is returned.
     */
    public List<Map<String, Object>> getAllCallStackFormInstances() throws CouchbaseLiteException {
        PerformanceTimer timer = new PerformanceTimer("CBLiteManager", "getAllCallStackFormInstances");
        Query query = database.createAllDocumentsQuery();
        query.setPrefetch(false);

        QueryEnumerator result = query.run();
        List<Object> callStackKeys = new ArrayList<>();
        int count = result.getCount();
        for (int i = 0; i < count; i++) {
            QueryRow row = result.getRow(i);
            String docId = row.getDocumentId();
            if (docId.endsWith("_callstack")) {
                callStackKeys.add(docId);
            }
        }

        List<Map<String, Object>> instances = new ArrayList<>();
        if (callStackKeys.size() > 0) {
            Query callStackQuery = database.createAllDocumentsQuery();
            callStackQuery.setKeys(callStackKeys);
            callStackQuery.setPrefetch(true);

            QueryEnumerator callstackResult = callStackQuery.run();
            int callstackCount = callstackResult.getCount();
            for (int i = 0; i < callstackCount; i++) {
                QueryRow row = callstackResult.getRow(i);
                instances.add(row.getDocumentProperties());
            }
        }

        timer.finishWithNote(PerformanceTimer.Result.OK, String.format("%d instances", instances.size()));

        return instances;
    }

    /**
     * Wraps the Android context so that Couchbase Lite's Manager stores its files under
     * DiskCache.getStorageDir rather than the app's default files directory.
     */
    private class DatabaseContext extends AndroidContext {
        public DatabaseContext(Context context) {
            super(context);
        }


        @Override
        public File getFilesDir() {
            return DiskCache.getStorageDir(getWrappedContext());
        }
    }
}
