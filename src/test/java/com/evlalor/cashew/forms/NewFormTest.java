/*
 * Adds a report from the Sessions tab and walks its pages in order, checking hidden pages,
 * sections and fields before and after the values that reveal them. What was typed is checked
 * again after two rotations and a recreation. A first save is made to fail on chosen out-of-range
 * and wrong-pattern values, and a second save succeeds after they are corrected. The saved
 * instance is then fetched from the server by the form's design key and checked field by field
 * through Forms.values, which renders a field's values as "[a, b]".
 */
package com.evlalor.cashew.forms;

import static com.evlalor.cashew.forms.Forms.error;
import static com.evlalor.cashew.forms.Forms.field;
import static com.evlalor.cashew.forms.Forms.page;
import static com.evlalor.cashew.forms.Forms.pictures;
import static com.evlalor.cashew.forms.Forms.text;
import static com.evlalor.cashew.forms.Forms.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;

import com.evlalor.cablepark.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

import host.Host;
import server.WebService;

/**
 * A new session report from the Sessions tab: the intro page, every field type, the conditions
 * that show a page, a section and a field, the values typed kept through turns and a re-creation,
 * the errors shown on save (required, pattern, range of a required field and of an optional one),
 * then a valid save that reaches the server whole.
 */
@RunWith(RobolectricTestRunner.class)
public class NewFormTest {

