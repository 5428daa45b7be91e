/*
 * Builds per-form sync statistics for one user. The constructor decides once which form ids may be
 * counted. create then fills a list of form id to FormCounts entries from two passes: the call
 * stack (pending and failed uploads) and the local database (synced records). After that it
 * attaches display names and sorts the list by name. The steps in create must run in that order,
 * because names are looked up only for entries that already exist and the sort compares those
 * names. getFormId and getCounts address the sorted entries by index.
 */
package com.evlalor.cashew.forms.stats;

import com.couchbase.lite.CouchbaseLiteException;
import com.crash.reporting.ErrorReporter;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.data.cache.CouchbaseManager;
import com.evlalor.cashew.data.cache.DocumentKeys;
import com.evlalor.cashew.forms.callstack.Call;
import com.evlalor.cashew.forms.callstack.CallStack;
import com.evlalor.cashew.forms.callstack.CallStackModel;
import com.evlalor.cashew.forms.callstack.SaveFileCall;
import com.evlalor.cashew.forms.callstack.SaveFormCall;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.PerformanceTimer;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormStats {

    public enum FormSource { INPUT, DATA_SOURCE }

    /**
     * Counters for one form, split between the current user and everyone else. Synced counts come
     * from the database, unsynced counts from calls still waiting in the call stack, and error
     * counts from calls that were sent and failed. Forms and files are tallied separately, and the
     * has* helpers report whether any relevant counter is above zero.
     */
    public static class FormCounts {
        /**
         * Stays null until loadFormNames finds a form document for this id.
         */
        public String formName = null;
        public int userSyncedCount = 0;
        public int othersSyncedCount = 0;

        public int userUnsyncedForms = 0;
        public int othersUnsyncedForms = 0;
        public int userUnsyncedFiles = 0;
        public int othersUnsyncedFiles = 0;

        public int userErrorForms = 0;
        public int othersErrorForms = 0;
        public int userErrorFiles = 0;
        public int othersErrorFiles = 0;

        public boolean hasUserUnsynced() {
            return userUnsyncedForms > 0 || userUnsyncedFiles > 0;
        }

        public boolean hasOthersUnsynced() {
            return othersUnsyncedForms > 0 || othersUnsyncedFiles > 0;
        }

        public boolean hasUnsynced() {
            return hasUserUnsynced() || hasOthersUnsynced();
        }

        public boolean hasUserErrors() {
            return userErrorForms > 0 || userErrorFiles > 0;
        }

        public boolean hasOthersErrors() {
            return othersErrorForms > 0 || othersErrorFiles > 0;
        }

        public boolean hasErrors() {
            return hasUserErrors() || hasOthersErrors();
        }
    }

    /**
     * Pairs of form id and counts; addEntry keeps ids unique, and the order is insertion order
     * until sortByFormName reorders it.
     */
    private List<Map.Entry<String, FormCounts>> entries = new ArrayList<Map.Entry<String, FormCounts>>();
    /**
     * Compared with each call's and each synced record's user id to choose between the user and
     * others counters.
     */
    private String userId;
    /**
     * Form ids that may be counted; the call stack pass skips this filter when it is null, and an
     * empty list excludes every form.
     */
    private List<String> allowedFormIds;

    /**
     * With limitToApp, the ids come from the current app config for the given source, or from an
     * empty list when there is no valid config, so nothing is counted. Without it, they are
     * gathered from every cached app.
     */
    private FormStats(String userId, FormSource source, boolean limitToApp) {
        this.userId = userId;
        if (limitToApp) {
            if (AppGlobals.appConfig != null && AppGlobals.appConfig.isValid()) {
                switch (source) {
                    case INPUT:
                        this.allowedFormIds = AppGlobals.appConfig.getInputFormIds();
                        break;

                    case DATA_SOURCE:
                        this.allowedFormIds = AppGlobals.appConfig.getDatasourceFormIds();
                        break;
                }
            } else {
                this.allowedFormIds = new ArrayList<String>();
            }
        } else {
            this.allowedFormIds = loadFormIds(source);
        }
    }

    /**
     * Each stage gets its own PerformanceTimer, finished with OK once the stage returns. Stages
     * that catch exceptions log them themselves, so a stage that failed part way still reports OK.
     */
    public static FormStats create(String userId, FormSource source, boolean limitToApp) {
        FormStats stats = new FormStats(userId, source, limitToApp);

        PerformanceTimer callStackTimer = new PerformanceTimer("FormStats", "loadCallStackStats");
        stats.loadCallStackStats();
        callStackTimer.finish(PerformanceTimer.Result.OK);

        PerformanceTimer databaseTimer = new PerformanceTimer("FormStats", "loadDatabaseStats");
        stats.loadDatabaseStats();
        databaseTimer.finish(PerformanceTimer.Result.OK);

        PerformanceTimer formNamesTimer = new PerformanceTimer("FormStats", "loadFormNames");
        stats.loadFormNames();
        formNamesTimer.finish(PerformanceTimer.Result.OK);

        PerformanceTimer sortTimer = new PerformanceTimer("FormStats", "sortByFormName");
        stats.sortByFormName();
        sortTimer.finish(PerformanceTimer.Result.OK);

        return stats;
    }

    /**
     * Walks the cached user apps list. For each app id it reads that app's cached config, takes
     * input_form_ids or datasource_form_ids for the given source, and appends ids not already
     * present. Returns an empty list when the apps JSON is missing; a JSONException stops the walk
     * and returns whatever was gathered before it.
     */
    private List<String> loadFormIds(FormSource source) {

        List<String> formIds = new ArrayList<String>();

        JSONObject json;
        try {
            // read the apps json
            json = CacheManager.getJson(CacheManager.getUserAppsPath());
            if (json == null) {
                return formIds;
            }
            JSONArray appArray = json.getJSONObject("resultSet").getJSONArray("apps");

            // loop through each of the apps
            int appCount = appArray.length();
            for (int a = 0; a < appCount; a++) {
                JSONObject appJson = appArray.getJSONObject(a);
                String appId = appJson.optString("app_id", "-1");

                // read the app config for each app
                JSONObject appConfig = CacheManager.getJson(CacheManager.getAppConfPath(appId));
                if (appConfig != null) {
                    JSONObject resultSet = appConfig.optJSONObject("resultSet");
                    // The config's resultSet is keyed by the app id itself, so an app whose config
                    // lacks its own key contributes nothing.
                    if (resultSet != null && resultSet.has(appId)) {
                        JSONObject appConfJson = resultSet.optJSONObject(appId);
                        if (appConfJson != null) {
                            // read either the input or data source form ids
                            JSONArray formIdsArray;
                            if (source == FormSource.INPUT) {
                                formIdsArray = appConfJson.optJSONArray("input_form_ids");
                            } else {
                                formIdsArray = appConfJson.optJSONArray("datasource_form_ids");
                            }

                            if (formIdsArray != null) {
                                int formCount = formIdsArray.length();
                                for (int f = 0; f < formCount; f++) {
                                    String formId = formIdsArray.getString(f);
                                    // Several apps can list the same form; the contains check
                                    // keeps each id once, e.g. apps listing [3, 5] and [5, 8] give
                                    // [3, 5, 8].
                                    if (!formIds.contains(formId)) {
                                        formIds.add(formId);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorReporter.logException(e);
        }

        return formIds;
    }

    public int size() {
        return entries.size();
    }

    /**
     * Parses the stored string key, so it relies on form ids being numeric; a non-numeric key
     * throws NumberFormatException.
     */
    public int getFormId(int i) {
        return Integer.parseInt(entries.get(i).getKey());
    }

    public FormCounts getCounts(int i) {
        return entries.get(i).getValue();
    }

    /**
     * Linear scan by exact string match; returns null when the id was never added.
     */
    public Map.Entry<String, FormCounts> findEntry(String formId) {
        for (Map.Entry<String, FormCounts> entry : entries) {
            if (entry.getKey().equals(formId)) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Creates a zeroed FormCounts only for a new id, so callers can call it before every increment
     * and then fetch the entry with findEntry.
     */
    private void addEntry(String formId) {
        if (findEntry(formId) == null) {
            Map.Entry<String, FormCounts> entry = new AbstractMap.SimpleEntry<String, FormCounts>(formId, new FormCounts());
            entries.add(entry);
        }
    }

    /**
     * Walks every call stack document. In-flight calls feed the unsynced counters and error calls
     * feed the error counters. Calls with a blank form id are ignored. A SaveFormCall counts as a
     * form; every other call is cast to SaveFileCall and counts as a file. A call whose form id is
     * not allowed is skipped without creating an entry.
     */
    private void loadCallStackStats() {
        List<String> docIds = CallStack.getDocumentIds();
        for (String docId : docIds) {
            CallStackModel model = CallStack.loadModel(docId);
            if (model != null) {
                // check all in-flight calls
                // these are the calls that are yet to be sent off
                for (List<Call> calls : model.calls.values()) {
                    for (Call call : calls) {
                        if (!AppUtils.isAnyBlank(call.formId)) {
                            // check the call against the list of allowed form ids
                            if (call instanceof SaveFormCall) {
                                SaveFormCall saveFormCall = (SaveFormCall) call;

                                if (allowedFormIds != null && !allowedFormIds.contains(saveFormCall.formId)) {
                                    // Only this call is skipped; the loop moves on to the next
                                    // call in the same list.
                                    continue;
                                }

                                // add a form
                                addEntry(saveFormCall.formId);
                                // Calls made while logged out have no user id; they count as the
                                // user's only when userId is null too.
                                if (Objects.equals(saveFormCall.userId, userId)) {
                                    findEntry(saveFormCall.formId).getValue().userUnsyncedForms += 1;
                                } else {
                                    findEntry(saveFormCall.formId).getValue().othersUnsyncedForms += 1;
                                }
                            } else {
                                SaveFileCall saveFileCall = (SaveFileCall) call;

                                if (allowedFormIds != null && !allowedFormIds.contains(saveFileCall.formId)) {
                                    continue;
                                }

                                // add a file
                                addEntry(saveFileCall.formId);
                                if (Objects.equals(saveFileCall.userId, userId)) {
                                    findEntry(saveFileCall.formId).getValue().userUnsyncedFiles += 1;
                                } else {
                                    findEntry(saveFileCall.formId).getValue().othersUnsyncedFiles += 1;
                                }
                            }
                        }
                    }
                }

                // check all error calls
                // these are the calls that have been sent off but have failed
                for (List<Call> calls : model.errorCalls.values()) {
                    for (Call call : calls) {
                        if (!AppUtils.isAnyBlank(call.formId)) {
                            // check the call against the list of allowed form ids
                            if (call instanceof SaveFormCall) {
                                SaveFormCall saveFormCall = (SaveFormCall) call;

                                if (allowedFormIds != null && !allowedFormIds.contains(saveFormCall.formId)) {
                                    continue;
                                }

                                // add a form
                                addEntry(saveFormCall.formId);
                                if (Objects.equals(saveFormCall.userId, userId)) {
                                    findEntry(saveFormCall.formId).getValue().userErrorForms += 1;
                                } else {
                                    findEntry(saveFormCall.formId).getValue().othersErrorForms += 1;
                                }
                            } else {
                                SaveFileCall saveFileCall = (SaveFileCall) call;

                                if (allowedFormIds != null && !allowedFormIds.contains(saveFileCall.formId)) {
                                    continue;
                                }

                                // add a file
                                addEntry(saveFileCall.formId);
                                if (Objects.equals(saveFileCall.userId, userId)) {
                                    findEntry(saveFileCall.formId).getValue().userErrorFiles += 1;
                                } else {
                                    findEntry(saveFileCall.formId).getValue().othersErrorFiles += 1;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds synced record counts from the database, whose result maps form id to a map of user id
     * to Integer count. For example, {"7": {"42": 3, "9": 2}} with userId "42" adds 3 to
     * userSyncedCount and 2 to othersSyncedCount of form 7. Counts add to any already gathered,
     * and a form with an empty inner map gets no entry.
     */
    private void loadDatabaseStats() {
        try {
            Map<String, Object> map = CouchbaseManager.getInstance().getSyncedFormStats();
            if (map != null) {
                // formId -> userId -> count
                for (String formId : map.keySet()) {
                    // check if we actually want to use this form id
                    if (allowedFormIds.contains(formId)) {
                        //noinspection unchecked
                        Map<String, Object> countMap = (Map<String, Object>) map.get(formId);
                        for (String curUserId : countMap.keySet()) {
                            // add the form id to entries if it isn't already present
                            addEntry(formId);

                            // either add to user or other's counts
                            if (curUserId.equals(userId)) {
                                FormCounts counts = findEntry(formId).getValue();
                                counts.userSyncedCount += (Integer) countMap.get(curUserId);
                            } else {
                                FormCounts counts = findEntry(formId).getValue();
                                counts.othersSyncedCount += (Integer) countMap.get(curUserId);
                            }
                        }
                    }
                }
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            ErrorReporter.logException(e);
        }
    }

    /**
     * Fetches the form documents for all current entries in one getDocuments call, keyed through
     * DocumentKeys.formKey. Each document's name is copied onto the entry matching its id field.
     * Entries without a document keep a null name, and on a database error every name not yet set
     * stays null.
     */
    private void loadFormNames() {
        try {
            CouchbaseManager manager = CouchbaseManager.getInstance();
            List<String> keys = new ArrayList<String>();
            for (Map.Entry<String, FormCounts> entry : entries) {
                keys.add(DocumentKeys.formKey(entry.getKey()));
            }

            List<Map<String, Object>> forms = manager.getDocuments(keys);
            for (Map<String, Object> form : forms) {
                String formId = (String) form.get("id");
                String formName = (String) form.get("name");

                // Documents whose id matches no entry are ignored.
                if (findEntry(formId) != null) {
                    findEntry(formId).getValue().formName = formName;
                }
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            ErrorReporter.logException(e);
        }
    }

    /**
     * Named entries are ordered by String.compareTo, which is case-sensitive, so "Zeta" sorts
     * before "alpha". Two unnamed entries compare equal, and because Collections.sort is stable
     * they keep their load order.
     */
    private void sortByFormName() {
        Collections.sort(entries, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareEntries((Map.Entry<String, FormCounts>) o1, (Map.Entry<String, FormCounts>) o2);
            }

            public int compareEntries(Map.Entry<String, FormCounts> o1, Map.Entry<String, FormCounts> o2) {
                // entries without a name come first
                if (o1.getValue().formName == null) {
                    return o2.getValue().formName == null ? 0 : -1;
                }
                if (o2.getValue().formName == null) {
                    return 1;
                }

                return o1.getValue().formName.compareTo(o2.getValue().formName);
            }
        });
    }
}
