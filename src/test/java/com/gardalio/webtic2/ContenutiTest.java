/*
 * Covers the Contents tab and the Home screen. The feed tests open tab 4 through MainActivity,
 * wait for three rows and check a row's image, texts and date. They then check the HTML page a row
 * opens, the back step, and the Retry path after a failed load. The Home tests check the barcode
 * limit and the notification badge taken through JitSDK. They also check that a notification extra
 * reaches MainActivity on one launch only.
 */
package com.gardalio.webtic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardalio.testsupport.StubServer;
import com.gardalio.testsupport.Ui;
import com.justintag.jitsdk.JitSDK;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J18: the Contents tab (feed of the stand-in server) and, on Home, Remote Config, the JitSDK badge and notification launches. */
@RunWith(RobolectricTestRunner.class)
public class ContenutiTest {

	/**
	 * Waits until the adapter holds all three items and at least one row is laid out, so
	 * getChildAt(0) returns a row.
	 */
	private static ListView awaitFeed(MainActivity main) {
		final ListView list = (ListView) Ui.<OACFragment>shown(main).getView().findViewById(R.id.films_ListView);
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 3 && list.getChildCount() > 0;
			}
		});
		return list;
	}

	@Test
	public void feedRowShowsImageTitleTextDateAuthorAndOpensItsHtmlUntilBack() {
		StubServer.start();
		MainActivity main = Ui.openMain(4, -1);
		final View row = awaitFeed(main).getChildAt(0);
		final ImageView image = (ImageView) row.findViewById(R.id.cell_image);
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				// The image loader batches its results after a delay on the (fake) clock.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
				return image.getDrawable() != null && image.getVisibility() == View.VISIBLE;
			}
		});
		// Yesterday's date is formatted with the default locale as "d MMMM", followed by " | " and
		// the author.
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		assertEquals("Cielo di vetro arriva in sala", ((TextView) row.findViewById(R.id.cell_nome)).getText().toString());
		assertEquals("Il nuovo film di Tomas Greco è da oggi nelle sale IMAX: sei ore di tensione a bordo di una stazione orbitale.",
				((TextView) row.findViewById(R.id.cell_descr)).getText().toString());
		assertEquals(new SimpleDateFormat("d MMMM").format(yesterday.getTime()) + " | Redazione",
				((TextView) row.findViewById(R.id.cell_data)).getText().toString());

		// A row tap shows a WebFragment; its browser must have been given the item's HTML through
		// loadDataWithBaseURL.
		row.performClick();
		Ui.idle();
		WebFragment web = Ui.shown(main);
		assertTrue(shadowOf(web.browser).getLastLoadDataWithBaseURL().data.startsWith("<p>Il nuovo film di Tomas Greco"));

		// Back returns to the feed screen, which again shows all three items.
		main.onBackPressed();
		Ui.idle();
		assertTrue(Ui.shown(main) instanceof OACFragment);
		assertEquals(3, awaitFeed(main).getAdapter().getCount());
	}

	@Test
	public void eachRowsImageEndsItsOwnRowsWaitAndARedrawWithTheImageInMemoryDoesNotRedrawAgain() {
		StubServer.start();
		final ListView list = awaitFeed(Ui.openMain(4, -1));
		// Rows 0 and 1 are checked, each against the image URL in its item's enclosure_url.
		Ui.rowImages(list, 0, 1, i -> (String) ((HashMap<?, ?>) list.getAdapter().getItem(i)).get("enclosure_url"));
	}

	@Test
	public void feedFailureShowsServerErrorAndRetryLoadsTheFeed() {
		// The server is stopped before MainActivity opens, so the first feed load fails.
		StubServer.stop();
		try {
			MainActivity main = Ui.openMain(4, -1);
			Dialog error = Ui.awaitDialog(main.getString(R.string.ServerError));
			// The server comes back before the neutral (Retry) button is tapped, so the second
			// attempt loads the feed.
			StubServer.start();
			Ui.click(error, DialogInterface.BUTTON_NEUTRAL);
			awaitFeed(main);
		} finally {
			// Restarting in finally leaves the server running even when an assertion fails.
			StubServer.start();
		}
	}

	@Test
	public void homeTakesTheBarcodeLimitAndBadgesOnlyNotificationsNotYetReported() {
		JitSDK jit = JitSDK.getInstance(RuntimeEnvironment.getApplication());
		// The limit is set to 0 and the reported set cleared first, so the 5 read after setup and
		// the badge count come from this Home launch.
		jit.setBarcodeLimit(0);
		jit.forgetReported();
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		Ui.idle();
		HomeActivity home = controller.get();
		assertEquals(5, jit.getBarcodeLimit());
		assertEquals(View.VISIBLE, home.findViewById(R.id.cihome_contenuti_badgeview).getVisibility());
		// The badge shows 2 unreported notifications.
		assertEquals("2", ((TextView) home.findViewById(R.id.cihome_contenuti_badgeview_txt)).getText().toString());

		// After a pause and resume the badge is gone: the notifications shown the first time no
		// longer count.
		controller.pause().resume();
		Ui.idle();
		assertEquals(View.GONE, home.findViewById(R.id.cihome_contenuti_badgeview).getVisibility());
	}

	@Test
	public void notificationLaunchOpensContentsTabAndIsForwardedOnlyOnce() {
		StubServer.start();
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("notification_user_id", "77");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
		// Home starts MainActivity with the same notification_user_id extra it was launched with.
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals("77", next.getStringExtra("notification_user_id"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		Ui.idle();
		// Tab 4 is the Contents tab, so the feed loads there.
		assertEquals(4, main.mTabHost.getCurrentTab());
		assertNotNull(awaitFeed(main));

		home.findViewById(R.id.cihome_filmoggi).performClick();
		// The next tile tap starts MainActivity without the extra, so the notification is
		// forwarded only once.
		assertFalse(shadowOf(home).getNextStartedActivity().hasExtra("notification_user_id"));
	}
}
