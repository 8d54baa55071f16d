package com.google.android.gms.ads;

/** Stand-in for the ad listener: callbacks the app overrides; the stand-in AdView never calls them. */
public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
