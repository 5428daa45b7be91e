package com.evlalor.cashew.forms;

import static com.evlalor.cashew.forms.Forms.page;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

import host.Host;
import server.WebService;

/**
 * Saving: the report goes to the call stack, its worker uploads it and its photo, the notification
 * tells how it goes and the list shows it sent. Offline the call waits, and it goes when the
 * network comes back: the list then shows the report.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveSyncTest {

    @Test
    public void uploadsNowOrWhenTheNetworkReturns() throws Exception {
        Host h = Forms.open();
        try {
            Forms.fillRequired(h, "Bob Rider");
            page(h, "Rider");
            h.tap("Intermediate");
            page(h, "Media");
            h.tap("Photo/button_add");
            h.tap("Take a photo");
            h.pick(new File(Forms.FILES, "rider.png"));
            String uuid = ((FormActivity) h.front()).getForm().getDesignKey();
            h.menu("Save");
            Map<String, Object> saved = WebService.data().instance(uuid);
            assertNotNull(saved);
            assertTrue(WebService.data().hasFormFile(Forms.values(saved, "113").replaceAll("[\\[\\]]", "")));
            assertTrue(h.notifications().contains("Cablepark: All forms have been sent."));
            h.back();
            h.swipe("list", -1);
            assertTrue(h.screen().contains("  #0 3 entries\n  #1 Bob Rider"));

            h.network(false);
            Forms.fillRequired(h, "Cleo Rider");
            uuid = ((FormActivity) h.front()).getForm().getDesignKey();
            h.menu("Save");
            assertNull(WebService.data().instance(uuid));
            assertTrue(h.notifications().contains("Cablepark: 1 form waiting to be sent"));
            h.back();

            h.network(true);
            assertNotNull(WebService.data().instance(uuid));
            assertTrue(h.notifications().contains("Cablepark: All forms have been sent."));
            assertTrue(h.screen().contains("  #0 4 entries\n  #1 Cleo Rider"));
        } finally {
            h.stop();
        }
    }
}
