/*
 * Holds one user of an app, filled from a JSON object in the same way AppInfo fills itself.
 * "user_id" is required, and a missing one throws JSONException; the other keys are optional.
 */
package com.evlalor.cashew.launcher.apps;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents app user data.
 */
public class AppUser  {
    public int userId = -1;
    public String fullName = "";
    public String email = "";
    public boolean admin = false;
    public boolean owner = false;

    public AppUser() {
    }

    public AppUser(JSONObject jsonObject) throws JSONException {
        this();
        parseJson(jsonObject);
    }

    public void parseJson(JSONObject jsonObject) throws JSONException {
        if (jsonObject != null) {
            this.userId = jsonObject.getInt("user_id");
            this.fullName = jsonObject.optString("fullname");
            this.email = jsonObject.optString("email");
            // Only the integer 1 sets a flag to true.
            this.admin = jsonObject.optInt("is_admin") == 1;
            this.owner = jsonObject.optInt("is_owner") == 1;
        }
    }
}
