package com.evlalor.cashew.launcher;

import static com.evlalor.cashew.launcher.Screens.message;
import static com.evlalor.cashew.launcher.Screens.restartServer;
import static com.evlalor.cashew.launcher.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.config.AppGlobals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

/**
 * Job 7: the status check on resume. After the first resume's check, a resume within 20 minutes of
 * the last pause asks nothing; a later one checks again, and an update required (code 2) is shown
 * and closes the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusOnResumeTest {

    @Test
    public void checksTheStatusOnResume() throws Exception {
        Host host = new Host(false);
        try {
            host.start();
            assertEquals(text(R.string.allow_notifications), message(host));
            host.tap("No");

            restartServer("\"min_app_version\": \"0\"", "\"min_app_version\": \"9\"");
            host.menu("About");
            host.back();
            assertNull(host.dialog());

            // the app times its pauses by the real clock: this one is moved 21 minutes back
            host.menu("About");
            AppGlobals.lastUpdate -= 21 * 60 * 1000;
            host.back();
            assertEquals(text(R.string.start_update_required), message(host));
            host.tap("OK");
            assertNull(host.front());
        } finally {
            host.stop();
        }
    }
}
