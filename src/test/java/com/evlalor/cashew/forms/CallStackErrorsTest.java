/*
 * Follows one report through a conflicting save and out of the Sending errors screen. A newer copy
 * of the report is uploaded under the same uuid so that the local edit conflicts. The test then
 * checks the notification, the list row's choice of version, and the retry, edit, retry-all and
 * remove actions on the errors list. The server copy is read back to show that the newer date
 * stayed, and the Couchbase document "<uuid>_callstack" is read to show that removal dropped the
 * queued call. Each step needs the state the one before it left.
 */
package com.evlalor.cashew.forms;

import static com.evlalor.cashew.forms.Forms.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.cache.CouchbaseManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import host.Host;
import server.WebService;

/**
 * A report changed on another device after it was opened here: the upload conflicts (107), the
 * list row then asks for the local or the server version, and the sending errors list retries,
 * edits, retries all and removes the call.
 */
@RunWith(RobolectricTestRunner.class)
public class CallStackErrorsTest {

    /**
     * Uuid of the report listed as "Alice Martin": the server instance and the local callstack
     * document are both looked up by it.
     */
    private static final String ALICE = "7c2f8b3d-0000-4000-8000-000000000101";

    @Test
    public void conflictIsListedRetriedEditedAndRemoved() throws Exception {
        Host h = Forms.open();
        try {
            h.tap("Alice Martin");
            // The server's copy of the same instance, so the upload below replaces it under the
            // same uuid.
            Map<String, Object> other = WebService.data().instance(ALICE);
            // A date far later than the copy opened here, so the server holds the newer version
            // when the local save arrives.
            other.put("modified_date", "2099-01-01T00:00:00Z");
            // Sent before the Edit menu is used, so the report opened on this device still carries
            // the older date.
            DataManager.uploadForm(new JSONObject(other), null, null, null, null);
            h.menu("Edit");
            page(h, "Session");
            h.type("Laps/field", "15");
            h.menu("Save");
            assertTrue(h.notifications().contains("Cablepark: 1 form could not be sent"));
            // The server kept the later date: the local save did not overwrite it.
            assertEquals("2099-01-01T00:00:00Z", WebService.data().instance(ALICE).get("modified_date"));
            h.back();
            // Pulls the list to refresh, so the row reflects the failed call.
            h.swipe("list", -1);

            h.tap("Alice Martin");
            h.tap("My version (not sent yet)");
            page(h, "Session");
            // The local version still holds the 15 typed before the failed save.
            assertTrue(h.screen().contains("Laps *\n15\n"));
            h.back();

            h.menu("Sending errors");
            // (?s) lets .* run across lines, and [^\n]* skips the row's middle column whatever it
            // holds; the row must be a Form call for the Session report.
            assertTrue(h.screen().matches("(?s).*list \\(list\\), 1 rows:\n  #0 Form \\| [^\n]* \\| Session report.*"));
            h.tap("button_action");
            h.tap("Retry");
            // The conflict still stands, so Retry leaves the row in place.
            assertTrue(h.screen().contains("list (list), 1 rows:"));
            h.tap("button_action");
            h.tap("Edit");
            h.menu("Edit");
            h.tap("OK");
            page(h, "Session");
            // The edit opened from the errors list starts from the queued value.
            assertTrue(h.screen().contains("field (edittext) = \"15\""));
            h.back();
            h.menu("Retry all");
            // Retry all leaves the row as well.
            assertTrue(h.screen().contains("list (list), 1 rows:"));
            h.tap("button_action");
            h.tap("Remove");
            h.tap("OK");
            assertTrue(h.screen().contains("list (list), 0 rows:"));
            // Removing the call also deletes its callstack document.
            assertNull(CouchbaseManager.getInstance().getDocument(ALICE + "_callstack"));
            assertFalse(h.notifications().contains("Cablepark: 1 form could not be sent"));
        } finally {
            // Runs even when an assertion fails, so the host is always stopped.
            h.stop();
        }
    }
}
