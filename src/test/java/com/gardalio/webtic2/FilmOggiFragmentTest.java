/*
 * Tests the films-of-today sub-tab: which films it lists and in what order, their row images, and
 * the Retry path when the server is unreachable.
 */
package com.gardalio.webtic2;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.gardalio.testsupport.StubServer;
import com.gardalio.testsupport.Ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilmOggiFragmentTest {

	/**
	 * Titles are collected in adapter order from each item's TitoloFilm value.
	 */
	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((HashMap<String, String>) list.getAdapter().getItem(i)).get("TitoloFilm"));
		}
		return titles;
	}

	@Test
	public void todayListShowsOnlyFilmsInTheirWindowSortedByTitle() {
		StubServer.start();
		// Tab 0, sub-tab 0 is today's list.
		MainActivity main = Ui.openMain(0, 0);
		final ListView list = (ListView) main.findViewById(R.id.films_ListView);
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				return list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0;
			}
		});
		// MISSIONE LUNA starts in ten days; the others are sorted without their format prefix.
		assertEquals(Arrays.asList("7 NOTTI D'ESTATE", "ALBA SUL GARDA", "BORGO SEGRETO", "IMAX - CIELO DI VETRO"), titles(list));
		// Rows 0 and 1 are checked against poster URLs built from each item's HashTitoloFilm.
		Ui.rowImages(list, 0, 1, i -> "http://mobile.posters.example/iphone/HandlerLocandina.ashx?idcinema=0&idevento=0&t=0&i=png-s&hash="
				+ ((HashMap<?, ?>) list.getAdapter().getItem(i)).get("HashTitoloFilm"));
	}

	@Test
	public void unreachableServerGivesServerErrorAndRetryLoadsAgain() {
		StubServer.stop();
		MainActivity main = Ui.openMain(0, 0);
		Dialog error = Ui.awaitDialog(main.getString(R.string.ServerError));
		// The neutral button of the error dialog is labelled Retry.
		assertEquals(main.getString(R.string.Retry), Ui.button(error, DialogInterface.BUTTON_NEUTRAL).getText().toString());

		// With the server back, Retry loads the same four films as the test above.
		StubServer.start();
		Ui.click(error, DialogInterface.BUTTON_NEUTRAL);
		final ListView list = (ListView) main.findViewById(R.id.films_ListView);
		Ui.await(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 4;
			}
		});
	}
}
