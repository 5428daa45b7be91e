package com.evlalor.cashew.activity;

import static com.evlalor.cashew.launcher.Screens.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.tool.DeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import host.Host;
import server.WebService;

/**
 * The launcher registers the device with its screen size at start (the status check on resume is
 * StatusOnResumeTest's). A session token the server no longer knows (it restarted) logs the user
 * out and shows the login tab again.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void registersAndHandlesErrorCodes() throws Exception {
        Host host = new Host(false);
        try {
            host.start();
            Map<String, String> device = WebService.data().devices().get(DeviceManager.getDeviceId(app));
            assertEquals("320", device.get("screenWidth"));
            assertEquals("470", device.get("screenHeight"));
            host.tap("No");
            logIn(host, "demo@example.com");
            WebService.stop();
            WebService.start();
            host.swipe("list_app", -1);
            assertEquals(app.getString(R.string.oauth_token_error), host.toasts().get(0));
            assertFalse(DataManager.isLoggedIn());
            assertNotNull(host.find("EditText_password"));
        } finally {
            host.stop();
        }
    }
}
