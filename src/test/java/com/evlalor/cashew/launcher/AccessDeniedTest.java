package com.evlalor.cashew.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.data.cache.CacheManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import host.Host;
import server.WebService;

/**
 * An app the user was removed from answers 51 when it is launched again: after the error dialog
 * the launcher clears that app's cache, not the one of the app opened last.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessDeniedTest {

    @Test
    public void clearsTheDeniedApp() throws Exception {
        Host host = new Host(false);
        try {
            host.start();
            host.tap("No");
            host.type("EditText_username", "demo@example.com");
            host.type("EditText_password", "secret");
            host.tap("login");
            open(host, "Team Board");
            open(host, "Rider Forms");
            String coach = new JSONObject(post("login", "email=coach@example.com&password=secret"))
                    .getJSONObject("resultSet").getString("access_token");
            post("app/remove_user", "app_id=1003&user_id=1&access_token=" + coach);

            host.tap("Team Board");
            TextView message = host.dialog().findViewById(android.R.id.message);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_access_denied), message.getText().toString());
            host.tap("OK");
            assertTrue(host.front() instanceof LauncherActivity);
            assertFalse(CacheManager.isOnDisk(CacheManager.getAppConfPath("1003")));
            assertTrue(CacheManager.isOnDisk(CacheManager.getAppConfPath("1002")));
        } finally {
            host.stop();
        }
    }

    /** Opens the app from the list and leaves it again. */
    private static void open(Host host, String app) {
        host.tap(app);
        while (host.front() instanceof CashewActivity) {
            if (host.dialog() != null) {
                host.tap(host.find("No") != null ? "No" : "Cancel");
            } else {
                host.back();
            }
        }
    }

    private static String post(String call, String params) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(WebService.baseUrl() + "webservice/" + call).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(params.getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
