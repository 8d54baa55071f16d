/*
 * Checks the Home screen: each tile must start MainActivity on a given tab and sub-tab, and back
 * must ask for confirmation before finishing. TILES drives the first test; the second drives the
 * exit dialog through its two buttons.
 */
package com.gardalio.webtic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	/** Each Home tile with the main tab and sub-tab (-1: none) that MainActivity must show. */
	private static final int[][] TILES = {
			{R.id.cihome_filmoggi, 0, 0},
			{R.id.cihome_tuttifilm, 0, 1},
			{R.id.cihome_preferiti, 1, 0},
			{R.id.cihome_cinema, 1, 1},
			{R.id.cihome_tickets, 3, -1},
			{R.id.cihome_contenuti, 4, -1},
			{R.id.cihome_mycode, 4, -1}};

	@Test
	public void eachTileOpensMainActivityOnItsTabAndSubTab() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Each tile is clicked on the same HomeActivity, and the activity it started is built from
		// the recorded intent.
		for (int[] tile : TILES) {
			home.findViewById(tile[0]).performClick();
			Intent next = shadowOf(home).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
			ShadowLooper.idleMainLooper();
			MainActivity main = controller.get();
			assertEquals(tile[1], main.mTabHost.getCurrentTab());
			// A sub-tab is found through the main tab's fragment, its child in
			// container_framelayout, and that fragment's own tab host.
			if (tile[2] >= 0) {
				Fragment container = main.getSupportFragmentManager().findFragmentByTag(main.mTabHost.getCurrentTabTag());
				Fragment root = container.getChildFragmentManager().findFragmentById(R.id.container_framelayout);
				FragmentTabHost subTabs = (FragmentTabHost) root.getView().findViewById(android.R.id.tabhost);
				assertEquals(tile[2], subTabs.getCurrentTab());
			}
			// Each MainActivity is destroyed before the next tile, so tiles are checked one at a
			// time.
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void backAsksConfirmationAndOnlySiFinishes() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		home.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(home.getString(R.string.ConfermaUscita), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// The neutral button closes the dialog and Home keeps running.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(home.isFinishing());

		home.onBackPressed();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(home.getString(R.string.Si), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The negative button, labelled Si, finishes Home.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(home.isFinishing());
	}
}
