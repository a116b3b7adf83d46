package com.caldenex.portraitlens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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
		pickPhoto(activity, Uri.fromFile(photo));
	}

	static void pickPhoto(MainActivity activity, Uri photo) {
		SrcFragment src = src(activity);
		src.btnGalleryIntent.performClick();
		shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(photo));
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

	/** Loads photo(400, 300) and cuts it to a portrait; see portrait(activity, photo). */
	static DstFragment portrait(MainActivity activity) throws Exception {
		return portrait(activity, photo(400, 300));
	}

	/**
	 * Loads the photo, drags the object brush (held on by a long press, so the stroke is drawn
	 * whenever its background task runs) across the disc, presses the mask page's Ok and waits
	 * until the portrait page shows the filtered portrait.
	 */
	static DstFragment portrait(MainActivity activity, File photo) {
		loadPhoto(activity, photo);
		MaskFragment mask = mask(activity);
		mask.btnObjBrush.performLongClick();
		stroke(mask, 0.35f, 0.5f, 0.65f, 0.5f);
		waitFor(() -> mask.maskImage.isHasMask());
		mask.btnOkMask.performClick();
		DstFragment dst = dst(activity);
		waitFor(() -> dst.dstImage != null && !busy());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CommonFeatures.AUTO_PAGER_SPEED));
		waitFor(() -> activity.mPager.getCurrentItem() == 2 && dst.spinnerFilter.isEnabled());
		return dst;
	}

	/**
	 * Drags a finger over the mask view along a line between image points (fractions of the
	 * mask's size), lifting it once the segments drawn so far have landed, as a user's finger does.
	 */
	static void stroke(MaskFragment mask, float fx0, float fy0, float fx1, float fy1) {
		int cols = mask.maskImage.getMask().cols(), rows = mask.maskImage.getMask().rows();
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 11; i++) {
			float f = Math.min(i, 10) / 10f;
			float[] p = { (fx0 + (fx1 - fx0) * f) * cols, (fy0 + (fy1 - fy0) * f) * rows };
			mask.ivMaskImage.getDisplayMatrix().mapPoints(p);
			if (i == 11) {
				CountDownLatch drawn = new CountDownLatch(1);
				AsyncTask.SERIAL_EXECUTOR.execute(drawn::countDown);
				try {
					drawn.await();
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + 20 * i, action, p[0], p[1], 0);
			mask.ivMaskImage.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** Whether a background task's progress dialog is showing. */
	static boolean busy() {
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof MyProgressDialog && d.isShowing())
				return true;
		return false;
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
