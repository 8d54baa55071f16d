package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Stand-in for the YouTube player view: an empty frame whose initialize hands a stand-in player at once. */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

	private final YouTubePlayer player = new YouTubePlayer();

	public YouTubePlayerView(Context context) {
		super(context);
	}

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Calls back at once and ignores the key; the real view reports asynchronously.
	 */
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		listener.onInitializationSuccess(this, player, false);
	}

	public YouTubePlayer getPlayer() { return player; }
}
