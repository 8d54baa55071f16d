/*
 * Checks the cinema map sub-tab end to end on top of StubServer. The first test reaches the map
 * through the Cinema tab and reopens it to see the markers rebound. It then switches the map type,
 * fits the camera, feeds in a device fix and turns the map into a distance-sorted list whose rows
 * open a cinema sheet. The second test feeds a cinema coordinate that cannot be parsed. The third
 * opens the same screens from a film's cinema chooser, where only cinemas showing that film
 * appear.
 */
package com.gardalio.webtic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardalio.testsupport.StubServer;
import com.gardalio.testsupport.Ui;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CinemaLocalizzaFragmentTest {

	/**
	 * Selects sub-tab index of the screen's own FragmentTabHost, idles and runs pending child
	 * transactions so the tab's fragment exists, then looks it up by the current tab tag; the
	 * caller gets the fragment the tab actually shows.
	 */
	private static Fragment subTab(Fragment screen, int index) {
		FragmentTabHost tabs = (FragmentTabHost) screen.getView().findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(index);
		Ui.idle();
		screen.getChildFragmentManager().executePendingTransactions();
		return screen.getChildFragmentManager().findFragmentByTag(tabs.getCurrentTabTag());
	}

	/** The map of a CinemaLocalizzaFragment, once its markers are placed. */
	private static GoogleMap loadedMap(Fragment localizza) {
		// A one-slot array lets the anonymous callback store the map, since a local captured by an
		// inner class must be effectively final.
		final GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) localizza.getChildFragmentManager().findFragmentById(R.id.cinema_MapView)).getMapAsync(new OnMapReadyCallback() {
			public void onMapReady(GoogleMap googleMap) {
				map[0] = googleMap;
			}
		});
		// A bound map with no markers yet counts as not loaded, so callers never read titles from
		// a half-filled map.
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				return map[0] != null && map[0].getMarkers().size() > 0;
			}
		});
		return map[0];
	}

	/**
	 * Titles come out in the order the map returns its markers.
	 */
	private static List<String> titles(GoogleMap map) {
		List<String> titles = new ArrayList<String>();
		for (Marker m : map.getMarkers()) {
			titles.add(m.getTitle());
		}
		return titles;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void mapShowsEveryCinemaSwitchesTypeFitsAndListsTheNearestFromTheDeviceLocation() {
		StubServer.start();
		// Fine location is granted before MainActivity opens, so the permission is already held
		// when the map screen starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Tab 1 with sub-tab 1 is what the cinema tile of HomeActivityTest opens; sub-tab 2 of
		// that screen is the map.
		MainActivity main = Ui.openMain(1, 1);
		Fragment localizza = subTab(Ui.shown(main), 2);
		GoogleMap map = loadedMap(localizza);
		// Each of the three cinemas served by StubServer has one marker.
		assertEquals(Arrays.asList("Cinema Astra", "Multisala Garda", "UCI Cinemas Verona"), titles(map));
		// Localizza -> Cinema -> Localizza binds a new map with every cinema's marker again.
		subTab(Ui.shown(main), 1);
		localizza = subTab(Ui.shown(main), 2);
		map = loadedMap(localizza);
		assertEquals(Arrays.asList("Cinema Astra", "Multisala Garda", "UCI Cinemas Verona"), titles(map));
		View mapView = localizza.getChildFragmentManager().findFragmentById(R.id.cinema_MapView).getView();

		// The map type is read from the map object's mapType field by reflection; the two buttons
		// set hybrid and then satellite.
		main.findViewById(R.id.button_two).performClick();
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, (int) ReflectionHelpers.getField(map, "mapType"));
		main.findViewById(R.id.button_three).performClick();
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, (int) ReflectionHelpers.getField(map, "mapType"));
		// After the locate button, the camera bounds span the cinemas: 45.5389 is the latitude the
		// second test replaces, and the checks expect it as the northeast latitude.
		main.findViewById(R.id.localizza).performClick();
		Object camera = ReflectionHelpers.getField(map, "camera");
		LatLngBounds bounds = ReflectionHelpers.getField(camera, "bounds");
		assertEquals(45.4299, bounds.southwest.latitude, 1e-9);
		assertEquals(10.2197, bounds.southwest.longitude, 1e-9);
		assertEquals(45.5389, bounds.northeast.latitude, 1e-9);
		assertEquals(10.9453, bounds.northeast.longitude, 1e-9);

		// A fix from the device (in Sirmione), arriving while the Film tab is shown, gives the list
		// of the nearest cinemas once the map is shown again.
		main.mTabHost.setCurrentTab(0);
		Ui.idle();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(45.4926);
		here.setLongitude(10.6086);
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		Ui.idle();
		main.mTabHost.setCurrentTab(1);
		Ui.idle();
		localizza = subTab(Ui.shown(main), 2);
		mapView = localizza.getChildFragmentManager().findFragmentById(R.id.cinema_MapView).getView();
		// The test waits for the map/list toggle to turn visible before it taps it.
		final View maplist = main.findViewById(R.id.maplist);
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				return maplist.getVisibility() == View.VISIBLE;
			}
		});
		// The toggle swaps the views: the cinema list becomes visible and the map view goes to
		// GONE.
		maplist.performClick();
		ListView list = (ListView) localizza.getView().findViewById(R.id.cinema_ListView);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, mapView.getVisibility());
		List<String> rows = new ArrayList<String>();
		// Each row is built through getView with no recycled view, so every position is read
		// without scrolling the list.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(text(row, R.id.cell_nome) + " " + text(row, R.id.cell_distance));
		}
		// Nearest first: 6,0 < 27,2 < 30,8 km, written with a decimal comma.
		assertEquals(Arrays.asList("Multisala Garda (6,0 km)", "UCI Cinemas Verona (27,2 km)", "Cinema Astra (30,8 km)"), rows);

		// Position 1 is the second-nearest cinema, whose id_cinema is "3".
		list.getAdapter().getView(1, null, list).performClick();
		Ui.idle();
		assertTrue(Ui.shown(main) instanceof SchedaCinemaFragment);
		assertEquals("3", Ui.state().getCurCinema().get("id_cinema"));
	}

	@Test
	public void aCinemaWhoseCoordinatesDoNotParseIsListedLastFromAStoredPosition() {
		String path = "/iphone/WSC_Iphone.asmx/_getCinemasFromGroup";
		String xml = StubServer.fetch("http://ws.cinemaservice.example" + path + "?idgruppo=180");
		// Replacing one latitude with text makes that cinema's coordinates unparsable in the group
		// answer.
		StubServer.answer(path, xml.replace("45.5389", "n.d."));
		// The finally block drops the override, so later tests get the default answer for this
		// path.
		try {
			Location sirmione = new Location(LocationManager.GPS_PROVIDER);
			sirmione.setLatitude(45.4926);
			sirmione.setLongitude(10.6086);
			// A stored position replaces the device fix of the first test; no permission is
			// granted here.
			Ui.state().setCoordCur(sirmione);
			MainActivity main = Ui.openMain(1, 1);
			Fragment localizza = subTab(Ui.shown(main), 2);
			// The cinema with the bad coordinate gets no marker.
			assertEquals(Arrays.asList("Multisala Garda", "UCI Cinemas Verona"), titles(loadedMap(localizza)));
			ListView list = (ListView) localizza.getView().findViewById(R.id.cinema_ListView);
			List<String> rows = new ArrayList<String>();
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				rows.add(text(row, R.id.cell_nome) + " " + text(row, R.id.cell_distance));
			}
			// It is still listed, last, with an empty distance, which leaves only the space after
			// its name.
			assertEquals(Arrays.asList("Multisala Garda (6,0 km)", "UCI Cinemas Verona (27,2 km)", "Cinema Astra "), rows);
		} finally {
			StubServer.forget(path);
		}
	}

	@Test
	public void choosingACinemaForAFilmOffersOnlyCinemasShowingIt() {
		StubServer.start();
		// Cinema "3" becomes the only favourite; per the comment below, it does not show the
		// chosen film.
		HashMap<String, String> uci = new HashMap<String, String>();
		uci.put("id_cinema", "3");
		Ui.state().addPreferiti(RuntimeEnvironment.getApplication(), uci);
		// Films tab, A-Z sub-tab; position 3 of that list is the film named in the comment below.
		MainActivity main = Ui.openMain(0, 1);
		final ListView films = (ListView) main.findViewById(R.id.films_ListView);
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				return films.getAdapter() != null && films.getAdapter().getCount() > 0;
			}
		});
		// ALBA SUL GARDA: shown at Multisala Garda and Cinema Astra, not at the favourite UCI.
		films.getAdapter().getView(3, null, films).findViewById(R.id.cell_orari).performClick();
		Ui.idle();
		// With no favourite showing the film, the test waits until the chooser's sub-tab index is
		// 1, not the favourites tab.
		final FragmentTabHost tabs = (FragmentTabHost) Ui.shown(main).getView().findViewById(android.R.id.tabhost);
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				return tabs.getCurrentTab() == 1;
			}
		});
		// Back returns to the film list before a second favourite is added.
		main.onBackPressed();
		Ui.idle();

		HashMap<String, String> garda = new HashMap<String, String>();
		garda.put("id_cinema", "1");
		// Cinema "1" is added as a second favourite, and it does show the film.
		Ui.state().addPreferiti(main, garda);
		films.getAdapter().getView(3, null, films).findViewById(R.id.cell_orari).performClick();
		Ui.idle();
		Fragment chooser = Ui.shown(main);
		assertTrue(chooser instanceof ScegliCinemaFragment);
		final ListView favourites = (ListView) main.findViewById(R.id.cinema_ListView);
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				return favourites.getVisibility() == View.VISIBLE && favourites.getAdapter().getCount() > 0;
			}
		});
		// Only one of the two favourites is listed: the one that shows the film.
		assertEquals(1, favourites.getAdapter().getCount());
		assertEquals("Multisala Garda", text(favourites.getAdapter().getView(0, null, favourites), R.id.cell_nome));

		// Sub-tab 1 groups cinemas by province; one group with two cinemas means only the two
		// showing the film are offered.
		subTab(chooser, 1);
		final ExpandableListView cinemas = (ExpandableListView) main.findViewById(R.id.cinema_ListView);
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				return cinemas.getExpandableListAdapter().getGroupCount() > 0;
			}
		});
		ExpandableListAdapter adapter = cinemas.getExpandableListAdapter();
		assertEquals(1, adapter.getGroupCount());
		assertEquals("Brescia", adapter.getGroup(0));
		assertEquals(2, adapter.getChildrenCount(0));

		// The map sub-tab of the chooser also has markers only for those two cinemas.
		Fragment localizza = subTab(chooser, 2);
		GoogleMap map = loadedMap(localizza);
		assertEquals(Arrays.asList("Cinema Astra", "Multisala Garda"), titles(map));
		// The first child of the map fragment's view holds the label views; the first label starts
		// with its cinema's name.
		ViewGroup labels = (ViewGroup) ((ViewGroup) localizza.getChildFragmentManager().findFragmentById(R.id.cinema_MapView).getView()).getChildAt(0);
		assertTrue(((TextView) labels.getChildAt(0)).getText().toString().startsWith("Cinema Astra"));
		labels.getChildAt(0).performClick();
		// Advancing the main looper clock by 100 ms lets work posted with a delay after the click
		// run before the check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(Ui.shown(main) instanceof OrariFragment);
		// Tapping that label opens the schedule screen with cinema "2" as the current cinema.
		assertEquals("2", Ui.state().getCurCinema().get("id_cinema"));
	}
}
