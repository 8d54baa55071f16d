package com.gardalio.webtic2;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts a WebFragment outside the tabs; the extras (title, url, html, header) become its
 * arguments. Back walks the page history, then closes the activity.
 */
public class WebActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// After a recreation the fragment manager restores the existing WebFragment; adding
		// another would put two in the container.
		if (savedInstanceState == null) {
			WebFragment fragment = new WebFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.web_container, fragment).commit();
		}
	}

	/**
	 * WebFragment's back button calls this only when its page history is empty; it never calls
	 * back into the fragment, so the two cannot loop.
	 */
	@Override
	public void onBackPressed() {
		WebFragment fragment = (WebFragment) getSupportFragmentManager().findFragmentById(R.id.web_container);
		// browser may still be null; Back then just closes the activity.
		if (fragment != null && fragment.browser != null && fragment.browser.canGoBack()) {
			fragment.browser.goBack();
		} else {
			finish();
		}
	}

	/**
	 * Up behaves as Back: previous page first.
	 */
	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

}
