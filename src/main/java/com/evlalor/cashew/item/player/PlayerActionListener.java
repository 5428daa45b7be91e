package com.evlalor.cashew.item.player;

/**
 * Tells the host of the player panel what the player does, so that it can show, collapse or hide
 * the panel.
 */
public interface PlayerActionListener {

	/** A track starts loading or playing. */
	void onPlaybackStarted();

	/** The user paused the track. */
	void onPlaybackPaused();

	void onPlaybackProgress();

	/** The player was stopped or failed. */
	void onPlayerClosed();

	/** The last track ended. */
	void onPlaybackCompleted();

	/** The user tapped the title to open or close the panel. */
	void onPanelToggled();
}
