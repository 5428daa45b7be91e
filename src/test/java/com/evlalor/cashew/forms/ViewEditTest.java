/*
 * Opens the saved "Alice Martin" report and takes it through viewing, e-mail, its child laps, its
 * attachment and two edits in a row, each step starting from the state the last one left. Results
 * are read from WebService.data(): the sent e-mail's uuid, a form file fetched over HTTP with the
 * session token, and the instance's field values. The second edit is also checked in the list row.
 */
package com.evlalor.cashew.forms;

import static com.evlalor.cashew.forms.Forms.field;
import static com.evlalor.cashew.forms.Forms.in;
import static com.evlalor.cashew.forms.Forms.page;
import static com.evlalor.cashew.forms.Forms.pictures;
import static com.evlalor.cashew.forms.Forms.values;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.LinearLayout;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.data.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import host.Host;
import server.WebService;

/**
 * A saved report: viewed with every value (the linked teammates too), sent by e-mail, its laps
 * listed and one added, its attachment opened and, changed by the viewer, sent again; then edited
 * and saved twice (a badge code typed in is looked up), the list showing the second save too.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewEditTest {

    /**
     * Uuid of the report tapped as "Alice Martin"; the sent e-mail and the server instance are
     * both matched against it.
     */
    private static final String ALICE = "7c2f8b3d-0000-4000-8000-000000000101";

    @Test
    public void viewsMailsListsChildrenOpensFilesAndEdits() throws Exception {
        Host h = Forms.open();
        try {
            h.tap("Alice Martin");
            // Captured once, so both checks read the same view of the report.
            String rider = h.screen();
            assertTrue(rider.contains("Rider name *\nAlice Martin\nNotes\nWindy but fun."));
            assertTrue(rider.contains("Club\nNorth\nTeammates of the club\nChloe Dubois\n"));

            h.menu("Send by email");
            h.type("email_input", "coach@example.com");
            h.tap("OK");
            assertTrue(h.toasts().contains("The email has been sent."));
            // The first e-mail sent names this report's uuid.
            assertEquals(ALICE, WebService.data().sentEmails().get(0).get("uuid"));

            page(h, "Session");
            h.tap("Laps detail/button_list");
            // Two laps are listed before one is added.
            assertTrue(h.screen().contains("  #0 2 entries\n  #1 2 | "));
            h.menu("Add");
            h.type("Lap number/field", "3");
            h.tap("Comment/button_add"); // a row added to a text area has its three lines too
            LinearLayout comments = in(h, "Comment", R.id.files_layout);
            // The row at index 1 of the Comment field's layout must show three lines.
            assertEquals(3, ((EditText) comments.getChildAt(1).findViewById(R.id.edittext)).getMinLines());
            h.menu("Save");
            // The count goes from 2 to 3, and the new lap is listed first.
            assertTrue(h.screen().contains("  #0 3 entries\n  #1 3 | Demo Rider"));
            h.back();

            page(h, "Media");
            assertEquals(1, pictures(field(h, "Signature")));
            // Viewing offers no remove buttons.
            assertFalse(h.screen().contains("button_remove"));
            h.tap("rules.pdf");
            // The path of the file handed to the outside viewer, taken from that intent's data.
            File opened = new File(h.outside().getData().getPath());
            // Appending changes the file, which the app notices when the test comes back to it.
            Files.write(opened.toPath(), "signed".getBytes(), StandardOpenOption.APPEND);
            h.back();
            assertTrue(h.screen().contains("has changed"));
            h.tap("OK");
            // Downloads the file again with the current token and compares it byte for byte with
            // the changed copy, so the server must hold the appended version; try-with-resources
            // closes the stream.
            try (InputStream in = new URL(WebService.baseUrl() + "webservice/form_file?app_id=1002&uuid=9a3e5c10-0000-4000-8000-000000000003&access_token="
                    + DataManager.getAuthToken()).openStream()) {
                assertArrayEquals(Files.readAllBytes(opened.toPath()), in.readAllBytes());
            }

            h.menu("Edit");
            page(h, "Rider");
            h.type("Badge code/field", "R-999"); // typed, looked up in the riders: unknown, refused
            page(h, "Session");
            h.type("Laps/field", "14");
            h.menu("Save");
            assertTrue(h.toasts().contains("Invalid value."));
            // The unknown badge is refused, yet the save still sends the other changes: the badge
            // keeps R-001 while Laps becomes 14, and Club and teammates stay as they were.
            Map<String, Object> saved = WebService.data().instance(ALICE);
            assertEquals("[R-001]", values(saved, "108"));
            assertEquals("[14]", values(saved, "109"));
            assertEquals("[North]", values(saved, "116"));
            assertEquals("[5b1e6a2c-0000-4000-8000-000000000203]", values(saved, "107"));

            // saved again: the list, under the confirmation item, shows each save
            h.back();
            // Reopened from the list, so the second edit starts from the saved state.
            h.tap("Alice Martin");
            h.menu("Edit");
            h.type("Rider name/field", "Alice Moreau");
            h.type("Badge code/field", "R-002");
            h.menu("Save");
            // With a known code typed, field 108 now holds a uuid.
            assertEquals("[5b1e6a2c-0000-4000-8000-000000000202]", values(WebService.data().instance(ALICE), "108"));
            h.back();
            // The row shows the new name with the rider's label.
            assertTrue(h.screen().contains("#1 Alice Moreau | Alice Martin North"));
        } finally {
            // Runs even when an assertion fails, so the host is always stopped.
            h.stop();
        }
    }
}
