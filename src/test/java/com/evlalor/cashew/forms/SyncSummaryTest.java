package com.evlalor.cashew.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.launcher.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

/**
 * The form sync summary: per form, what the user and the others sent, what waits and what failed,
 * on the page of the entered forms and on the page of the reference data; a report saved offline
 * shows as waiting, and logging out then asks whether to lose it.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncSummaryTest {

    @Test
    public void countsSentWaitingAndFailedForms() throws Exception {
        Host h = Forms.open();
        try {
            String columns = " | Sent | Waiting (forms, files) | Errors (forms, files) | Me | ";
            h.menu("Sync summary");
            assertTrue(h.screen().contains("  #0 Lap" + columns + "2 | 0 | 0 | 0 | 0 | Others | 0 | 0 | 0 | 0 | 0\n"
                    + "  #1 Session report" + columns + "1 | 0 | 0 | 0 | 0 | Others | 1 | 0 | 0 | 0 | 0\n"));
            h.tap("Reference data");
            assertTrue(h.screen().contains("  #0 Riders" + columns + "0 | 0 | 0 | 0 | 0 | Others | 3 | 0 | 0 | 0 | 0\n"));
            h.back();

            h.network(false);
            Forms.fillRequired(h, "Cleo Rider");
            h.menu("Save");
            h.back();
            h.menu("Sync summary");
            assertTrue(h.screen().contains("  #1 Session report" + columns + "1 | 1 | 0 | 0 | 0 | Others | 1 | 0 | 0 | 0 | 0\n"));

            // logging out asks again while the report waits: it would be lost
            h.back();
            h.back();
            h.menu("Log out");
            h.tap("Continue");
            assertEquals(Screens.text(R.string.menu_logout_confirm_callstack), Screens.message(h));
        } finally {
            h.stop();
        }
    }
}
