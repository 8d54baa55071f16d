package com.gardalio.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyStateManagerTest {

	private static HashMap<String, String> cinema(String id, String name) {
		HashMap<String, String> c = new HashMap<String, String>();
		c.put("id_cinema", id);
		c.put("cinema", name);
		return c;
	}

	@Test
	public void favouritesSurviveANewStateManagerAndAreStoredObscured() {
		Context ctx = RuntimeEnvironment.getApplication();
		// Each call uses a new MyStateManager, so favourites must come from the preferences, not
		// instance fields.
		new MyStateManager().addPreferiti(ctx, cinema("12", "Arcadia"));
		new MyStateManager().addPreferiti(ctx, cinema("34", "Odeon"));

		MyStateManager later = new MyStateManager();
		assertEquals(2, later.getPreferiti(ctx).size());
		// Matched by id_cinema alone; the name is null.
		assertTrue(later.isPreferito(ctx, cinema("34", null)));
		assertFalse(later.isPreferito(ctx, cinema("56", null)));

		later.delPreferiti(ctx, cinema("12", null));
		assertEquals(1, new MyStateManager().getPreferiti(ctx).size());
		assertEquals("Odeon", new MyStateManager().getPreferiti(ctx).get(0).get("cinema"));

		// Stored under file and key "CinemaPrefs2": not empty, yet the names are not readable in
		// it.
		String raw = ctx.getSharedPreferences("CinemaPrefs2", Context.MODE_PRIVATE).getString("CinemaPrefs2", "");
		assertFalse(raw.contains("Odeon"));
		assertNotEquals("", raw);
	}

	@Test
	public void favouritesThatCannotBeReadCountAsNone() {
		Context ctx = RuntimeEnvironment.getApplication();
		// An unreadable stored value acts as an empty list, and deleting from it does not throw.
		ctx.getSharedPreferences("CinemaPrefs2", Context.MODE_PRIVATE).edit().putString("CinemaPrefs2", "not a list").commit();
		MyStateManager sm = new MyStateManager();
		assertEquals(0, sm.getPreferiti(ctx).size());
		assertFalse(sm.isPreferito(ctx, cinema("12", null)));
		sm.delPreferiti(ctx, cinema("12", null));
		assertEquals(0, sm.getPreferiti(ctx).size());
	}

	@Test
	public void fixFilmNameStripsFormatPrefixesLongestFirst() {
		// Results are upper-cased; "IMAX 3D - " must be removed before "3D - " can match, and a
		// trailing "2D" is kept.
		assertEquals("AVATAR", MyStateManager.fixFilmName("3D - Avatar"));
		assertEquals("DUNE", MyStateManager.fixFilmName("IMAX 3D - Dune"));
		assertEquals("ALIEN", MyStateManager.fixFilmName("(O.V.) Alien"));
		assertEquals("TOP GUN 2D", MyStateManager.fixFilmName("Top Gun 2D"));
	}

	@Test
	public void normalizeUciCinemaNameKeepsGloriaAndRebuildsOthers() {
		MyStateManager sm = new MyStateManager();
		assertEquals("UCI Cinemas Moncalieri", sm.normalizeUciCinemaName("UCI 45 MONCALIERI"));
		assertEquals("Gloria Multisala", sm.normalizeUciCinemaName("Gloria Multisala"));
	}
}
