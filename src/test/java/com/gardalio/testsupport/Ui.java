package com.gardalio.testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.DataSetObserver;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.SeatMap;
import com.gardalio.webtic2.MainActivity;
import com.gardalio.webtic2.MappaFragment;
import com.gardalio.webtic2.R;
import com.squareup.picasso.Picasso;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.IntFunction;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: opens MainActivity as Home does, and waits for the app's background calls to the
 * stand-in server while running the main looper.
 */
public final class Ui {

	private Ui() {
	}

	public static MyStateManager state() {
		return ((DataManager) RuntimeEnvironment.getApplication()).getStateManager();
	}

	/** Opens MainActivity on the tab and sub-tab that a Home tile stores. */
	public static MainActivity openMain(int tab, int subTab) {
		state().setHomeTab(tab);
		state().setHomeSubTab(subTab);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return main;
	}

	/** Runs the main looper until the condition holds (at most 20 s). */
	public static void await(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				idle();
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		idle();
	}

	public static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** The screen shown in the current tab's container. */
	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T shown(MainActivity main) {
		main.getSupportFragmentManager().executePendingTransactions();
		Fragment container = main.getSupportFragmentManager().findFragmentByTag(main.mTabHost.getCurrentTabTag());
		container.getChildFragmentManager().executePendingTransactions();
		return (T) container.getChildFragmentManager().findFragmentById(R.id.container_framelayout);
	}

	/** Waits for a shown dialog whose message is the given text, and returns it. */
	public static Dialog awaitDialog(final String message) {
		final Dialog[] found = new Dialog[1];
		await(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				if (d != null && d.isShowing()) {
					TextView text = (TextView) d.findViewById(android.R.id.message);
					if (text != null && message.contentEquals(text.getText())) {
						found[0] = d;
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** A button of a platform or support AlertDialog (DialogInterface.BUTTON_*). */
	public static Button button(Dialog dialog, int which) {
		return dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
				: ((android.app.AlertDialog) dialog).getButton(which);
	}

	/** Clicks a dialog button and runs the main looper. */
	public static void click(Dialog dialog, int which) {
		button(dialog, which).performClick();
		idle();
	}

	/** The seat of the shown seat map with that id, or null (MapCustom keeps the seats it draws). */
	@SuppressWarnings("unchecked")
	public static SeatMap seat(MainActivity main, String id) {
		List<SeatMap> seats = ReflectionHelpers.getField(shown(main).getView().findViewById(R.id.mappa), "seats");
		for (SeatMap s : seats)
			if (id.equals(s.getPosto().get("idposto"))) return s;
		return null;
	}

	/** The seat of the shown seat map once the map has laid it out, else null (also while no seat map is shown). */
	public static SeatMap placedSeat(MainActivity main, String id) {
		if (!(shown(main) instanceof MappaFragment) || shown(main).getView() == null) return null;
		SeatMap s = seat(main, id);
		return s != null && s.getRect() != null ? s : null;
	}

	/** A finger tap at the centre of a seat of the shown seat map. */
	public static void tapSeat(MainActivity main, String id) {
		View map = shown(main).getView().findViewById(R.id.mappa);
		float x = seat(main, id).getRect().exactCenterX(), y = seat(main, id).getRect().exactCenterY();
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/**
	 * Binds rows a and b of the list on new views while their images (at the given URLs) are not in memory, and
	 * checks that each load ends its own row's wait, then that binding row a again, its image now in memory, does
	 * not redraw the list.
	 */
	public static void rowImages(ListView list, int a, int b, IntFunction<String> url) {
		ListAdapter adapter = list.getAdapter();
		Picasso.with(list.getContext()).invalidate(url.apply(a));
		Picasso.with(list.getContext()).invalidate(url.apply(b));
		View first = adapter.getView(a, null, list), second = adapter.getView(b, null, list);
		await(() -> {
			// The image loader hands on its results after a delay on the (fake) clock.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			return first.findViewById(R.id.cell_image_progress).getVisibility() == View.INVISIBLE
					&& second.findViewById(R.id.cell_image_progress).getVisibility() == View.INVISIBLE;
		});
		int[] redraws = {0};
		adapter.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				redraws[0]++;
			}
		});
		adapter.getView(a, first, list);
		idle();
		assertEquals(0, redraws[0]);
	}
}
