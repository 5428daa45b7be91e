/*
 * Keeps the list of received notifications and stores it as one document in the local Couchbase
 * Lite database. Loading turns the document's property map into JSON with Jackson, then into a
 * model with Gson; saving follows the same path in reverse. A static lock lets only one load or
 * save run at a time. The list methods work on the loaded copy and reach storage only through
 * serialize.
 */
package com.evlalor.cashew.notifications;

import com.couchbase.lite.CouchbaseLiteException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.crash.reporting.ErrorReporter;
import com.evlalor.cashew.data.cache.CouchbaseManager;
import com.evlalor.cashew.data.cache.DocumentKeys;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class NotificationsModel {

    private static final String TAG = "Notifications";

    /**
     * Shared by deserialize and serialize, so within this process a load never overlaps a save of
     * the same document.
     */
    private static Object lock = new Object();

    /**
     * Returns an empty model when no document exists yet. Returns null when the database manager
     * is unavailable, the JSON is empty, Gson yields nothing or rejects the syntax, or the
     * conversion throws IOException. Each failure is reported.
     */
    public static NotificationsModel deserialize() {
        synchronized (lock) {
            NotificationsModel model = null;

            try {
                CouchbaseManager manager = CouchbaseManager.getInstance();
                if (manager == null) {
                    return null;
                }
                Map<String, Object> properties = manager.getDocument(DocumentKeys.notificationsKey());
                if (properties == null) {
                    model = new NotificationsModel();
                } else {
                    // The map is written out as a JSON string because the store returns a map
                    // while Gson reads text.
                    String json = new org.codehaus.jackson.map.ObjectMapper().writeValueAsString(properties);
                    if (json == null || json.trim().equals("")) {

                        Exception exception = new Exception("Error while deserializing notifications, json: " + json);
                        ErrorReporter.logException(exception);

                        return null;
                    }

                    try {
                        model = new GsonBuilder().create().fromJson(json, NotificationsModel.class);

                        if (model == null) {
                            Exception exception = new Exception("Error while deserializing notifications, json: " + json);
                            ErrorReporter.logException(exception);

                            return null;
                        }

                    } catch (JsonSyntaxException ex) {
                        ex.printStackTrace();
                        ErrorReporter.log(5,TAG,"Error while deserializing notifications, json: " + json);
                        ErrorReporter.logException(ex);
                        return null;
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                ErrorReporter.logException(ex);
                ErrorReporter.log(5,TAG,"Error while deserializing notifications");
               return null;
            }

            return model;
        }
    }

    public void addNotification(NotificationData notification) {
        // Inserting at the front keeps the list ordered from newest to oldest.
        notificationDatas.add(0, notification);
    }

    public void removeNotification(int notificationId) {
        // Removes only the first match. The break also ends the for-each at once, since continuing
        // an ArrayList iteration after remove can throw ConcurrentModificationException.
        for (NotificationData data : notificationDatas) {
            if (data.id == notificationId) {
                notificationDatas.remove(data);
                break;
            }
        }
    }

    /**
     * Inserting each match at index 0 reverses the stored order, so the result runs oldest first.
     * Example: stored [C, B, A] with C newest and B already shown gives [A, C].
     */
    public List<NotificationData> getNewNotifications() {
        List<NotificationData> newNotifications = new ArrayList<NotificationData>();
        for (NotificationData data : notificationDatas) {
            if (!data.shown) {
                newNotifications.add(0, data);
            }
        }
        return newNotifications;
    }

    public List<NotificationData> getNotifications() {
        // Returns the live list, so changes made through it alter this model and are saved by the
        // next serialize.
        return notificationDatas;
    }

    public List<NotificationData> getNotificationsByApp(String appId) {
        List<NotificationData> appNotifications = new ArrayList<NotificationData>();
        for (NotificationData data : notificationDatas) {
            if (data.appId.equals(appId)) {
                appNotifications.add(data);
            }
        }
        return appNotifications;
    }


    public void serialize() {
        synchronized (lock) {
            // serializeNulls writes null fields as explicit entries. Gson stores the private list
            // under its field name, so renaming that field would stop existing documents from
            // loading into it; static fields are skipped.
            Gson gson = new GsonBuilder().serializeNulls().create();
            String json = gson.toJson(this);

            if (json == null || json.trim().equals("")) {
                Exception exception = new Exception(String.format("failed to serialize notifications with %d elements, json: %s", notificationDatas.size(), json));
                ErrorReporter.logException(exception);
            } else {
                try {
                    org.codehaus.jackson.map.ObjectMapper mapper = new org.codehaus.jackson.map.ObjectMapper();
                    // Jackson parses the JSON back into a map because the store saves properties,
                    // not text.
                    Map<String, Object> properties = mapper.readValue(json, new TypeReference<HashMap<String, Object>>() {
                    });
                    CouchbaseManager.getInstance().saveDocument(DocumentKeys.notificationsKey(), properties);

                } catch (CouchbaseLiteException e) {
                            e.printStackTrace();
                            ErrorReporter.logException(e);
                    // Errors are reported but not rethrown, so the caller is not told that the
                    // save failed.
                    ErrorReporter.logException(new Exception(String.format("failed to serialize notifications with %d elements, json: %s", notificationDatas.size(), json)));
                } catch (IOException e) {
                            e.printStackTrace();
                            ErrorReporter.logException(e);
                    ErrorReporter.logException(new Exception(String.format("failed to serialize notifications with %d elements, json: %s", notificationDatas.size(), json)));

                }

            }
        }
    }


    private List<NotificationData> notificationDatas = new ArrayList<NotificationData>();

}
