/*
 * Drives the app's start end to end in Robolectric. It builds MainActivity through create, start
 * and resume, waits for a dialog plus two more seconds, opens the drawer without animation and
 * lets queued UI work run. It then walks the window, and any dialog still showing, depth-first for
 * visible texts, and draws both onto one bitmap.
 */
package com.norvatro.shopmanagementalldata;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command (run alone with -Dtest=AppStart): starts the stand-ins, opens the main
 * window as a user would, prints the texts it shows and writes a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		StandIns.start();
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the start's checks run in the background; the licence answer comes as a dialog
		try {
			// If no dialog appears in time, waitFor fails; the catch turns that into a printed
			// note so the screenshot is still taken.
			StandIns.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		} catch (AssertionError e) {
			System.out.println("(no dialog)");
		}
		Thread.sleep(2000);
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
		// Opening without animation and idling the main looper for a second lets layout and posted
		// work finish before the views are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		View main = activity.getWindow().getDecorView();
		System.out.println("== Main window: " + activity.getTitle());
		Print(main);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== Dialog");
			Print(dialog.getWindow().getDecorView());
		}

		// The NATIVE graphics mode set on the class makes draw produce real pixels here.
		Bitmap bitmap = Bitmap.createBitmap(main.getWidth(), main.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		main.draw(canvas);
		if (dialog != null && dialog.isShowing()) {
			View over = dialog.getWindow().getDecorView();
			// Centres the dialog over the window: with a 480 px window and a 400 px dialog, the
			// horizontal offset is 40 px.
			canvas.translate((main.getWidth() - over.getWidth()) / 2f, (main.getHeight() - over.getHeight()) / 2f);
			over.draw(canvas);
		}
		File png = new File("target/start.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== Screenshot: " + png.getAbsolutePath());
	}

	private static void Print(View view) {
		// A hidden view stops the walk, so none of its children are printed even if they are
		// marked visible.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
