/*
 * Keeps a persistent queue of pending server calls in two models: a user model, present only when
 * a user was logged in at creation, and a global model that always exists. Each model maps an app
 * id to a list of queued calls and to a list of failed calls. Callers queue work through
 * enqueueCall or addCall, and a background Worker started by start runs each app's calls in order
 * while the network is up, moving failures into the error lists and refreshing per-app
 * notifications. One static lock guards all of this shared state and is also the monitor the
 * worker waits on and other methods notify. Models are stored as database documents through a
 * Gson-to-Jackson round trip, and recoverCalls rebuilds missing calls from stored form instances.
 */
package com.evlalor.cashew.forms.callstack;

import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.crash.reporting.ErrorReporter;
import com.couchbase.lite.CouchbaseLiteException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.evlalor.cablepark.R;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.config.AppGlobals.PackageType;
import com.evlalor.cashew.data.AppCatalog;
import com.evlalor.cashew.data.CacheEntry;
import com.evlalor.cashew.data.CacheException;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.data.cache.CouchbaseManager;
import com.evlalor.cashew.data.cache.DocumentKeys;
import com.evlalor.cashew.forms.FormManager;
import com.evlalor.cashew.notifications.NotificationHelper;
import com.evlalor.cashew.tool.ResponseHelper;
import com.evlalor.cashew.tool.AppUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.client.ClientProtocolException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallStack {
    /**
     * Singleton created on first getInstance; shutdown clears it, so the next getInstance loads
     * both models from storage again.
     */
    private static CallStack instance = null;
    /**
     * The one monitor guarding both models, activeFormKey and instance creation; the worker also
     * waits on it, so every notifyAll in this class targets it.
     */
    private static transient Object lock = new Object();
    /**
     * In-memory copy of the index document "callstack_documents_id", whose "document_ids" list
     * records each key saveModel has written; loaded once and written back by registerDocumentId.
     */
    private static Map<String, Object> callStackCache = null;

    /**
     * Set by start and again by every addCall from the context they receive;
     * removeErrorCallsFromMap skips cancelling notifications while it is still null.
     */
    private transient NotificationManager notificationManager;
    /**
     * Background thread created in start; isRunning only reports whether it has been set, not
     * whether it is still alive.
     */
    private transient Thread worker = null;
    /**
     * Storage key of the form currently open; while it equals the key of an app's first queued
     * SaveFormCall, that app's queue is held back.
     */
    private transient String activeFormKey = null;
    /**
     * Listeners per app id, plus the key "all" for listeners of every app; CopyOnWriteArrayList
     * lets the worker iterate while other threads add or remove.
     */
    private transient Map<String, List<CallStack.Listener>> listeners = new Hashtable<>();

    /**
     * userModel is null when no user was logged in at creation; globalModel is never null because
     * loadModel always returns a model.
     */
    private CallStackModel userModel;
    private CallStackModel globalModel;

    /**
     * Both models are initialized here before any method reads their calls or errorCalls maps;
     * globalModel must be non-null.
     */
    private CallStack(CallStackModel userModel, CallStackModel globalModel) {
        this.userModel = userModel;
        this.globalModel = globalModel;

        if (userModel != null) {
            this.userModel.ensureInitialized();
        }
        this.globalModel.ensureInitialized();
    }

    /**
     * Creates the instance on first use through createInstance, which loads both models; later
     * calls return the same object until shutdown.
     */
    public static CallStack getInstance() {
        if (instance == null) {
            instance = createInstance();
        }

        return instance;
    }

    /**
     * Interrupting the worker ends its wait with InterruptedException, after which its run loop
     * exits. No save happens here, so the next instance only sees what save already wrote.
     */
    public static void shutdown() {
        if (instance != null) {
            if (instance.worker != null) {
                instance.worker.interrupt();
            }

            instance = null;
        }
    }

    @SuppressWarnings("unchecked")
    private static void ensureCacheLoaded() {
        if (callStackCache == null) {
            callStackCache = CouchbaseManager.getInstance()
                                             .getDocument("callstack_documents_id");
            if (callStackCache == null) {
                callStackCache = new HashMap<>();
                callStackCache.put("document_ids", new ArrayList<String>());
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static List<String> getDocumentIds() {
        ensureCacheLoaded();
        return (List<String>) callStackCache.get("document_ids");
    }

    /**
     * The user model is loaded only if a user is logged in now, so a login after this point is not
     * seen until shutdown and a fresh getInstance.
     */
    private static CallStack createInstance() {
        synchronized (CallStack.lock) {
            CallStackModel userModel = null;
            if (DataManager.isUserLoggedIn()) {
                userModel = loadModel(DocumentKeys.callstackKey());
            }
            CallStackModel globalModel = loadModel(DocumentKeys.anonymousCallstackKey());
            return new CallStack(userModel, globalModel);
        }
    }

    /**
     * Turns the stored properties into JSON with Jackson, then reads that JSON with Gson;
     * CallDeserializer is registered for Call so each entry is rebuilt through it. A missing
     * document, an IO failure or a syntax error all end in a new empty model, so the result is
     * never null. A model whose maps come back null is only reported and then returned as it is.
     */
    public static CallStackModel loadModel(String key) {
        CallStackModel model = null;
        try {
            Map<String, Object> properties = CouchbaseManager.getInstance().getDocument(key);
            if (properties != null) {
                ObjectMapper mapper = new ObjectMapper();
                String json = mapper.writeValueAsString(properties);
                // A blank serialization is reported and leaves model null, which the fallback
                // below replaces with an empty model.
                if (json != null && !json.trim().equals("")) {
                    try {
                        Gson gson = new GsonBuilder().registerTypeAdapter(Call.class, new CallDeserializer())
                                                     .create();
                        model = gson.fromJson(json, CallStackModel.class);
                        if (model == null || model.calls == null || model.errorCalls == null) {
                            ErrorReporter.logException(new Exception("Error while deserializing callstack, json: " + json));
                        }
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        ErrorReporter.log(android.util.Log.WARN, "CallStack",
                                          "Error while deserializing callstack, json: " + json);
                        ErrorReporter.logException(e);
                    }
                } else {
                    ErrorReporter.logException(new Exception("Error while deserializing callstack, json: " + json));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            ErrorReporter.logException(e);
            ErrorReporter.log(android.util.Log.WARN, "CallStack", "Error while deserializing callstack");
        }

        if (model == null) {
            model = new CallStackModel();
        }

        return model;
    }

    /**
     * Adds the key to the index once; the index document is rewritten only when a new key appears,
     * so repeated saves of the same key cost just the model write.
     */
    @SuppressWarnings("unchecked")
    private void registerDocumentId(CouchbaseManager manager, String key) {
        ensureCacheLoaded();
        List<String> ids = (List<String>) callStackCache.get("document_ids");
        if (!ids.contains(key)) {
            try {
                ids.add(key);
                manager.saveDocument("callstack_documents_id", callStackCache);
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
                ErrorReporter.logException(e);
            }
        }
    }

    /**
     * Runs under the lock so worker changes cannot interleave with serialization; the user model
     * is written only while a user is still logged in.
     */
    public void save() {
        synchronized (CallStack.lock) {
            if (userModel != null && DataManager.isUserLoggedIn()) {
                saveModel(DocumentKeys.callstackKey(), userModel);
            }
            if (globalModel != null) {
                saveModel(DocumentKeys.anonymousCallstackKey(), globalModel);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void saveModel(String key, CallStackModel model) {
        Gson gson = new GsonBuilder().serializeNulls().create();
        String json = gson.toJson(model);
        if (json != null && !json.trim().equals("")) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                Map<String, Object> properties = mapper.readValue(json,
                                                                  new TypeReference<HashMap<String, Object>>() {});
                CouchbaseManager manager = CouchbaseManager.getInstance();
                manager.saveDocument(key, properties);

                registerDocumentId(manager, key);
            } catch (CouchbaseLiteException | IOException e) {
                e.printStackTrace();
                ErrorReporter.logException(e);
                ErrorReporter.logException(new Exception(String.format("failed to serialize callstack with %d elements, " +
                                                                       "json: %s",
                                                                       model.getTotalSize(), json)));
            }

        } else {
            ErrorReporter.logException(new Exception(String.format("failed to serialize callstack with %d elements, " +
                                                                   "json: %s",
                                                                   model.getTotalSize(), json)));
        }
    }

    /**
     * True when there is no user model or its total size is zero, and the global model's total
     * size is also zero.
     */
    public boolean isEmpty() {
        return (userModel == null || userModel.getTotalSize() == 0) && globalModel.getTotalSize() == 0;
    }

    /**
     * The notification manager must be set before updateNotifications, which posts one
     * notification per app with queued calls; only then is the worker started.
     */
    public void start(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(
                android.content.Context.NOTIFICATION_SERVICE);
        updateNotifications(context);

        worker = new Worker(context);
        worker.start();
    }

    public boolean isRunning() {
        return worker != null;
    }

    /**
     * Notifies only when some queue has calls; the sizes are read before the lock is taken.
     */
    public void wakeWorker() {
        if ((userModel != null && userModel.getCallsSize() > 0) || globalModel.getCallsSize() > 0) {
            synchronized (CallStack.lock) {
                CallStack.lock.notifyAll();
            }
        }
    }

    /**
     * A call object found in the user's error lists, compared by identity and not by storage key,
     * is queued again for the user; any other call goes to the global queue.
     */
    public void enqueueCall(Context context, Call call) {
        boolean isUser = containsErrorCall(call);
        addCall(context, call, isUser);
    }

    private boolean containsErrorCall(Call call) {
        if (userModel != null) {
            for (String appId : userModel.errorCalls.keySet()) {
                for (Call errorCall : userModel.errorCalls.get(appId)) {
                    if (errorCall == call) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Under the lock: drop any error copies with the same storage key, append to the chosen
     * model's queue for call.appId, refresh that app's progress notification and wake the worker.
     * With isUser true and no user model nothing is queued; the error copies are still removed and
     * the notification refreshed.
     */
    public void addCall(Context context, Call call, boolean isUser) {
        synchronized (CallStack.lock) {
            // the call stack may not be started yet
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // remove error call to prevent duplicates
            removeErrorCallByKey(call.getStorageKey());

            if (isUser) {
                if (userModel != null) {
                    putCall(userModel.calls, call);
                }
            } else {
                putCall(globalModel.calls, call);
            }

            showNotification(context, call.appId, false);
            CallStack.lock.notifyAll();
        }
    }

    /**
     * Creates the per-app list on first use; the worker always takes index 0, so calls for an app
     * run in the order they were added.
     */
    private void putCall(Map<String, List<Call>> calls, Call call) {
        if (!calls.containsKey(call.appId)) {
            calls.put(call.appId, new ArrayList<>());
        }

        calls.get(call.appId).add(call);
    }

    /**
     * A null or blank appId empties the queues and error lists of every app in both models;
     * otherwise only that app's entries go. Nothing is saved and no notification changes here.
     */
    public void clearCalls(String appId) {
        synchronized (CallStack.lock) {
            if (userModel != null) {
                clearModelCalls(userModel, appId);
            }

            clearModelCalls(globalModel, appId);
        }
    }

    private void clearModelCalls(CallStackModel model, String appId) {
        if (appId == null || appId.trim().equals("")) {
            model.calls.clear();
            model.errorCalls.clear();
        } else {
            model.calls.remove(appId);
            model.errorCalls.remove(appId);
        }
    }

    /**
     * As a side effect, empty error lists are created for appId in both models. The returned list
     * is new, user errors first then global ones, but holds the same Call objects.
     */
    public List<Call> getErrorCalls(String appId) {
        List<Call> list = new ArrayList<>();
        if (userModel != null) {
            if (!userModel.errorCalls.containsKey(appId)) {
                userModel.errorCalls.put(appId, new ArrayList<Call>());
            }
            list.addAll(userModel.errorCalls.get(appId));
        }
        if (!globalModel.errorCalls.containsKey(appId)) {
            globalModel.errorCalls.put(appId, new ArrayList<Call>());
        }
        list.addAll(globalModel.errorCalls.get(appId));

        return list;
    }

    /**
     * Result order is user errors, global errors, user queue, global queue, each filtered by
     * collectSaveFormCalls.
     */
    public List<SaveFormCall> findSaveFormCalls(String appId, String userId, String formId, String parentUuid,
                                                String xpathLink) {
        synchronized (CallStack.lock) {
            List<SaveFormCall> list = new ArrayList<>();
            if (userModel != null) {
                list.addAll(collectSaveFormCalls(userModel.errorCalls, appId, userId, formId, parentUuid, xpathLink));
            }
            list.addAll(collectSaveFormCalls(globalModel.errorCalls, appId, userId, formId, parentUuid, xpathLink));
            if (userModel != null) {
                list.addAll(collectSaveFormCalls(userModel.calls, appId, userId, formId, parentUuid, xpathLink));
            }
            list.addAll(collectSaveFormCalls(globalModel.calls, appId, userId, formId, parentUuid, xpathLink));

            return list;
        }
    }

    /**
     * Only SaveFormCalls of this app with the same formId match. A null userId accepts any user,
     * otherwise the call's userId must be equal; the parent filter applies only when both
     * parentUuid and xpathLink are given. Example: userId null, parentUuid "p", xpathLink null
     * returns every SaveFormCall for that form, whatever its parent.
     */
    private List<SaveFormCall> collectSaveFormCalls(Map<String, List<Call>> map, String appId, String userId,
                                                    String formId, String parentUuid,
                                                    String xpathLink) {
        List<SaveFormCall> list = new ArrayList<>();

        if (map.containsKey(appId)) {
            for (Call call : map.get(appId)) {
                if (call instanceof SaveFormCall) {
                    SaveFormCall saveFormCall = (SaveFormCall) call;

                    if (saveFormCall.formId.equals(formId)) {
                        if (userId == null || (saveFormCall.userId != null && saveFormCall.userId.equals(userId))) {
                            if (parentUuid != null && xpathLink != null) {
                                if (parentUuid.equals(saveFormCall.parentUuid) &&
                                    xpathLink.equals(saveFormCall.getXPathLink())) {
                                    list.add(saveFormCall);
                                }
                            } else {
                                list.add(saveFormCall);
                            }
                        }
                    }
                }
            }
        }

        return list;
    }

    /**
     * Looks only at queued calls, not error lists, so the recover methods re-add a call that is
     * only in an error list, and addCall then removes that error copy.
     */
    public boolean containsStorageKey(String storageKey) {
        synchronized (CallStack.lock) {
            if (userModel != null) {
                for (String appId : userModel.calls.keySet()) {
                    for (Call call : userModel.calls.get(appId)) {
                        if (call.getStorageKey().equals(storageKey)) {
                            return true;
                        }
                    }
                }
            }
            for (String appId : globalModel.calls.keySet()) {
                for (Call call : globalModel.calls.get(appId)) {
                    if (call.getStorageKey().equals(storageKey)) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Searches the queued and the error calls, of the user model first, then of the global model.
     */
    public Call findCallByKey(String storageKey) {
        synchronized (CallStack.lock) {
            if (userModel != null) {
                for (String appId : userModel.calls.keySet()) {
                    for (Call call : userModel.calls.get(appId)) {
                        if (call.getStorageKey().equals(storageKey)) {
                            return call;
                        }
                    }
                }
            }

            if (userModel != null)
            for (String appId : userModel.errorCalls.keySet()) {
                for (Call call : userModel.errorCalls.get(appId)) {
                    if (call.getStorageKey().equals(storageKey)) {
                        return call;
                    }
                }
            }

            // Global queues are checked before global error lists, so a key in both returns the
            // queued call; the first match wins.
            for (Map<String, List<Call>> map : Arrays.asList(globalModel.calls, globalModel.errorCalls))
                for (List<Call> list : map.values())
                    for (Call call : list)
                        if (call.getStorageKey().equals(storageKey))
                            return call;

            return null;
        }
    }

    /**
     * Removes every error call with this key from both models, whatever app it is filed under.
     */
    public void removeErrorCallByKey(String storageKey) {
        synchronized (CallStack.lock) {
            if (userModel != null) {
                removeErrorCallsFromMap(userModel.errorCalls, storageKey);
            }
            removeErrorCallsFromMap(globalModel.errorCalls, storageKey);
        }
    }

    private void removeErrorCallsFromMap(Map<String, List<Call>> map, String storageKey) {
        // The empty-list check runs for each app in the map, so an app whose error list was
        // already empty also has its error notification cancelled.
        for (String appId : map.keySet()) {
            List<Call> list = map.get(appId);
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getStorageKey().equals(storageKey)) {
                    // Stepping i back keeps the index on the element that shifted into slot i.
                    // Example: [A, A, B] with key A: i=0 removes the first A giving [A, B], i
                    // returns to 0 and the next A goes, leaving [B].
                    list.remove(i--);
                }
            }

            if (list.size() == 0) {
                // Error notifications use the negated app id as their notification id (see
                // showErrorNotification), so an app with no error calls left has its error
                // notification cancelled here. The app id must parse as an integer; nothing is
                // cancelled while no context has given a notificationManager.
                if (notificationManager != null)
                    notificationManager.cancel(Integer.parseInt(appId) * -1);
            }
        }
    }

    /**
     * No notify is needed here, since setting a key can only hold a queue back, never free one.
     */
    public void setActiveFormKey(String storageKey) {
        synchronized (CallStack.lock) {
            this.activeFormKey = storageKey;
        }
    }

    /**
     * Notifies so a worker waiting only because the head call was the active form can run it now.
     */
    public void clearActiveFormKey() {
        if (activeFormKey != null) {
            synchronized (CallStack.lock) {
                activeFormKey = null;
                CallStack.lock.notifyAll();
            }
        }
    }

    @SuppressWarnings("unchecked")
    public int recoverCalls(Context context, String appId, List<String> formIds) {
        int count = 0;

        CouchbaseManager manager = CouchbaseManager.getInstance();
        if (manager == null) {
            return count;
        }

        try {
            Map<String, Map<String, Object>> formDefinitions = new HashMap<>();
            for (Map<String, Object> properties : manager.getAllCallStackFormInstances()) {
                if (properties != null) {
                    String formId = (String) properties.get("form_id");
                    if (formIds.contains(formId)) {
                        String uuid = (String) properties.get("uuid");
                        if (!containsStorageKey(uuid + "_callstack")) {
                            SaveFormCall call = new SaveFormCall();
                            call.appId = appId;
                            call.userId = (String) properties.get("user_id");
                            if (call.userId == null) {
                                // A missing user_id is stored as "-1", which the check below
                                // treats as anonymous.
                                call.userId = "-1";
                            }
                            call.date = AppUtils.parseUtcIso((String) properties.get("modified_date"));
                            call.formId = formId;
                            call.formName = "Unknown"; // can't be recovered
                            call.itemId = "-1";
                            call.uuid = uuid;
                            if (properties.containsKey("parent")) {
                                // The parent value has the form
                                // parentUuid/sectionId-sectionIndex-fieldId; for example
                                // "abc/s1-0-f2" gives parentUuid "abc", section "s1", index "0"
                                // and field "f2".
                                String[] parentValues = ((String) properties.get("parent")).split("/");
                                String[] linkValues = parentValues[1].split("-");
                                call.parentUuid = parentValues[0];
                                call.parentSectionId = linkValues[0];
                                call.parentSectionIndex = linkValues[1];
                                call.parentFieldId = linkValues[2];
                            }

                            // Definitions are read at most once per form within this call; a
                            // missing definition is not cached, so it is looked up again for the
                            // next instance.
                            Map<String, Object> form;
                            if (formDefinitions.containsKey(formId)) {
                                form = formDefinitions.get(formId);
                            } else {
                                form = manager.getDocument(DocumentKeys.formKey(formId));
                                if (form != null) {
                                    formDefinitions.put(formId, form);
                                }
                            }

                            if (call.userId.equals("-1") || //if it's anonymous always recover it
                                (form != null && FormManager.readAllowUnsafeSync(form))) {
                                getInstance().addCall(context, call, false);
                                count++;
                            } else {
                                // if the unsafe flag is false, only move this form into the normal call stack if the
                                // user is actually logged in and it's his form
                                if (DataManager.isUserLoggedIn() &&
                                    DataManager.getUserId().equals(call.userId)) {
                                    getInstance().addCall(context, call, true);
                                    count++;
                                }
                            }

                            count += recoverFileCalls(context, appId, properties);
                        }
                    }
                }
            }

            // Only for this one app id, and only with network, the server's list of missing files
            // is checked as well.
            if (appId.equals("5813") && DataManager.isNetworkAvailable(context)) {
                count += recoverMissingFiles(context);
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            ErrorReporter.logException(e);
        }

        if (count > 0) {
            save();
            ErrorReporter.logException(new Exception(String.format("%d callstack elements recovered", count)));
        }

        return count;
    }

    /**
     * A response with error code -1, the value treated as success elsewhere in this class, carries
     * a missingFiles array. Each entry whose jpg is already cached locally at its asset path
     * becomes a global SaveFileCall unless one with the same storage key is queued. A
     * JSONException stops the loop, but calls added before it stay queued.
     */
    private int recoverMissingFiles(Context context) {
        int count = 0;

        try {
            CacheEntry response = DataManager.fetchMissingFiles();
            if (ResponseHelper.getErrorCode(response) == -1) {
                JSONArray missingFilesArray = response.body.getJSONObject("resultSet").getJSONArray("missingFiles");
                for (int i = 0; i < missingFilesArray.length(); i++) {
                    JSONObject missingFile = missingFilesArray.getJSONObject(i);
                    String filepath = CacheManager.getAssetPath(missingFile.getString("instanceUuid"),
                                                                missingFile.getString("fileUuid"), "jpg");

                    String filename = missingFile.getString("fileUuid") + ".jpg";
                    if (CacheManager.contains(filepath)) {
                        SaveFileCall call = new SaveFileCall();
                        call.date = AppUtils.parseUtcIso(missingFile.getString("modified_date"));
                        call.appId = "5813";
                        call.formId = "";
                        call.formUuid = missingFile.getString("instanceUuid");
                        call.uuid = missingFile.getString("fileUuid");
                        call.filename = filename;
                        call.formSectionId = missingFile.getString("form_section_id");
                        call.formSectionIndex = missingFile.getString("form_section_index");
                        call.formFieldId = missingFile.getString("form_field_id");

                        // add it only if the call is not already present in the call stack
                        CallStack callStack = CallStack.getInstance();
                        if (!callStack.containsStorageKey(call.getStorageKey())) {
                            callStack.addCall(context, call, false);
                            count++;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorReporter.logException(e);
        } catch (CacheException e) {
            e.printStackTrace();
        }

        return count;
    }

    @SuppressWarnings("unchecked")
    private int recoverFileCalls(Context context, String appId, Map<String, Object> properties) {
        int count = 0;

        List<Map<String, Object>> sectionInstances =
                (List<Map<String, Object>>) properties.get("sectionInstances");
        for (int i = 0; i < sectionInstances.size(); i++) {
            Map<String, Object> sectionInstance = sectionInstances.get(i);
            List<Map<String, Object>> fieldInstances =
                    (List<Map<String, Object>>) sectionInstance.get("fieldInstances");
            for (int j = 0; j < fieldInstances.size(); j++) {
                Map<String, Object> fieldInstance = fieldInstances.get(j);
                List<Map<String, Object>> valueInstances =
                        (List<Map<String, Object>>) fieldInstance.get("valueInstances");
                for (int k = 0; k < valueInstances.size(); k++) {
                    Map<String, Object> valueInstance = valueInstances.get(k);
                    if (valueInstance.containsKey("filename")) {
                        SaveFileCall call = new SaveFileCall();
                        call.date = AppUtils.parseUtcIso((String) properties.get("modified_date"));
                        call.appId = appId;
                        call.formId = (String) properties.get("form_id");
                        call.formUuid = (String) properties.get("uuid");
                        call.uuid = (String) valueInstance.get("value");
                        call.filename = (String) valueInstance.get("filename");
                        call.userId = (String) properties.get("user_id");
                        call.formSectionId = (String) sectionInstance.get("form_section_id");
                        call.formSectionIndex = String.valueOf(i);
                        call.formFieldId = (String) fieldInstance.get("form_field_id");

                        if (!getInstance().containsStorageKey(call.getStorageKey())) {
                            getInstance().addCall(context, call, false);
                            count++;
                        }
                    }
                }
            }
        }

        return count;
    }

    /**
     * Posts one progress notification per app with queued calls in either model. processedAppIds
     * stops an app seen in the user loop from being posted again in the global loop; an app whose
     * user list is empty is still shown when its global list is not.
     */
    private void updateNotifications(Context context) {
        List<String> processedAppIds = new ArrayList<>();
        if (userModel != null) {
            for (String appId : userModel.calls.keySet()) {
                if (userModel.calls.get(appId).size() > 0 || (globalModel.calls.containsKey(appId) &&
                                                              globalModel.calls.get(appId).size() > 0)) {
                    showNotification(context, appId, true);
                    processedAppIds.add(appId);
                }
            }
        }
        for (String appId : globalModel.calls.keySet()) {
            if (!processedAppIds.contains(appId) &&
                globalModel.calls.get(appId).size() > 0) {
                showNotification(context, appId, true);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void showNotification(Context context, String appId, boolean isStartup) {
        NotificationCompat.Builder notificationBuilder =
                NotificationHelper.createNotificationBuilder(context, appId);
        String contentText;

        int size = 0;
        if (globalModel.calls.containsKey(appId)) {
            size = globalModel.calls.get(appId).size();
        }
        if (userModel != null && userModel.calls.containsKey(appId)) {
            size += userModel.calls.get(appId).size();
        }

        if (size == 0) {
            contentText = context.getString(R.string.form_notification_complete);
        } else if (isStartup) {
            contentText = context.getResources().getQuantityString(R.plurals.form_notification,
                                                                   size, size);
        } else {
            contentText = context.getResources().getQuantityString(R.plurals.form_notification,
                                                                   size, size);
        }

        notificationBuilder.setOngoing(size > 0);
        notificationBuilder.setAutoCancel(size == 0);
        notificationBuilder.setContentText(contentText);
        if (isStartup) {
            notificationBuilder.setTicker(contentText);
            notificationBuilder.setOnlyAlertOnce(false);
        } else {
            notificationBuilder.setTicker(null);
            notificationBuilder.setOnlyAlertOnce(true);
        }

        // sets the standalone icon
        if (AppGlobals.packageSettings.type == PackageType.Standalone) {
            notificationBuilder.setSmallIcon(R.drawable.app_icon);
        } else {
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_default);
        }

        // sets the app icon
        Bitmap bitmap = AppCatalog.getAppIcon(context, appId);
        notificationBuilder.setLargeIcon(bitmap);

        int id = Integer.parseInt(appId);
        notificationManager.notify(id, notificationBuilder.build());
    }

    @SuppressWarnings("deprecation")
    private void showErrorNotification(Context context, String appId, Call call, boolean isUser) {
        NotificationCompat.Builder notificationBuilder =
                NotificationHelper.createNotificationBuilder(context, appId);

        // prepare
        if (userModel != null && !userModel.errorCalls.containsKey(appId)) {
            userModel.errorCalls.put(appId, new ArrayList<Call>());
        }
        if (!globalModel.errorCalls.containsKey(appId)) {
            globalModel.errorCalls.put(appId, new ArrayList<Call>());
        }
        removeErrorCallByKey(call.getStorageKey());
        if (call.state != Call.CallState.CONFLICTED) {
            call.state = Call.CallState.ERROR;
        }
        if (isUser && userModel != null) {
            userModel.errorCalls.get(appId).add(call);
        } else {
            globalModel.errorCalls.get(appId).add(call);
        }

        // total number of error calls for this app in both models
        int size = globalModel.errorCalls.get(appId).size();
        if (userModel != null) {
            size += userModel.errorCalls.get(appId).size();
        }

        String contentText = context.getResources().getQuantityString(R.plurals.form_notification_error,
                                                                      size, size);

        notificationBuilder.setOngoing(false);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentText(contentText);
        notificationBuilder.setTicker(contentText);
        notificationBuilder.setOnlyAlertOnce(false);

        // sets the standalone icon
        if (AppGlobals.packageSettings.type == PackageType.Standalone) {
            notificationBuilder.setSmallIcon(R.drawable.app_icon);
        } else {
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_default);
        }

        // sets the app icon
        Bitmap bitmap = AppCatalog.getAppIcon(context, appId);
        notificationBuilder.setLargeIcon(bitmap);

        int id = Integer.parseInt(appId) * -1;
        notificationManager.notify(id, notificationBuilder.build());
    }

    /**
     * The per-app list is created on first use; "all" may be passed to hear about every app.
     */
    public void addListener(String appId, Listener listener) {
        if (!listeners.containsKey(appId)) {
            listeners.put(appId, new CopyOnWriteArrayList<CallStack.Listener>());
        }

        listeners.get(appId).add(listener);
    }

    /**
     * An empty list is created when none exists, so the remove below always has a list to act on.
     */
    public void removeListener(String appId, Listener listener) {
        if (!listeners.containsKey(appId)) {
            listeners.put(appId, new CopyOnWriteArrayList<CallStack.Listener>());
        }

        listeners.get(appId).remove(listener);
    }

    /**
     * Keeps the context passed to start for network checks, notifications and the connectivity
     * receiver.
     */
    private class Worker extends Thread {
        private boolean receiverRegistered = false;
        private Context context;
        private NetworkResumeReceiver connectivityReceiver;

        public Worker(Context context) {
            this.context = context;
            connectivityReceiver = new NetworkResumeReceiver();
        }

        @Override
        public void run() {
            Log.d("CallStack", "worker started");

            while (!isInterrupted()) {
                while (canProcessCalls() && DataManager.isNetworkAvailable(context)) {
                    if (userModel != null && DataManager.isUserLoggedIn()) {
                        processCalls(userModel.calls, true);
                    }
                    processCalls(globalModel.calls, false);
                }

                waitForChange();
            }

            Log.d("CallStack", "worker stopped");
        }

        /**
         * App ids are copied under the lock, so other threads can add apps during the pass; those
         * are picked up by the next pass of run's inner loop.
         */
        private void processCalls(Map<String, List<Call>> calls, boolean isUser) {
            List<String> appIds;
            synchronized (CallStack.lock) {
                appIds = new ArrayList<>(calls.keySet());
            }
            for (String appId : appIds) {
                processQueue(appId, calls, isUser);
            }
        }

        /**
         * Runs the head call of one app's queue repeatedly. The call executes outside the lock so
         * other threads can keep queuing. Code -1 marks it DONE; any other code or a parse,
         * protocol or missing-file cause moves it to the error lists; any other CacheException
         * cause leaves it at the head to be tried again. Listeners hear about every attempt, while
         * save runs only when the queue changed.
         */
        private void processQueue(String appId, Map<String, List<Call>> calls, boolean isUser) {
            List<Call> queue = calls.get(appId);
            // The identity check stops the loop once the app's list was removed or replaced in the
            // map, for example by clearCalls, so a detached list is not drained.
            while (queue != null && calls.get(appId) == queue && queue.size() > 0 &&
                   DataManager.isNetworkAvailable(context) && !isFirstCallActive(calls, appId)) {
                Call call;
                synchronized (CallStack.lock) {
                    call = queue.get(0);
                }

                boolean notify = false;
                Log.d("CallStack", "call: " + call.getClass()
                                                  .toString());
                try {
                    CacheEntry response = call.execute();

                    synchronized (CallStack.lock) {
                        // Removed by object rather than index 0, since the list may have changed
                        // while the call executed.
                        queue.remove(call);

                        int errorCode = ResponseHelper.getErrorCode(response);
                        if (errorCode == -1) {
                            Log.d("CallStack", "call succeeded: " + call.getClass()
                                                                        .toString());
                            call.state = Call.CallState.DONE;
                        } else {
                            Log.d("CallStack", "call failed: " + call.getClass()
                                                                     .toString());

                            // Error code 107 marks the call CONFLICTED, a state
                            // showErrorNotification keeps instead of ERROR.
                            if (errorCode == 107) {
                                call.state = Call.CallState.CONFLICTED;
                            }

                            call.error = context.getString(R.string.form_call_error,
                                                           ResponseHelper.getErrorMessage(
                                                                   context, errorCode));
                            showErrorNotification(context, appId, call, isUser);
                        }
                        showNotification(context, appId, false);
                        notify = true;
                    }
                } catch (CacheException e) {
                    // These causes mean trying again would not help, so the call moves to the
                    // error lists; any other cause leaves it queued.
                    Throwable cause = e.getCause();
                    if (cause instanceof JSONException ||
                        cause instanceof JsonParseException ||
                        cause instanceof JsonMappingException ||
                        cause instanceof ClientProtocolException ||
                        cause instanceof FileNotFoundException) {
                        synchronized (CallStack.lock) {
                            Log.d("CallStack", "call failed: " + cause.getMessage());

                            queue.remove(call);

                            call.error = e.getCause()
                                          .getMessage();
                            showErrorNotification(context, appId, call, isUser);
                            showNotification(context, appId, false);
                            notify = true;
                        }
                    } else {
                        Log.d("CallStack", "call delayed: " + cause);
                    }
                } finally {
                    // Runs after every attempt, including delayed ones, on the worker thread;
                    // listeners for the app come first, then those under "all".
                    if (listeners.containsKey(appId)) {
                        for (CallStack.Listener listener : listeners.get(appId)) {
                            listener.onChanged();
                        }
                    }
                    if (listeners.containsKey("all")) {
                        for (CallStack.Listener listener : listeners.get("all")) {
                            listener.onChanged();
                        }
                    }

                    if (notify) {
                        save();
                    }
                }
            }
        }

        /**
         * The connectivity receiver is registered only when calls are ready, which means the
         * worker would be waiting for the network; it is unregistered once the wait ends.
         * Notifications are refreshed before each wait.
         */
        private void waitForChange() {
            try {
                Log.d("CallStack", "worker waiting");

                synchronized (CallStack.lock) {
                    if (canProcessCalls()) {
                        context.registerReceiver(connectivityReceiver,
                                                 new IntentFilter(
                                                         "android.net.conn.CONNECTIVITY_CHANGE"));
                        receiverRegistered = true;
                    }

                    updateNotifications(context);
                    // Waiting on the shared lock releases it, so addCall, wakeWorker and
                    // clearActiveFormKey can notify the worker. A call queued after the run loop
                    // looked has notified already, so the worker only waits when none is ready.
                    if (!canProcessCalls() || !DataManager.isNetworkAvailable(context)) {
                        CallStack.lock.wait();
                    }

                    if (receiverRegistered) {
                        context.unregisterReceiver(connectivityReceiver);
                        receiverRegistered = false;
                    }
                }

                Log.d("CallStack", "worker resumed");
            } catch (InterruptedException e) {
                // Restores the interrupt flag that wait cleared, so run's isInterrupted check ends
                // the loop.
                interrupt();
                if (receiverRegistered) {
                    context.unregisterReceiver(connectivityReceiver);
                    receiverRegistered = false;
                }

                Log.d("CallStack", "worker interrupted");
            }
        }

        /**
         * Only a SaveFormCall at the head can be held; other call types never are. A null
         * activeFormKey never matches, since equals with null is false.
         */
        private boolean isFirstCallActive(Map<String, List<Call>> calls, String appId) {
            List<Call> queue = calls.get(appId);
            if (queue != null && queue.size() > 0) {
                Call call = queue.get(0);
                if (call instanceof SaveFormCall) {
                    return ((SaveFormCall) call).getStorageKey()
                                                .equals(activeFormKey);
                }
            }

            return false;
        }

        /**
         * Same order as run: the user queues count only while a user is logged in, and the global
         * queues are checked if they had nothing ready.
         */
        private boolean canProcessCalls() {
            boolean canProcess = false;
            if (userModel != null && DataManager.isUserLoggedIn()) {
                canProcess = hasReadyCalls(userModel.calls);
            }

            if (!canProcess) {
                canProcess = hasReadyCalls(globalModel.calls);
            }

            return canProcess;
        }

        /**
         * True when some app has a non-empty queue whose head is not the active form. Example: an
         * app with queue [active form, X] is not ready, even though X waits behind the head.
         */
        private boolean hasReadyCalls(Map<String, List<Call>> calls) {
            boolean canProcess = false;
            synchronized (CallStack.lock) {
                for (String appId : calls.keySet()) {
                    int size = calls.get(appId)
                                    .size();
                    boolean active = isFirstCallActive(calls, appId);
                    if (size > 0 && !active) {
                        canProcess = true;
                        break;
                    }
                }
            }

            return canProcess;
        }
    }

    /**
     * onChanged is called on the worker thread after each attempt for the listener's app, or for
     * any app under "all".
     */
    public interface Listener {
        void onChanged();
    }

}
