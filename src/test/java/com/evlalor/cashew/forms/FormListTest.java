package com.evlalor.cashew.forms;

import static org.junit.Assert.assertTrue;

import com.evlalor.cashew.data.DataManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import server.WebService;

/**
 * The Sessions tab: the reports with their count, pull to refresh, a filter chosen on the form
 * in filter mode and removed again; the Spots tab: the reports as pins, a pin's balloon opening its
 * report.
 */
@RunWith(RobolectricTestRunner.class)
public class FormListTest {

    @Test
    public void listsRefreshesFiltersAndMaps() throws Exception {
        Host h = Forms.open();
        try {
            assertTrue(h.screen().contains("  #0 2 entries\n  #1 Bruno Costa | Bruno Costa South | "));

            h.tap("Spots");
            assertTrue(h.screen().contains("map (mapview), 2 markers:\n"));
            h.tap("Demo Rider");
            h.tap("Alice Martin");
            assertTrue(h.screen().contains("Rider name *\nAlice Martin\n"));
            h.back();
            h.tap("Sessions");

            String other = new JSONObject(WebService.data().instance("7c2f8b3d-0000-4000-8000-000000000102")).toString()
                    .replace("Bruno Costa\"", "Dana Lee\"").replace("7c2f8b3d-0000-4000-8000-000000000102", "7c2f8b3d-0000-4000-8000-000000000103")
                    .replace("2025-05-04T10:00:00Z", "2025-05-05T10:00:00Z");
            DataManager.uploadForm(new JSONObject(other), null, null, null, null);
            h.swipe("list", -1);
            assertTrue(h.screen().contains("  #0 3 entries\n  #1 Dana Lee"));

            h.menu("Filter");
            h.tap("Pro");
            h.menu("Filter");
            assertTrue(h.screen().contains("  #0 1 entry\n  #1 Alice Martin"));
            h.menu("Remove filters");
            assertTrue(h.screen().contains("  #0 3 entries\n"));
        } finally {
            h.stop();
        }
    }
}