    @Test
    public void fillsEveryFieldTypeAndSaves() throws Exception {
        Host h = Forms.open();
        try {
            // Set before Add; the latitude is checked on the server after the save.
            h.location(48.8575, 2.3515); // a new report takes the device's location
            h.menu("Add"); // a new form opens on its intro, though a hidden field has a default value
            // Brackets mark the page shown; Media is not listed until Pro and Other are ticked.
            assertTrue(h.screen().contains("pages (form_container): [Start] | Rider | Session"));
            assertTrue(h.screen().contains("Report a riding session"));
            h.tap("form_intro_start");
            assertTrue(h.screen().contains("pages (form_container): Start | [Rider] | Session\n"));
            assertFalse(h.screen().contains("Other gear"));
            page(h, "Session");
            assertFalse(h.screen().contains("Pro stats"));
            page(h, "Rider");

            // Left invalid on purpose so that the first save fails on the letters-only pattern.
            h.type("Rider name/field", "1bad");
            h.type("Notes/field", "Calm water");
            h.tap("Session date/button_edit");
            ((DatePickerDialog) h.dialog()).updateDate(2025, 4, 10);
            h.tap("OK");
            h.tap("Pro");
            h.tap("Other");
            assertTrue(h.screen().contains("Start | [Rider] | Session | Media\n"));
            h.type("Other gear/field", "Gloves");
            h.rotate(); // the form being filled in comes back turned, turned again and made again
            h.rotate();
            h.recreate();
            assertTrue(h.screen().contains("Start | [Rider] | Session | Media\n"));
            // The invalid name and the ticked level survive both turns and the re-creation.
            assertTrue(h.screen().contains("field (edittext) = \"1bad\""));
            assertTrue(h.screen().contains("[x] Pro"));
            h.type("Rider/spinner", "Bruno Costa South");
            h.type("Club/spinner", "North");
            h.tap("Teammates of the club/select_button");
            h.tap("Chloe Dubois");
            h.tap("OK");

            page(h, "Session");
            assertTrue(h.screen().contains("Pro stats"));
            // Each value breaks a rule for the failed save: 0 is below the Laps minimum of 1.0,
            // "ab" fails Best trick, and 80 is above the Top speed maximum of 70.5.
            h.type("Laps/field", "0");
            h.type("Best trick/field", "ab");
            h.type("Top speed (km/h)/field", "80");
            h.tap("Start time/button_edit");
            ((TimePickerDialog) h.dialog()).updateTime(15, 5);
            h.tap("OK");
            // Finished at asks for a date, then a time, each in its own dialog.
            h.tap("Finished at/button_edit");
            ((DatePickerDialog) h.dialog()).updateDate(2025, 4, 10);
            h.tap("OK");
            ((TimePickerDialog) h.dialog()).updateTime(16, 20);
            h.tap("OK");

            page(h, "Media");
            h.tap("Photo/button_add");
            h.tap("Take a photo");
            h.pick(new File(Forms.FILES, "rider.png"));
            h.tap("Photo/button_add");
            h.tap("Choose from the gallery");
            h.pick(new File(Forms.FILES, "sunset.png"));
            h.tap("Attachment/button_add");
            h.pick(new File(Forms.FILES, "rules.pdf"));
            h.tap("Signature/button_add");
            h.draw("signature_pad");
            h.tap("signature_save");
            // The index shows the last picture added, the second of two.
            assertEquals("2 / 2", text(h, "Photo", R.id.picture_index));
            assertEquals("1 / 1", text(h, "Signature", R.id.picture_index));
            assertEquals(2, pictures(field(h, "Photo")));
            assertEquals(1, pictures(field(h, "Signature")));
            assertEquals("rules.pdf", text(h, "Attachment", R.id.filename));

            h.menu("Save");
            assertTrue(h.screen().contains("Some fields are missing or wrong."));
            h.tap("OK");
            assertEquals("Letters only, 2 to 40", error(h, "Rider name"));
            // Notes holds a valid value, so its error view stays hidden and error returns null.
            assertNull(error(h, "Notes"));
            page(h, "Session");
            assertEquals("The value must be between 1.0 and 50.0.", error(h, "Laps"));
            assertEquals("Invalid value.", error(h, "Best trick"));
            // Range errors print their bounds as decimals even for a whole-number field like Laps.
            assertEquals("The value must be between 0.0 and 70.5.", error(h, "Top speed (km/h)"));

            h.type("Laps/field", "12");
            h.type("Best trick/field", "Back roll");
            h.type("Top speed (km/h)/field", "42.5");
            page(h, "Rider");
            h.type("Rider name/field", "Bob Rider");
            // Read before saving; the server instance is fetched by this key.
            String uuid = ((FormActivity) h.front()).getForm().getDesignKey();
            h.menu("Save");
            assertTrue(h.screen().contains("Your session report is saved"));

            Map<String, Object> saved = WebService.data().instance(uuid);
            // String.valueOf compares the latitude as text, whatever number type the server map
            // holds.
            assertEquals("48.8575", String.valueOf(saved.get("lat")));
            assertEquals("[Bob Rider]", values(saved, "101"));
            assertEquals("[Calm water]", values(saved, "102"));
            assertEquals("[2025-05-10]", values(saved, "103"));
            assertEquals("[Pro]", values(saved, "104"));
            assertEquals("[Other]", values(saved, "105"));
            assertEquals("[Gloves]", values(saved, "120"));
            // The Rider select stores the chosen rider's uuid, not the label typed into the
            // spinner.
            assertEquals("[5b1e6a2c-0000-4000-8000-000000000202]", values(saved, "106"));
            assertEquals("[North]", values(saved, "116"));
            assertEquals("[5b1e6a2c-0000-4000-8000-000000000203]", values(saved, "107"));
            assertEquals("[12]", values(saved, "109"));
            assertEquals("[15:05]", values(saved, "110"));
            // Stored as a UTC timestamp, so 16:20 local on the 10th may fall on the 10th or 11th;
            // only the day range and the minute's final zero are checked.
            assertTrue(values(saved, "111").matches("\\[2025-05-1[01]T\\d\\d:\\d0:00Z]"));
            // Field 117 is never filled in by the test, so its value comes from the form itself.
            assertEquals("[cablepark-v1]", values(saved, "117"));
            assertEquals("[Back roll]", values(saved, "112"));
            assertEquals("[42.5]", values(saved, "121"));
            // Joins the photo, attachment and signature lists and splits them on brackets, commas
            // and spaces: "[a, b][c][d]" gives "", a, b, c, d, and only the leading empty piece is
            // skipped.
            for (String file : (values(saved, "113") + values(saved, "114") + values(saved, "115")).split("[\\[\\], ]+")) {
                assertTrue(file.isEmpty() || WebService.data().hasFormFile(file));
            }
            assertEquals(2, values(saved, "113").split(",").length);
            // Nothing is left waiting after the valid save.
            assertFalse(h.screen().contains("not sent"));
        } finally {
            // Runs even when an assertion fails, so the host is always stopped.
            h.stop();
        }
    }
}
