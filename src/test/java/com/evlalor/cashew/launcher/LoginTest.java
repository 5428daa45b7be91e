package com.evlalor.cashew.launcher;

import static com.evlalor.cashew.launcher.Screens.logIn;
import static com.evlalor.cashew.launcher.Screens.message;
import static com.evlalor.cashew.launcher.Screens.tabs;
import static com.evlalor.cashew.launcher.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.data.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

/**
 * Job 1: the login tab (a wrong password and an account not activated show the server's error),
 * the user-apps tab in its place once logged in, and logout from the menu, confirmed (confirmed a
 * second time while forms wait in the call stack: SyncSummaryTest).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void logsInAndOut() throws Exception {
        Host host = new Host(false);
        try {
            host.start();
            host.tap("No");
            assertEquals("Log in|Demo apps", tabs(host));
            host.type("EditText_username", "demo@example.com");
            assertFalse(host.find("login").isEnabled());
            host.type("EditText_password", "wrong");
            host.tap("login");
            assertEquals(text(R.string.login_failed), message(host));
            host.tap("OK");
            logIn(host, "pending@example.com");
            assertEquals(text(R.string.login_error_activation_required), message(host));
            host.tap("OK");
            assertFalse(DataManager.isLoggedIn());

            logIn(host, "demo@example.com");
            assertEquals("My apps", tabs(host));
            assertEquals(2, ((ListView) host.find("list_app")).getCount());
            assertEquals("demo@example.com", Screens.text(host, "username"));

            host.menu("Log out");
            assertEquals(text(R.string.menu_logout_confirm), message(host));
            host.tap("Cancel");
            assertTrue(DataManager.isLoggedIn());

            host.menu("Log out");
            host.tap("Continue");
            assertFalse(DataManager.isLoggedIn());
            assertEquals("Log in|Demo apps", tabs(host));
            assertNull(host.dialog());
        } finally {
            host.stop();
        }
    }
}
