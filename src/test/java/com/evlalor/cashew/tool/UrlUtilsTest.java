package com.evlalor.cashew.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evlalor.cashew.config.AppGlobals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Parsing of the app's "tt://&lt;type&gt;/&lt;id&gt;/..." links and the content url built for them.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlUtilsTest {

    @Test
    public void typeAndId() {
        assertEquals("details", UrlUtils.getLinkType("tt://details/42"));
        assertEquals("42", UrlUtils.getLinkId("tt://details/42"));
        assertEquals("", UrlUtils.getLinkId("tt://details"));
        assertEquals("", UrlUtils.getLinkType("http://host/page"));
        assertEquals("abc123", UrlUtils.getLastSegment("tt://youTubeView/abc123"));
    }

    @Test
    public void decodedSegmentIsThePdfAddress() {
        assertEquals("http://host/files/a b.pdf", UrlUtils.getDecodedSegment("tt://pdf/http%3A%2F%2Fhost%2Ffiles%2Fa+b.pdf"));
    }

    @Test
    public void tagsAndSearchFromTheSegmentsAfterTheId() {
        assertArrayEquals(new String[] { "Beginners", "Night" }, UrlUtils.getDecodedLines("tt://details/42/Beginners%0ANight"));
        assertTrue(UrlUtils.isSearchLink("tt://mapMultiple/42/search/Beginners"));
        assertArrayEquals(new String[] { "Beginners" }, UrlUtils.getDecodedLines("tt://mapMultiple/42/search/Beginners"));
        assertNull(UrlUtils.getDecodedLines("tt://details/42/search"));
        assertFalse(UrlUtils.isSearchLink("tt://details/42"));
    }

    @Test
    public void schemes() {
        assertTrue(UrlUtils.isTelLink("tel://0123"));
        assertTrue(UrlUtils.isSmsLink("sms://0123"));
        assertTrue(UrlUtils.isMailtoLink("mailto:a@b.c"));
        assertTrue(UrlUtils.isAppLink("tt://details/1"));
        assertTrue(UrlUtils.isAppLink("tel://0123"));
        assertFalse(UrlUtils.isAppLink("https://host/page"));
        assertEquals("user:pwd", UrlUtils.extractUserInfo("http://user:pwd@host/page"));
        assertNull(UrlUtils.extractUserInfo("http://host/page"));
    }

    @Test
    public void contentUrlOnTheWebService() {
        AppGlobals.PackageSettings settings = new AppGlobals.PackageSettings();
        settings.baseHost = "http://127.0.0.1:8766/";
        AppGlobals.packageSettings = settings;
        assertEquals("http://127.0.0.1:8766/webservice/content?app_id=1001&link=tt%3A%2F%2Fdetails%2F42",
                UrlUtils.buildContentUrl("1001", "tt://details/42"));
    }
}
