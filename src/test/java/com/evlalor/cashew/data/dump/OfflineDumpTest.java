package com.evlalor.cashew.data.dump;

import static com.evlalor.cashew.launcher.Screens.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.data.cache.CouchbaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.Collections;

import host.Host;
import server.WebService;

/**
 * The offline dump of an offline app opened from the launcher (Rider Forms): offered after the
 * start, offered again and run to the end (its lists, PDF and form data cached, the last sync date
 * shown, no further offer), and the daily sync alarm, whose receiver starts a dump once a day.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineDumpTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void dumpOfferRunAndDailySync() throws Exception {
        Host host = new Host(false);
        try {
            host.start();
            host.tap("No");
            logIn(host, "demo@example.com");
            host.tap("Rider Forms");
            assertTrue(host.screen().contains(app.getString(R.string.offline_dump_launch)));
            host.tap("Cancel");
            host.tap("No");
            ScheduledAlarm alarm = syncAlarm();
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            assertEquals(2, at.get(Calendar.HOUR_OF_DAY));
            assertEquals("1002", shadowOf(alarm.operation).getSavedIntent().getStringExtra("app_id"));

            host.back();

            // offered again at the next start, then run to the end
            host.tap("Rider Forms");
            String pdf = CacheManager.getPdfPath("1002", WebService.baseUrl() + "files/rules.pdf");
            assertFalse(CacheManager.isOnDisk(pdf));
            assertEquals(0, CouchbaseManager.getInstance().getFormInstances("101", null).size());
            host.tap("OK");
            assertEquals(Collections.singletonList("Cablepark: Download finished."), host.notifications());
            assertNotNull(CacheManager.getJson(CacheManager.getJsonPath("1002", "tt://details/72")));
            assertTrue(CacheManager.isOnDisk(pdf));
            assertEquals(3, CouchbaseManager.getInstance().getFormInstances("101", null).size());
            assertNotNull(DataManager.getLastSyncDate("1002"));
            host.menu("Sync summary");
            assertFalse(host.screen().contains("Last sync: never"));
            host.back();
            host.back();
            host.tap("Rider Forms"); // up to date: no offer
            assertNull(host.dialog());

            // the daily sync: once a day
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            notifications.cancelAll();
            alarm.operation.send();
            host.settle();
            assertEquals(Collections.singletonList("Cablepark: Download finished."), host.notifications());
            assertTrue(SyncAlarms.wasRunToday(app, "1002", DataManager.todayString()));
            notifications.cancelAll();
            alarm.operation.send();
            host.settle();
            assertTrue(host.notifications().isEmpty());
        } finally {
            host.stop();
        }
    }

    /** The alarm set for the daily sync (a broadcast to SyncReceiver). */
    private ScheduledAlarm syncAlarm() {
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (SyncReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        throw new AssertionError("no sync alarm");
    }
}
