package com.evlalor.cashew.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import host.Host;
import server.WebService;

/**
 * The details list tab of the standalone park guide: rows of each kind with their images, a row
 * opens its link in the tab stack and back pops it, tags and search filter, refresh; a beacon row
 * opens only near its beacon; tel, sms, mail, web, YouTube and PDF links go to their apps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "host.list") // a sandbox of its own: the app starts as a new process
public class ListTabTest {

    @Test
    public void detailsListOpensItsRows() throws Exception {
        Host host = new Host(true);
        try {
            host.start();
            host.tap("No");
            ListView list = (ListView) host.find("list");
            assertEquals(18, list.getCount());
            assertTrue(host.screen().contains("#1 Park opens at 10 | Both cables run from 10:00 to sunset."));
            assertNotNull(((ImageView) list.getChildAt(1).findViewById(com.evlalor.cablepark.R.id.picture)).getDrawable());
            host.find("This item cannot be shown."); // the list scrolls to its last row
            assertTrue(host.screen().contains("#17 This item cannot be shown."));
            host.menu("Refresh"); // the unsupported row's view and the header's share a view type
            host.find("Today at the park");
            assertTrue(host.screen().contains("#0 Today at the park"));
            host.tap("News"); // reselected, the tab scrolls its list to the top
            host.waitFor(2000);
            assertEquals(0, list.getFirstVisiblePosition());

            // a beacon row: refused away from its beacon, opened near it
            host.tap("Kicker zone");
            assertTrue(host.screen().contains("only available near its beacon"));
            host.tap("OK");
            host.beacon("B9407F30-F5F8-466E-AFF9-25556B57FE6D", 100, 1, "near");
            host.tap("OK"); // the park's welcome message
            host.tap("Kicker zone");
            assertTrue(host.screen().contains("You are at the kicker"));
            host.back();

            // links to other apps
            String[][] links = {{"Call the shop", "tel:+33123456789"}, {"Text the shop", "sms:+33123456789"},
                    {"Mail the shop", null}, {"About the park", WebService.baseUrl() + "about"},
                    {"Watch the video", "vnd.youtube:cablepark01"}};
            for (String[] link : links) {
                host.tap(link[0]);
                Intent outside = host.outside();
                assertNotNull(link[0], outside);
                if (link[1] != null) {
                    assertEquals(link[1], outside.getDataString());
                } else {
                    assertEquals("shop@example.com", outside.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
                    assertEquals("Booking", outside.getStringExtra(Intent.EXTRA_SUBJECT));
                }
                host.back();
            }

            // a PDF is downloaded, then opened
            host.tap("Park guide (PDF)");
            Intent pdf = host.outside();
            assertEquals("application/pdf", pdf.getType());
            assertTrue(new File(pdf.getData().getPath()).length() > 0);
            host.back();

            // a row opens its list in the tab, back pops it; tags and search filter that list
            host.tap("Park opens at 10");
            assertEquals(5, ((ListView) host.find("list")).getCount());
            host.tap("Contacts and info");
            assertEquals(18, ((ListView) host.find("list")).getCount());
            host.tap("contact");
            assertEquals(4, ((ListView) host.find("list")).getCount());
            host.tap("contact");
            host.tap("info");
            assertEquals(3, ((ListView) host.find("list")).getCount());
            host.tap("Search");
            host.type("search", "guide"); // the tagged rows that match, each once
            assertEquals(1, ((ListView) host.find("list")).getCount());
            host.tap("info");
            host.type("search", "shop");
            assertEquals(3, ((ListView) host.find("list")).getCount());
            host.back();
            host.back();
            host.menu("Refresh");
            assertEquals(18, ((ListView) host.find("list")).getCount());
            host.back();
            assertNull(host.front());
        } finally {
            host.stop();
        }
    }
}
