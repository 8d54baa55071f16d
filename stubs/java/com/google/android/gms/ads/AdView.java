package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Stand-in for the banner ad view: an empty view; no ad is requested or shown. */
public class AdView extends View {

	private final AdSize adSize = new AdSize();

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
	}

	public void setAdListener(AdListener listener) {
	}

	public AdSize getAdSize() {
		return adSize;
	}

	public void destroy() {
	}
}
