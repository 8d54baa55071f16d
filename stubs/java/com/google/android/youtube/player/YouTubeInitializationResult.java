package com.google.android.youtube.player;

/** Stand-in for the YouTube player failure reason: the stand-in player never fails, so there is none. */
public enum YouTubeInitializationResult {
}
