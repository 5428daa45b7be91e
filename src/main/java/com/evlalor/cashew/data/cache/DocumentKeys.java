/*
 * Builds the string document ids used in the cache database. The per-user keys embed the logged-in
 * user's id, or "anonymous" when nobody is logged in.
 */
package com.evlalor.cashew.data.cache;

import com.evlalor.cashew.data.DataManager;

public class DocumentKeys {

    /**
     * CouchbaseManager's "form_" id range in removeUnusedViews and its purges in importFormData
     * both rely on this prefix.
     */
    public static String formKey(final String formUUID) {
        return String.format("form_%s", formUUID);
    }

    public static String formBackupKey(final String formUUID) {
        return String.format("form_%s_instance_backup", formUUID);
    }

    public static String callstackKey() {
        // The result changes with the login state, so an entry written while anonymous is found
        // after login only through anonymousCallstackKey.
        return String.format("callstack_%s", DataManager.isLoggedIn() ? DataManager.getUserId() : "anonymous");
    }

    public static String anonymousCallstackKey() {
        return String.format("callstack_%s", "anonymous");
    }

    public static String notificationsKey() {
        return String.format("notifications_%s", DataManager.isLoggedIn() ? DataManager.getUserId() : "anonymous");
    }

    public static String beaconsIntervalKey() {
        return String.format("beaconsInterval_%s", DataManager.isLoggedIn() ? DataManager.getUserId() : "anonymous");
    }

    public static String monitoredBeaconsKey() {
        return String.format("monitoredBeacons_%s", DataManager.isLoggedIn() ? DataManager.getUserId() : "anonymous");
    }

}
