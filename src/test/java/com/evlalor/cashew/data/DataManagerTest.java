package com.evlalor.cashew.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.evlalor.cashew.config.AppConfig;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.cache.CacheManager;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.WebService;

/**
 * DataManager against the web-service replacement, started in-process: the conditional requests
 * and their 304, a network failure, the hierarchy validators the offline dump stores only once
 * it is done, and a configuration with no app.
 */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        WebService.start();
    }

    @AfterClass
    public static void stopServer() {
        WebService.stop();
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppGlobals.packageName = "com.evlalor.cablepark";
        AppGlobals.appVersion = "1";
        AppGlobals.PackageSettings settings = new AppGlobals.PackageSettings();
        settings.baseHost = WebService.baseUrl();
        settings.appId = "1000";
        settings.oauthClientId = "cablepark-android";
        AppGlobals.packageSettings = settings;
        CacheManager.init(app);
        DataManager.init(app);
        DataManager.clear(app);
        DataManager.clearAppData(null);
    }

    /** A stored etag goes out only while the caller's copy exists; then the answer is a 304. */
    @Test
    public void conditionalGetAnswers304WhileCachedCopyExists() throws Exception {
        String key = CacheManager.getAppConfPath("1000");
        CacheManager.removeEverywhere(key);

        CacheEntry first = DataManager.fetchDefaultAppConfig();
        assertEquals(200, first.statusCode);
        assertFalse(DataManager.getEtag(key).isEmpty());
        assertEquals(200, DataManager.fetchDefaultAppConfig().statusCode);

        CacheManager.putJson(key, first.body);
        CacheEntry second = DataManager.fetchDefaultAppConfig();
        assertEquals(304, second.statusCode);
        assertNull(second.body);

        DataManager.clearAppData("1000");
        assertEquals(200, DataManager.fetchDefaultAppConfig().statusCode);
    }

    /** No server: a recoverable CacheException (the callers' 42003). */
    @Test
    public void networkFailureIsRecoverable() {
        AppGlobals.packageSettings.baseHost = "http://127.0.0.1:1/";
        try {
            DataManager.fetchStatus("Cablepark");
            fail();
        } catch (CacheException e) {
            assertTrue(e.getRecoverable());
        }
    }

    /** The dump's hierarchy etag is stored by restore() only, and then the app is up to date. */
    @Test
    public void hierarchyValidatorsWaitForTheDump() throws Exception {
        CacheEntry entry = DataManager.fetchAppHierarchy("1001", null);
        assertEquals(200, entry.statusCode);
        assertFalse(DataManager.isUpToDate("1001", null));
        assertNull(DataManager.getLastSyncDate("1001"));

        entry.save();
        entry.restore();
        assertTrue(DataManager.isUpToDate("1001", null));
        assertNotNull(DataManager.getLastSyncDate("1001"));
        assertEquals(304, DataManager.fetchAppHierarchy("1001", null).statusCode);
    }

    /** A configuration answer with no app in its result set is invalid, not a crash. */
    @Test
    public void aConfigWithAnEmptyResultSetIsInvalid() throws Exception {
        assertFalse(new AppConfig(new JSONObject("{\"resultSet\":{}}")).isValid());
    }
}
