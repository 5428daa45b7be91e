/*
 * Walks the account screens in one session: sign up, forgot password, change password, change
 * e-mail, then a session the server no longer knows. Each step types into fields, taps the confirm
 * button and compares the dialog text with a string resource. State carries forward: the password
 * is changed to newsecret, so the e-mail change fails with secret and passes with newsecret, and
 * the last change password attempt uses newsecret as the old one so only the token can be at
 * fault.
 */
package com.evlalor.cashew.launcher;

import static com.evlalor.cashew.launcher.Screens.logIn;
import static com.evlalor.cashew.launcher.Screens.message;
import static com.evlalor.cashew.launcher.Screens.tabs;
import static com.evlalor.cashew.launcher.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.data.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import server.WebService;

/**
 * Job 2: sign up, forgot password, change password and change e-mail on AccountManagementActivity;
 * each confirm button only with every field filled, each error code of the server shown, and a
 * session the server no longer knows sends the launcher back to its login tab.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void managesTheAccount() throws Exception {
        Host host = new Host(false);
        try {
            host.start();
            host.tap("No");

            host.tap("signup");
            host.type("email", "rider");
            // With the password still empty the button is disabled, and tapping it opens no
            // dialog.
            assertFalse(host.find("signup_confirm").isEnabled());
            host.tap("signup_confirm");
            assertNull(host.dialog());
            host.type("password", "longsecret");
            host.tap("signup_confirm");
            // Before sending, a dialog echoes the typed address for the user to check; button1
            // confirms it.
            assertEquals("rider", message(host));
            host.tap("button1");
            // The server refuses "rider" as an e-mail address.
            assertEquals(text(R.string.signup_error_email_incorrect), message(host));
            host.tap("OK");
            host.type("email", "rider@example.com");
            host.type("password", "abc");
            host.tap("signup_confirm");
            host.tap("button1");
            // A three letter password is refused as too short.
            assertEquals(text(R.string.signup_error_pasword_length), message(host));
            host.tap("OK");
            host.type("password", "longsecret");
            host.tap("signup_confirm");
            host.tap("button1");
            assertEquals(text(R.string.signup_succeed), message(host));
            host.tap("OK");
            assertTrue(host.front() instanceof LauncherActivity);
            // Signing up logs the user in: only the user apps tab is shown.
            assertEquals("My apps", tabs(host));
            host.menu("Log out");
            host.tap("Continue");

            host.tap("forgot_password");
            host.type("email", "nobody@example.com");
            host.tap("forgot_password_confirm");
            // The address is unknown to the server.
            assertEquals(text(R.string.forgot_password_error_no_email), message(host));
            host.tap("OK");
            host.type("email", "demo@example.com");
            host.tap("forgot_password_confirm");
            assertEquals(text(R.string.forgot_password_succeed), message(host));
            host.tap("OK");
            // The stub server records each reset request; exactly one, for the demo account.
            assertEquals("[demo@example.com]", WebService.data().passwordResets().toString());

            logIn(host, "demo@example.com");
            host.menu("Change password");
            host.type("old_password", "wrong");
            // Both fields must be filled before the button is enabled.
            assertFalse(host.find("password_update_confirm").isEnabled());
            host.type("new_password", "newsecret");
            host.tap("password_update_confirm");
            assertEquals(text(R.string.password_update_error_old), message(host));
            host.tap("OK");
            // Only the old password is retyped; the new one keeps newsecret.
            host.type("old_password", "secret");
            host.tap("password_update_confirm");
            assertEquals(text(R.string.password_update_succeed), message(host));
            host.tap("OK");

            host.menu("Change email");
            host.type("email", "demo.rider@example.com");
            host.type("password", "secret");
            host.tap("email_update_confirm");
            host.tap("button1");
            // The e-mail change checks the current password, now newsecret, so secret is refused.
            assertEquals(text(R.string.login_failed), message(host));
            host.tap("OK");
            host.type("password", "newsecret");
            host.tap("email_update_confirm");
            host.tap("button1");
            assertEquals(text(R.string.email_update_succeed), message(host));
            host.tap("OK");
            assertTrue(host.front() instanceof LauncherActivity);
            // The new address becomes the current user and shows on the launcher.
            assertEquals("demo.rider@example.com", DataManager.getCurrentUser());
            assertTrue(host.screen().contains("demo.rider@example.com"));

            // the server forgets its sessions: the next account call is a token error
            WebService.stop();
            // Restarting the server drops its sessions while the app keeps its token.
            WebService.start();
            host.menu("Change password");
            host.type("old_password", "newsecret");
            host.type("new_password", "secret");
            host.tap("password_update_confirm");
            assertEquals(text(R.string.oauth_token_error), message(host));
            host.tap("OK");
            assertTrue(host.front() instanceof LauncherActivity);
            assertFalse(DataManager.isLoggedIn());
            // The token error logs the user out, so the logged out tabs return.
            assertEquals("Log in|Demo apps", tabs(host));
        } finally {
            host.stop();
        }
    }
}
