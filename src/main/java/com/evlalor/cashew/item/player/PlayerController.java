/*
 * Drives one audio player panel: a background thread loads track details, plays the stream with
 * MediaPlayer and pushes position updates to the panel's views. create binds the views and
 * listeners, and play records the track id and then starts or wakes the thread. run polls about
 * every 500 ms while playing, and it waits on the controller's monitor while idle, paused or
 * closed. Track details come from DataManager and are written to the JSON cache, and one retry
 * after a failed load reads them back from that cache. View changes from the thread go through the
 * handler, and destroy stops playback and drops every view reference.
 */
package com.evlalor.cashew.item.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.crash.reporting.ErrorReporter;
import com.evlalor.cablepark.R;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.CacheEntry;
import com.evlalor.cashew.data.CacheException;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.cache.CacheManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerController extends Thread {

	private Handler handler;

	private PlayerActionListener listener;

	private ImageButton playButton;
	private ImageButton nextButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView positionText;
	private TextView durationText;
	private TextView titleText;

	private MediaPlayer mediaPlayer;
	/**
	 * True while mediaPlayer holds a prepared, started track; the buttons, seeking and the
	 * position loop check it first.
	 */
	private boolean prepared;
	/**
	 * Set by the play button; while it is true the loop stops updating the position and waits.
	 */
	private boolean paused;
	/**
	 * Set by play and cleared after a successful load or a reported failure; the loop waits only
	 * while it is false.
	 */
	private boolean loadPending;

	private String trackId;
	/**
	 * Reference to the following track, built from the loaded details; play clears it until the
	 * next load sets it again.
	 */
	private String nextTrackUrl;
	/**
	 * Cleared while the user drags the seek bar, so the loop does not move the thumb under their
	 * finger.
	 */
	private boolean followProgress;

	/**
	 * The one controller set by create; getInstance returns null before create and after destroy.
	 */
	private static PlayerController instance = null;

	private PlayerController( Handler handler, View view ) {
		this.handler = handler;
		listener = null;

		playButton = ( ImageButton )view.findViewById( R.id.player_play );
		nextButton = ( ImageButton )view.findViewById( R.id.player_next );
		stopButton = ( ImageButton )view.findViewById( R.id.player_stop );
		seekBar = ( SeekBar )view.findViewById( R.id.player_seek );
		positionText = ( TextView )view.findViewById( R.id.player_position );
		durationText = ( TextView )view.findViewById( R.id.player_duration );
		titleText = ( TextView )view.findViewById( R.id.player_title );

		titleText.setOnClickListener( new View.OnClickListener() {
			public void onClick( View view ) {
				if( listener != null ) {
					listener.onPanelToggled();
				}
			}
		} );

		ButtonListener buttonListener = new ButtonListener();
		playButton.setOnClickListener( buttonListener );
		nextButton.setOnClickListener( buttonListener );
		stopButton.setOnClickListener( buttonListener );

		SeekListener seekListener = new SeekListener();
		seekBar.setOnSeekBarChangeListener( seekListener );

		prepared = false;
		paused = false;
		loadPending = false;
		trackId = null;
		nextTrackUrl = null;
		followProgress = true;
	}

	/**
	 * Replaces any earlier instance without stopping it or its thread.
	 */
	public static void create( Handler handler, View view ) {
		instance = new PlayerController( handler, view );
	}

	/**
	 * Stops playback, then nulls the handler and views so the controller no longer refers to the
	 * destroyed panel.
	 */
	public static void destroy() {
		if( instance != null ) {
			instance.stopPlayback();

			instance.setListener( null );

			instance.handler = null;

			instance.playButton = null;
			instance.nextButton = null;
			instance.stopButton = null;
			instance.seekBar = null;
			instance.positionText = null;
			instance.durationText = null;
			instance.titleText = null;

			instance = null;
		}
	}

	public static PlayerController getInstance() {
		return instance;
	}

	public void setListener( PlayerActionListener l ) {
		listener = l;
	}


	/** Thread run functions **/


	@Override
	public void run() {
		// One loop for the thread's life: each pass loads a pending track, then updates the
		// position or waits. An interrupt ends it through the outer catch.
		try {
			if( listener != null ) {
				listener.onPlaybackStarted();
			}

			// retry the load with the cached data
			boolean fetchAgain = false;
			// the load failed and the error has to be shown
			boolean loadFailed = false;

			while( !isInterrupted() ) {
				long timeLoopStart = System.currentTimeMillis();

				// download or refresh the current track
				if( loadPending ) {
					try {
						JSONObject json;
						String cacheKey = CacheManager.getJsonPath( AppGlobals.appConfig.getAppKey(), trackId );

						if ( fetchAgain ) {
							// A retry after a failed load reads the details saved in the JSON
							// cache instead of fetching them.
							json = CacheManager.getJson( cacheKey );
						} else {
							CacheEntry entry = DataManager.loadEntry( AppGlobals.appConfig.getAppKey(), trackId );
							json = entry != null ? entry.body : null;
							// Writes the fetched details to the cache so the retry path can read
							// them.
							CacheManager.putJson( cacheKey, json );
						}

						if( json != null ) {
							JSONObject resultSet = json.getJSONObject( "resultSet" );

							final String url = resultSet.getString( "mp3Url" );
							final String title = resultSet.getString( "mp3Title" );
							String nextMp3 = resultSet.getString( "nextMp3" );
							nextTrackUrl = "tt://tabBar/#" + resultSet.getString( "parentId" ) + "-" + nextMp3;

							handler.post( new Runnable() {
								public void run() {
									titleText.setText( R.string.player_loading );
								}
							} );

							// Resets or recreates the player, which must happen before
							// setDataSource.
							prepareMediaPlayer();
							mediaPlayer.setDataSource( url );

							// prepare blocks this worker thread until the stream can play.
							mediaPlayer.prepare();
							mediaPlayer.start();

							// Duration is in ms: 125000 gives 125 s, shown as 02:05. It also
							// becomes the seek bar max, so seek positions are milliseconds.
							final int duration = mediaPlayer.getDuration();
							final int seconds = duration/1000 % 60;
							final int minutes = duration/1000/60;
							handler.post( new Runnable() {
								public void run() {
									positionText.setText( "00:00" );
									durationText.setText( String.format( "%1$02d:%2$02d", minutes, seconds ) );
									seekBar.setProgress( 0 );
									seekBar.setSecondaryProgress( 0 );
									seekBar.setMax( duration );
									titleText.setText( title );
									playButton.setImageResource( R.drawable.player_pause );
								}
							} );

							// Set only after start succeeds, so an exception above leaves
							// loadPending true for the retry.
							loadPending = false;
							paused = false;
							prepared = true;
						} else {
							loadFailed = true;
						}
						fetchAgain = false;
					} catch ( JSONException ex ) {
						ex.printStackTrace();
						ErrorReporter.report( ex );
						loadFailed = true;
					} catch ( CacheException ex ) {
						ex.printStackTrace();
						ErrorReporter.report( ex );
						// A cache failure earns one retry from the cached details; a second
						// failure in a row is reported.
						if( fetchAgain ) {
							loadFailed = true;
							fetchAgain = false;
						} else {
							fetchAgain = true;
						}
					} catch ( Exception ex ) {
						ex.printStackTrace();
						ErrorReporter.report( ex );
						if( fetchAgain ) {
							loadFailed = true;
							fetchAgain = false;
						} else {
							fetchAgain = true;
						}
					}
				} // end download/refresh block

				// A retry starts the next pass at once, without the position update, the wait or
				// the 500 ms padding.
				if( fetchAgain ) {
					continue; // skip waiting
				}

				// A failed load stops the earlier track, so the error below is shown and the loop waits.
				if( loadFailed && prepared ) {
					releasePlayer();
				}

				if( prepared && !paused ) {
					final int position;
					try {
						// The player may be stopped or released on another thread; an
						// IllegalStateException then skips to the next pass.
						position = mediaPlayer.getCurrentPosition();
					} catch( IllegalStateException ex ) {
						continue;
					}
					// Example: position 65400 ms is 65 s, shown as 01:05.
					final int seconds = position/1000 % 60;
					final int minutes = position/1000/60;
					handler.post( new Runnable() {
						public void run() {
							positionText.setText( String.format( "%1$02d:%2$02d", minutes, seconds ) );

							if( followProgress ) {
								seekBar.setProgress( position );
							}
						}
					} );
				} else {
					// A pause keeps the current display; otherwise the views are cleared.
					if( !paused ) {
						resetUi();
					}
					// Reports a failed load once, then clears both flags so the loop can wait for
					// the next play.
					if( loadFailed ) {
						showConnectionError();
						if( listener != null ) {
							listener.onPlayerClosed();
						}
						loadFailed = false;
						loadPending = false;
					}
					// The check runs under the same monitor that play and the play button notify,
					// so a wake-up just before the wait is not lost.
					synchronized( this ) {
						if( !loadPending && ( !prepared || paused ) ) {
							this.wait();
						}
					}
				}

				long timeLoopEnd = System.currentTimeMillis();
				long timeLoopElapsed = timeLoopEnd - timeLoopStart;
				// Pads each pass to at least 500 ms, so the position text updates about twice a
				// second.
				if( timeLoopElapsed < 500 ) {
					Thread.sleep( 500 - timeLoopElapsed );
				}
			}

		} catch ( InterruptedException ex ) {
		}
	}


	/** Media player **/


	private void prepareMediaPlayer() {
		// A player that is already prepared is reused after reset; otherwise any earlier player is
		// released and a new one is created.
		if( prepared ) {
			mediaPlayer.stop();
			mediaPlayer.reset();
			prepared = false;
		} else {
			if( mediaPlayer != null ) {
				mediaPlayer.release();
			}
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType( AudioManager.STREAM_MUSIC );
			mediaPlayer.setOnBufferingUpdateListener( new MediaPlayer.OnBufferingUpdateListener() {
				public void onBufferingUpdate( MediaPlayer mp, int percent ) {
					// The buffered percent is scaled to the seek bar max in ms: a max of 200000 at
					// 40% gives 80000, which is the limit used when seeking.
					int secondaryProgress = seekBar.getMax() * percent/100;
					seekBar.setSecondaryProgress( secondaryProgress );
				}
			} );
			mediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
				public void onCompletion( MediaPlayer mp ) {
					// Completion moves on to the following track when the details named one;
					// otherwise the player is released and the listener is told.
					if( nextTrackUrl != null ) {
						play( nextTrackUrl );
					} else {
						releasePlayer();
						if( listener != null ) {
							listener.onPlaybackCompleted();
						}
					}
				}
			} );
			mediaPlayer.setOnErrorListener( new MediaPlayer.OnErrorListener() {
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				public boolean onError( MediaPlayer mp, int type, int extra ) {
					releasePlayer();
					showConnectionError();
					if( listener != null ) {
						listener.onPlayerClosed();
					}
					return true;
				}
			} );
		}
	}


	/** Play functions **/


	public void play( String url ) {
		trackId = url;
		nextTrackUrl = null;
		loadPending = true;

		// The first play starts the thread, and run reports onPlaybackStarted itself; later plays
		// wake a waiting loop and report it here.
		if( !this.isAlive() ) {
			this.start();
		} else {
			synchronized( this ) {
				this.notify();
			}

			if( listener != null ) {
				listener.onPlaybackStarted();
			}
		}
	}

	public void stopPlayback() {
		if( this.isAlive() ) {
			// The interrupt ends run through its catch, including while it is in wait or sleep.
			this.interrupt();
		}

		if( prepared ) {
			releasePlayer();

			resetUi();
			if( listener != null ) {
				listener.onPlayerClosed();
			}
		}
	}

	private void releasePlayer() {
		// The flags are cleared first so the loop and the buttons stop using the player before it
		// is released.
		prepared = false;
		paused = false;
		if( mediaPlayer.isPlaying() ) {
			mediaPlayer.stop();
		}
		mediaPlayer.release();
	}


	/** User Interface functions **/


	private void resetUi() {
		// Posted so the views change on the handler's thread, since the loop calls this from the
		// worker thread.
		handler.post( new Runnable() {
			public void run() {
				positionText.setText( "00:00" );
				durationText.setText( "00:00" );
				seekBar.setProgress( 0 );
				seekBar.setSecondaryProgress( 0 );
				seekBar.setMax( 0 );
				titleText.setText( "" );
			}
		} );
	}

	private void showConnectionError() {
		handler.post( new Runnable() {
			public void run() {
				positionText.setText( "00:00" );
				durationText.setText( "00:00" );
				seekBar.setProgress( 0 );
				seekBar.setSecondaryProgress( 0 );
				seekBar.setMax( 0 );
				titleText.setText( R.string.player_connection_error );
			}
		} );
	}


	/** Button actions **/


	class ButtonListener implements View.OnClickListener {
		public void onClick( View view ) {
			// The buttons do nothing unless a track is prepared.
			if( prepared ) {
				if( view == playButton ) {
					if( mediaPlayer.isPlaying() ) {
						mediaPlayer.pause();
						playButton.setImageResource( R.drawable.player_play );
						paused = true;
						if( listener != null ) {
							listener.onPlaybackPaused();
						}
					} else {
						mediaPlayer.start();
						playButton.setImageResource( R.drawable.player_pause );
						paused = false;
						// Resuming wakes the loop, which waits while paused.
						synchronized( PlayerController.this ) {
							PlayerController.this.notify();
						}
					}
				} else if( view == nextButton ) {
					if( nextTrackUrl != null ) {
						play( nextTrackUrl );
					}
					paused = false;
				} else if( view == stopButton ) {
					// Closes the track directly, telling the listener before the player is
					// released.
					prepared = false;
					paused = false;
					if( mediaPlayer.isPlaying() ) {
						mediaPlayer.stop();
					}
					if( listener != null ) {
						listener.onPlayerClosed();
					}
					mediaPlayer.release();
				}
			}
		}
	}


	/** Seek bar listener **/

	class SeekListener implements SeekBar.OnSeekBarChangeListener {

		private int progress;

		public void onStartTrackingTouch( SeekBar seekBar ) {
			followProgress = false;
		}

		public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
			if( fromUser ) {
				this.progress = progress;
			}
		}

		public void onStopTrackingTouch( SeekBar seekBar ) {
			if( prepared ) {
				// Seeking is clamped to the buffered part: a drag to 90000 with 80000 buffered
				// seeks to 80000 and moves the thumb back.
				int maxLoadedPosition = seekBar.getSecondaryProgress();
				if( progress > maxLoadedPosition ) {
					progress = maxLoadedPosition;
					seekBar.setProgress( progress );
				}
				mediaPlayer.seekTo( progress );
			}
			// Hands the thumb back to the loop's position updates.
			followProgress = true;
		}

	}

}
