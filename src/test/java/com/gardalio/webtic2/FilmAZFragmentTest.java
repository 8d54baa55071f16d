/*
 * Tests the films A-Z sub-tab and the screens reached from it, using StubServer answers and one
 * direct FilmsAZAdapter. The list mixes section rows (view type 0) with film rows, and the letter
 * index moves the selection to a section's first film. tapRow finds a film by title and taps a
 * button of its row. That leads to the film sheet or the cinema chooser, and from there to
 * trailers and server-error dialogs.
 */
package com.gardalio.webtic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardalio.helper.adapter.FilmsAZAdapter;
import com.gardalio.testsupport.StubServer;
import com.gardalio.testsupport.Ui;
import com.google.android.youtube.player.YouTubePlayerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilmAZFragmentTest {

	/**
	 * Waits until an adapter is set and holds at least one row.
	 */
	private static ListView loadedList(MainActivity main) {
		final ListView list = (ListView) main.findViewById(R.id.films_ListView);
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		return list;
	}

	/** Taps a button of the row of the film with the given title. */
	private static void tapRow(ListView list, String title, int button) {
		// Section rows (view type 0) are skipped. The first film row with the title gets a freshly
		// built view whose button is clicked, then the test idles. With no match, an
		// AssertionError naming the title is thrown.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			HashMap<?, ?> item = (HashMap<?, ?>) list.getAdapter().getItem(i);
			if (list.getAdapter().getItemViewType(i) != 0 && title.equals(item.get("TitoloFilm"))) {
				list.getAdapter().getView(i, null, list).findViewById(button).performClick();
				Ui.idle();
				return;
			}
		}
		throw new AssertionError(title);
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void azListHasLetterSectionsAndTheIndexJumpsToALetter() {
		StubServer.start();
		// Tab 0, sub-tab 1 is the A-Z list.
		MainActivity main = Ui.openMain(0, 1);
		ListView list = loadedList(main);

		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Section rows are read from cell_section, film rows from cell_nome.
			rows.add(list.getAdapter().getItemViewType(i) == 0 ? ((TextView) row.findViewById(R.id.cell_section)).getText().toString()
					: ((TextView) row.findViewById(R.id.cell_nome)).getText().toString());
		}
		// Ordered and grouped by the title without its 3D/IMAX prefix; a digit goes under "#".
		assertEquals(Arrays.asList("#", "7 NOTTI D'ESTATE", "A", "ALBA SUL GARDA", "B", "BORGO SEGRETO",
				"C", "IMAX - CIELO DI VETRO", "M", "3D - MISSIONE LUNA"), rows);

		// The index lists only the letters that have a section, in list order.
		LinearLayout index = (LinearLayout) main.findViewById(R.id.indexer_layout);
		List<String> letters = new ArrayList<String>();
		for (int i = 0; i < index.getChildCount(); i++) {
			letters.add(((TextView) index.getChildAt(i)).getText().toString());
		}
		assertEquals(Arrays.asList("#", "A", "B", "C", "M"), letters);

		// Child 4 is "M"; the selected film carries the "3D - " prefix, since sorting ignores it.
		index.getChildAt(4).performClick();
		Ui.idle();
		assertEquals("3D - MISSIONE LUNA", ((HashMap<?, ?>) list.getSelectedItem()).get("TitoloFilm"));
		// Child 2 is "B".
		index.getChildAt(2).performClick();
		Ui.idle();
		assertEquals("BORGO SEGRETO", ((HashMap<?, ?>) list.getSelectedItem()).get("TitoloFilm"));
		// "#" files the titles that start outside A-Z: it returns to the first row.
		index.getChildAt(0).performClick();
		Ui.idle();
		assertEquals("7 NOTTI D'ESTATE", ((HashMap<?, ?>) list.getSelectedItem()).get("TitoloFilm"));

		// Rows 1 and 3 are films (7 NOTTI D'ESTATE, ALBA SUL GARDA).
		Ui.rowImages(list, 1, 3, i -> "http://mobile.posterhost.example/iphone/HandlerLocandina.ashx?idcinema=0&idevento=0&t=0&i=png-s&hash="
				+ ((HashMap<?, ?>) list.getAdapter().getItem(i)).get("HashTitoloFilm"));
	}

	@Test
	public void aFilmWithoutATitleIsLeftOutOfTheList() {
		String path = "/iphone/WSC_Iphone.asmx/_getAllFilmsFromGroupOrCinemaAndDate";
		// The second film in this answer has no TitoloFilm element.
		StubServer.answer(path, "<filmList><Films><iCodFilm>101</iCodFilm><TitoloFilm>ALBA SUL GARDA</TitoloFilm></Films>"
				+ "<Films><iCodFilm>199</iCodFilm><Durata>90 min</Durata></Films></filmList>");
		try {
			ListView list = loadedList(Ui.openMain(0, 1));
			// Two rows: the "A" section header at 0 and the one titled film at 1.
			assertEquals(2, list.getAdapter().getCount());
			assertEquals("ALBA SUL GARDA", ((HashMap<?, ?>) list.getAdapter().getItem(1)).get("TitoloFilm"));
		} finally {
			StubServer.forget(path);
		}
	}

	@Test
	public void aRecycledRowKeepsTheLayoutOfItsOwnType() {
		// A bare Activity hosts a ListView so the adapter is tested without the rest of the app.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ListView list = new ListView(activity);
		activity.setContentView(list);
		FilmsAZAdapter<HashMap<String, String>> adapter = new FilmsAZAdapter<HashMap<String, String>>(activity);
		HashMap<String, String> section = new HashMap<String, String>(), film = new HashMap<String, String>();
		section.put("section", "A");
		film.put("TitoloFilm", "ALBA SUL GARDA");
		// First order: film, section, film; the list lays out views of both types.
		adapter.setItem(new ArrayList<HashMap<String, String>>(Arrays.asList(film, section, film)));
		list.setAdapter(adapter);
		Ui.idle();
		// The new order puts a section where a film row was. After relayout, row 0 must have the
		// section layout and row 1 the film layout.
		adapter.setItem(new ArrayList<HashMap<String, String>>(Arrays.asList(section, film, film)));
		Ui.idle();
		assertEquals("A", ((TextView) list.getChildAt(0).findViewById(R.id.cell_section)).getText().toString());
		assertEquals("ALBA SUL GARDA", ((TextView) list.getChildAt(1).findViewById(R.id.cell_nome)).getText().toString());
	}

	@Test
	public void schedaShowsTheFilmAndGoesOnToChoosingACinema() {
		StubServer.start();
		final MainActivity main = Ui.openMain(0, 1);
		// The cell_scheda button opens the film sheet.
		tapRow(loadedList(main), "ALBA SUL GARDA", R.id.cell_scheda);
		assertTrue(Ui.shown(main) instanceof SchedaFilmFragment);
		// The texts are read only after both the poster and the trailer view are visible.
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				return main.findViewById(R.id.locandina).getVisibility() == View.VISIBLE && main.findViewById(R.id.trailer).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("ALBA SUL GARDA", text(main, R.id.titolo));
		assertTrue(text(main, R.id.descr).startsWith("Una famiglia di pescatori"));
		// The duration line is the Durata string resource, ": " and the film's value.
		assertEquals(main.getString(R.string.Durata) + ": 112 min", text(main, R.id.durata));

		// The sheet's orari button leads to the cinema chooser.
		main.findViewById(R.id.orari).performClick();
		Ui.idle();
		assertTrue(Ui.shown(main) instanceof ScegliCinemaFragment);
	}

	@Test
	public void trailerPlaysAnMp4InTheVideoViewAYouTubeLinkInThePlayerAndAPageInTheBrowser() {
		StubServer.start();
		MainActivity main = Ui.openMain(0, 1);

		// The screen opened by a row's cell_orari button carries the trailer button; each film
		// below has a different trailer kind.
		tapRow(loadedList(main), "ALBA SUL GARDA", R.id.cell_orari);
		main.findViewById(R.id.trailer).performClick();
		// An mp4 trailer starts TrailerActivity; the recorded intent is used to build that
		// activity.
		Intent mp4 = shadowOf(main).getNextStartedActivity();
		assertEquals(TrailerActivity.class.getName(), mp4.getComponent().getClassName());
		Activity player = Robolectric.buildActivity(TrailerActivity.class, mp4).setup().get();
		assertEquals(View.VISIBLE, player.findViewById(R.id.videoview).getVisibility());
		assertEquals(View.GONE, player.findViewById(R.id.youtubeview).getVisibility());
		main.onBackPressed();
		Ui.idle();

		// Back first, so the film list is shown again before the next row is tapped.
		tapRow(loadedList(main), "BORGO SEGRETO", R.id.cell_orari);
		main.findViewById(R.id.trailer).performClick();
		player = Robolectric.buildActivity(TrailerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals(View.VISIBLE, player.findViewById(R.id.youtubeview).getVisibility());
		assertEquals("Xb7kQ2mZp4w", ((YouTubePlayerView) player.findViewById(R.id.youtubeview)).getPlayer().getVideoId());
		main.onBackPressed();
		Ui.idle();

		// A web page trailer is opened as an ACTION_VIEW intent on its URL.
		tapRow(loadedList(main), "7 NOTTI D'ESTATE", R.id.cell_orari);
		main.findViewById(R.id.trailer).performClick();
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://mobile.posters.example/trailer/9e41b7a2c6d0f815.html", page.getDataString());
	}

	@Test
	public void serverFailureOnTheFilmSheetOrTheCinemaChooserGivesServerErrorWithOkAndRetry() {
		StubServer.start();
		MainActivity main = Ui.openMain(0, 1);
		ListView list = loadedList(main);
		// The server stops only after the list has loaded, so just the sheet and chooser requests
		// fail.
		StubServer.stop();
		try {
			tapRow(list, "BORGO SEGRETO", R.id.cell_scheda);
			// The negative (Ok) button dismisses the error and the film list screen stays shown.
			Ui.click(Ui.awaitDialog(main.getString(R.string.ServerError)), DialogInterface.BUTTON_NEGATIVE);
			assertTrue(Ui.shown(main) instanceof FilmFragment);

			tapRow(list, "BORGO SEGRETO", R.id.cell_orari);
			// The dialog is kept while the server restarts, so the neutral (Retry) tap loads the
			// chooser with its two province groups.
			Dialog error = Ui.awaitDialog(main.getString(R.string.ServerError));
			StubServer.start();
			Ui.click(error, DialogInterface.BUTTON_NEUTRAL);
			final ExpandableListView cinemas = (ExpandableListView) main.findViewById(R.id.cinema_ListView);
			Ui.await(new Callable<Boolean>() {
				public Boolean call() {
					return cinemas.getExpandableListAdapter().getGroupCount() == 2;
				}
			});
			assertTrue(Ui.shown(main) instanceof ScegliCinemaFragment);
		} finally {
			// Restarting in finally leaves the server running for later tests.
			StubServer.start();
		}
	}
}
