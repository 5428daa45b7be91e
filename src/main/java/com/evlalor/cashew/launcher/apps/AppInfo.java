/*
 * Holds one app's metadata parsed from a JSON object, including its nested list of users, and
 * orders apps for display. Parsing fills the public fields in place, and only "app_id" is
 * required. Sorting goes through compareTo. That method reads the static sortMode shared by every
 * instance, so changing it changes the order of all later sorts.
 */
package com.evlalor.cashew.launcher.apps;

import android.annotation.SuppressLint;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents single application data.
 */
public class AppInfo implements Comparable {
    /**
     * Shared sort selector: 1 orders by last connection, and any other value orders by title.
     */
    public static int sortMode = 0;
    public static int sortOrder = 1;

    public int appId = -1;
    public String icon = "";
    public String iconBig = "";
    public String title = "";
    /**
     * Null means the JSON had no "lastConnection" key. In sort mode 1, such apps go after apps
     * that have a connection time.
     */
    public Calendar lastConnection = null;
    public String description = "";
    public String ownerName = "";
    public String ownerEmail = "";
    public String tagline = "";
    public boolean admin = false;
    public boolean owner = false;
    public boolean allowRemove = false;
    public List<AppUser> users = new ArrayList<AppUser>();

    public AppInfo() {
    }

    public AppInfo(JSONObject jsonObject) throws JSONException {
        this();
        parseJson(jsonObject);
    }

    /**
     * Scans the list in order and returns the first user with this id, or null when none matches.
     */
    public AppUser getUserById(final int userId) {
        for (final AppUser user : users) {
            if (user.userId == userId) {
                return user;
            }
        }
        return null;
    }

    /**
     * The value is in milliseconds since the epoch and is stored as a calendar in the default time
     * zone.
     */
    public void setLastConnection(long value) {
        Calendar connection = GregorianCalendar.getInstance();
        connection.setTimeInMillis(value);
        this.lastConnection = connection;
    }

    public void parseJson(JSONObject jsonObject) throws JSONException {
        if (jsonObject != null) {
            // Setting the field to null when the key is absent stops an earlier value from
            // surviving a re-parse.
            if (jsonObject.has("lastConnection")) {
                setLastConnection(jsonObject.getLong("lastConnection"));
            } else {
                this.lastConnection = null;
            }

            // getInt throws JSONException when "app_id" is missing, which aborts the parse. The
            // opt calls below fall back to "" or 0 instead.
            this.appId = jsonObject.getInt("app_id");
            this.icon = jsonObject.optString("icon");
            this.iconBig = jsonObject.optString("icon_big");
            this.title = jsonObject.optString("title");
            this.description = jsonObject.optString("description");
            this.ownerName = jsonObject.optString("owner_fullname");
            this.ownerEmail = jsonObject.optString("owner_email");
            this.tagline = jsonObject.optString("tagline");
            // The JSON holds flags as integers. Only 1 gives true, so a missing key or 0 gives
            // false.
            this.admin = jsonObject.optInt("is_admin") == 1;
            this.owner = jsonObject.optInt("is_owner") == 1;
            this.allowRemove = jsonObject.optInt("allow_remove") == 1;

            if (jsonObject.has("users")) {
                final JSONArray array = jsonObject.getJSONArray("users");
                final int size = array.length();
                for (int i = 0; i < size; i++) {
                    users.add(new AppUser(array.getJSONObject(i)));
                }
            }
        }
    }

    /**
     * Two apps are equal when their ids match.
     *
     * @param o Object to be compared
     * @return Objects are equals or not
     */
    @Override
    public boolean equals(final Object o) {
        return o instanceof AppInfo && this.appId == ((AppInfo) o).appId;
    }

    @Override
    public int compareTo(Object o) {
        return compareForSort((AppInfo) o);
    }

    /**
     * toLowerCase below uses the device's default locale; the annotation only silences the lint
     * warning about that.
     */
    @SuppressLint("DefaultLocale")
    public int compareForSort(AppInfo rhs) {

        int result;

        // mode 1 sorts by last connection, newest first
        if (sortMode == 1) {
            // Example in mode 1: this app connected at 2000 ms and rhs at 1000 ms. compareTo gives
            // 1, negated to -1, so the newer app sorts first. Apps with no connection time go
            // last, and equal times fall back to comparing lowercase titles.
            if (this.lastConnection == null && rhs.lastConnection == null) {
                result = this.title.toLowerCase().compareTo(rhs.title.toLowerCase());
            } else if (this.lastConnection != null) {
                if (rhs.lastConnection == null) {
                    result = -1;
                } else {
                    result = this.lastConnection.compareTo(rhs.lastConnection) * -1;
                    if (result == 0) {
                        result = this.title.toLowerCase().compareTo(rhs.title.toLowerCase());
                    }
                }
            } else {
                result = 1;
            }
        } else {
            // PRIMARY strength usually ignores case and accents, so "Eclair" and "éclair" compare
            // as equal under the default-locale collator.
            final Collator collator = Collator.getInstance();
            collator.setStrength(Collator.PRIMARY);
            result = collator.compare(this.title, rhs.title);
        }

        return result;
    }
}
