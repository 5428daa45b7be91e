/*
 * Plays a short raw-resource beep at low volume through one prepared MediaPlayer. The constructor
 * builds and prepares the player once. After each playback the completion listener stops and
 * prepares it again so the next playBeep can start at once, and if that fails the player is
 * released and replaced. If loading the resource fails, player stays null and playBeep does
 * nothing.
 */
package com.evlalor.cashew.forms.scan.barcodescanner;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.evlalor.cablepark.R;

import java.io.IOException;

/**
 * Plays the beep sound for {@link ScannerActivity}.
 */
public final class BeepManager {
    private final Context context;
    private MediaPlayer player;

    public BeepManager(Context context) {
        this.context = context;
        player = createPlayer(context);
    }

    public void playBeep() {
        if (player != null) {
            player.start();
        }
    }

    private MediaPlayer createPlayer(Context context) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.stop();
                try {
                    mp.prepare();
                } catch (Exception e) {
                    mp.setOnCompletionListener(null);
                    mp.release();
                    // The replacement may itself be null if loading fails, after which later beeps
                    // are silently skipped.
                    player = createPlayer(BeepManager.this.context);
                }
            }
        });

        AssetFileDescriptor file = context.getResources().openRawResourceFd(
                R.raw.beep);
        try {
            mediaPlayer.setDataSource(file.getFileDescriptor(),
                    file.getStartOffset(), file.getLength());
            file.close();
            mediaPlayer.setVolume(0.10f, 0.10f);
            mediaPlayer.prepare();
        } catch (IOException ioe) {
            Log.w("BeepManager", ioe);
            try {
                file.close();
            } catch (IOException ignored) {
                // Already closed or not closable; nothing more to do.
            }
            mediaPlayer.release();
            // Returning null signals failure to the callers, which both store the result in
            // player.
            mediaPlayer = null;
        }
        return mediaPlayer;
    }

    @Override
    protected void finalize() throws Throwable {
        if (player != null)
            player.release();
        super.finalize();
    }
}
