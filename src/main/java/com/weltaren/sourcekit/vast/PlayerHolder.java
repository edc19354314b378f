package com.weltaren.sourcekit.vast;

import android.media.MediaPlayer;

/**
 * Process-wide holder for one shared MediaPlayer, created lazily on first request.
 */
public class PlayerHolder {

	private static PlayerHolder instance;

	private MediaPlayer player;

	private PlayerHolder() {
	}

	public static PlayerHolder getInstance() {
		if (instance == null) {
			instance = new PlayerHolder();
		}
		return instance;
	}

	public MediaPlayer getPlayer() {
		if (player == null) {
			player = new MediaPlayer();
		}
		return player;
	}

	/**
	 * Releases the player and clears the reference; the next getPlayer call creates a new
	 * MediaPlayer.
	 */
	public void release() {
		if (player != null) {
			player.release();
		}
		player = null;
	}
}
