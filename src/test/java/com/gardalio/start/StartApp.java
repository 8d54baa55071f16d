/*
 * Renders HomeActivity off-device: the window's decor view is laid out at a fixed pixel size,
 * drawn into a bitmap that is saved as PNG, and its visible texts are printed.
 */
package com.gardalio.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardalio.testsupport.StubServer;
import com.gardalio.webtic2.HomeActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: launches HomeActivity under Robolectric (its host here) against the stand-in server,
 * writes target/start/home.png and prints the tiles' labels. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		// StubServer runs first so the activity's requests at startup reach a server.
		StubServer.start();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
		ShadowLooper.idleMainLooper();
		View root = home.getWindow().getDecorView();
		// 720×1280 pixels is the configured 360×640 dp screen at the xhdpi factor of 2.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		new File("target/start").mkdirs();
		FileOutputStream out = new FileOutputStream("target/start/home.png");
		// PNG is lossless, so the quality argument 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Home screen written to target/start/home.png; tiles:");
		printLabels(home.findViewById(android.R.id.content));
	}

	/**
	 * Walks the tree depth-first in child order and prints each visible, non-empty TextView,
	 * buttons included since they are TextViews, with line breaks turned into spaces; hidden
	 * groups are still walked.
	 */
	private static void printLabels(View v) {
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printLabels(((ViewGroup) v).getChildAt(i));
		} else if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText().toString().replace('\n', ' '));
		}
	}
}
