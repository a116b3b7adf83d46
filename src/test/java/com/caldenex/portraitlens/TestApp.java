package com.caldenex.portraitlens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test support: starts the app as the launcher does, makes test photos and hands them to the
 * gallery button's result as a picker would.
 */
final class TestApp {

	private TestApp() {
	}

	/** Starts MainActivity; hints as given (stored as the user's last choice). */
	static MainActivity start(boolean hints) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("showHint", hints).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	/** A JPEG of w x h: a plain blue background with a red disc in the middle. */
	static File photo(int w, int h) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.rgb(60, 150, 200));
		Paint paint = new Paint();
		paint.setColor(Color.rgb(220, 60, 30));
		canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 4f, paint);
		File file = File.createTempFile("photo", ".jpg");
		try (FileOutputStream fos = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 95, fos);
		}
		return file;
	}

	/** Presses the gallery button and returns the photo as the picker's result. */
	static void pickPhoto(MainActivity activity, File photo) {
		SrcFragment src = src(activity);
		src.btnGalleryIntent.performClick();
		shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(photo)));
	}

	/** Picks a photo and waits until the app has loaded it and moved on to the mask page. */
	static void loadPhoto(MainActivity activity, File photo) {
		pickPhoto(activity, photo);
		waitFor(() -> src(activity).srcImageCreated);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CommonFeatures.AUTO_PAGER_SPEED));
	}

	/** Runs the main looper until cond holds, while background tasks work; fails after 30 s. */
	static void waitFor(BooleanSupplier cond) {
		for (int i = 0; i < 600 && !cond.getAsBoolean(); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
		if (!cond.getAsBoolean())
			throw new AssertionError("timed out");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static SrcFragment src(MainActivity activity) {
		return (SrcFragment) activity.viewpageradapter.getRegisteredFragment(0);
	}

	static MaskFragment mask(MainActivity activity) {
		return (MaskFragment) activity.viewpageradapter.getRegisteredFragment(1);
	}

	static DstFragment dst(MainActivity activity) {
		return (DstFragment) activity.viewpageradapter.getRegisteredFragment(2);
	}
}
