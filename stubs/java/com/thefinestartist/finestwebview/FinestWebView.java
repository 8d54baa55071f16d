package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/** Plain replacement for the in-app web view: show(url) opens the URL in the device browser (ACTION_VIEW). */
public class FinestWebView {

	public static class Builder {
		private final Activity activity;

		public Builder(Activity activity) {
			this.activity = activity;
		}

		public void show(String url) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}
}
