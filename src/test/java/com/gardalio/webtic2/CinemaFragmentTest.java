/*
 * Robolectric tests of the cinema screens. They cover the province list opening a cinema page with
 * its details and films, favourites toggled and kept across a restart, and the navigate action
 * starting an intent, showing a chooser or showing a toast. Each test starts StubServer and opens
 * MainActivity through Ui.openMain, then relies on the server's fixed data for names, counts and
 * coordinates. The helpers wait for lists to fill, tap rows by their visible name, switch a
 * screen's inner tabs on its FragmentTabHost, and build the options menu as the activity would.
 */
package com.gardalio.webtic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardalio.testsupport.StubServer;
import com.gardalio.testsupport.Ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CinemaFragmentTest {

	/** Waits for the province list and taps the row of the named cinema. */
	private static void tapCinema(MainActivity main, String name) {
		final ExpandableListView list = (ExpandableListView) main.findViewById(R.id.cinema_ListView);
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				return list.getExpandableListAdapter().getGroupCount() > 0;
			}
		});
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Searches every group and taps the first child whose cell_nome equals name, then lets the
		// UI settle. It fails with the name when no row matches.
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				View row = adapter.getChildView(g, c, false, null, list);
				if (name.equals(text(row, R.id.cell_nome))) {
					row.performClick();
					Ui.idle();
					return;
				}
			}
		}
		throw new AssertionError(name);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void awaitText(final MainActivity main, final int id, final String text) {
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				// Reads the text from the whole window, so the view can belong to whichever
				// fragment is shown.
				return text.equals(text(main.getWindow().getDecorView(), id));
			}
		});
	}

	private static List<String> filmTitles(MainActivity main) {
		final ListView list = (ListView) main.findViewById(R.id.films_ListView);
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				// The list must be visible and non-empty before reading, since it fills after the
				// server answers.
				return list.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		// A section row of the A-Z list gives the film that follows it.
		Set<String> titles = new LinkedHashSet<String>();
		// LinkedHashSet drops repeated titles while keeping list order, so a film counts once
		// however many rows carry it.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add((String) ((HashMap<?, ?>) list.getAdapter().getItem(i)).get("TitoloFilm"));
		}
		return new ArrayList<String>(titles);
	}

	/** Switches the screen's own tabs as a tap on a tab does (the test host keeps no tab views). */
	private static void tapSubTab(Fragment screen, int index) {
		((FragmentTabHost) screen.getView().findViewById(android.R.id.tabhost)).setCurrentTab(index);
		Ui.idle();
	}

	/** The action-bar items the shown screens give, as the activity builds its options menu. */
	private static RoboMenu optionsMenu(MainActivity main) {
		// Called with the options-panel feature, onCreatePanelMenu fills the menu from the
		// activity and its shown fragments.
		RoboMenu menu = new RoboMenu(main);
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	@Test
	public void cinemaListByProvinceOpensTheCinemaPageWithItsOwnFilms() {
		StubServer.start();
		MainActivity main = Ui.openMain(1, 1);
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.cinema_ListView);
		tapCinema(main, "UCI Cinemas Verona");
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Provinces come sorted, Brescia first with two cinemas.
		assertEquals(Arrays.asList("Brescia", "Verona"), Arrays.asList(adapter.getGroup(0), adapter.getGroup(1)));
		assertEquals(2, adapter.getChildrenCount(0));

		Fragment scheda = Ui.shown(main);
		assertTrue(scheda instanceof SchedaCinemaFragment);
		// The phone line is awaited before the other fields, which are then read at once.
		awaitText(main, R.id.tel, main.getString(R.string.Tel) + ": 045 8600000");
		assertEquals("UCI Cinemas Verona", text(scheda.getView(), R.id.nome));
		assertEquals("Via Sommacampagna 60", text(scheda.getView(), R.id.indirizzo));
		assertEquals("Verona, Verona", text(scheda.getView(), R.id.citta));

		// Today's films of this cinema only; its A-Z tab adds the one that starts in ten days.
		assertEquals(Arrays.asList("7 NOTTI D'ESTATE", "BORGO SEGRETO", "IMAX - CIELO DI VETRO"), filmTitles(main));
		ListView today = (ListView) main.findViewById(R.id.films_ListView);
		// Row 1 opens the show times and makes its film the current one.
		today.getAdapter().getView(1, null, today).findViewById(R.id.cell_orari).performClick();
		Ui.idle();
		assertTrue(Ui.shown(main) instanceof OrariFragment);
		assertEquals("BORGO SEGRETO", Ui.state().getCurFilm().get("TitoloFilm"));
		main.onBackPressed();
		Ui.idle();

		scheda = Ui.shown(main);
		tapSubTab(scheda, 1);
		assertEquals(Arrays.asList("7 NOTTI D'ESTATE", "BORGO SEGRETO", "IMAX - CIELO DI VETRO", "3D - MISSIONE LUNA"), filmTitles(main));
		ListView films = (ListView) main.findViewById(R.id.films_ListView);
		// Row 7 of the A-Z tab opens a film page through its scheda cell. Its orari button must
		// keep cinema 3 as the current cinema.
		films.getAdapter().getView(7, null, films).findViewById(R.id.cell_scheda).performClick();
		Ui.idle();
		assertTrue(Ui.shown(main) instanceof SchedaFilmFragment);
		main.findViewById(R.id.orari).performClick();
		Ui.idle();
		assertTrue(Ui.shown(main) instanceof OrariFragment);
		assertEquals("3", Ui.state().getCurCinema().get("id_cinema"));
	}

	@Test
	public void favouritesAreToggledListedKeptAcrossARestartAndRemovedByTheTrash() {
		StubServer.start();
		MainActivity main = Ui.openMain(1, 0);
		// With no favourites, the empty view shows the PreferitiCinemaEmpty text.
		assertEquals(View.VISIBLE, main.findViewById(R.id.cinema_empty).getVisibility());
		assertEquals(main.getString(R.string.PreferitiCinemaEmpty), text(main.getWindow().getDecorView(), R.id.empty));

		tapSubTab(Ui.shown(main), 1);
		tapCinema(main, "Multisala Garda");
		View toggle = main.findViewById(R.id.btnPreferiti);
		// Each click flips the selected state. After two clicks nothing is stored, and the third
		// leaves the cinema saved before finish.
		assertFalse(toggle.isSelected());
		toggle.performClick();
		assertTrue(toggle.isSelected());
		toggle.performClick();
		assertFalse(toggle.isSelected());
		assertEquals(0, Ui.state().getPreferiti(main).size());
		toggle.performClick();
		main.finish();

		// The new activity reads the saved favourite back as its only row.
		main = Ui.openMain(1, 0);
		ListView list = (ListView) main.findViewById(R.id.cinema_ListView);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Multisala Garda", text(row, R.id.cell_nome));
		// The trash removes it, hiding the list and showing the empty view again.
		row.findViewById(R.id.cell_rempref).performClick();
		Ui.idle();
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.cinema_empty).getVisibility());
		assertEquals(0, Ui.state().getPreferiti(main).size());
	}

	@Test
	public void navigateStartsTheNavigationIntentOrAChooserOrSaysNoAppIsThere() {
		StubServer.start();
		MainActivity main = Ui.openMain(1, 1);
		tapCinema(main, "UCI Cinemas Verona");
		RoboMenuItem navigate = (RoboMenuItem) optionsMenu(main).findMenuItem(main.getString(R.string.ScegliNavigatore));

		// With no app for the google.navigation scheme, the action only shows a toast.
		navigate.click();
		assertEquals(main.getString(R.string.missing_navigation_intent), ShadowToast.getTextOfLatestToast());

		// Registers one app whose filter matches ACTION_VIEW with that scheme. With exactly one
		// match, the intent goes straight to it, carrying the cinema's coordinates.
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("google.navigation");
		ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Navigate");
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(maps);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(maps, filter);
		navigate.click();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals("google.navigation:q=45.4299,10.9453", started.getDataString());
		assertEquals(maps, started.getComponent());

		// A second matching app makes the action show a two-item chooser and start nothing.
		// Picking item 1 then starts the same navigation intent.
		ComponentName other = new ComponentName("com.example.drive", "com.example.drive.Route");
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(other);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(other, filter);
		navigate.click();
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(2, chooser.getListView().getAdapter().getCount());
		shadowOf(chooser.getListView()).performItemClick(1);
		Ui.idle();
		started = shadowOf(main).getNextStartedActivity();
		assertEquals("google.navigation:q=45.4299,10.9453", started.getDataString());
	}
}
