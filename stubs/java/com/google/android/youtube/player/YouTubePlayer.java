package com.google.android.youtube.player;

/** Stand-in for the YouTube player: records the video it is asked to load; nothing is played or fetched. */
public class YouTubePlayer {

	public interface Provider {
	}

	public interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);
		void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
	}

	private String videoId;

	public void loadVideo(String videoId) {
		this.videoId = videoId;
	}

	public String getVideoId() { return videoId; }
}
