package com.evlalor.cashew.activity;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.data.cache.CacheManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import host.Host;

/**
 * The standalone park guide, an app neither offline nor synced, used without logging in: no
 * download is offered, its settings have no offline entries, no daily sync alarm is set, and the
 * cache is not cleared without a stored password.
 */
@RunWith(RobolectricTestRunner.class)
public class AppNotOfflineTest {

    @Test
    public void noDumpNoSyncNoClearWithoutPassword() throws Exception {
        Host host = new Host(true);
        try {
            host.start();
            assertTrue(host.screen().contains(RuntimeEnvironment.getApplication().getString(R.string.allow_notifications)));
            host.tap("No");
            assertNull(host.dialog());
            assertTrue(shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());

            File cached = CacheManager.getFile("/1001/big.bin");
            Files.write(cached.toPath(), new byte[300000]);
            host.menu("Settings");
            assertNull(host.find("Download for offline use"));
            host.tap("Clear cache (0.3 MB)");
            host.tap("Yes");
            assertTrue(host.screen().contains("No password is stored on this device. Log in again to clear the cache."));
            host.tap("OK");
            assertTrue(cached.exists());
        } finally {
            host.stop();
        }
    }
}
