package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for a banner size: the stand-in banner takes no room. */
public class AdSize {

	/**
	 * Always 0 here; the real AdSize gives the banner's height in pixels.
	 */
	public int getHeightInPixels(Context context) {
		return 0;
	}
}
