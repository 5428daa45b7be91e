package com.evlalor.cashew.launcher;

import static com.evlalor.cashew.launcher.Screens.logIn;
import static com.evlalor.cashew.launcher.Screens.post;
import static com.evlalor.cashew.launcher.Screens.restartServer;
import static com.evlalor.cashew.launcher.Screens.tabs;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.evlalor.cashew.launcher.apps.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

/**
 * Job 3: the demo apps tab while logged out and allowed by the launcher config (added and removed
 * as the config changes, never beside the user apps), the user apps sorted by name or last use,
 * and pull to refresh bringing the server's changes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppListsTest {

    @Test
    public void listsDemoAndUserApps() throws Exception {
        Host host = new Host(false);
        try {
            host.start();
            host.tap("No");
            host.tap("Demo apps");
            assertEquals("Cable Park Guide", titles(host));
            host.swipe("list_app", -1);
            assertEquals("Cable Park Guide", titles(host));

            restartServer("\"launcher_demo_apps\": 1", "\"launcher_demo_apps\": 0");
            host.menu("Notifications");
            host.back();
            assertEquals("Log in", tabs(host));

            logIn(host, "demo@example.com");
            assertEquals("Rider Forms|Team Board", titles(host));
            host.tap("Team Board");
            host.tap("No");
            host.back();
            host.type("sort_by", "Last used");
            assertEquals("Team Board|Rider Forms", titles(host));
            host.type("sort_by", "Name");
            assertEquals("Rider Forms|Team Board", titles(host));

            // the owner of Team Board, on another device, removes this user from it
            String token = post("login", "email", "coach@example.com", "password", "secret").getString("access_token");
            post("app/remove_user", "app_id", "1003", "user_id", "1", "access_token", token);
            host.swipe("list_app", -1);
            assertEquals("Rider Forms", titles(host));

            // demo apps allowed again while logged in: no demo tab beside the user apps
            restartServer();
            host.menu("Notifications");
            host.back();
            assertEquals("My apps", tabs(host));
            host.menu("Log out");
            host.tap("Continue");
            assertEquals("Log in|Demo apps", tabs(host));
        } finally {
            host.stop();
        }
    }

    /** The titles of the rows of the app list shown. */
    private static String titles(Host host) {
        ListView list = (ListView) host.find("list_app");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            out.append(i == 0 ? "" : "|").append(((AppInfo) list.getItemAtPosition(i)).title);
        }
        return out.toString();
    }
}
