/*
 * Parses one app's configuration from a web-service response of the form {"resultSet": {appKey:
 * {...}}} into flags, form id lists, per-tab JSON maps and beacon zones. load runs from the
 * constructor or on its own. An empty appKey marks the result as unusable, and isValid reports
 * this. The getters return what load stored, and registerCouchbaseViews reads the raw appJson, so
 * it needs a load that got at least that far.
 */
package com.evlalor.cashew.config;

import android.content.Context;
import android.util.Log;

import com.crash.reporting.ErrorReporter;
import com.evlalor.cashew.beacons.zone.ModalBeaconZone;
import com.evlalor.cashew.beacons.zone.MonitoredBeaconZone;
import com.evlalor.cashew.data.cache.CouchbaseManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {
    /**
     * The empty string is the "invalid" marker that load sets on every failure path and that
     * isValid checks.
     */
    private String appKey = "";
    private String appVersion = "";
    private String[] tabNames = null;
    private JSONObject appJson = null;
    private JSONObject tabsJson = null;

    private boolean portrait = false;
    private boolean offline = false;
    private boolean synchro = false;
    private boolean hasForms = false;
    private boolean hasLauncherDemoApps = false;

    /**
     * The launcher options default to enabled and are switched off only by an explicit value other
     * than 1 in the JSON.
     */
    private boolean createAccountEnabled = true;
    private boolean demoAppsEnabled = true;
    private boolean appDescEnabled = true;
    private boolean changeEmailEnabled = true;
    private boolean changePasswordEnabled = true;

    /**
     * Keyed by tab name; these stay null until load parses a tabs object.
     */
    private Hashtable<String, JSONObject> tabs;
    private Hashtable<String, JSONObject> navBars;
    private Hashtable<String, JSONObject> tabBars;

    private List<String> formIds;
    private List<String> inputFormIds;
    private List<String> datasourceFormIds;

    private JSONObject pins = null;
    private MonitoredBeaconZone beaconZone;
    private List<ModalBeaconZone> beaconTriggers = new ArrayList<>();


    public AppConfig() {
    }


    public AppConfig(JSONObject json) {
        // load values
        load(json);
    }


    public void load(JSONObject json) {
        // Only the first key of resultSet is used as the app key; an empty resultSet marks the
        // config invalid and stops before anything else is read.
        try {
            // get app key
            Iterator<String> resultKeys = json.getJSONObject("resultSet").keys();
            if (!resultKeys.hasNext()) {
                appKey = "";
                return;
            }
            appKey = resultKeys.next();

            // get app config
            appJson = json.getJSONObject("resultSet").getJSONObject(appKey);
            // A missing orientation or a value of 1 means portrait; any other value, such as 2,
            // means landscape.
            if (appJson.optInt("orientation", 1) == 1) {
                portrait = true;
            } else {
                portrait = false;
            }
            offline = (appJson.optInt("offline", 0) == 1);
            synchro = (appJson.optInt("synchro", 0) == 1);
            // This only records whether the key is present, while demoAppsEnabled below reads its
            // value. A value of 0 therefore still counts as present, and that alone skips tab
            // parsing further down.
            hasLauncherDemoApps         = appJson.has("launcher_demo_apps");

            createAccountEnabled        = appJson.optInt("launcher_create_account", 1) == 1;
            changeEmailEnabled          = appJson.optInt("launcher_change_email", 1) == 1;
            changePasswordEnabled       = appJson.optInt("launcher_change_password", 1) == 1;
            demoAppsEnabled             = appJson.optInt("launcher_demo_apps", 1) == 1;
            appDescEnabled              = appJson.optInt("launcher_app_desc", 1) == 1;

            // get form ids
            hasForms = appJson.has("form_ids") && (appJson.optJSONArray("form_ids").length() > 0);
            formIds = new ArrayList<String>();
            inputFormIds = new ArrayList<String>();
            datasourceFormIds = new ArrayList<String>();
            if (hasForms) {
                // forms
                JSONArray jsonForms = appJson.optJSONArray("form_ids");
                if (jsonForms != null) {
                    for (int i = 0; i < jsonForms.length(); i++) {
                        formIds.add(jsonForms.getString(i));
                    }
                }

                // inputs
                jsonForms = appJson.optJSONArray("input_form_ids");
                if (jsonForms != null) {
                    for (int i = 0; i < jsonForms.length(); i++) {
                        inputFormIds.add(jsonForms.getString(i));
                    }
                }

                // datasources
                jsonForms = appJson.optJSONArray("datasource_form_ids");
                if (jsonForms != null) {
                    for (int i = 0; i < jsonForms.length(); i++) {
                        datasourceFormIds.add(jsonForms.getString(i));
                    }
                }
            }

            // get services
            if (appJson.optJSONObject("services") != null) {
            }

            // app_version is required: if it is absent, getString throws, and the catch below
            // marks the whole config invalid.
            appVersion = appJson.getString("app_version");

            // Only the object under the first key of pins is kept; the rest are ignored.
            if (appJson.has("pins")) {
                JSONObject pinsJson = appJson.getJSONObject("pins");
                for (Iterator<String> iter = pinsJson.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    pins = pinsJson.getJSONObject(key);
                    break;
                }
            } else {
                pins = null;
            }

            // get beacons Zone
            if (appJson.has("beaconsZone")) {
                JSONObject beaconsJson = appJson.getJSONObject("beaconsZone");
                // The zone is named after the app's title, so a beaconsZone without a title fails
                // the whole load through the catch.
                beaconZone = new MonitoredBeaconZone(appKey, appJson.getString("title"), beaconsJson);
            }

            // Tabs are needed only when no launcher_demo_apps key exists; in that case a missing
            // or empty tabs object makes the config invalid.
            if (!hasLauncherDemoApps) {
                // get tabs
                tabsJson = appJson.optJSONObject("tabs");
                if (tabsJson == null) {
                    appKey = "";
                    return;
                }
                Iterator<?> keys = tabsJson.keys();
                if (!keys.hasNext()) {
                    appKey = "";
                } else {
                    // The array is sized by the tab count and filled at each tab's kTabIndex, so
                    // the indices set the order: three tabs with indices 0, 1 and 2 fill every
                    // slot.
                    tabNames = new String[tabsJson.length()];
                    tabs = new Hashtable<String, JSONObject>();
                    navBars = new Hashtable<String, JSONObject>();
                    tabBars = new Hashtable<String, JSONObject>();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        JSONObject tab = tabsJson.getJSONObject(key);
                        tabs.put(key, tab);
                        int index = tab.getInt("kTabIndex");
                        tabNames[index] = key;
                        // kNavBar is required for each tab (a missing one throws and invalidates
                        // the config), while kTabBar is optional and is stored only when present.
                        JSONObject navBar = tab.getJSONObject("kNavBar");
                        navBars.put(key, navBar);
                        JSONObject tabBar = tab.optJSONObject("kTabBar");
                        if (tabBar != null) {
                            tabBars.put(key, tabBar);
                        }
                    }

                    // get beacons triggers
                    if (appJson.has("beaconTriggers")) {
                        // Every trigger is bound to the tab at index 0, and each must carry an
                        // item_id.
                        String tabName = (tabNames != null) ? tabNames[0] : "";
                        JSONArray triggersJson = appJson.getJSONArray("beaconTriggers");
                        for (int i = 0; i < triggersJson.length(); ++i) {
                            JSONObject triggerJson = triggersJson.getJSONObject(i);
                            String identifier = triggerJson.getString("item_id");
                            ModalBeaconZone beaconTrigger = new ModalBeaconZone(identifier, tabName, triggerJson);
                            beaconTriggers.add(beaconTrigger);
                        }
                    }
                }
            }

        } catch (JSONException e) {
            // Any missing required key ends up here; values assigned before the failure stay in
            // their fields, but isValid returns false.
            e.printStackTrace();
            ErrorReporter.logException(e);
            appKey = "";
        }
    }


    public boolean isValid() {
        return !appKey.equals("");
    }


    /**
     * Walks source_field_ids from last to first and creates one field view for each pair of source
     * form and match field. A missing id becomes 0 through optInt.
     */
    public void registerCouchbaseViews(Context applicationContext) {
        CouchbaseManager cbm = CouchbaseManager.getInstance();

        JSONArray srcs = appJson.optJSONArray("source_field_ids");
        if (srcs != null) {
            for (int i = srcs.length() - 1; i >= 0; i--) {
                JSONObject src = srcs.optJSONObject(i);
                int form_id         = src.optInt("source_form_id");
                int form_match_id   = src.optInt("source_form_match_field_id");
                cbm.createFieldView(form_id, form_match_id);
                Log.d("AppConf", "register couchbase view: form_id= " + form_id + " / fieldId=" + form_match_id);
            }
        }
    }


    // getters
    public String getAppKey() {
        return appKey;
    }

    public boolean isPortrait() {
        return portrait;
    }

    public boolean isOffline() {
        return offline;
    }


    public boolean isSynchro() {
        return synchro;
    }


    public boolean isCreateAccountEnabled() {
        return createAccountEnabled;
    }


    public boolean isChangeEmailEnabled() {
        return changeEmailEnabled;
    }


    public boolean isChangePasswordEnabled() {
        return changePasswordEnabled;
    }


    public boolean isAppDescEnabled() {
        return appDescEnabled;
    }


    public boolean isDemoAppsEnabled() {
        return demoAppsEnabled;
    }


    public boolean hasForms() {
        return hasForms;
    }


    public List<String> getFormIds() {
        return formIds;
    }


    public List<String> getInputFormIds() {
        return inputFormIds;
    }


    public List<String> getDatasourceFormIds() {
        return datasourceFormIds;
    }


    public JSONObject getPins() {
        return pins;
    }


    public String[] getTabNames() {
        return tabNames;
    }


    public JSONObject getAppJson() {
        return appJson;
    }


    public JSONObject getTab(String key) {
        if (tabs != null) {
            return tabs.get(key);
        } else {
            return null;
        }
    }


    /**
     * Usable only after load has parsed tabs, since navBars is created there; getTabBar has the
     * same rule.
     */
    public JSONObject getNavBar(String key) {
        return navBars.get(key);
    }


    public JSONObject getTabBar(String key) {
        return tabBars.get(key);
    }

    public MonitoredBeaconZone getBeaconZone() {
        return beaconZone;
    }

    public List<ModalBeaconZone> getBeaconTriggers() {
        return beaconTriggers;
    }
}
