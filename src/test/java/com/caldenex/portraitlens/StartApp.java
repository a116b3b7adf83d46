package com.caldenex.portraitlens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start under Robolectric, the Android host here (not part of the test suite):
 *   mvn -B test -Dtest=StartApp -Dphoto=/path/to/photo.jpg
 * launches MainActivity as the launcher would, hands the photo to the gallery button's result as
 * a picker would, waits for the app's background work and writes a PNG of the window to target/.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		MainActivity activity = controller.get();
		String photo = System.getProperty("photo", "");
		if (!photo.isEmpty()) {
			SrcFragment src = (SrcFragment) activity.viewpageradapter.getRegisteredFragment(0);
			src.btnGalleryIntent.performClick();
			shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivity(), Activity.RESULT_OK,
					new Intent().setData(Uri.fromFile(new File(photo))));
			for (int i = 0; i < 100 && !src.srcImageCreated; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			activity.mPager.setCurrentItem(0, false);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View window = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		File out = new File("target/start.png").getAbsoluteFile();
		try (FileOutputStream fos = new FileOutputStream(out)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		System.out.println("Window written to " + out);
	}
}
