package com.evlalor.cashew.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evlalor.cashew.data.cache.CacheManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.Date;

/**
 * The AppUtils rules the forms, call stack and cache rest on: one UTC ISO form for dates (sorted
 * as strings), edit detection by MD5, extensions, blank checks.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void utcIsoDates() {
        assertEquals("1970-01-01T00:00:00Z", AppUtils.formatUtcIso(new Date(0)));
        long t = AppUtils.parseUtcIso("2020-01-02T03:04:05Z").getTime();
        assertEquals(t, AppUtils.parseUtcIso("2020-01-02T04:04:05+0100").getTime());
        assertEquals(t, AppUtils.parseUtcIso("2020-01-02T04:04:05+01:00").getTime());
        assertEquals(t + 123, AppUtils.parseUtcIso("2020-01-02T03:04:05.123Z").getTime());
        assertNull(AppUtils.parseUtcIso("yesterday"));
        assertNull(AppUtils.parseUtcIso(null));
    }

    /** The MD5 stored at download time differs from the file's own once the file was edited. */
    @Test
    public void cachedValueDetectsAnEdit() throws Exception {
        CacheManager.init(RuntimeEnvironment.getApplication());
        String key = "/common/test/file.txt";
        write(key, "original");
        write(CacheManager.getMd5Path(key), AppUtils.md5Hex("original"));
        assertEquals(AppUtils.getFileMd5(true, key), AppUtils.getFileMd5(false, key));
        write(key, "edited");
        assertNotEquals(AppUtils.getFileMd5(true, key), AppUtils.getFileMd5(false, key));
        assertNull(AppUtils.getFileMd5(false, "/common/test/missing.txt"));
    }

    @Test
    public void urlExtension() {
        assertEquals("jpg", AppUtils.getUrlExtension("http://host/a.b/Photo.JPG?size=1.5"));
        assertEquals("pdf", AppUtils.getUrlExtension("rules.pdf"));
        assertEquals("", AppUtils.getUrlExtension("http://host/noext"));
        assertEquals("", AppUtils.getUrlExtension(null));
    }

    @Test
    public void blanksAndNumbers() {
        assertTrue(AppUtils.isAnyBlank("a", " "));
        assertTrue(AppUtils.isAnyBlank(new String[] { null }));
        assertFalse(AppUtils.isAnyBlank("a", "b"));
        assertTrue(AppUtils.isInteger("1001"));
        assertFalse(AppUtils.isInteger("10.5"));
        assertTrue(AppUtils.isDouble("10.5"));
        assertFalse(AppUtils.isDouble("ten"));
    }

    private static void write(String key, String text) throws Exception {
        OutputStream out = CacheManager.openOutputStream(key);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
