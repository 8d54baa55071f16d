/*
 * Plays a trailer whose source and kind come from the launching intent's "url" and "type" extras.
 * With type "youtube" the url is handed to a YouTube player as the video to load. Any other type
 * plays it as a path in a VideoView with a media controller. The activity closes itself when no
 * url is given, when the YouTube player fails to initialise, or when VideoView playback completes.
 */
package com.gardalio.webtic2;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

public class TrailerActivity extends YouTubeBaseActivity implements MediaPlayer.OnCompletionListener {

    private VideoView mVV;
	private YouTubePlayerView yVV;
    private String url = null;
    private String type = "";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.trailer_activity);

		Bundle e = getIntent().getExtras();
		if (e != null)
		{
			url = e.getString("url");
			// The .mp4 caller passes no "type"; it reads as "", which plays the url in the VideoView.
			type = e.getString("type", "");
		}
		
		// Without a url there is nothing to play, so the activity closes at once.
		if (url != null)
		{
			mVV = (VideoView) findViewById(R.id.videoview);
			yVV = (YouTubePlayerView) findViewById(R.id.youtubeview);
			
			if (type.equals("youtube")) {
				mVV.setVisibility(View.GONE);
				yVV.setVisibility(View.VISIBLE);
				
				// The key passed is the string resource maps_api_key. On success the url is given
				// directly to loadVideo.
				yVV.initialize(getString(R.string.maps_api_key), new YouTubePlayer.OnInitializedListener() {
					@Override
					public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
						player.loadVideo(url);
					}
		             
					@Override
					public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
						finish();
					}
				});
				
			}
			else {
				mVV.setVisibility(View.VISIBLE);
				yVV.setVisibility(View.GONE);
				
				// The controller is anchored to and drives the same videoview element that mVV
				// refers to.
				MediaController mc = new MediaController(this);
				mc.setAnchorView( (VideoView) findViewById(R.id.videoview));
				mc.setMediaPlayer( (VideoView) findViewById(R.id.videoview));
				mVV.setMediaController(mc);
		        
				// Completion calls onCompletion, which finishes the activity.
				mVV.setOnCompletionListener(this);
				mVV.setVideoPath(url);
				mVV.requestFocus();
				mVV.start();
				
			}
			
		}
		else
		{
			finish();
		}
		
	}
	
	/**
	 * Stops the VideoView playback before closing the activity.
	 */
	public void stopPlaying()
	{
		mVV.stopPlayback();
		finish();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		finish();
	}

}
