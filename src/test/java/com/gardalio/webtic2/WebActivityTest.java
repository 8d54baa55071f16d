/*
 * Checks that WebActivity builds its WebFragment from the launch intent's title, url, html and
 * header extras, and how back behaves. The first test loads a url under a header and walks one
 * step of WebView history before the activity finishes. The second loads html alone with the
 * header hidden and finishes on the first back press.
 */
package com.gardalio.webtic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.gardalio.testsupport.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** J19: WebActivity hosts WebFragment from its extras; back walks the page history, then closes. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

	@Test
	public void extrasMakeThePageAndBackWalksHistoryThenCloses() {
		// Both url and html are given; the assertions show the url is what gets loaded.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("title", "Notizie")
				.putExtra("url", "http://www.oggialcinema.net/news/1/").putExtra("html", "<p>ignored</p>");
		WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		Ui.idle();
		WebFragment web = (WebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.web_container);
		// ShadowWebView records loads and history calls on web.browser, so no network is needed.
		ShadowWebView browser = shadowOf(web.browser);
		assertEquals("Notizie", ((TextView) web.getView().findViewById(R.id.page_title)).getText().toString());
		assertEquals(View.VISIBLE, web.getView().findViewById(R.id.header).getVisibility());
		assertEquals("http://www.oggialcinema.net/news/1/", browser.getLastLoadedUrl());

		// A tapped link loads in the same WebView (the shadow keeps the history a WebView would).
		browser.pushEntryToHistory("http://www.oggialcinema.net/news/1/");
		// A true return plus the new url as last loaded shows links are loaded in the same WebView
		// instead of being handed elsewhere.
		assertTrue(browser.getWebViewClient().shouldOverrideUrlLoading(web.browser, "http://www.oggialcinema.net/news/2/"));
		assertEquals("http://www.oggialcinema.net/news/2/", browser.getLastLoadedUrl());
		browser.pushEntryToHistory("http://www.oggialcinema.net/news/2/");
		// With two history entries the first press calls goBack once and the activity stays open;
		// the second press finds nothing to go back to in the shadow and finishes.
		View back = web.getView().findViewById(R.id.backBtn);
		back.performClick();
		assertEquals(1, browser.getGoBackInvocations());
		assertFalse(activity.isFinishing());
		back.performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void htmlWithoutHeaderAndBackWithNoHistoryCloses() {
		// Only html and header=false are given, with no title or url; the html must be loaded
		// unchanged, its % and # included.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("html", "<p>Ciao, -20% #oggi</p>")
				.putExtra("header", false);
		WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		WebFragment web = (WebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.web_container);
		assertEquals("<p>Ciao, -20% #oggi</p>", shadowOf(web.browser).getLastLoadDataWithBaseURL().data);
		assertEquals(View.GONE, web.getView().findViewById(R.id.header).getVisibility());
		// With no history, the back key closes the activity at once.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
