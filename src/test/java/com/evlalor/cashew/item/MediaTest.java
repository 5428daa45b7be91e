/*
 * Drives the standalone park guide under Robolectric through three media features in one session:
 * the Gallery tab's slideshow with its page counter and preview grid, the Radio tab's player, and
 * two photo contest rows on the News tab. Time is moved forward with waitFor and settle, and most
 * checks read the screen dump, a view's text or the drawable resource a button was built from. The
 * slideshow part pops activities until CashewActivity is in front again, so the player part starts
 * from the tab bar. The host is stopped in finally, so the app and its server end even when an
 * assertion fails.
 */
package com.evlalor.cashew.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.item.slideshow.SlideShowActivity;
import com.evlalor.cashew.item.slideshow.SlideShowPreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import host.Host;
import server.WebService;

/**
 * Photos, radio and the photo contest of the standalone park guide: the slideshow with its preview
 * grid, the player (play, pause, next, seek, stop) and a contest photo from the camera and from
 * the gallery, uploaded, whose returned link opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "host.media") // a sandbox of its own: the app starts as a new process
public class MediaTest {

    @Test
    public void slideshowPlayerAndContest() throws Exception {
        Host host = new Host(true);
        try {
            host.start();
            // Answers No to the first prompt shown at start, as the other guide tests do.
            host.tap("No");

            host.tap("Gallery");
            host.tap("Lake at dawn");
            assertTrue(host.front() instanceof SlideShowActivity);
            // The screen dump is passed as the assertion message, so a failing check prints
            // everything shown.
            assertTrue(host.screen(), host.screen().contains("1/3"));
            assertTrue(host.screen().contains("  #2 [image image]\n")); // the third photo has no title: its page shows without a caption
            // A swipe of -1 moves one page on, so the counter goes from 1/3 to 2/3.
            host.swipe("slideshow", -1);
            assertTrue(host.screen(), host.screen().contains("2/3"));
            host.tap("button_list");
            assertTrue(host.front() instanceof SlideShowPreviewActivity);
            // The third thumbnail of the preview grid must already hold a loaded image before it
            // is tapped.
            assertNotNull(((ImageView) host.find("image_3")).getDrawable());
            host.tap("image_3");
            assertTrue(host.screen(), host.screen().contains("3/3"));
            // The preview and the slideshow are both stacked above the tabs, so back is repeated
            // until the guide's own activity is in front, however many screens lie above it.
            while (!(host.front() instanceof CashewActivity)) {
                host.back();
            }

            // the player
            host.tap("Radio");
            host.tap("Lunch break");
            // Ten seconds of playback put the position between 00:10 and 00:19, which is why only
            // the prefix "00:1" is checked below.
            host.waitFor(10_000);
            TextView title = (TextView) host.find("player_title");
            TextView position = (TextView) host.find("player_position");
            assertEquals("Lunch break", title.getText().toString());
            assertEquals("03:00", ((TextView) host.find("player_duration")).getText().toString());
            assertTrue(position.getText().toString(), position.getText().toString().startsWith("00:1"));
            // While playing, the button shows the pause drawable; one tap pauses and swaps it to
            // the play drawable.
            host.tap("player_play");
            assertEquals(R.drawable.player_play, shadowOf(((ImageView) host.find("player_play")).getDrawable()).getCreatedFromResId());
            String paused = position.getText().toString();
            host.waitFor(10_000);
            // Paused, the position text stays the same across another ten seconds.
            assertEquals(paused, position.getText().toString());
            host.tap("player_play");
            assertEquals(R.drawable.player_pause, shadowOf(((ImageView) host.find("player_play")).getDrawable()).getCreatedFromResId());
            SeekBar seek = (SeekBar) host.find("player_seek");
            // The seek bar's listener is called directly in the order a drag would call it: start,
            // a change to 60000 ms marked as from the user, then stop.
            SeekBar.OnSeekBarChangeListener seeking = shadowOf(seek).getOnSeekBarChangeListener();
            seeking.onStartTrackingTouch(seek);
            seeking.onProgressChanged(seek, 60000, true);
            seeking.onStopTrackingTouch(seek);
            host.settle();
            // 180000 ms is the whole 03:00 track shown as the duration above.
            assertEquals(180000, seek.getSecondaryProgress());
            host.tap("player_next");
            host.waitFor(10_000);
            assertEquals("Sunset session", title.getText().toString());
            host.tap("player_stop");
            // Stop moves the title away from the track that was playing and resets the position to
            // 00:00.
            assertTrue(!"Sunset session".equals(title.getText().toString()));
            assertEquals("00:00", position.getText().toString());

            // contest photos: from the camera, then from the gallery
            host.tap("News");
            // Copying to a temporary file keeps the cropping away from the PNG under stubs, which
            // later runs still need.
            File photo = File.createTempFile("photo", ".png"); // the app crops the picked file in place
            java.nio.file.Files.copy(new File("stubs/server/data/files/lake.png").toPath(), photo.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            // The counter only picks the row label and the expected intent: 9 is the camera row,
            // 10 the gallery row.
            for (int row = 9; row <= 10; row++) {
                host.tap(row == 9 ? "Photo contest: take a photo" : "Photo contest: pick a photo");
                assertEquals(row == 9 ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_PICK, host.outside().getAction());
                // The picked file is returned as the result of the outside intent; the app then
                // uploads it and opens the link the server returns.
                host.pick(photo);
                Intent opened = host.outside();
                assertNotNull(opened);
                // Only the prefix of the upload link is compared.
                assertTrue(opened.getDataString(), opened.getDataString().startsWith(WebService.baseUrl() + "files/uploads/contest_50_"));
                // Back closes the opened link so the next row can be tapped on the News tab.
                host.back();
            }
        } finally {
            host.stop();
        }
    }
}
